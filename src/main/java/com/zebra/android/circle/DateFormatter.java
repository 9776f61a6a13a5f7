/*
 * Turns dates into display strings. formatRelativeTime picks a label by age: just now, minutes,
 * hours, yesterday, a weekday, month-day or full date. formatTimeString chooses the precision by
 * whether a parsed date string falls today, yesterday or in the current year. Small helpers parse
 * millisecond timestamps and print hours and minutes. The SimpleDateFormat instances are static
 * fields shared by all calls.
 */
package com.zebra.android.circle;

import android.content.Context;

import com.zebra.paoyou.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date formatting utilities.
 */
public class DateFormatter {

    /**
     * Durations in milliseconds. TWO_DAYS_MILLIS marks the end of the yesterday band.
     */
    private static final long MINUTE_MILLIS = 60 * 1000;
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;
    private static final long TWO_DAYS_MILLIS = 48 * HOUR_MILLIS;

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat(
            "HH:mm");
    private static final SimpleDateFormat monthDayTimeFormat = new SimpleDateFormat(
            "MM-dd HH:mm:ss");
    private static final SimpleDateFormat fullDateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd");
    private static final SimpleDateFormat monthDayFormat = new SimpleDateFormat(
            "MM-dd");

    /*
     * 与当前时间相差的分钟数（去掉整天和整小时部分）
     */
    private static long getMinuteDiff(Date date) {
        Date now = new Date();
        long minuteDiff = 0;
        try {
            long nowTime = now.getTime();
            long dateTime = date.getTime();
            long diff;
            if (nowTime < dateTime) {
                diff = dateTime - nowTime;
            } else {
                diff = nowTime - dateTime;
            }
            // Minutes left after removing whole days and hours from the absolute difference: 1 day
            // 3 h 25 min gives days 1, hours 3 and 25 minutes.
            long days = diff / DAY_MILLIS;
            long hours = diff / HOUR_MILLIS - days * 24;
            minuteDiff = diff / MINUTE_MILLIS;
            minuteDiff = minuteDiff - days * 24 * 60 - hours * 60;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Math.abs(minuteDiff);
    }

    /*
     * 与当前时间相差的小时数（去掉整天部分）
     */
    private static long getHourDiff(Date date) {
        long hourDiff = 0;
        try {
            long nowTime = new Date().getTime();
            long dateTime = date.getTime();
            long diff;
            if (nowTime < dateTime) {
                diff = dateTime - nowTime;
            } else {
                diff = nowTime - dateTime;
            }
            // Hours left after removing whole days: a 50 h difference gives 2 days and 2 hours.
            long days = diff / DAY_MILLIS;
            hourDiff = diff / HOUR_MILLIS;
            hourDiff -= 24 * days;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Math.abs(hourDiff);
    }

    /**
     * 根据当前时间与传入时间的比较，返回相对的时间。
     * 
     * @param context
     *            应用程序上下文。
     * @param time
     *            日期时间。
     * @return 相对的时间。
     */
    public static String formatRelativeTime(Context context, Date time) {

        long then = time.getTime();
        // delta is negative for future times, which therefore fall into the right-now branch.
        long delta = System.currentTimeMillis() - then;
        String relativeDate = null;

        if (delta < MINUTE_MILLIS) {
            relativeDate = context.getString(R.string.right_now);

        } else if (delta >= MINUTE_MILLIS && delta < HOUR_MILLIS) {
            // Whole minutes, rounded down: 150000 ms gives 2.
            long minuteDiff = delta / MINUTE_MILLIS;

            relativeDate = minuteDiff > 1 ? context.getString(
                    R.string.minute_before, minuteDiff) : context.getString(
                    R.string.minute_before, 1);

        } else if (delta >= HOUR_MILLIS && delta < DAY_MILLIS) {
            // Whole hours, rounded down, from 1 to 23 in this band: 5400000 ms gives 1.
            long hourDiff = delta / HOUR_MILLIS;
            if (hourDiff > 0) {
                relativeDate = hourDiff > 1 ? context.getString(
                        R.string.hour_before, hourDiff) : context.getString(
                        R.string.hour_before, 1);
            }

        } else if (delta >= DAY_MILLIS && delta < TWO_DAYS_MILLIS) {
            // Anything from 24 to just under 48 hours ago shows the yesterday label, whatever the
            // calendar days are.
            relativeDate = context.getString(R.string.date_yes);
        } else {
            Calendar today = Calendar.getInstance();

            Calendar compareDate = Calendar.getInstance();
            compareDate.setTime(time);

            // Older dates in the current year may show a weekday; dates from other years show
            // yyyy-MM-dd.
            if ((today.get(Calendar.YEAR) - compareDate.get(Calendar.YEAR)) == 0) {
                int weekday = today.get(Calendar.DAY_OF_WEEK);

                // Today's day of year and weekday are subtracted from the date's day of year. With
                // today on day 100, a Wednesday (4), a date on day 90 gives -14 and falls through
                // to MM-dd; only a diff from 0 to 6 picks a weekday.
                int diff = (compareDate.get(Calendar.DAY_OF_YEAR) - today
                        .get(Calendar.DAY_OF_YEAR))
                        - weekday;
                if (diff >= 0 && diff < 7) {

                    final String[] localizedWeekDays = new String[] {
                            context.getString(R.string.date_7),
                            context.getString(R.string.date_1),
                            context.getString(R.string.date_2),
                            context.getString(R.string.date_3),
                            context.getString(R.string.date_4),
                            context.getString(R.string.date_5),
                            context.getString(R.string.date_6), };

                    // DAY_OF_WEEK runs from 1 (Sunday) to 7, so Sunday maps to index 0, the date_7
                    // string.
                    final String day = localizedWeekDays[compareDate
                            .get(Calendar.DAY_OF_WEEK) - 1];

                    relativeDate = day;
                } else {
                    relativeDate = monthDayFormat.format(time);
                }
            } else {
                relativeDate = dateFormat.format(time);
            }
        }
        return relativeDate;
    }

    public static String formatTimeString(String str) {

        String dateString = null;
        try {
            // Date(String) parses the text; an unparseable string throws IllegalArgumentException,
            // which is caught below, and the method returns null.
            Date time = new Date(str);

            Calendar today = Calendar.getInstance();
            Calendar compareDate = Calendar.getInstance();
            // compareDate is this time yesterday, and only year, month and day are compared.
            // getYear counts from 1900 and getMonth is zero-based like Calendar.MONTH.
            compareDate.add(Calendar.DATE, -1);

            if (today.get(Calendar.YEAR) == time.getYear() + 1900
                    && today.get(Calendar.MONTH) == time.getMonth()
                    && today.get(Calendar.DATE) == time.getDate()) {
                dateString = timeFormat.format(time);
            } else if (compareDate.get(Calendar.YEAR) == time.getYear() + 1900
                    && compareDate.get(Calendar.MONTH) == time.getMonth()
                    && compareDate.get(Calendar.DATE) == time.getDate()) {
                dateString = monthDayTimeFormat.format(time);
            } else if ((today.get(Calendar.YEAR) == time.getYear() + 1900)) {
                dateString = fullDateTimeFormat.format(time);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dateString;
    }

    public static Date parseTimestamp(String str) {
        Date date = null;
        try {
            // Expects epoch milliseconds; a non-numeric or null string returns null.
            date = new Date(Long.parseLong(str));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 返回相对的时间表示，date为null时返回null。
     * 
     * @param context
     *            应用程序上下文。
     * @param date
     *            要格式的时间。
     * @return 格式后的时间表示。
     */
    public static String formatDisplayTime(Context context, Date date) {
        String timeString;
        if (date != null) {
            timeString = formatRelativeTime(context, date);
        } else {
            timeString = null;
        }
        return timeString;
    }

    /*
     * 格式化时间为 小时：分钟
     */
    public static String formatTime(Date date) {
        try {
            // A null date throws inside format, and the exception is turned into a null return.
            return timeFormat.format(date);

        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

}
