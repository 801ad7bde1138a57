package com.quasavio.kanaha.dataacquisitionengine;

/**
 * A driver that reads cluster values, through one load balancer of the cluster or the cluster
 * itself.
 */
public interface ClusterDriver {

  /**
   * Returns the arrival rate of the last poll.
   * 
   * @return the arrival rate
   * @throws java.util.NoSuchElementException if the context is not a cluster
   */
  double getArrivalRate();

  /**
   * Returns the response time of the last poll.
   * 
   * @return the response time
   * @throws java.util.NoSuchElementException if the context is not a cluster
   */
  double getResponseTime();
}
