package com.quasavio.kanaha.dataacquisitionengine;

import com.quasavio.kanaha.datacentermodel.CommonUC;

/**
 * Hands out the drivers and the polling period of the engines. This base handler has no
 * drivers, so every signal is unavailable; subclasses such as the simulator's supply drivers.
 */
public class DefaultConfigHandler {

  private static final long DEFAULT_POLLING_PERIOD_MSEC = 4000;

  /**
   * The data center model whose objects are polled.
   */
  protected CommonUC dcm;

  /**
   * @param dcm the data center model whose objects are polled
   */
  public DefaultConfigHandler(CommonUC dcm) {
    this.dcm = dcm;
  }

  /**
   * Returns a new driver for an object; the engine sets its context.
   * 
   * @param dcmObjectId id of the object the driver reads (context.getDcmObject())
   * @param context the monitored object
   * @return the driver, or null when there is none (always null here)
   */
  public Driver getDriver(int dcmObjectId, MetricContext context) {
    return null;
  }

  /**
   * Returns the number of milliseconds elapsed before the next polling round is performed.
   * 
   * @return 4000
   */
  public long getPollingPeriod() {
    return DEFAULT_POLLING_PERIOD_MSEC;
  }
}
