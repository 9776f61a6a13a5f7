/*
 * Gathers static helpers for the screens: short toasts, dp-to-pixel and screen-size reads, showing
 * and hiding the soft keyboard, a shake animation, version lookups, and queries on network,
 * permissions, processes, services, tasks, keyguard and home shortcuts, plus SMS and clipboard.
 * Toasts fall back to an application context that init keeps, and they move to the main thread
 * when called from elsewhere. That context is the only shared state; every other method fetches
 * its system service afresh on each call. Many public methods are aliases that forward to one
 * implementation.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.List;

/**
 * Static helpers for the screens: toasts, soft keyboard, screen size and dp, and checks on the
 * app's processes, services, activities, network and permissions.
 */
public final class ToastUtil {

    /** No active network. */
    private static final int NETWORK_NONE = 0;
    /**
     * getNetworkType returns WIFI for a connected Wi-Fi network, MOBILE for cellular and OTHER for
     * any other connected type.
     */
    private static final int NETWORK_WIFI = 1;
    private static final int NETWORK_MOBILE = 2;
    private static final int NETWORK_OTHER = 3;

    /**
     * Set only by init. The show methods use it when given a null context. Being the application
     * context, it keeps no activity alive through this static field.
     */
    private static Context appContext;

    private ToastUtil() {
    }

