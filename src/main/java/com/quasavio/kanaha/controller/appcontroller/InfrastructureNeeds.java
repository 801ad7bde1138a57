package com.quasavio.kanaha.controller.appcontroller;

import com.quasavio.kanaha.controller.appcontroller.appclassifier.BreachProbabilityFunction;
import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.util.TimeStampedValueSet;

/**
 * Object returned by the application classifiers.
 * This object includes all signal values in raw form and
 * is the basis for each cluster's needs evaluation.
 */
public interface InfrastructureNeeds {
  public static final String IBM_COPYRIGHT =
      "Licensed Materials - Property of IBM\n5724-F75\n(C) Copyright IBM Corp.  2003\nAll Rights Reserved\n"
          + "US Government Users Restricted Rights -Use, duplication or \n"
          + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  /**
   * In InfrastructureNeedsImpl, this is the current value set's timestamp in milliseconds.
   */
  public long getCurrentTime();

  /**
   * Get access to current signal value set.
   * The current signal value set is populated by timestamped values that were
   * collected at the time the infrastructureNeeds class was created.
   * 
   * @return a set of current signal values
   */
  public TimeStampedValueSet getCurrentValueSet();

  /**
   * This is the predicted set's timestamp in milliseconds. Together with getCurrentTime it gives
   * the span over which predictor error is taken.
   */
  public long getPredictionTime();
  
  /**
   * Get access to predicted signal value set.
   * The value timestamps do not match the time when the 
   * infrastructureNeeds object was created but are predicted at some
   * future time.
   * 
   * @return a set of predicted signal values.
   */
  public TimeStampedValueSet getPredictedValueSet();

  public void setBreachProbabilityFunction(int clusterId, BreachProbabilityFunction fnc);
  
  /**
   * Returns null for a cluster with no function set, which includes unmanaged clusters and
   * clusters without a pool.
   */
  public BreachProbabilityFunction getSLABreachProbabilityFunction(int clusterId);

  public Application getApplication();

  /**
   * Holds one entry per managed cluster that has a pool id.
   */
  public ClusterNeeds[] getClusterNeeds();
}
