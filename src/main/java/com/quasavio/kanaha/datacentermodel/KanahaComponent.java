package com.quasavio.kanaha.datacentermodel;

/**
 * Components that own properties in the data center model.
 */
public final class KanahaComponent {

  /** The resource broker. */
  public static final KanahaComponent RESOURCE_BROKER = new KanahaComponent(1);
  /** The application controller. */
  public static final KanahaComponent APPLICATION_CONTROLLER = new KanahaComponent(2);

  private final int id;

  private KanahaComponent(int id) {
    this.id = id;
  }

  /**
   * @return the component id
   */
  public int getId() {
    return id;
  }
}
