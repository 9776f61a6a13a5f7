package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Repeating wake-up alarms that deliver a broadcast intent, cancelled by the same intent or by its
 * action.
 */
public final class AlarmUtil {

    /** The alarms started in this process, by intent action. */
    private static final Map<String, PendingIntent> ALARMS = new HashMap<String, PendingIntent>();

    private AlarmUtil() {
    }

    /** Sends the broadcast every intervalMillis, the first one interval from now. */
    public static synchronized void startAlarm(Context context, Intent intent, long intervalMillis) {
        // Intents that differ only in extras share this PendingIntent. UPDATE_CURRENT puts in the
        // new extras, and setRepeating replaces the earlier alarm.
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Counts time since boot, sleep included, and wakes the device when an alarm is due.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + intervalMillis, intervalMillis, operation);
        // The map lasts only as long as the process. After a restart, cancelling by action finds
        // nothing, but cancelling by intent still works.
        ALARMS.put(intent.getAction(), operation);
    }

    public static synchronized void cancelAlarm(Context context, Intent intent) {
        // NO_CREATE gives null when no such alarm exists, and cancel then does nothing.
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        ALARMS.remove(intent.getAction());
        cancel(context, operation);
    }

    /** Cancels the alarm that startAlarm set up in this process for an intent with this action. */
    public static synchronized void cancelAlarm(Context context, String action) {
        cancel(context, ALARMS.remove(action));
    }

    private static void cancel(Context context, PendingIntent operation) {
        if (operation != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(operation);
            operation.cancel();
        }
    }
}
