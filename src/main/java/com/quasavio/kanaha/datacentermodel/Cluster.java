package com.quasavio.kanaha.datacentermodel;

/**
 * A cluster of servers: one tier of an application.
 */
public class Cluster extends DcmObject {

  private final int applicationId;

  private final Integer poolId;

  private final int minServers;

  private final int maxServers;

  private final boolean managed;

  Cluster(int id, String name, boolean inMaintenance, int applicationId, Integer poolId,
      int minServers, int maxServers, boolean managed) {
    super(DcmObjectType.CLUSTER, id, name, inMaintenance);
    this.applicationId = applicationId;
    this.poolId = poolId;
    this.minServers = minServers;
    this.maxServers = maxServers;
    this.managed = managed;
  }

  /**
   * @return the id of the application the cluster belongs to
   */
  public int getApplicationId() {
    return applicationId;
  }

  /**
   * @return the id of the spare pool the cluster takes servers from, or null if none
   */
  public Integer getPoolId() {
    return poolId;
  }

  /**
   * @return the least number of servers
   */
  public int getMinServers() {
    return minServers;
  }

  /**
   * @return the largest number of servers
   */
  public int getMaxServers() {
    return maxServers;
  }

  /**
   * @return true if the resource broker may change the cluster's servers
   */
  public boolean isManaged() {
    return managed;
  }
}
