package com.quasavio.kanaha.controller.appcontroller;

import com.quasavio.kanaha.controller.appcontroller.appclassifier.AppClassifier;
import com.quasavio.kanaha.controller.appcontroller.predictor.Predictor;
import com.quasavio.kanaha.controller.appcontroller.workloadmodel.WorkLoadModel;
import com.quasavio.kanaha.datacentermodel.Application;

/**
 * MBean interface for AppController component.
 * 
 * A standard MBean interface is named after the implementing class
 * with the "MBean" suffix, hence the name rules must be followed!
 */

public interface AppControllerBeanMBean {

	/**
	 * Copyright notice
	 */
	public static final String IBM_COPYRIGHT = 
		"Licensed Materials - Property of Example Vendor\n5724-F75\n(C) "
		+ "Copyright Example Vendor  2003\nAll Rights Reserved\nUS Government "
		+ "Users Restricted Rights -Use, duplication or \ndisclosure "
		+ "restricted by GSA ADP Schedule Contract with Example Vendor.";

	/**
	 * Method by which MBeans "advertise" their properties
	 * 
	 * @return current value for prediction interval
	 */
	public  long [] getPredictionIntervals ();
	
	/**
	 * Method by which MBeans "advertise" their properties
	 * 
	 * @param  newPredictionIntervals  new offset values from NOW().
	 */
	public  void setPredictionIntervals (long [] newPredictionIntervals);

	/**
	 * Method by which MBeans "advertise" their properties
	 * 
	 * @return Sampling period for the component. 
	 */	
	public int getSamplingPeriod ();

	/**
	 * Set the sampling period. 
	 * 
	 * @param value period between retrievals of QoS data 
	 */
	public void setSamplingPeriod (int value);

	/**
	 * Get the calculation period.
	 *  
	 * @return value that specifies how frequently recalculation of Infrastructure Needs is done
	 */
	public int getCalculationPeriod();

	/**
	 * Set the calculation period.
	 *  
	 * @param value that specifies how frequently recalculation of Infrastructure Needs is done
	 */
	public void setCalculationPeriod(int value);
	
	/**
	 * Method by which MBeans "advertise" their properties
	 */
	public  WorkLoadModel getAppWLM();

	/**
	 * Method by which MBeans "advertise" their properties
	 */
	public  Predictor getPredictor();

	/**
	 * Method by which MBeans "advertise" their properties
	 */
	public  AppClassifier getAppClassifier();

	/**
	 * Method by which MBeans "advertise" their properties
	 */
	public  InfrastructureNeeds[] getInfrastructureNeeds();

	/**
	 * Method by which MBeans "advertise" their properties
	 */
	public  Application getApplication();

	/** Returns the probability of breaching the SLA
	 */
	public double getBreachProbabilityForCluster(int clusterId);
	
	/**
	 * Returns the measured server count, unrounded, from the last sample used for an estimate. It
	 * is 0.0 before the first estimate.
	 */
	public double getNumberOfServersForCluster(int clusterId);
	
	/**
	 * Returns the measured CPU utilization from the last sample used for an estimate. It is 0.0
	 * before the first estimate.
	 */
	public double getCpuUtilizationForCluster(int clusterId);
	
}
