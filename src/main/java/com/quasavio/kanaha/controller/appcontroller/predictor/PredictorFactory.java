package com.quasavio.kanaha.controller.appcontroller.predictor;

import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;

/**
  * Obtain a reference to a (TimeSeries)Predictor object.
  */
public class PredictorFactory {
    /** This string appears in all ITDI source files */
	public static final String IBM_COPYRIGHT =
		"Licensed Materials - Property of IBM\n"
			+ "5724-F75\n"
			+ "(C) Copyright IBM Corp.  2003\n"	
			+ "All Rights Reserved\n"
			+ "US Government Users Restricted Rights -Use, duplication or \n"
			+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	/** The default prediction horizon to be used if the user doesn't specify a value. */
	public static final int DEFAULT_PREDICTION_HORIZON_MSECS = 15 * 60 * 1000;


	/**
	  * Prevent instances from being created, yet remove default constructor from javadoc.
	  */
	private PredictorFactory() {}

	
	/**
	  * Obtain a reference to a (TimeSeries)Predictor object.
	  */ 
	public static Predictor getPredictor(ApplicationUC dcm, Application application, int maxPredictionHorizonMSecs) throws PredictorException {
		// Every call builds a new PredictorStrategy for the given application and horizon. Nothing
		// is cached or shared between callers here.
		return new PredictorStrategy(dcm, application, maxPredictionHorizonMSecs);
	}
}
