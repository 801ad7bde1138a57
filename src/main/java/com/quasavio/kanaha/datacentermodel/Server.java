package com.quasavio.kanaha.datacentermodel;

/**
 * A server: either in a cluster or idle in a spare pool.
 */
public class Server extends DcmObject {

  private final Integer clusterId;

  /** The spare pool of an idle server, else null. */
  final Integer poolId;

  private final boolean failed;

  Server(int id, String name, boolean inMaintenance, Integer clusterId, Integer poolId,
      boolean failed) {
    super(DcmObjectType.SERVER, id, name, inMaintenance);
    this.clusterId = clusterId;
    this.poolId = poolId;
    this.failed = failed;
  }

  /**
   * @return the id of the server's cluster, or null if the server is in no cluster
   */
  public Integer getClusterId() {
    return clusterId;
  }

  /**
   * @return true if the server has failed
   */
  public boolean isFailed() {
    return failed;
  }
}
