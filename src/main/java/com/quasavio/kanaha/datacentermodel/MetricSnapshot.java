package com.quasavio.kanaha.datacentermodel;

import java.util.Date;

/**
 * A measured value of a server or a cluster at a time.
 */
public class MetricSnapshot {

  final int id;

  final Date timestamp;

  final double value;

  /**
   * @param id the id of the server or cluster
   * @param timestamp the time of the measurement
   * @param value the value
   */
  public MetricSnapshot(int id, Date timestamp, double value) {
    this.id = id;
    this.timestamp = timestamp;
    this.value = value;
  }
}
