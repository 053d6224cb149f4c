/*
 * Turns millisecond times into display text. Each fixed-pattern method hands a string resource id
 * to format, which reads the pattern, makes it 24-hour when amPm is false, and formats with
 * SimpleDateFormat in the default locale and time zone. The two dateToDescription overloads
 * instead build "ago" phrases and span lengths from minute, hour and day counts joined to plural
 * resources. amPm is read once, so a later change of the clock setting needs a new instance.
 */
package com.quanolor.event.utils.format;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.quanolor.event.R;
import com.quanolor.event.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The wording of dates and times on the screens. Patterns come from the date_pattern_* strings,
 * written with a 12-hour clock; when the device uses 24 hours they are turned into 24-hour ones.
 */
public class DateToDescription {

    /**
     * Lengths in milliseconds, e.g. DAY is 86,400,000.
     */
    private static final long MINUTE = 60 * 1000;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private final Resources res;
    private final boolean amPm;

    public DateToDescription(Context context) {
        this.res = context.getResources();
        // Fixed at construction; isAmPm and every format call use this value.
        this.amPm = !DateFormat.is24HourFormat(context);
    }

    /**
     * True when times end with the two-letter AM/PM marker.
     */
    public boolean isAmPm() {
        return amPm;
    }

    private String format(int patternId, long time) {
        String pattern = res.getString(patternId);
        if (!amPm) {
            // Turns "h" into "H" and deletes every 'a' character, then trims the space left
            // behind, e.g. "h:mm a" becomes "H:mm".
            pattern = pattern.replace('h', 'H').replace("a", "").trim();
        }
        // A new formatter on each call, using the default locale and time zone.
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    private String count(int pluralsId, long n) {
        // The number, a space, then the plural form picked for n cast to int, e.g. n 5 gives "5 "
        // and the resource's form for 5.
        return n + " " + res.getQuantityString(pluralsId, (int) n);
    }

    /**
     * "Last updated" time: today's time, or date and time.
     */
    public String dateFormatFmt(long time) {
        // Compares with the current clock, not with a caller's now.
        if (Utils.isSameDay(System.currentTimeMillis(), time)) {
            return res.getString(R.string.my_stream_const_today) + " " + format(R.string.date_pattern_fmt_time, time);
        }
        return format(R.string.date_pattern_fmt, time);
    }

    /**
     * How long ago time was, seen from now: "just now", "5 minutes ago", "yesterday", ...
     */
    public String dateToDescription(long now, long time) {
        final long diff = now - time;
        final String ago = " " + res.getString(R.string.date_const_ago);
        // A time in the future gives a negative diff and lands here too.
        if (diff < MINUTE) {
            return res.getString(R.string.date_const_just_now);
        }
        if (diff < HOUR) {
            // Integer division truncates, e.g. a diff of 5 minutes 50 seconds reads as 5 minutes.
            return count(R.plurals.date_const_minute, diff / MINUTE) + ago;
        }
        if (Utils.isSameDay(now, time)) {
            // Reached only for a diff of at least an hour; 3 hours 59 minutes reads as 3 hours.
            return count(R.plurals.date_const_hour, diff / HOUR) + ago;
        }
        // Shifting now back one day and checking for the same day picks out the calendar day
        // before today.
        if (Utils.isSameDay(now - DAY, time)) {
            return res.getString(R.string.date_const_yesterday);
        }
        // The floor of 1 keeps the phrase from ever reading 0 days.
        final long days = Math.max(1, diff / DAY);
        if (days < 30) {
            return count(R.plurals.date_const_day, days) + ago;
        }
        if (days < 365) {
            // Months are blocks of 30 days and years of 365, e.g. 45 days gives 1 month and 400
            // days 1 year.
            return count(R.plurals.date_const_month, days / 30) + ago;
        }
        return count(R.plurals.date_const_year, days / 365) + ago;
    }

    /**
     * The length of the span from start to end, e.g. "1 day 2 hours 30 minutes".
     */
    public String dateToDescription(Calendar start, Calendar end) {
        // An end before the start clamps to 0, which ends as "0 minutes".
        final long span = Math.max(0, end.getTimeInMillis() - start.getTimeInMillis());
        final long days = span / DAY;
        // Seconds are dropped, e.g. a span of 26 hours 30 minutes gives 1 day, 2 hours and 30
        // minutes.
        final long hours = span % DAY / HOUR;
        final long minutes = span % HOUR / MINUTE;
        final StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(count(R.plurals.date_const_day, days));
        }
        if (hours > 0) {
            sb.append(sb.length() > 0 ? " " : "").append(count(R.plurals.date_const_hour, hours));
        }
        // A zero part is skipped unless nothing came before, so exactly 2 hours gives "2 hours"
        // and the result is never empty.
        if (minutes > 0 || sb.length() == 0) {
            sb.append(sb.length() > 0 ? " " : "").append(count(R.plurals.date_const_minute, minutes));
        }
        return sb.toString();
    }

    public String dateFormatStripDay(long time) {
        return format(R.string.date_pattern_strip_day, time);
    }

    public String dateFormatStripMonth(long time) {
        return format(R.string.date_pattern_strip_month, time);
    }

    public String dateFormatStripDate(long time) {
        return format(R.string.date_pattern_strip_date, time);
    }

    public String dateFormatMyDateTime(long time) {
        return format(R.string.date_pattern_my_date_time, time);
    }

    public String dateFormatMyDateOnly(long time) {
        return format(R.string.date_pattern_my_date_only, time);
    }

    /**
     * Starts with the three-letter day name, which the picker shows in its own colour.
     */
    public String dateFormatForPickTime(long time) {
        return format(R.string.date_pattern_fmt_date_time, time);
    }

    public String dateFormatForPickTime2(long time) {
        return format(R.string.date_pattern_fmt_date_time2, time);
    }

    public String dateFormatTimeOnly(long time) {
        return format(R.string.date_pattern_fmt_time_only, time);
    }

    public String dateFormatDateOnly(long time) {
        return format(R.string.date_pattern_fmt_date_only, time);
    }

    public String dateFormatDateOnlySmall(long time) {
        return format(R.string.date_pattern_fmt_date_only_small, time);
    }
}
