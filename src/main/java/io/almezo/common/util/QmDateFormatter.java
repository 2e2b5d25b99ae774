/*
 * Turns Date values into short display labels for lists, posts, feeds and countdowns, mostly
 * against the current clock. The labelling methods call setDays first, which refreshes the shared
 * midnight boundaries before comparing. Those boundaries are today, yesterday and six days ago,
 * and they pick the label. Other methods work from the raw millisecond gap to now, split into
 * whole days, hours and minutes. A single instance is built when the class loads and is returned
 * by getInstance, so every caller shares the same boundary fields.
 */
package io.almezo.common.util;

import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Single shared formatter. Its day boundaries are worked out again on each call that labels days,
 * so a process that runs past midnight still compares against the current day's midnights.
 */
public class QmDateFormatter {

    private static final String TAG = "QmDateFormatter";

    /**
     * Built when the class is first loaded, so its boundaries start at that moment until a
     * labelling call refreshes them.
     */
    private static QmDateFormatter singleton = new QmDateFormatter();

    /**
     * Public and shared with other classes, so changing its pattern changes their output too.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private static final DateFormat thisYearFormat = new SimpleDateFormat("MM月dd日 HH:mm");
    private static final DateFormat fullFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
    private static final DateFormat fullFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private static final DateFormat dateFormat2 = new SimpleDateFormat("MM-dd");
    public static final DateFormat fullFormat_c = new SimpleDateFormat("yyyy年MM月dd日");
    private static final String week[] = new String[]{"星期天","星期一","星期二","星期三","星期四","星期五","星期六",};


    /**
     * The four boundaries are only replaced together, in setDays, so that they always come from
     * one clock reading.
     */
    private Date now;
    private Date today;
    private Date yesterday;
    /**
     * Midnight six days before today, so lastWeek through now covers seven calendar days including
     * today.
     */
    private Date lastWeek;

    public static QmDateFormatter getInstance(){
        return singleton;
    }

