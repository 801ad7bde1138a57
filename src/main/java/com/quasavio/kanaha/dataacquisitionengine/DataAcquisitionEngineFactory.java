package com.quasavio.kanaha.dataacquisitionengine;

import com.quasavio.kanaha.datacentermodel.UCFactory;

/**
 * Creates engines and holds the default config handler they all take their drivers and polling
 * period from.
 */
public class DataAcquisitionEngineFactory {

  private static DefaultConfigHandler defaultConfig = null;

  /**
   * Returns a new engine. It reads the default config handler only when it polls, so it may be
   * created before the handler is set.
   * 
   * @return a new, not yet polling engine
   */
  public static DataAcquisitionEngine newDataAcquisitionEngine() {
    return new PollingEngine();
  }

  /**
   * Sets the config handler of every engine, taking effect at their next polling round.
   * 
   * @param handler the handler, or null for a {@link DefaultConfigHandler} without drivers
   */
  public static synchronized void setDefaultConfig(DefaultConfigHandler handler) {
    defaultConfig = handler;
  }

  /**
   * Returns the handler set last, or a driverless DefaultConfigHandler over the shared model.
   */
  static synchronized DefaultConfigHandler getDefaultConfig() {
    if (defaultConfig == null) {
      defaultConfig = new DefaultConfigHandler(UCFactory.newDataAcquisitionEngineUC());
    }
    return defaultConfig;
  }
}
