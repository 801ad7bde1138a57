package com.quasavio.kanaha.datacentermodel;

/**
 * The use cases of the data center model for the data acquisition engine and its listener.
 */
public interface DataAcquisitionEngineUC extends CommonUC {

  /**
   * Keeps the latest snapshot of each server or cluster.
   * @param snapshots the snapshots, possibly none
   * @throws DataCenterException if a snapshot's id is not a known object
   */
  void updateMetricSnapshot(MetricSnapshot[] snapshots) throws DataCenterException;
}
