// Stand-in for the application-server tier (not available): the listener interface for
// cluster membership changes, with the members the project calls.
package com.quasavio.ejb.resource;

/**
 * Receives changes of cluster membership.
 */
public interface ClusterChangeListener {

  /**
   * Called when a server is added to a cluster.
   */
  void addServerToCluster(int clusterId, int serverId);

  /**
   * Called when a server is removed from a cluster.
   */
  void removeServerFromCluster(int clusterId, int serverId);
}
