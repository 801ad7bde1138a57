package com.quasavio.kanaha.datacentermodel;

/**
 * Identifies an object of the data center model by type and id; equal type and id mean the same
 * object.
 */
public class DcmObjectId {

  /** The root object, the Kanaha system itself. Its type is null and its id 0. */
  public static final DcmObjectId KANAHA = new DcmObjectId(null, 0);

  private final DcmObjectType type;

  private final int id;

  /**
   * @param type object type
   * @param id object id
   */
  public DcmObjectId(DcmObjectType type, int id) {
    this.type = type;
    this.id = id;
  }

  /**
   * @return the object type, null for KANAHA
   */
  public DcmObjectType getType() {
    return type;
  }

  /**
   * @return the object id
   */
  public int getId() {
    return id;
  }

  /**
   * @return true if obj is a DcmObjectId with the same type and id
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof DcmObjectId)) {
      return false;
    }
    DcmObjectId other = (DcmObjectId) obj;
    return type == other.type && id == other.id;
  }

  /**
   * @return a hash code consistent with equals
   */
  public int hashCode() {
    return (type == null ? 0 : type.getId()) * 31 + id;
  }
}
