package com.quasavio.kanaha.resourcebroker.optimizer;

import com.quasavio.kanaha.controller.appcontroller.ClusterNeeds;
import com.quasavio.kanaha.controller.appcontroller.appclassifier.BreachProbabilityFunction;

import java.util.ArrayList;

/**
 * Holds one cluster's server bounds and its app controller info per prediction index; "current"
 * info is what the delta, needed, utilization and breach getters read.
 */
public class OptimalCluster {
  public static final String IBM_COPYRIGHT = "Licensed Materials - Property of IBM\n"
      + "5724-F75\n" + "(C) Copyright IBM Corp.  2003\n" + "All Rights Reserved\n"
      + "US Government Users Restricted Rights -Use, duplication or \n"
      + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  // common members & routines
  private int appId;              // application ID to which the cluster belongs
  private int clusterId;          // cluster ID (key)
  private String clusterName = null; // cluster name can be fetched separately
  private double clusterPriority; // cluster priority
  private int maxServers;         // maximum number of servers
  private int minServers;         // minimum number of servers
  private int numberOfServers;    // actual number of servers

  /**
   * @param newClusterId
   * @param newNumberOfServers
   * @param newMaxServers
   * @param newMinServers
   * @param newAppId
   * @param newClusterPriority
   */
  public OptimalCluster(int newClusterId, int newNumberOfServers,
      int newMaxServers, int newMinServers, int newAppId, double newClusterPriority) {
    setClusterId(newClusterId);
    setMaxServers(newMaxServers);
    setMinServers(newMinServers);
    // Values are stored as given, with no check that minServers <= numberOfServers <= maxServers.
    setNumberOfServers(newNumberOfServers);
    setAppId(newAppId);
    setClusterPriority(newClusterPriority);
  }

  // Fitness properties
  private double fitnessF0 = 0.0;
  private double fitnessF1 = 0.0;

  /** Return cluster ID */
  public int getClusterId() {
    return clusterId;
  }

  /**
   * @param newClusterId The clusterId to set.
   */
  public void setClusterId(int newClusterId) {
    this.clusterId = newClusterId;
  }

  /**
   * @param newNumberOfServers The numberOfServers to set.
   */
  public void setNumberOfServers(int newNumberOfServers) {
    this.numberOfServers = newNumberOfServers;
  }

  /**
   * @return Returns the numberOfServers.
   */
  public int getNumberOfServers() {
    return numberOfServers;
  }

  /**
   * @param newMaxServers The maxServers to set.
   */
  public void setMaxServers(int newMaxServers) {
    this.maxServers = newMaxServers;
  }

  /**
   * @return Returns the maxServers.
   */
  public int getMaxServers() {
    return maxServers;
  }

  /**
   * @param newMinServers The minServers to set.
   */
  public void setMinServers(int newMinServers) {
    this.minServers = newMinServers;
  }

  /**
   * @return Returns the minServers.
   */
  public int getMinServers() {
    return minServers;
  }

  /**
   * @param newAppId The appId to set.
   */
  public void setAppId(int newAppId) {
    this.appId = newAppId;
  }

  /**
   * @return Returns the appId.
   */
  public int getAppId() {
    return appId;
  }

  /**
   * @param newClusterPriority The clusterPriority to set.
   */
  public void setClusterPriority(double newClusterPriority) {
    this.clusterPriority = newClusterPriority;
  }

  /**
   * @return Returns the clusterPriority.
   */
  public double getClusterPriority() {
    return clusterPriority;
  }

  /**
   * Get cluster name.  Note that the cluster name is not one of
   * the attributes set by constructor; need to explicitly set name.
   *
   * @return string
   */
  public String getName() {
    return clusterName;
  }

  /**
   * Set cluster name
   *
   * @param newClusterName
   */
  public void setName(String newClusterName) {
    this.clusterName = newClusterName;
  }

