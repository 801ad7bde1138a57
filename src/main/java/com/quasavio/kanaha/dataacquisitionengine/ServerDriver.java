package com.quasavio.kanaha.dataacquisitionengine;

/**
 * A driver that reads server values.
 */
public interface ServerDriver {

  /**
   * Returns the CPU utilization of the last poll as a fraction (0.9 is 90%).
   * 
   * @return the CPU utilization
   * @throws java.util.NoSuchElementException if the context is not a server
   */
  double getCpuUtilization();
}
