/*
 * Holds one classification result for an application: its current and predicted value sets, plus a
 * map from cluster id to breach probability function. The constructor keeps only clusters that are
 * managed and have a pool id. getClusterNeeds then builds one ClusterNeeds per kept cluster from
 * the predicted server count and CPU utilization, plus the function stored for that id. Functions
 * must be stored through setBreachProbabilityFunction before getClusterNeeds is called, or that
 * cluster's needs carry null.
 */
package com.quasavio.kanaha.controller.appcontroller;

import com.quasavio.kanaha.controller.appcontroller.appclassifier.BreachProbabilityFunction;
import com.quasavio.kanaha.datacentermodel.Application;
import com.quasavio.kanaha.datacentermodel.Cluster;
import com.quasavio.kanaha.datacentermodel.SignalType;
import com.quasavio.kanaha.util.TimeStampedValueSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Default implementation of InfrastructureNeeds.
 */
class InfrastructureNeedsImpl implements InfrastructureNeedsImplMBean, InfrastructureNeeds {
  public static final String IBM_COPYRIGHT =
      "Licensed Materials - Property of IBM\n5724-F75\n(C) Copyright IBM Corp.  2003\nAll Rights Reserved\n"
          + "US Government Users Restricted Rights -Use, duplication or \n"
          + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  private Application application = null;
  private Collection clusters = null;
  
  TimeStampedValueSet currentSignalValues = null;
  TimeStampedValueSet predictedSignalValues = null;

  private HashMap breachProbabilityFunctions;

  public InfrastructureNeedsImpl(
      Application application,
      Collection clusters, 
      TimeStampedValueSet currentSignalValues,
      TimeStampedValueSet predictedSignalValues) {
    this.application = application;
    this.currentSignalValues = currentSignalValues;
    this.predictedSignalValues = predictedSignalValues;

    // Sized from the unfiltered collection, so clusters must be non-null here; the map itself is
    // filled later, one entry per setBreachProbabilityFunction call.
    breachProbabilityFunctions = new HashMap(clusters.size());

    // Retain only managed clusters
    this.clusters = new ArrayList();
    Iterator i = clusters.iterator();
    while (i.hasNext()) {
      Cluster cluster = (Cluster)i.next();
      // Both tests must pass; an unmanaged cluster, or one with no pool id, is dropped and never
      // appears in getClusterNeeds.
      if (cluster.isManaged() && cluster.getPoolId() != null) {
        this.clusters.add(cluster);
      }
    }
  }
  
  /* (non-Javadoc)
   * @see com.quasavio.kanaha.controller.appcontroller.InfrastructureNeeds
   */
  public long getCurrentTime() {
    // Milliseconds since the epoch from the current set's timestamp; getPredictionTime does the
    // same with the predicted set.
    return currentSignalValues.getTimeStamp().getTime();
  }

  /**
   * Return the current signal values.
   * 
   * @return The current signal values
   */
  public TimeStampedValueSet getCurrentValueSet() {
    return currentSignalValues;
  }
  
  /* (non-Javadoc)
   * @see com.quasavio.kanaha.controller.appcontroller.InfrastructureNeeds
   */
  public long getPredictionTime() {
    return predictedSignalValues.getTimeStamp().getTime();
  }

  /**
   * Return the predicted signal values.
   * 
   * @return The predicted signal values
   */
  public TimeStampedValueSet getPredictedValueSet() {
    return predictedSignalValues;
  }
  
  public void setBreachProbabilityFunction(int clusterId, BreachProbabilityFunction fnc) {
    // Keyed by the boxed cluster id, so a second call for the same id replaces the earlier
    // function.
    breachProbabilityFunctions.put(new Integer(clusterId), fnc);
  }
  
  public BreachProbabilityFunction getSLABreachProbabilityFunction(int clusterId) {
    return (BreachProbabilityFunction)breachProbabilityFunctions.get(new Integer(clusterId));
  }
  
  /* (non-Javadoc)
   * @see com.quasavio.kanaha.controller.appcontroller.InfrastructureNeeds
   */
  public Application getApplication() {
    return application;
  }
  
  /* (non-Javadoc)
   * @see com.quasavio.kanaha.controller.appcontroller.InfrastructureNeedsImplMBean
   */
  public ClusterNeeds[] getClusterNeeds() {
    // One slot per retained cluster, filled in list order, so every slot is set when the loop
    // ends.
    ClusterNeeds[] clusterNeeds = new ClusterNeeds[clusters.size()];

    Iterator clustersIterator = clusters.iterator();
    int i = 0;
    while (clustersIterator.hasNext()) {
      Cluster cluster = (Cluster)clustersIterator.next();
      int clusterId = cluster.getId();
      // Read from the predicted set, so the count is whatever value was stored there for
      // NUMBER_OF_SERVERS, not the live server count.
      double numberOfServers = predictedSignalValues.getClusterValue(clusterId, SignalType.NUMBER_OF_SERVERS).getValue();
      ClusterNeeds cn = new ClusterNeeds(clusterId, numberOfServers);
      cn.setUtilization(predictedSignalValues.getClusterValue(clusterId, SignalType.CPU_UTILIZATION).getValue());
      // Null when no function was stored for this cluster id.
      cn.setBreachProbabilityFunction((BreachProbabilityFunction)breachProbabilityFunctions.get(new Integer(clusterId)));
      clusterNeeds[i++] = cn;
    }
    
    return clusterNeeds;
  }
}
