package com.quasavio.kanaha.datacentermodel;

/**
 * An output of a processor template: which result index of the processor gives which signal, and
 * how the signal is aggregated over the clusters of an application and over the servers of a
 * cluster ("average", or anything else for a sum).
 */
public class SignalTemplate {

  private final SignalType signalType;

  private final int outputIdx;

  private final String clusterAggregation;

  private final String serverAggregation;

  SignalTemplate(SignalType signalType, int outputIdx, String clusterAggregation,
      String serverAggregation) {
    this.signalType = signalType;
    this.outputIdx = outputIdx;
    this.clusterAggregation = clusterAggregation;
    this.serverAggregation = serverAggregation;
  }

  /**
   * @return the signal's name, the name of its SignalType
   */
  public String getName() {
    return signalType.getName();
  }

  /**
   * @return the signal type
   */
  public SignalType getSignalType() {
    return signalType;
  }

  /**
   * @return the processor's result index that gives this signal
   */
  public int getOutputIdx() {
    return outputIdx;
  }

  /**
   * @return the aggregation over the clusters of an application
   */
  public String getClusterAggregation() {
    return clusterAggregation;
  }

  /**
   * @return the aggregation over the servers of a cluster
   */
  public String getServerAggregation() {
    return serverAggregation;
  }
}
