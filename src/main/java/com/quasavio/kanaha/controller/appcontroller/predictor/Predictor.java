package com.quasavio.kanaha.controller.appcontroller.predictor;

import com.quasavio.kanaha.util.TimeStampedValue;

import java.util.Date;

/**
 * Forecasts future values for a signal.
 */
public interface Predictor {
	/** This string appears in all ITDI source files */
	public static final String IBM_COPYRIGHT =
		"Licensed Materials - Property of IBM\n"
			+ "5724-F75\n"
			+ "(C) Copyright IBM Corp.  2003\n"
			+ "All Rights Reserved\n"
			+ "US Government Users Restricted Rights -Use, duplication or \n"
			+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";


	/** (msecs) Sample period used for re-sampling. */
	public static final int TIME_BETWEEN_SAMPLES = (2 * 60 * 1000);

	
	/**
	  * Maximum spacing, in seconds, between input samples.
	  */
	public static final int MAX_INPUT_DATA_GAP = 5 * 60;

	
	/**
	  * Add a sample to the model. The sample represents the arrival rate during the
	  * period it stands for; a period without requests is expected to be reported as zero (0.0).
	  * 
	  * @param newValue sample data
	  */
	public boolean trainOnline(TimeStampedValue newValue) throws PredictorException;


	/**
	  * @param predictionTime the time to predict request rate for.
	  * @return the predicted request rate values
	  */
	public TimeStampedValue[] predictArrivalRates(Date predictionTime) throws PredictorException;


	/** Standard deviation of the prediction error. */
	public double getErrorStdDeviation(long now, long time) throws PredictorException;

	/**
	  * is Predictor initialized (i.e. ready to use)
	  */
	public boolean isReady();

	/**
	  * Get the time when we last trained in a relevant way.
	  */
	public Date getLastPredictionTrainingTime();

	/** Sets how far ahead (msecs) predictions are made. */
	public void setMaxPrediction(long timeAhead);
	
	
	/** Name of the type of predictor - mostly of interest in logs */
	public String getPredictorTypeName();
	
	/** 
	  * Error between predicted and observed values, or null if none can be computed.
	  */
	public Double getPredictionError();
}
