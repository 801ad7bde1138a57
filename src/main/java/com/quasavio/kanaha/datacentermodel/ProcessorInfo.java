package com.quasavio.kanaha.datacentermodel;

import java.util.Map;
import java.util.Properties;

/**
 * The stored parameters (String to String) of one processor for one cluster.
 */
public class ProcessorInfo {

  private final int id;

  private final int processorId;

  final int clusterId;

  private Map properties = new Properties();

  /**
   * @param id the id, -1 for an info not yet created
   * @param processorId the id of the processor template
   * @param clusterId the id of the cluster
   */
  public ProcessorInfo(int id, int processorId, int clusterId) {
    this.id = id;
    this.processorId = processorId;
    this.clusterId = clusterId;
  }

  /**
   * @return the id
   */
  public int getId() {
    return id;
  }

  /**
   * @return the id of the processor template
   */
  public int getProcessorId() {
    return processorId;
  }

  /**
   * @return the workload class; this model has one class, 0
   */
  public int getWorkloadClassId() {
    return 0;
  }

  /**
   * @return the parameters, a Properties unless set otherwise
   */
  public Map getProperties() {
    return properties;
  }

  /**
   * @param properties the parameters
   */
  public void setProperties(Map properties) {
    this.properties = properties;
  }
}
