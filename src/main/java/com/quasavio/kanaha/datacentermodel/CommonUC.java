package com.quasavio.kanaha.datacentermodel;

import java.util.Collection;
import java.util.Map;

/**
 * The use cases of the data center model that all components share. Finders return every object,
 * including failed ones and ones in maintenance; callers filter.
 */
public interface CommonUC {

  /**
   * @return all applications (Application)
   */
  Collection findAllApplications();

  /**
   * @param appId application id
   * @return the application, or null if unknown
   */
  Application findApplication(int appId);

  /**
   * @param name application name
   * @return the application, or null if unknown
   */
  Application findApplication(String name);

  /**
   * @return all clusters (Cluster)
   */
  Collection findAllClusters();

  /**
   * @param clusterId cluster id
   * @return the servers of the cluster (Server)
   */
  Collection findServersByClusterId(int clusterId);

  /**
   * @param clusterId cluster id
   * @return the number of servers of the cluster, failed ones included
   */
  int findNumberOfServersByClusterId(int clusterId);

  /**
   * @param poolId spare pool id
   * @return the number of idle servers in the pool that have not failed and are not in maintenance
   */
  int findNumberOfIdleServersBySparePoolId(int poolId);

  /**
   * @param clusterId cluster id
   * @return the load balancers of the cluster (LoadBalancer)
   */
  Collection findLoadBalancersByClusterId(int clusterId);

  /**
   * @param serverId server id
   * @return the server, or null if unknown
   */
  Server findServer(int serverId);

  /**
   * @param poolId spare pool id
   * @return the spare pool, or null if unknown
   */
  SparePool findSparePool(int poolId);

  /**
   * @return the recommendations whose deployment is in progress (Recommendation)
   */
  Collection findInProgressRecommendations();

  /**
   * @param recommendationId recommendation id
   * @return the recommendation, or null if unknown
   */
  Recommendation findRecommendation(int recommendationId);

  /**
   * @param obj the object that owns the property
   * @param componentId the KanahaComponent id
   * @param key property key
   * @param dflt returned when the object has no such property
   * @return the value
   */
  String getProperty(DcmObjectId obj, int componentId, String key, String dflt);

  /**
   * @param obj the object that owns the property
   * @param componentId the KanahaComponent id
   * @param key property key
   * @param value the new value
   * @throws DataCenterException if the object is unknown
   */
  void setProperty(DcmObjectId obj, int componentId, String key, String value)
      throws DataCenterException;

  /**
   * @param obj the object that owns the properties
   * @param componentId the KanahaComponent id
   * @param prefix key prefix
   * @return the properties whose key starts with prefix, full key to value; never null
   */
  Map getProperties(DcmObjectId obj, int componentId, String prefix);
}
