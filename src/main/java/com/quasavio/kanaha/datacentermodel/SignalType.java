package com.quasavio.kanaha.datacentermodel;

/**
 * Signal types. There is one instance per type (compare with ==); the name of each is the
 * constant's name.
 */
public final class SignalType {

  /** Arrival rate. */
  public static final SignalType ARRIVAL_RATE = new SignalType(1, "ARRIVAL_RATE");
  /** Arrival rate as measured, before any correction. */
  public static final SignalType RAW_ARRIVAL_RATE = new SignalType(2, "RAW_ARRIVAL_RATE");
  /** CPU utilization. */
  public static final SignalType CPU_UTILIZATION = new SignalType(3, "CPU_UTILIZATION");
  /** Number of servers. */
  public static final SignalType NUMBER_OF_SERVERS = new SignalType(4, "NUMBER_OF_SERVERS");
  /** Response time. */
  public static final SignalType RESPONSE_TIME = new SignalType(5, "RESPONSE_TIME");
  /** Critical CPU utilization. */
  public static final SignalType CRITICAL_CPU_UTILIZATION = new SignalType(6,
      "CRITICAL_CPU_UTILIZATION");
  /** Critical arrival rate. */
  public static final SignalType CRITICAL_ARRIVAL_RATE = new SignalType(7, "CRITICAL_ARRIVAL_RATE");
  /** Critical response time. */
  public static final SignalType CRITICAL_RESPONSE_TIME = new SignalType(8,
      "CRITICAL_RESPONSE_TIME");

  private static final SignalType[] ALL = { ARRIVAL_RATE, RAW_ARRIVAL_RATE, CPU_UTILIZATION,
      NUMBER_OF_SERVERS, RESPONSE_TIME, CRITICAL_CPU_UTILIZATION, CRITICAL_ARRIVAL_RATE,
      CRITICAL_RESPONSE_TIME };

  private final int id;

  private final String name;

  private SignalType(int id, String name) {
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

  /**
   * @return the name
   */
  public String toString() {
    return name;
  }

  /**
   * @param id a signal type id
   * @return the signal type with that id, or null
   */
  public static SignalType getSignalType(int id) {
    for (int i = 0; i < ALL.length; i++) {
      if (ALL[i].id == id) {
        return ALL[i];
      }
    }
    return null;
  }

  /**
   * @param name a signal type name
   * @return the signal type with that name, or null
   */
  public static SignalType getSignalType(String name) {
    for (int i = 0; i < ALL.length; i++) {
      if (ALL[i].name.equals(name)) {
        return ALL[i];
      }
    }
    return null;
  }
}
