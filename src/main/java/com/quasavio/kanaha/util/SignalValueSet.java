package com.quasavio.kanaha.util;

import com.quasavio.kanaha.datacentermodel.SignalType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A set of signal values, all with the set's time stamp. Values are kept by signal name, so a
 * value set by name is read with the SignalType of that name. Setting a value again overwrites it.
 */
public class SignalValueSet implements TimeStampedValueSet {

  private final Date timeStamp;

  private final Map serverValues = new HashMap();

  private final Map clusterValues = new HashMap();

  private final Map applicationValues = new HashMap();

  /**
   * @param timeStamp the time of all values in the set
   */
  public SignalValueSet(Date timeStamp) {
    this.timeStamp = timeStamp;
  }

  /**
   * @param clusterId cluster id
   * @param signalType signal
   * @param value value
   */
  public void setClusterValue(int clusterId, SignalType signalType, double value) {
    setClusterValue(clusterId, signalType.getName(), value);
  }

  /**
   * @param clusterId cluster id
   * @param signalName signal name
   * @param value value
   */
  public void setClusterValue(int clusterId, String signalName, double value) {
    clusterValues.put(key(clusterId, signalName), new Double(value));
  }

  /**
   * @param serverId server id
   * @param signalName signal name
   * @param value value
   */
  public void setServerValue(int serverId, String signalName, double value) {
    serverValues.put(key(serverId, signalName), new Double(value));
  }

  /**
   * @param applicationId application id
   * @param signalName signal name
   * @param value value
   */
  public void setApplicationValue(int applicationId, String signalName, double value) {
    applicationValues.put(key(applicationId, signalName), new Double(value));
  }

  /** @see TimeStampedValueSet#getServerValue(int, SignalType) */
  public TimeStampedValue getServerValue(int serverId, SignalType signalType) {
    return value(serverValues, serverId, signalType);
  }

  /** @see TimeStampedValueSet#getClusterValue(int, SignalType) */
  public TimeStampedValue getClusterValue(int clusterId, SignalType signalType) {
    return value(clusterValues, clusterId, signalType);
  }

  /** @see TimeStampedValueSet#getApplicationValue(int, SignalType) */
  public TimeStampedValue getApplicationValue(int applicationId, SignalType signalType) {
    return value(applicationValues, applicationId, signalType);
  }

  /** @see TimeStampedValueSet#getTimeStamp() */
  public Date getTimeStamp() {
    return timeStamp;
  }

  private TimeStampedValue value(Map values, int id, SignalType signalType) {
    Double value = (Double) values.get(key(id, signalType.getName()));
    if (value == null) {
      return new TimeStampedValue(timeStamp, 0.0, false);
    }
    return new TimeStampedValue(timeStamp, value.doubleValue());
  }

  private static String key(int id, String signalName) {
    return id + "-" + signalName;
  }
}
