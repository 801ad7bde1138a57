/*
 * Checks that DateHelper maps a time to the local midnight of the same day, and to a Monday
 * midnight no more than seven days before it, and that a week start maps to itself.
 */
package com.quasavio.kanaha.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.DateFormat;
import java.util.Calendar;

import org.junit.Test;

public class DateHelperTest {

  @Test
  public void dayAndWeekStartAreLocalMidnightsAtOrBeforeTheTime() {
    Calendar cal = Calendar.getInstance();
    // clear() zeroes every field, milliseconds included, so the expected midnights carry nothing
    // left over from the current time.
    cal.clear();
    cal.set(2024, Calendar.MARCH, 14, 15, 30, 12); // a Thursday afternoon
    long t = cal.getTimeInMillis();
    DateHelper helper = new DateHelper(DateFormat.MEDIUM);

    cal.set(2024, Calendar.MARCH, 14, 0, 0, 0);
    assertEquals(cal.getTimeInMillis(), helper.getDayStart(t));

    long weekStart = helper.getWeekStart(t);
    cal.setTimeInMillis(weekStart);
    assertEquals(Calendar.MONDAY, cal.get(Calendar.DAY_OF_WEEK));
    assertTrue(weekStart <= t && t - weekStart < 7 * 86400000L);
    assertEquals(weekStart, helper.getWeekStart(weekStart));
  }
}
