package com.quasavio.kanaha.datacentermodel;

/**
 * A load balancer in front of a cluster.
 */
public class LoadBalancer extends DcmObject {

  final int clusterId;

  private final boolean failed;

  LoadBalancer(int id, String name, boolean inMaintenance, int clusterId, boolean failed) {
    super(DcmObjectType.LOAD_BALANCER, id, name, inMaintenance);
    this.clusterId = clusterId;
    this.failed = failed;
  }

  /**
   * @return true if the load balancer has failed
   */
  public boolean isFailed() {
    return failed;
  }
}
