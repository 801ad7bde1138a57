package com.quasavio.kanaha.datacentermodel;

/**
 * A kind of service level objective, such as max-response-time.
 */
public class ServiceLevelObjectiveType {

  private final int id;

  final String name;

  ServiceLevelObjectiveType(int id, String name) {
    this.id = id;
    this.name = name;
  }

  /**
   * @return the id
   */
  public int getId() {
    return id;
  }
}
