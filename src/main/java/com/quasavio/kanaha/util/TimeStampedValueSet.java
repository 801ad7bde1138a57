package com.quasavio.kanaha.util;

import com.quasavio.kanaha.datacentermodel.SignalType;

import java.util.Date;

/**
 * Signal values of servers, clusters and applications at one time. A value that is not in the
 * set is returned as an unavailable value, never as null.
 */
public interface TimeStampedValueSet {

  /**
   * @param serverId server id
   * @param signalType signal
   * @return the value, unavailable if not in the set
   */
  TimeStampedValue getServerValue(int serverId, SignalType signalType);

  /**
   * @param clusterId cluster id
   * @param signalType signal
   * @return the value, unavailable if not in the set
   */
  TimeStampedValue getClusterValue(int clusterId, SignalType signalType);

  /**
   * @param applicationId application id
   * @param signalType signal
   * @return the value, unavailable if not in the set
   */
  TimeStampedValue getApplicationValue(int applicationId, SignalType signalType);

  /**
   * @return the time of the values
   */
  Date getTimeStamp();
}