  /**
   * Return a string representation of cluster.
   * @return String
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("OptimalCluster: ");
    buf.append(" appId=" + appId);
    buf.append(", clusterId=" + clusterId);
    buf.append(", clusterPriority=" + clusterPriority);
    buf.append(", maxServers=" + maxServers);
    buf.append(", minServers=" + minServers);
    buf.append(", numberOfServers=" + numberOfServers);

    return buf.toString();
  }

  /**
   * Return fitness value for prediction index 0 (current observation).
   * @return double
   */
  public double getFitnessF0() {
    return fitnessF0;
  }

  /**
   * Set fitness value for prediction index 0 (current observation).
   * @param fitnessF0
   */
  public void setFitnessF0(double fitnessF0) {
    this.fitnessF0 = fitnessF0;
  }

  /**
   * Return fitness value for prediction index 1.
   * @return double
   */
  public double getFitnessF1() {
    return fitnessF1;
  }

  /**
   * Set fitness value for prediction index 1.
   * @param fitnessF1
   */
  public void setFitnessF1(double fitnessF1) {
    this.fitnessF1 = fitnessF1;
  }

  // Application controller Info for prediction index 0 (actual) & 1 (predicted)
  private ArrayList appControllerInfoList = new ArrayList();

  /**
   * Add application controller info for a given prediction index.
   *
   * @param predictionIndex prediction index (0 or 1)
   * @param appControllerInfo
   */
  public void addAppControllerInfo( int predictionIndex,
      ClusterNeeds appControllerInfo) {
    // List.add(index, ...) needs index <= size, so on an empty list index 0 must be added before
    // index 1; adding index 1 first, or any index past size, throws IndexOutOfBoundsException.
    if (predictionIndex >= appControllerInfoList.size()) {
      appControllerInfoList.add(predictionIndex,appControllerInfo);
    } else {
      appControllerInfoList.set(predictionIndex,appControllerInfo);
    }
    // Only index 0 moves the current pointer; adding index 1 leaves current on index 0 until
    // setCurrentPredictionIndex(1) is called.
    if (predictionIndex == 0) {
      // update pointer to current info
      currentAppControllerInfo = (ClusterNeeds)appControllerInfoList.get(predictionIndex);
    }
  }

  /**
   * Get application controller info for a given prediction index.
   *
   * @param predictionIndex prediction index
   * @return ClusterNeeds
   */
  public ClusterNeeds getAppControllerInfo(int predictionIndex) {
    // Throws IndexOutOfBoundsException for an index that was never added.
    return (ClusterNeeds)appControllerInfoList.get(predictionIndex);
  }

  // Current app controller info
  private ClusterNeeds currentAppControllerInfo = null;

  /**
   * Set current prediction index
   * @param predictionIndex
   */
  public void setCurrentPredictionIndex(int predictionIndex) {
    // Throws IndexOutOfBoundsException if no info exists yet for this index.
    currentAppControllerInfo = (ClusterNeeds)appControllerInfoList.get(predictionIndex);
  }

  /**
   * Get delta app controller servers for current app controller info
   * @return double
   */
  public double getDeltaAcServers() {
    // Positive means the app controller wants more servers, negative fewer: needs 5 with 3 present
    // gives +2. Throws NullPointerException before any info is added, so callers first test
    // getBreachProbFunction() for null.
    return currentAppControllerInfo.getNumberOfServers() - numberOfServers;
  }

  /**
   * Get number of servers needed by app controller for current app info
   * @return double
   */
  public double getNeededServers() {
    return currentAppControllerInfo.getNumberOfServers();
  }

  /**
   * Return breach probability function for current app controller info
   * @return BreachProbabilityFunction
   */
  public BreachProbabilityFunction getBreachProbFunction() {
    // The only getter here that tolerates missing info; callers use a null result as "no app
    // controller info yet".
    if (currentAppControllerInfo == null) {
      return null;
    }
    return currentAppControllerInfo.getBreachProbabilityFunction();
  }

  /**
   * Return utilization for current app controller info
   * @return double
   */
  public double getUtilization() {
    // Like getDeltaAcServers, throws NullPointerException when no info has been added.
    return currentAppControllerInfo.getUtilization();
  }

}
