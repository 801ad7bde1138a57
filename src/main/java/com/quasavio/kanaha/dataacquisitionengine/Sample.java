package com.quasavio.kanaha.dataacquisitionengine;

import java.util.Date;
import java.util.HashMap;

/**
 * The values of one polling round, all with the same timestamp. Read them with
 * {@link Signal#available(Sample)} and {@link Signal#value(Sample)}.
 */
public class Sample {

  private final Date timestamp;

  /**
   * Signal to Double, for the available signals only.
   */
  private final HashMap values = new HashMap();

  Sample(Date timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * @return the time of the polling round
   */
  public Date getTimestamp() {
    return timestamp;
  }

  void setValue(Signal signal, double value) {
    values.put(signal, new Double(value));
  }

  Double getValue(Signal signal) {
    return (Double) values.get(signal);
  }
}
