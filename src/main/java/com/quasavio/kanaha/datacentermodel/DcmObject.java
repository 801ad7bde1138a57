package com.quasavio.kanaha.datacentermodel;

/**
 * An object of the data center: an application, cluster, server, load balancer or spare pool.
 * Its id is unique among all objects of the model.
 */
public class DcmObject {

  private final DcmObjectType type;

  private final int id;

  private final String name;

  private final boolean inMaintenance;

  DcmObject(DcmObjectType type, int id, String name, boolean inMaintenance) {
    this.type = type;
    this.id = id;
    this.name = name;
    this.inMaintenance = inMaintenance;
  }

  /**
   * @return the id
   */
  public int getId() {
    return id;
  }

  /**
   * @return the id, boxed
   */
  public Integer getIntegerId() {
    return new Integer(id);
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @return type and id, the key of this object's properties
   */
  public DcmObjectId getObjectId() {
    return new DcmObjectId(type, id);
  }

  /**
   * @return true if the object is in maintenance mode
   */
  public boolean isInMaintenance() {
    return inMaintenance;
  }
}
