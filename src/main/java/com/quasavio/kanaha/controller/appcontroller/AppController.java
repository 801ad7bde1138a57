package com.quasavio.kanaha.controller.appcontroller;

import com.quasavio.kanaha.controller.appcontroller.workloadmodel.WorkLoadModel;
import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.util.TimeStampedValueSet;

import java.util.Date;

/**
 * Interface to be implemented by the various types of 
 * application controllers available.  Application controllers take as
 * input sampled application performance information and return as
 * output recommendations for the changes to the application infrastructure.
 */
public interface AppController {

  /**
   * Fields declared in an interface are implicitly public, static and final, so every implementing
   * controller inherits this constant, and the explicit modifiers change nothing. Implementations
   * take sampled performance data through onSample or estimateInfrastructureNeeds, and both may
   * throw AppControllerException. The getters return the most recent results without taking new
   * data.
   */
  public static final String IBM_COPYRIGHT =
    "Licensed Materials - Property of IBM\n"
      + "5724-F75\n"
      + "(C) Copyright IBM Corp.  2003\n"
      + "All Rights Reserved\n"
      + "US Government Users Restricted Rights -Use, duplication or \n"
      + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
  
  /**
   * Processes a new performance sample.
   * @param data performance data sampled at the current specified time points 
   * @return boolean result of processing the sample
   */
  boolean onSample(TimeStampedValueSet data) throws AppControllerException;
  

  /**
   * Returns an array of InfrastructureNeeds object based on predictions
   * based on the passed in performance data.
   * @param data performance data sampled at the current specified time points 
   * @return InfrastructureNeeds objects containing the predicted infrastructure needs for a set of specified time points 
   */
  InfrastructureNeeds[] estimateInfrastructureNeeds(TimeStampedValueSet data) throws AppControllerException;

	
	/**
	 * Returns an Array of InfrastructureNeeds objects based on the most recent perf data.
	 * @return an Array of collected InfrastructureNeeds objects
	 */
   InfrastructureNeeds[] getInfrastructureNeeds();
	
	/**
	 * Returns an Array of long values of the most recent offset value corresponding to an InfrastructureNeed object.
	 * @return an Array of prediction interval values
	 */
   long[] getPredictionIntervals();
  
  /**
   * Sets the Array of Prediction interval values. Corresponds to the offset value of an Infrastructure Need recommendation.
   * @param predictionIntervalset an Array of prediction interval values
   */
   void setPredictionIntervals(long[] predictionIntervalset);

	/**
	 * Returns the last time a WLM prediction was made based on perf data.
	 * @return Date when a workLoad prediction was last made
	 */
	Date getLastTrainPredictionTime();

	/**
	 * Returns the current WLM Modeler used for prediction and training.
	 * @return WorkLoadModel current WLM chosen for prediction processing
	 */
	WorkLoadModel getAppWLM();

  /**
   * Get the calculation period used by this AC.
   * @return calculation period
   */
  int getCalculationPeriod();
  
  /**
   * Get the sampling period used by this AC.
   * @return sampling period
   */
  int getSamplingPeriod();
  
  /**
   * @param config configuration for this controller
   */
  void initConfig(String config);
	  
  /**
   * @return the application of DCM type Application
   */
  Application getApplication(); 
	 
}
