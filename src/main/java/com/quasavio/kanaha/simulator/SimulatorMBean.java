package com.quasavio.kanaha.simulator;

/**
 * Simulator MBean interface.
 */
public interface SimulatorMBean {

  /**
   * Returns whether the simulator is enabled or not.
   * 
   * @return <code>true</code> if the simulator is enabled, or
   *         <code>false</code> otherwise.
   */
  boolean getEnable();

  /**
   * Enables or disables the simulator.
   * 
   * @param enableSimulator
   *          If <code>true</code>, the simulator is enabled. Otherwise
   *          the simulator is disabled.
   * @throws SimulatorException
   *           if starting or stopping the simulator fails.
   */
  void setEnable(boolean enableSimulator) throws SimulatorException;

  /**
   * Returns whether a load is started or not.
   * 
   * @param appId
   *          application logical ID.
   * @return <code>true</code> if a load is started, or
   *         <code>false</code> otherwise.
   * @throws SimulatorException
   *           if an error occurs.
   */
  boolean isRunning(int appId) throws SimulatorException;

  /**
   * Returns the current arrival rate of a load.
   * 
   * @param appId
   *          application logical ID.
   * @return the current arrival rate of a load.
   * @throws SimulatorException
   *           if an error occurs.
   */
  double getArrivalRate(int appId) throws SimulatorException;

  /**
   * Sets the current arrival rate of a load.
   * 
   * @param appId
   *          application logical ID.
   * @param arrivalRate
   *          the arrival rate.
   * @throws SimulatorException
   *           if an error occurs.
   */
  void setArrivalRate(int appId, double arrivalRate)
      throws SimulatorException;

  /**
   * Starts a load.
   * 
   * @param appId
   *          application logical ID.
   * @throws SimulatorException
   *           if an error occurs.
   */
  void start(int appId) throws SimulatorException;

  /**
   * Stops a load.
   * 
   * @param appId
   *          application logical ID.
   * @throws SimulatorException
   *           if an error occurs.
   */
  void stop(int appId) throws SimulatorException;

  /**
   * Returns the performance data value at the specified location.
   * 
   * @param nodeType
   *          logical node type.
   * @param logicalId
   *          logical node ID.
   * @param physicalId
   *          physical node ID.
   * @param signalId
   *          signal ID.
   * @return the performance data value at the specified location.
   */
  double getPerformanceData(int nodeType, int logicalId,
      int physicalId, int signalId);

  /**
   * Name of the Simulator SOAP service.
   */
  public static final String SOAP_SERVICE = "simulator";

  public static final String IBM_COPYRIGHT =
      "Licensed Materials - Property of Examplesoft\n"
          + "5724-F75\n"
          + "(C) Copyright Examplesoft  2003\n"
          + "All Rights Reserved\n"
          + "US Government Users Restricted Rights -Use, duplication or \n"
          + "disclosure restricted by GSA ADP Schedule Contract with Examplesoft.";

}
