package com.quasavio.kanaha.datacentermodel;

/**
 * A pool of idle servers that clusters take servers from and give them back to.
 */
public class SparePool extends DcmObject {

  SparePool(int id, String name, boolean inMaintenance) {
    super(DcmObjectType.SPARE_POOL, id, name, inMaintenance);
  }
}
