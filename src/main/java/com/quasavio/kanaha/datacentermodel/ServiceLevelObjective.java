package com.quasavio.kanaha.datacentermodel;

/**
 * A service level objective of an application or of a cluster.
 */
public class ServiceLevelObjective {

  /** The id; -1 until the objective is stored. */
  int id;

  final int typeId;

  final String typeName;

  private double value;

  final int applicationId;

  final Integer clusterId;

  /**
   * @param id the id, -1 for an objective not yet stored
   * @param typeId the id of its ServiceLevelObjectiveType
   * @param active not used by this model
   * @param typeName the name of its ServiceLevelObjectiveType
   * @param value the objective's value
   * @param applicationId the application it applies to, -1 for a cluster objective
   * @param clusterId the cluster it applies to, null for an application objective
   */
  public ServiceLevelObjective(int id, int typeId, boolean active, String typeName, double value,
      int applicationId, Integer clusterId) {
    this.id = id;
    this.typeId = typeId;
    this.typeName = typeName;
    this.value = value;
    this.applicationId = applicationId;
    this.clusterId = clusterId;
  }

  /**
   * @return the value
   */
  public double getValue() {
    return value;
  }

  /**
   * @param value the new value; stored with ApplicationUC.storeServiceLevelObjective
   */
  public void setValue(double value) {
    this.value = value;
  }
}
