package com.quasavio.kanaha.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Start of the day or week containing a time, in the local time zone. The week starts on
 * Monday: the predictors' week models take its first five days as the workdays.
 */
public class DateHelper {

  private final Calendar calendar = Calendar.getInstance();

  /**
   * @param dateFormatStyle a java.text.DateFormat style; no formatting is done with it
   */
  public DateHelper(int dateFormatStyle) {
    calendar.setFirstDayOfWeek(Calendar.MONDAY);
  }

  /**
   * @param time ms since the epoch
   * @return the local midnight that starts the day containing time
   */
  public synchronized long getDayStart(long time) {
    calendar.setTimeInMillis(time);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }

  /**
   * @param date a time
   * @return the local midnight that starts the day containing date
   */
  public long getDayStart(Date date) {
    return getDayStart(date.getTime());
  }

  /**
   * @param time ms since the epoch
   * @return the local midnight that starts the week containing time
   */
  public synchronized long getWeekStart(long time) {
    calendar.setTimeInMillis(getDayStart(time));
    int days = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
    calendar.add(Calendar.DAY_OF_MONTH, -days);
    return calendar.getTimeInMillis();
  }

  /**
   * @param date a time
   * @return the local midnight that starts the week containing date
   */
  public long getWeekStart(Date date) {
    return getWeekStart(date.getTime());
  }
}
