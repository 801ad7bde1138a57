package com.quasavio.kanaha.datacentermodel;

/**
 * An application: its clusters are its tiers.
 */
public class Application extends DcmObject {

  private final double priority;

  Application(int id, String name, boolean inMaintenance, double priority) {
    super(DcmObjectType.APPLICATION, id, name, inMaintenance);
    this.priority = priority;
  }

  /**
   * @return the priority; a smaller number is a higher priority
   */
  public double getPriority() {
    return priority;
  }
}