    public QmDateFormatter() {
        now = new Date();
        // The deprecated Date(year, month, day) constructor drops the time of day; getYear already
        // returns the year minus 1900.
        today = new Date(now.getYear(), now.getMonth(), now.getDate());

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -1);
        // Calendar returns the full year, so 1900 is subtracted to match what the Date constructor
        // expects; the add call rolls month and year back correctly across month starts.
        yesterday = new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -6);
        lastWeek = new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    /** Takes the day boundaries of a formatter built now, so days are labelled right after midnight. */
    private void setDays() {
        // A new instance is built on every call, so midnight is recomputed from the clock each
        // time and labels stay right after the date changes.
        QmDateFormatter fresh = new QmDateFormatter();
        now = fresh.now;
        today = fresh.today;
        yesterday = fresh.yesterday;
        lastWeek = fresh.lastWeek;
    }

    /**
     * Picks the label by checking the newest boundary first: time of day for today, the yesterday
     * label, the weekday name within the last seven days, otherwise the year-month-day date.
     */
    public String formatForList(Date newDate) {
        setDays();
        String out = "";

        if (newDate.compareTo(today) >= 0) {
            out = timeFormat.format(newDate);
        } else if (newDate.compareTo(yesterday) >= 0) {
            out = "昨天";
        } else if (newDate.compareTo(lastWeek) >= 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(newDate);
            // The weekday name comes from Calendar in the Locale.CHINA locale rather than from the
            // week array.
            out = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.CHINA);
        } else {
            out = dateFormat.format(newDate);
        }

        return out;
    }


    /**
     * Labels by the time elapsed rather than by calendar day. With a gap of 26 hours, day is 1 and
     * the yesterday label is returned. With 3 hours 5 minutes, day is 0 and hour is 3, giving
     * "3小时前". A date in the future gives a negative gap, so every count is at most zero and the
     * last label is returned.
     */
    public String formatForPost(Date oldDate) {
        long mill = new Date().getTime() - oldDate.getTime();
        long day = mill / (24 * 60 * 60 * 1000);
        // Subtracting day*24 leaves only the hours past the whole days; the minute line does the
        // same for minutes.
        long hour = (mill / (60 * 60 * 1000) - day * 24);
        long min = ((mill / (60 * 1000)) - day * 24 * 60 - hour * 60);
        if (day > 0) {
            if (day == 1) {
                return "昨天";
            } else {
                return day + "天前";
            }
        } else if (hour > 0) {
            return hour + "小时前";
        } else if (min > 0) {
            return min + "分钟前";
        } else {
            return "刚刚";
        }

    }

    /**
     * Today and yesterday are decided by calendar midnights, and older dates by whole 24-hour days
     * elapsed. The final branch is taken only when the day count is zero or negative.
     */
    public String formatForShopPost(Date oldDate) {
        setDays();
        long mill = new Date().getTime() - oldDate.getTime();
        long day = mill / (24 * 60 * 60 * 1000);
        long hour = (mill / (60 * 60 * 1000) - day * 24);
        long min = ((mill / (60 * 1000)) - day * 24 * 60 - hour * 60);

        if (oldDate.compareTo(today) >= 0) {
            return "今天";
        } else if (oldDate.compareTo(yesterday) >= 0) {
            return "昨天";
        } else {
            if (day > 0) {
                return day + "天前";
            } else {
                return "刚刚";
            }
        }

    }

    /**
     * Uses the same boundary order as formatForList, but adds the time of day to the yesterday and
     * weekday labels, and uses the full year-month-day-time pattern for older dates.
     */
    public String format(Date newDate) {
        setDays();
        String out = "";

        if (newDate.compareTo(today) >= 0) {
            out = timeFormat.format(newDate);
        } else if (newDate.compareTo(yesterday) >= 0) {
            out = "昨天" + " " + timeFormat.format(newDate);
        } else if (newDate.compareTo(lastWeek) >= 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(newDate);
            out = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.CHINA) + " " + timeFormat.format(newDate);
        } else {
            out = fullFormat.format(newDate);
        }

        return out;
    }

    /**
     * day is the number of whole 24-hour periods elapsed. It only decides between the
     * weekday-and-month-day label and the month-day-time fallback, once the date falls before
     * yesterday's midnight.
     */
    public String formatFlowsDate(Date date) {
        setDays();
        long day = (new Date().getTime() - date.getTime()) / (24 * 60 * 60 * 1000);
        String out = "";
        if (date.compareTo(today) >= 0) {
            out = "今天" + " " + timeFormat.format(date);
        } else if (date.compareTo(yesterday) >= 0) {
            Log.i("date 0", "" + yesterday);
            out = "昨天" + " " + timeFormat.format(date);
        } else if (day > 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 indexes the week array,
            // whose first entry is Sunday.
            out = week[cal.get(Calendar.DAY_OF_WEEK) - 1] + " " + dateFormat2.format(date);
        } else {
            out = thisYearFormat.format(date);
        }
        return out;
    }

    /**
     * Counts down to oldDate, returning the largest non-zero unit. A date in the past, or less
     * than a minute away, yields an empty string.
     */
    public String FormatTimeProductDate(Date oldDate) {
        String date = "";
        long mill = oldDate.getTime() - new Date().getTime();
        long day = mill / (24 * 60 * 60 * 1000);
        long hour = mill / (60 * 60 * 1000) - day * 24;
        long minute = mill / (60 * 1000) - day * 24 * 60 - hour * 60;
        if (day > 0) {
            date += day + "天后结束";
        } else if (hour > 0) {
            date += hour + "小时后结束";
        } else if (minute > 0) {
            date += minute + "分钟后结束";
        }
        return date;
    }



    /**
     * Whole 24-hour periods until oldDate, truncated toward zero, so anything under a day ahead
     * gives 0.
     */
    private long getDay(Date oldDate) {
        long mill = oldDate.getTime() - new Date().getTime();
        long day = mill / (24 * 60 * 60 * 1000);
        return day;
    }
    /**
     * Returns null for a null or empty string. Other text must match the year-month-day
     * hour-minute pattern, or parse throws ParseException.
     */
    public Long DateStrToLong (String str) throws ParseException {

        Long s = null;
        if( !TextUtils.isEmpty(str)){
            Date date = fullFormat2.parse(str);
            s = date.getTime();
        }
        return s;

    }

    /**
     * Shows whole days left when at least one full day remains, otherwise an hh:mm:ss countdown.
     * For example, 3,725,000 ms left gives hour 1, min 62-60=2 and sec 3725-120-3600=5, shown as
     * 01:02:05.
     */
    public String getRemainTimeStr(Date oldDate) {
        String value = "";
        if (new Date().compareTo(oldDate) >= 0) {
            value = "已结束";
        } else {
            long day = getDay(oldDate);
            if (day > 0) {
                value = "距结束" + day + "天";
            } else {
                long mill = oldDate.getTime() - new Date().getTime();
                long hour = (mill / (3600 * 1000));
                long min = ((mill / (60 * 1000)) - 60 * hour);
                long sec = mill / 1000 - 60 * min - 60 * hour * 60;
                String m = "";
                String s = "";
                String h = "";
                h = hour + "";
                m = min + "";
                s = sec + "";
                // Each part is zero-padded only when it has a single digit, so values of 10 and
                // above keep their digits.
                if (h.length() == 1) {
                    h = "0" + h;
                }
                if (m.length() == 1) {
                    m = "0" + m;
                }
                if (s.length() == 1) {
                    s = "0" + s;
                }
                value = "距结束" + h + ":" + m + ":" + s;
            }
        }
        return value;
    }
}
