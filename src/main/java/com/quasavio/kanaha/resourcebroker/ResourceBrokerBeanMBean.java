package com.quasavio.kanaha.resourcebroker;

/**
 * MBean interface for the resource broker: its timing settings and a manual decision cycle.
 */
public interface ResourceBrokerBeanMBean {

  /**
   * @return the delay in milliseconds before the first decision cycle
   */
  public int getStartupDelay();

  /**
   * Sets and persists the startup delay; it is used at the next start.
   *
   * @param newStartupDelay delay in milliseconds
   */
  public void setStartupDelay(int newStartupDelay);

  /**
   * @return the period in milliseconds between decision cycles
   */
  public int getIterationPeriod();

  /**
   * Sets and persists the iteration period and reschedules the decision cycles.
   *
   * @param newIterationPeriod period in milliseconds
   */
  public void setIterationPeriod(int newIterationPeriod);

  /**
   * Runs one decision cycle now; failures are logged.
   */
  public void optimizeResources();
}
