/*
 * Feeds QmDateFormatter dates built from the current clock and checks the labels it picks for list
 * rows, posts and countdowns, plus how it handles past and empty input. The dates sit at noon or
 * are offset by at least a second, so the time that passes during the test cannot tip a date
 * across a label boundary.
 */
package io.almezo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The list, post and countdown labels the order, red-packet and flow lists show. */
@RunWith(RobolectricTestRunner.class)
public class QmDateFormatterTest {

    private final QmDateFormatter formatter = new QmDateFormatter();

    /**
     * Noon keeps each date well inside its calendar day whatever time the test runs, so day-based
     * labels do not flip near midnight.
     */
    private static Date noonDaysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -days);
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    @Test
    public void listLabelsFollowTheCalendarDay() {
        // A date from today shows only its time of day.
        assertEquals("12:00", formatter.formatForList(noonDaysAgo(0)));
        assertEquals("昨天", formatter.formatForList(noonDaysAgo(1)));
        assertTrue(formatter.formatForList(noonDaysAgo(3)).startsWith("星期"));
        Date old = noonDaysAgo(30);
        // Thirty days back lies past the weekday range and falls through to the formatter's shared
        // dateFormat.
        assertEquals(QmDateFormatter.dateFormat.format(old), formatter.formatForList(old));
        assertTrue(formatter.formatFlowsDate(noonDaysAgo(3)).startsWith("星期"));
    }

    @Test
    public void postLabelsCountElapsedTime() {
        long now = System.currentTimeMillis();
        // Twenty-five hours back counts as more than a day, and it gets the same label as the
        // list's previous day.
        assertEquals("昨天", formatter.formatForPost(new Date(now - 25L * 3600 * 1000)));
        // The extra second puts the elapsed time just past three whole days, so the count comes
        // out at exactly 3, not 2.
        assertEquals("3天前", formatter.formatForPost(new Date(now - 3L * 24 * 3600 * 1000 - 1000)));
        assertEquals("2小时前", formatter.formatForPost(new Date(now - 2L * 3600 * 1000 - 1000)));
        assertEquals("5分钟前", formatter.formatForPost(new Date(now - 5L * 60 * 1000 - 1000)));
        // A date in the future gets the smallest label rather than a negative count.
        assertEquals("刚刚", formatter.formatForPost(new Date(now + 60 * 1000)));
    }

    @Test
    public void countdownEndsAtTheDate() throws Exception {
        long now = System.currentTimeMillis();
        assertEquals("已结束", formatter.getRemainTimeStr(new Date(now - 1000)));
        assertEquals("距结束2天", formatter.getRemainTimeStr(new Date(now + 2L * 24 * 3600 * 1000 + 60000)));
        // 3723000 ms is 1 h 2 min 3 s. The added half second and the time before the call runs let
        // the seconds read either 02 or 03.
        assertTrue(formatter.getRemainTimeStr(new Date(now + 3723000L + 500)).matches("距结束01:02:0[23]"));
        // A date already past gives an empty product label.
        assertEquals("", formatter.FormatTimeProductDate(new Date(now - 1000)));
        // An empty string gives null rather than an exception.
        assertNull(formatter.DateStrToLong(""));
        // Two instances parse the same text to the same value, so parsing does not depend on any
        // per-instance state.
        assertEquals(Long.valueOf(new QmDateFormatter().DateStrToLong("2026-01-02 03:04")),
                formatter.DateStrToLong("2026-01-02 03:04"));
    }
}
