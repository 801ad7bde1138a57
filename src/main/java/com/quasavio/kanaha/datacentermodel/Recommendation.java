package com.quasavio.kanaha.datacentermodel;

/**
 * A change of a cluster's servers that the application-server tier deploys.
 */
public class Recommendation {

  /** Status of a recommendation whose deployment is in progress. */
  public static final int IN_PROGRESS = 1;

  private final int id;

  private final int clusterId;

  private final int status;

  private final int numberOfServers;

  Recommendation(int id, int clusterId, int status, int numberOfServers) {
    this.id = id;
    this.clusterId = clusterId;
    this.status = status;
    this.numberOfServers = numberOfServers;
  }

  /**
   * @return the id
   */
  public int getId() {
    return id;
  }

  /**
   * @return the id of the cluster that changes
   */
  public int getClusterId() {
    return clusterId;
  }

  /**
   * @return the status; 1 means the deployment is in progress
   */
  public int getStatus() {
    return status;
  }

  /**
   * @return the number of servers added (negative: removed)
   */
  public int getNumberOfServers() {
    return numberOfServers;
  }
}
