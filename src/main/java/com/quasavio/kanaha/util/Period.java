package com.quasavio.kanaha.util;

import java.util.Date;

/**
 * A time period; both ends are inclusive. Either end may be null (no period known).
 */
public class Period {

  private final Date start;

  private final Date end;

  /**
   * @param start first time of the period, may be null
   * @param end last time of the period (inclusive), may be null
   */
  public Period(Date start, Date end) {
    this.start = start;
    this.end = end;
  }

  /**
   * @return first time of the period, may be null
   */
  public Date getStart() {
    return start;
  }

  /**
   * @return last time of the period (inclusive), may be null
   */
  public Date getEnd() {
    return end;
  }

  /**
   * @return true if obj is a Period with equal start and end
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof Period)) {
      return false;
    }
    Period other = (Period) obj;
    return same(start, other.start) && same(end, other.end);
  }

  /**
   * @return a hash code consistent with equals
   */
  public int hashCode() {
    return (start == null ? 0 : start.hashCode()) * 31 + (end == null ? 0 : end.hashCode());
  }

  /**
   * @return "[start - end]"
   */
  public String toString() {
    return "[" + start + " - " + end + "]";
  }

  private static boolean same(Date a, Date b) {
    return a == null ? b == null : a.equals(b);
  }
}
