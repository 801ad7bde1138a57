package com.quasavio.kanaha.infrastructure.consistency;

import com.quasavio.kanaha.util.exception.KanahaApplicationException;

/**
 * Consistency checks a component offers on the inventory it holds. Each check returns true when
 * it passes and throws a KanahaApplicationException when it fails or is not supported.
 */
public interface InventoryCheckable {

  /**
   * Checks that an application is configured consistently.
   *
   * @param appId the application id
   * @param bAutoFix whether to try to fix the database on error
   * @return true if the check passes
   * @throws KanahaApplicationException if the check fails or is not supported
   */
  boolean checkApplicationConfigured(int appId, boolean bAutoFix) throws KanahaApplicationException;

  /**
   * Checks that a cluster is configured consistently.
   *
   * @param clusterId the cluster id
   * @param bAutoFix whether to try to fix the database on error
   * @return true if the check passes
   * @throws KanahaApplicationException if the check fails or is not supported
   */
  boolean checkClusterConfigured(int clusterId, boolean bAutoFix) throws KanahaApplicationException;

  /**
   * Checks that a server is configured consistently.
   *
   * @param serverId the server id
   * @param bAutoFix whether to try to fix the database on error
   * @return true if the check passes
   * @throws KanahaApplicationException if the check fails or is not supported
   */
  boolean checkServerConfigured(int serverId, boolean bAutoFix) throws KanahaApplicationException;

  /**
   * Checks that a load balancer is configured consistently.
   *
   * @param loadBalancerId the load balancer id
   * @param bAutoFix whether to try to fix the database on error
   * @return true if the check passes
   * @throws KanahaApplicationException if the check fails or is not supported
   */
  boolean checkLoadBalancerConfigured(int loadBalancerId, boolean bAutoFix) throws KanahaApplicationException;

  /**
   * Checks that a switch is configured consistently.
   *
   * @param switchId the switch id
   * @param bAutoFix whether to try to fix the database on error
   * @return true if the check passes
   * @throws KanahaApplicationException if the check fails or is not supported
   */
  boolean checkSwitchConfigured(int switchId, boolean bAutoFix) throws KanahaApplicationException;

  /**
   * Returns a property of the checked inventory, such as "TotalApplications".
   *
   * @param propertyKey the property name
   * @return the property value
   * @throws KanahaApplicationException if the property is not supported
   */
  String getCheckableProperty(String propertyKey) throws KanahaApplicationException;
}
