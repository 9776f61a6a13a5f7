package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formats for display, time stamps for file names, and elapsed-time checks.
 */
public final class DateFormatUtil {

    private DateFormatUtil() {
    }

    private static String format(String pattern, Date date) {
        // SimpleDateFormat keeps state while it formats, so each call makes its own instead of
        // sharing one across threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /** yyyy-MM-dd; also compared as a string to tell calendar days apart. */
    public static String formatDate(Date date) {
        // Comparing these strings tells calendar days apart only in the default time zone.
        return format("yyyy-MM-dd", date);
    }

    public static String formatDateTime(Date date) {
        return format("yyyy-MM-dd HH:mm", date);
    }

    public static String formatTime(Date date) {
        return format("HH:mm", date);
    }

    public static String formatShortDate(Date date) {
        return format("MM-dd", date);
    }

    /**
     * Callers pick one of these three forms by how far back the date lies.
     */
    public static String formatForToday(Date date) {
        return formatTime(date);
    }

    public static String formatForThisYear(Date date) {
        return format("MM-dd HH:mm", date);
    }

    public static String formatForOtherYear(Date date) {
        return formatDateTime(date);
    }

    /** The current time of day, HH:mm. */
    public static String getCurrentTime() {
        return formatTime(new Date());
    }

    /** The current time as yyyyMMddHHmmssSSS, for file names. */
    public static String getTimestamp() {
        // Locale.US keeps the 17 digits ASCII whatever the device locale, so file names stay
        // uniform.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    /**
     * These aliases all return getTimestamp's text.
     */
    public static String getTimeStamp() {
        return getTimestamp();
    }

    public static String getCurrentTimeString() {
        return getTimestamp();
    }

    public static String currentTimeString() {
        return getTimestamp();
    }

    public static String currentDateString() {
        return getTimestamp();
    }

    public static String getNowString() {
        return getTimestamp();
    }

    public static String newFileName() {
        return getTimestamp();
    }

    public static String generateFileName() {
        return getTimestamp();
    }

    /** True when at least the given number of seconds have passed since the date. */
    public static boolean isExpired(Date since, int seconds) {
        // The long multiply avoids int overflow. For example, 3,000,000 seconds is 3,000,000,000
        // ms, which exceeds Integer.MAX_VALUE. A date in the future gives false, and a null date
        // throws.
        return System.currentTimeMillis() - since.getTime() >= seconds * 1000L;
    }

    public static boolean isExpiredSince(Date since, int seconds) {
        return isExpired(since, seconds);
    }

    public static boolean hasHoursElapsed(Date since, int hours) {
        // The long literal matters here too: 1000 hours is 3,600,000,000 ms.
        return System.currentTimeMillis() - since.getTime() >= hours * 3600000L;
    }
}
