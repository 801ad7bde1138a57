package com.quasavio.kanaha.util;

import java.util.Date;

/**
 * An immutable value with its time stamp and whether it is a real measurement or estimate.
 */
public class TimeStampedValue {

  private final Date timeStamp;

  private final double value;

  private final boolean available;

  /**
   * @param timeStamp time of the value
   * @param value the value
   * @param available false if the value is not a measurement (then it is meaningless)
   */
  public TimeStampedValue(Date timeStamp, double value, boolean available) {
    this.timeStamp = timeStamp;
    this.value = value;
    this.available = available;
  }

  /**
   * An available value.
   * @param timeStamp time of the value
   * @param value the value
   */
  public TimeStampedValue(Date timeStamp, double value) {
    this(timeStamp, value, true);
  }

  /**
   * An available value.
   * @param timeStamp time of the value in ms since the epoch
   * @param value the value
   */
  public TimeStampedValue(long timeStamp, double value) {
    this(new Date(timeStamp), value, true);
  }

  /**
   * @return time of the value
   */
  public Date getTimeStamp() {
    return timeStamp;
  }

  /**
   * @return the value
   */
  public double getValue() {
    return value;
  }

  /**
   * @return whether the value is valid
   */
  public boolean isAvailable() {
    return available;
  }

  /**
   * @return the value as text, or "n/a" if it is unavailable
   */
  public String valueToString() {
    return available ? String.valueOf(value) : "n/a";
  }
}
