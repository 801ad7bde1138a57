package com.quasavio.kanaha.dataacquisitionengine;

import com.quasavio.kanaha.datacentermodel.SignalType;

/**
 * A subscription: one signal type of one cluster or server. Every subscribe returns a new
 * signal, so two subscribers of the same values hold different signals.
 */
public class Signal {

  private final int clusterId;

  /**
   * The server id, or -1 for a cluster signal.
   */
  private final int serverId;

  private final SignalType signalType;

  Signal(int clusterId, int serverId, SignalType signalType) {
    this.clusterId = clusterId;
    this.serverId = serverId;
    this.signalType = signalType;
  }

  /**
   * @param sample a sample of the engine that returned this signal
   * @return true when the sample holds a measured value of this signal
   */
  public boolean available(Sample sample) {
    return sample.getValue(this) != null;
  }

  /**
   * @param sample a sample of the engine that returned this signal
   * @return the value in the sample, or 0 when it is not available (check available first)
   */
  public double value(Sample sample) {
    Double value = sample.getValue(this);
    return value == null ? 0.0 : value.doubleValue();
  }

  int getClusterId() {
    return clusterId;
  }

  int getServerId() {
    return serverId;
  }

  boolean isServerSignal() {
    return serverId != -1;
  }

  SignalType getSignalType() {
    return signalType;
  }

  /**
   * @return for example "CPU_UTILIZATION of server 7 in cluster 3"
   */
  public String toString() {
    return signalType + (isServerSignal() ? " of server " + serverId + " in" : " of")
        + " cluster " + clusterId;
  }
}
