package com.quasavio.kanaha.datacentermodel;

import com.quasavio.kanaha.util.XmlSetting;

/**
 * Hands out the one shared data center model, so that every component sees the same data and
 * writes.
 */
public class UCFactory {

  private static DataCenterModel instance = null;

  private UCFactory() {
  }

  /**
   * @return the shared model; loaded from tdnetwork.xml if none was set
   */
  public static synchronized ApplicationUC newApplicationUC() {
    if (instance == null) {
      instance = new DataCenterModel(XmlSetting.getRootElement());
    }
    return instance;
  }

  /**
   * @return the shared model; loaded from tdnetwork.xml if none was set
   */
  public static DataAcquisitionEngineUC newDataAcquisitionEngineUC() {
    return (DataAcquisitionEngineUC) newApplicationUC();
  }

  /**
   * @param dcm the model to share from now on
   */
  public static synchronized void setInstance(DataCenterModel dcm) {
    instance = dcm;
  }
}
