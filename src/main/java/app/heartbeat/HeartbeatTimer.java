/*
 * Schedules a single wake-up broadcast at a time through AlarmManager for the heartbeat, sent only
 * to this app's own package. start works out the trigger time and passes it to schedule. schedule
 * creates and stores the PendingIntent only when none is held, so a held alarm must be released
 * with cancel2 before a new time takes effect. The static nextTriggerTime is shared by all
 * instances; cancel2 resets it to 0, which makes the next start compute a fresh aligned time
 * instead of stepping from the previous one. cancel2, schedule, start and isActive are
 * synchronized on the instance.
 */
package app.heartbeat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import hk.taldazo.common.log.LogUtil;

import com.xiaomi.push.service.ap_2;
import com.xiaomi.smack.j_2;

public class HeartbeatTimer {
    /**
     * Wall-clock millis of the next heartbeat, or 0 when none has been computed since class load
     * or the last cancel2.
     */
    private static volatile long nextTriggerTime = 0;

    private Context context = null;

    private PendingIntent pendingIntent = null;

    public HeartbeatTimer(Context ctx) {
        context = ctx;
    }

    private void setExactAlarm(AlarmManager alarmManager, long triggerAtMillis, PendingIntent operation) {
        try {
            // Calls setExact through reflection with type RTC_WAKEUP, so the trigger time is
            // wall-clock milliseconds.
            AlarmManager.class.getMethod("setExact", int.class, long.class, PendingIntent.class)
                    .invoke(alarmManager, AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        } catch (Exception e) {
            LogUtil.logError(e);
        }
    }

    public synchronized void cancel2() {
        if (pendingIntent != null) {
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(pendingIntent);

            pendingIntent = null;
            LogUtil.log("unregister timer");
            nextTriggerTime = 0L;
        }
    }

    public synchronized void schedule(Intent intent, long triggerAtMillis) {
        if (pendingIntent == null) {
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            // From API 19, plain set() may be delivered inexactly, so the exact variant is used
            // there.
            if (Build.VERSION.SDK_INT >= 19) {
                setExactAlarm(alarmMgr, triggerAtMillis, pendingIntent);
            } else {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
            }
            LogUtil.log("register timer " + nextTriggerTime);
        }
    }

    public synchronized void start(boolean restart) {
        Intent intent = new Intent(ap_2.o);
        intent.setPackage(context.getPackageName());

        long interval = j_2.c();// 得到心跳间隔
        long triggerAtMillis;

        // Example for the aligned case: interval 300000 and elapsedRealtime 1000000 give 1000000 %
        // 300000 = 100000. The trigger becomes now + 200000, which is when uptime reaches its next
        // multiple of the interval.
        if (restart || nextTriggerTime == 0) {
            // 从现在开始一个间隔后开始心跳
            long now = System.currentTimeMillis();
            // 规整化
            triggerAtMillis = interval - SystemClock.elapsedRealtime() % interval + now;
            nextTriggerTime = triggerAtMillis;
        } else {
            // 等待下一次心跳
            nextTriggerTime += interval;
            // If stepping one interval still lands in the past, such as after a long gap between
            // calls, the beat moves to one interval from now rather than an alarm time already
            // passed.
            if (nextTriggerTime < System.currentTimeMillis()) {// 已经过了下一次
                nextTriggerTime = interval + System.currentTimeMillis();
            }
        }

        // This has no effect while an alarm is already held, because schedule only registers when
        // pendingIntent is null.
        schedule(intent, nextTriggerTime);
    }

    public synchronized boolean isActive() {
        return pendingIntent != null;
    }
}
