/*
 * Checks TimeUtils text formats. millis2DateString and millis2String give the day only,
 * string2Millis parses "yyyy-MM-dd HH:mm:ss" back in the default time zone, and it returns -1 for
 * text it cannot parse.
 */
package com.belnetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

public class TimeUtilsTest {

    @Test
    public void dateTextsAreDayOnlyAndParseBack() {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the milliseconds, so the value equals what parsing the seconds-only text
        // yields.
        c.clear();
        c.set(2024, Calendar.MAY, 1, 23, 30, 5);
        long millis = c.getTimeInMillis();
        assertEquals("2024-05-01", TimeUtils.millis2DateString(millis));
        // Adding 86400000 ms, which is 24 hours, to 23:30:05 on the first lands on the second of
        // the month.
        assertEquals("2024-05-02", TimeUtils.millis2DateString(millis + 86400000L));
        assertEquals("2024-05-01", TimeUtils.millis2String(millis));
        assertEquals(millis, TimeUtils.string2Millis("2024-05-01 23:30:05"));
        // Without a format getNowString gives date and time; DEFAULT_FORMAT_HALF gives the date
        // alone.
        assertTrue(TimeUtils.getNowString().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertTrue(TimeUtils.getNowString(TimeUtils.DEFAULT_FORMAT_HALF).matches("\\d{4}-\\d{2}-\\d{2}"));
    }

    @Test
    public void string2MillisRefusesTextItCannotParse() {
        // a timer time without seconds, as getTimeDistance would build it
        assertEquals(-1, TimeUtils.string2Millis("2024-05-01 23:30"));
    }
}
