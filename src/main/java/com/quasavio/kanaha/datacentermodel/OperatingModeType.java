package com.quasavio.kanaha.datacentermodel;

/**
 * Operating modes in which an object does not serve. Any other mode name means operational.
 */
public final class OperatingModeType {

  /** Maintenance mode. */
  public static final OperatingModeType MAINTENANCE = new OperatingModeType("maintenance");
  /** Failure mode. */
  public static final OperatingModeType FAILURE = new OperatingModeType("failure");

  private final String name;

  private OperatingModeType(String name) {
    this.name = name;
  }

  /**
   * @return the mode name
   */
  public String getName() {
    return name;
  }
}
