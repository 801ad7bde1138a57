package com.quasavio.kanaha.dataacquisitionengine;

import com.quasavio.kanaha.datacentermodel.DataAcquisitionEngineUC;

/**
 * Reads the values of one monitored object. The engine gets a driver from the default config
 * handler, calls {@link #setContext}, and then in each polling round {@link #preparePoll} and
 * {@link #doPoll}; the values are read through {@link ServerDriver} or {@link ClusterDriver}.
 */
public abstract class Driver {

  /**
   * The object this driver polls, set by setContext.
   */
  protected MetricContext context = null;

  /**
   * Creates a driver without a context.
   */
  public Driver() {
  }

  /**
   * Creates a driver with the context of another one.
   * 
   * @param other the driver to copy
   */
  public Driver(Driver other) {
    context = other.context;
  }

  /**
   * Sets the object this driver polls.
   * 
   * @param ctx the monitored object
   * @param uc the data center model
   * @throws DriverException if the driver cannot poll that object
   */
  public void setContext(MetricContext ctx, DataAcquisitionEngineUC uc) throws DriverException {
    context = ctx;
  }

  /**
   * Called on every driver of a round before any of them polls.
   */
  public abstract void preparePoll();

  /**
   * Reads the current values of the context.
   * 
   * @throws DriverException if the values cannot be read
   */
  public abstract void doPoll() throws DriverException;
}