    /** Keeps the application context, used by the toasts when a caller has none. */
    public static void init(Context context) {
        // A null argument is ignored, so an earlier value stays.
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    public static void show(Context context, int resId) {
        // A context is needed to resolve the string resource; with neither the caller's nor the
        // kept one, nothing is shown.
        Context c = context != null ? context : appContext;
        if (c != null) {
            show(c, c.getText(resId));
        }
    }

    /** Shows a short toast; from a worker thread it is posted to the main thread. */
    public static void show(Context context, final CharSequence text) {
        final Context c = context != null ? context : appContext;
        // A null text is ignored silently, the same as having no context at all.
        if (c == null || text == null) {
            return;
        }
        // A Toast needs a thread with a looper. On the main thread it is shown at once; from any
        // other thread it is posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(c, text, Toast.LENGTH_SHORT).show();
        } else {
            // A new Handler is made for each call. The toast appears only when the main thread
            // runs the post, after this method has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(c, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * showToast, showText and showSpannedToast all forward to show and add nothing.
     */
    public static void showToast(Context context, int resId) {
        show(context, resId);
    }

    public static void showToast(Context context, CharSequence text) {
        show(context, text);
    }

    public static void showText(Context context, CharSequence text) {
        show(context, text);
    }

    public static void showSpannedToast(Context context, CharSequence text) {
        show(context, text);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(Context context, float dp) {
        // Adds 0.5 before the int cast, so positive values round half up: 5dp at density 1.5 is
        // 7.5, plus 0.5 gives 8.0, which becomes 8.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * dip2px, dipToPx and dp2px are aliases of dpToPx.
     */
    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dipToPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /** Measures the view unconstrained; returns {width, height}. */
    public static int[] measureView(View view) {
        // UNSPECIFIED with size 0 lets the view report the size its content wants, whatever any
        // parent would allow.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
    }

    /** Hides the soft keyboard from the activity's focused view. */
    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view, the decor view supplies the window token; it belongs to the same
        // window.
        hideKeyboard(activity, focus != null ? focus : activity.getWindow().getDecorView());
    }

    public static void hideKeyboard(Context context, View view) {
        // A null view gives no window token to hide from.
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flags 0 hide the keyboard however it was shown, not only when it was shown
            // implicitly.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideSoftInput(Context context, View view) {
        hideKeyboard(context, view);
    }

    public static void showKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            showKeyboard(activity, focus);
        } else {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // With nothing focused, SHOW_FORCED toggles the keyboard: it opens it when hidden
                // but closes it when already open.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    public static void showKeyboard(Context context, View view) {
        // Focus comes first, because showSoftInput acts for the view that holds input focus.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Shakes the view sideways, to point at a field with a wrong value. */
    public static void shake(Context context, View view) {
        // CycleInterpolator(4) runs a sine four times over the 500 ms, so the view swings up to
        // 8dp right and 8dp left four times and ends where it started.
        TranslateAnimation shake = new TranslateAnimation(0, ToastUtil.dpToPx(context, 8), 0, 0);
        shake.setDuration(500);
        shake.setInterpolator(new CycleInterpolator(4));
        view.startAnimation(shake);
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Gives an empty string rather than null when the lookup fails or the package has no
        // version name.
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 when the package lookup fails.
        return info != null ? info.versionCode : 0;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Both version getters treat null as failure and fall back.
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        return getNetworkType(context) != NETWORK_NONE;
    }

    /** One of the NETWORK_ constants; NETWORK_NONE (0) when nothing is connected. */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both count as NETWORK_NONE.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // An active network that is not yet connected, such as one still connecting, also counts
        // as none.
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_WIFI;
        }
        // Any other connected type gives NETWORK_OTHER (3).
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? NETWORK_MOBILE : NETWORK_OTHER;
    }

    public static boolean hasPermission(Context context, String permission) {
        // Outside an incoming IPC call this checks the app's own grant.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes != null) {
            // Matches process rows by this process's pid to read its name.
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                if (p.pid == pid) {
                    return p.processName;
                }
            }
        }
        // If the list is unavailable or lacks this pid, the declared main process name is
        // returned, even when the caller runs in another process.
        return getMainProcessName(context);
    }

    public static String getMainProcessName(Context context) {
        String name = context.getApplicationInfo().processName;
        // The package name is the default process name, so it is used when none is declared.
        return name != null ? name : context.getPackageName();
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. The match is on the fully qualified
        // class name only.
        List<ActivityManager.RunningServiceInfo> services = am != null ? am.getRunningServices(Integer.MAX_VALUE) : null;
        if (services != null) {
            for (ActivityManager.RunningServiceInfo s : services) {
                if (s.service != null && className.equals(s.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when an activity of this class is in one of the app's tasks. */
    public static boolean isActivityRunning(Context context, String className) {
        for (ActivityManager.RunningTaskInfo task : getTasks(context)) {
            // Only the base and top activity of each task are compared, so an activity in the
            // middle of a task's stack is not found.
            if ((task.baseActivity != null && className.equals(task.baseActivity.getClassName()))
                    || (task.topActivity != null && className.equals(task.topActivity.getClassName()))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTopActivity(Context context, String className) {
        // className must not be null. A null top name compares unequal and gives false.
        return className.equals(getTopActivityName(context));
    }

    /** The class name of the activity on top of the front task, or null. */
    public static String getTopActivityName(Context context) {
        List<ActivityManager.RunningTaskInfo> tasks = getTasks(context);
        // The first entry is the most recently active task.
        if (!tasks.isEmpty() && tasks.get(0).topActivity != null) {
            return tasks.get(0).topActivity.getClassName();
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private static List<ActivityManager.RunningTaskInfo> getTasks(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = null;
        try {
            // At most 10 tasks. A SecurityException or a missing manager gives an empty list, so
            // callers can loop without a null check.
            tasks = am != null ? am.getRunningTasks(10) : null;
        } catch (SecurityException e) {
            tasks = null;
        }
        return tasks != null ? tasks : java.util.Collections.<ActivityManager.RunningTaskInfo>emptyList();
    }

    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // False when there is no KeyguardManager.
        return km != null && km.isKeyguardLocked();
    }

    /** True when the home screen already holds a shortcut with this title. */
    public static boolean hasShortcut(Context context, String title) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.parse("content://com.android.launcher.settings/favorites?notify=true");
        Cursor cursor = null;
        try {
            // Asks the home screen's favourites provider for rows with this exact title. If that
            // provider is absent or refuses, the query yields null or throws, and the answer is
            // false.
            cursor = resolver.query(uri, new String[] { "title" }, "title=?", new String[] { title }, null);
            return cursor != null && cursor.getCount() > 0;
        } catch (RuntimeException e) {
            return false;
        } finally {
            // The cursor is closed on every path, including a return from inside the try.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Opens the SMS app with the number and text filled in. */
    public static void sendSms(Context context, String phone, String text) {
        // A null phone gives "smsto:" with no recipient, so the user picks one in the SMS app.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phone != null ? phone : "")));
        intent.putExtra("sms_body", text);
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Throws ActivityNotFoundException when no installed app handles smsto.
        context.startActivity(intent);
    }

    public static void sendInviteSms(Context context, String phone, String text) {
        // Alias of sendSms.
        sendSms(context, phone, text);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            // The clip has a null label and replaces whatever the clipboard held.
            cm.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }
}
