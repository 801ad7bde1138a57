package com.quasavio.kanaha.dataacquisitionengine;

import com.quasavio.kanaha.datacentermodel.SignalType;

/**
 * Polls the data center through drivers and publishes one {@link Sample} per polling round to
 * its {@link SampleListener}s. Engines come from {@link DataAcquisitionEngineFactory}.
 */
public interface DataAcquisitionEngine {

  /**
   * Subscribes a cluster level signal.
   * 
   * @param clusterId cluster id
   * @param signalType ARRIVAL_RATE, RAW_ARRIVAL_RATE, RESPONSE_TIME, CPU_UTILIZATION or
   *          NUMBER_OF_SERVERS
   * @return a new signal, owned by the caller until it is unsubscribed
   * @throws SubscriptionException if the cluster is unknown or the type is not a cluster signal
   */
  Signal subscribe(int clusterId, SignalType signalType) throws SubscriptionException;

  /**
   * Subscribes a server level signal.
   * 
   * @param clusterId id of the cluster the server belongs to
   * @param serverId server id
   * @param signalType CPU_UTILIZATION
   * @return a new signal, owned by the caller until it is unsubscribed
   * @throws SubscriptionException if the server is not in that cluster or the type is not a
   *           server signal
   */
  Signal subscribe(int clusterId, int serverId, SignalType signalType)
      throws SubscriptionException;

  /**
   * Ends a signal returned by subscribe. Other signals, even of the same object and type, stay.
   * 
   * @param signal the signal to end; an unknown signal is ignored
   */
  void unsubscribe(Signal signal);

  /**
   * Adds a listener that receives every published sample.
   * 
   * @param listener the listener
   */
  void addSampleListener(SampleListener listener);

  /**
   * Removes a listener.
   * 
   * @param listener the listener
   */
  void removeSampleListener(SampleListener listener);

  /**
   * Starts the polling rounds on the engine's own thread: one at once, then one every polling
   * period of the factory's current default config handler. Does nothing while already polling.
   */
  void startPolling();

  /**
   * Ends the polling rounds; no sample is published after this returns, except to a listener
   * call already in progress.
   */
  void stopPolling();
}
