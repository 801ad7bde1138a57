package com.quasavio.kanaha.controller.appcontroller;

import com.quasavio.kanaha.dataacquisitionengine.DataAcquisitionEngine;
import com.quasavio.kanaha.dataacquisitionengine.Sample;
import com.quasavio.kanaha.dataacquisitionengine.Signal;
import com.quasavio.kanaha.dataacquisitionengine.SubscriptionException;
import com.quasavio.kanaha.datacentermodel.ApplicationUC;
import com.quasavio.kanaha.datacentermodel.SignalType;
import com.quasavio.kanaha.util.TimeStampedValue;
import com.quasavio.kanaha.util.TimeStampedValueSet;

import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Utility class to interface with data acquisition engine subscription.
 */
public class DataAcquisitionEngineHelper {
  public static final String IBM_COPYRIGHT =
      "Licensed Materials - Property of IBM\n5724-F75\n(C) Copyright IBM Corp.  2003\nAll Rights Reserved\n"
          + "US Government Users Restricted Rights -Use, duplication or \n"
          + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

  private static Logger log = Logger.getLogger(DataAcquisitionEngineHelper.class.getName());

  /**
   * Keys come from getMapId, so each cluster holds at most one Signal per signal type. Subscribing
   * the same pair again replaces the stored entry.
   */
  private HashMap /*< mapid, Signal > */ hmClusterSignals = new HashMap();

  private ApplicationUC dcm = null;

  private DataAcquisitionEngine dae = null;

  /**
   * Utility method to build id to lookup a signal in the hash table.
   * 
   * @param id
   *          tier id or server id
   * @param signalType
   *          signal type
   * @return the string id
   */
  private String getMapId(int id, SignalType signalType) {
    // For example, id 7 with a signal type named "cpu" gives "7-cpu". Both subscribe and lookup
    // must build keys this way, or lookups miss.
    return "" + id + "-" + signalType.getName();
  }

  /**
   * Constructor for DataAcquisitionEngineHelper.
   * 
   * @param dae data acquisition engine
   * @param dcm data center model
   */
  public DataAcquisitionEngineHelper(DataAcquisitionEngine dae, ApplicationUC dcm) {
    this.dae = dae;
    this.dcm = dcm;
  }

  /**
   * Subscription to a cluster level signal.
   * 
   * @param clusterId Cluster id
   * @param signalType Signal type code
   * @throws SubscriptionException On subscription error
   */
  public void subscribeClusterSignal(int clusterId, SignalType signalType) throws SubscriptionException {
    // The signal is stored only after subscribe returns. If subscribe throws
    // SubscriptionException, nothing is recorded.
    Signal subscribedSignal = dae.subscribe(clusterId, signalType);
    hmClusterSignals.put(getMapId(clusterId, signalType), subscribedSignal);
  }

  /**
   * Unsubscription from a cluster level signal.
   * 
   * @param clusterId Cluster id
   * @param signalType Signal type code
   * @throws SubscriptionException On unsubscription error
   */
  public void unSubscribeClusterSignal(int clusterId, SignalType signalType) throws SubscriptionException {
    String signalKey = getMapId(clusterId, signalType);
    Signal subscribedSignal = (Signal) hmClusterSignals.get(signalKey);
    // An unknown or already removed pair is logged and ignored rather than thrown, so a repeated
    // unsubscribe is harmless.
    if (subscribedSignal == null) {
      log.error("Attempted to unsubscribe from unexpected signal: clusterid=" + clusterId + " signalType="
          + signalType);
      return;
    }
    // Unsubscribe runs before the entry is removed. If unsubscribe throws, the entry stays and the
    // call can be repeated.
    dae.unsubscribe(subscribedSignal);
    hmClusterSignals.remove(signalKey);
  }

  /**
   * Create a DAESampleSet object from a Sample object
   * 
   * @param newSample the sample object
   * @return the DAESampleSet object
   */
  public synchronized TimeStampedValueSet getTimeStampedValueSet(Sample newSample) {
    // A null sample yields a null set, not a set of unavailable values.
    if (newSample == null)
      return null;

    return new DAESampleSet(newSample);
  }

  /**
   * Specific implementation of TimeStampedValueSet based on data acquisition
   * engine sample objects.
   */
  private class DAESampleSet implements TimeStampedValueSet {

    /**
     * The inner class reads the outer hmClusterSignals on every query. Subscriptions changed after
     * the set is built therefore affect its answers.
     */
    private Sample sample = null;

    /**
     * Constructor
     * 
     * @param sample Sample object
     */
    public DAESampleSet(Sample sample) {
      this.sample = sample;
    }

    /**
     * Get a signal-derived value for a given server in a given tier.
     * 
     * @param serverId Server id
     * @param signalType Signal type
     * @return An instance of TimeStampedValue regrouping the signal value, it's timestamp, and it's availability status
     */
    public TimeStampedValue getServerValue(int serverId, SignalType signalType) {
      // Server-level values are never looked up. The result is always unavailable, carrying the
      // sample's timestamp.
      return getUnavailableValue();
    }

    /**
     * Get signal value for a given tier in a given application.
     * 
     * @param clusterId Cluster id
     * @param signalType Signal type
     * @return An instance of TimeStampedValue regrouping the signal value, it's timestamp, and it's availability status
     */
    public TimeStampedValue getClusterValue(int clusterId, SignalType signalType) {
      // An unsubscribed or never subscribed signal reads as unavailable instead of failing.
      Signal signal = (Signal) hmClusterSignals.get(getMapId(clusterId, signalType));
      if (signal == null)
        return getUnavailableValue();
      // Value, availability and timestamp all come from the same sample, so they stay consistent.
      return new TimeStampedValue(sample.getTimestamp(), signal.value(sample), signal.available(sample));
    }

    /**
     * Get signal value for an application.
     * 
     * @param applicationId Application id
     * @param signalType Signal type
     * @return An instance of TimeStampedValue regrouping the signal value, it's timestamp, and it's availability status
     */
    public TimeStampedValue getApplicationValue(int applicationId, SignalType signalType) {
      // Application-level values are never looked up and are always unavailable.
      return getUnavailableValue();
    }

    /**
     * Get Time stamp.
     * 
     * @return the timestamp associated with this instance
     */
    public Date getTimeStamp() {
      return sample.getTimestamp();
    }

    /**
     * Create an unavailable value (called when the signal is unfound).
     * 
     * @return An instance of TimeStampedValue regrouping the signal value, it's timestamp, and it's availability status
     */
    private TimeStampedValue getUnavailableValue() {
      // The 0.0 is not a measurement. Callers must check the availability flag before using the
      // value.
      return new TimeStampedValue(sample.getTimestamp(), 0.0, false);
    }
  }
}
