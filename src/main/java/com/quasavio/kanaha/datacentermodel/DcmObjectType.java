package com.quasavio.kanaha.datacentermodel;

/**
 * Types of the objects of the data center model. One instance per type.
 */
public final class DcmObjectType {

  /** Application. */
  public static final DcmObjectType APPLICATION = new DcmObjectType(1, "APPLICATION");
  /** Cluster. */
  public static final DcmObjectType CLUSTER = new DcmObjectType(2, "CLUSTER");
  /** Server. */
  public static final DcmObjectType SERVER = new DcmObjectType(3, "SERVER");
  /** Load balancer. */
  public static final DcmObjectType LOAD_BALANCER = new DcmObjectType(4, "LOAD_BALANCER");
  /** Spare pool. */
  public static final DcmObjectType SPARE_POOL = new DcmObjectType(5, "SPARE_POOL");

  private final int id;

  private final String name;

  private DcmObjectType(int id, String name) {
    this.id = id;
    this.name = name;
  }

  /**
   * @return the id
   */
  public int getId() {
    return id;
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }
}
