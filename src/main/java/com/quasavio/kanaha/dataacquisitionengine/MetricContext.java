package com.quasavio.kanaha.dataacquisitionengine;

import com.quasavio.kanaha.datacentermodel.DcmObject;

/**
 * The object a driver polls: a cluster, read through one of its load balancers or the cluster
 * itself, or a server.
 */
public class MetricContext {

  private final boolean cluster;

  private final int id;

  private final DcmObject dcmObject;

  /**
   * @param cluster true for a cluster, false for a server
   * @param id the cluster or server id
   * @param dcmObject the object the driver reads: a load balancer of the cluster, the cluster,
   *          or the server
   */
  MetricContext(boolean cluster, int id, DcmObject dcmObject) {
    this.cluster = cluster;
    this.id = id;
    this.dcmObject = dcmObject;
  }

  /**
   * @return true when the context is a cluster
   */
  public boolean isCluster() {
    return cluster;
  }

  /**
   * @return true when the context is a server
   */
  public boolean isServer() {
    return !cluster;
  }

  /**
   * @return the cluster id of a cluster context, the server id of a server context
   */
  public int getId() {
    return id;
  }

  /**
   * @return the load balancer or cluster of a cluster context, the server of a server context
   */
  public DcmObject getDcmObject() {
    return dcmObject;
  }

  /**
   * @return for example "cluster 3 via object 12"
   */
  public String toString() {
    return (cluster ? "cluster " : "server ") + id + " via object "
        + (dcmObject == null ? "?" : String.valueOf(dcmObject.getId()));
  }
}
