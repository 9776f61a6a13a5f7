package com.zebra.android.user;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zebra.android.bo.User;
import com.zebra.android.bo.UserLoginInfo;

import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import app.api.AccountApi;
import app.data.session.AccountFlow;
import app.data.session.Navigator;
import app.data.session.Session;
import app.concurrent.ThreadPools;
import app.http.ApiResult;
import standin.api.ApiServer;

/**
 * Test helpers: log the app in through its own AccountApi against the running API stand-in, and
 * wait for background work while the main looper runs.
 */
public final class TestAccounts {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private TestAccounts() {
    }

    /** Runs the API stand-in for each test, starting logged out; after it, waits for background work, then stops the server. */
    public static ExternalResource standIn() {
        return new ExternalResource() {
            @Override
            protected void before() {
                ApiServer.start();
                loggedOut(RuntimeEnvironment.getApplication());
            }

            @Override
            protected void after() {
                try {
                    // Runs before the server stops, so no background call is still talking to it.
                    settle();
                } catch (Exception e) {
                    // The rule's after() cannot throw checked exceptions, so a failure is turned
                    // into a test error.
                    throw new AssertionError(e);
                }
                ApiServer.stop();
            }
        };
    }

    /** Starts from a logged-out app (the session is also kept in memory, across tests). */
    public static void loggedOut(Context context) {
        dropEarlierTestsSubscribers(context);
        Session.logout(context, Navigator.getSession(context));
    }

    /** Logs the app in as the number, registering it first when the stand-in does not know it. */
    public static UserLoginInfo login(Context context, String phone, String name) {
        try {
            settle(); // an earlier test's background work may restore its login from its own settings
            shadowOf(Looper.getMainLooper()).idle(); // and results it posted for the last user land before the switch
            // Running the looper can start more background work, so this waits a second time.
            settle();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        loggedOut(context);
        assertTrue(AccountApi.sendSmsLoginCode(context, "86", phone).isSuccess());
        ApiResult result = AccountApi.loginByPhone(context, "86", phone, ApiServer.state().lastSmsCode(phone));
        UserLoginInfo info = (UserLoginInfo) result.getData();
        if (info.getUserInfo() == null) {
            String userId = (String) AccountApi.addUserInfo(context, "86", phone, name, "男").getData();
            loggedOut(context);
            User user = (User) AccountApi.getUserInfo(context, userId, userId).getData();
            UserLoginInfo registered = new UserLoginInfo(user);
            // The profile carries no token, so the one from the phone login is kept.
            registered.setToken(info.getToken());
            info = registered;
        }
        // Only this step puts the login into the session; the API calls above leave it logged out.
        AccountFlow.onLogin(context, Navigator.getSession(context), info);
        return info;
    }

    /**
     * Waits for the app's background pool, the pool behind AsyncTask, and AsyncTask.execute()'s one
     * serial queue (shared by the whole JVM) to go quiet, so nothing is left calling a stopped server,
     * putting an earlier user into the session or holding up the next test's tasks.
     */
    public static void settle() throws Exception {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) ThreadPools.getExecutor();
        java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // The serial executor's private mActive field holds the task it is running and is null
        // when the executor is idle.
        java.lang.reflect.Field serialActive = android.os.AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
        serialActive.setAccessible(true);
        // The wait is capped at 15 s, after which the method carries on without failing.
        long end = System.currentTimeMillis() + 15000;
        while ((pool.getActiveCount() > 0 || tasks.getActiveCount() > 0 || serialActive.get(android.os.AsyncTask.SERIAL_EXECUTOR) != null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        com.nostra13.universalimageloader.core.ImageLoader images = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        if (images.isInited()) {
            images.stop(); // a picture still loading would be shown on an old screen in the next test's looper
        }
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Fails the test after 15 s without the condition.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The looper runs before each sleep, so results posted by background tasks are
            // delivered and can make the condition true.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Runs whatever was posted while the last check ran.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Screens of earlier tests stay registered on the app's event bus; on a logout they would read
     * their own (earlier) application's saved login back into the session. Unregisters them.
     */
    @SuppressWarnings("unchecked")
    private static void dropEarlierTestsSubscribers(Context context) {
        try {
            de.greenrobot.event.EventBus bus = de.greenrobot.event.EventBus.getDefault();
            // The private typesBySubscriber map has every registered subscriber as a key.
            java.lang.reflect.Field field = de.greenrobot.event.EventBus.class.getDeclaredField("typesBySubscriber");
            field.setAccessible(true);
            Object app = context.getApplicationContext();
            // The keys are copied first because unregister changes the map while it is being
            // walked.
            for (Object subscriber : new java.util.ArrayList<Object>(((java.util.Map<Object, ?>) field.get(bus)).keySet())) {
                Context owner = null;
                if (subscriber instanceof android.support.v4.app.Fragment) {
                    owner = ((android.support.v4.app.Fragment) subscriber).getActivity();
                } else if (subscriber instanceof Context) {
                    owner = (Context) subscriber;
                } else if (subscriber instanceof android.view.View) {
                    owner = ((android.view.View) subscriber).getContext();
                }
                // Identity compare with this test's application; subscribers of other kinds, and
                // those with no owner, stay registered.
                if (owner != null && owner.getApplicationContext() != app) {
                    bus.unregister(subscriber);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
