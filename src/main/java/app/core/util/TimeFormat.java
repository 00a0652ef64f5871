package app.core.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates, times and durations as the app shows them, in the device's locale and time format.
 */
public class TimeFormat {

    public static boolean isSameDay(Date a, Date b) {
        Calendar first = Calendar.getInstance();
        first.setTime(a);
        Calendar second = Calendar.getInstance();
        second.setTime(b);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone timeZone) {
        return inZone(android.text.format.DateFormat.getTimeFormat(context), timeZone).format(date);
    }

    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        return inZone(android.text.format.DateFormat.getMediumDateFormat(context), timeZone).format(date);
    }

    /**
     * Date and time; a null time zone is the device's.
     */
    public static String format(Context context, Date date, TimeZone timeZone) {
        return formatDate(context, date, timeZone) + " " + formatTime(context, date, timeZone);
    }

    /**
     * Seconds as m:ss, or h:mm:ss from an hour on.
     */
    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    private static DateFormat inZone(DateFormat format, TimeZone timeZone) {
        format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        return format;
    }
}
