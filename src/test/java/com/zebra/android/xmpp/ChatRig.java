package com.zebra.android.xmpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.data.session.AccountFlow;
import app.data.session.Navigator;
import app.data.session.Session;

import cc.velroro.im.core.ConnectorService;

import com.zebra.android.service.ZebraCoreService;
import com.zebra.android.user.TestAccounts;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.api.ApiServer;
import standin.api.ImHttpServer;
import standin.im.XmppServer;

/**
 * What a chat test runs on: the API, XMPP and IM HTTP stand-ins, the app's IM connector and core
 * service run as the system would, and the screens it opened (closed at the end).
 */
public final class ChatRig {
    public final Application app = RuntimeEnvironment.getApplication();
    public String imUrl;
    Intent connectIntent;
    private ServiceController<ConnectorService> connector;
    private ServiceController<ZebraCoreService> core;
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    public void start() throws Exception {
        forgetMessageTables();
        ApiServer.start();
        XmppServer.start();
        imUrl = ImHttpServer.start();
    }

    public void stop() throws Exception {
        closeScreens();
        TestAccounts.settle();
        // The services exist only if runStartedServices created them, so a test that never came
        // online has none.
        if (core != null) {
            core.destroy();
        }
        if (connector != null) {
            connector.destroy();
        }
        ImHttpServer.stop();
        XmppServer.stop();
        ApiServer.stop();
    }

    /** As the app's login does after onLogin: starts the IM connector and the core service, and runs them. */
    public void connectIm(final String userId) throws Exception {
        // Takes the session of whoever logged in last, so the user must be logged in before this
        // call.
        AccountFlow.connectIm(app, Navigator.getSession(app), Session.getUser(Navigator.getSession(app)), "1234");
        runStartedServices();
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return XmppServer.isOnline(userId);
            }
        });
    }

    /** Waits until the app has the condition, running the services it starts meanwhile. */
    public void waitWithServices(final Callable<Boolean> condition) throws Exception {
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Every poll runs the services started since the last one.
                runStartedServices();
                return condition.call();
            }
        });
    }

    /** The app stores arrivals in a batch 1.2 s after the first (XmppMessageHandler); Robolectric's clock moves only when told. */
    static void letBatchSave() {
        // 1300 ms covers the 1200 ms batch delay with 100 ms to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
    }

    /**
     * The app remembers, per process, which chats' message tables it has made; each test starts
     * with a new database, so the chats of earlier tests (same user ids) must not count as made.
     */
    private static void forgetMessageTables() throws Exception {
        for (String name : new String[] {"imMessageLogTable", "groupMessageTable"}) {
            // The fields are static, so their caches outlive a test. Renaming them or
            // tableNameCache makes this throw.
            java.lang.reflect.Field field = Class.forName("com.zebra.android.data.user.ImDatabaseSchema").getDeclaredField(name);
            field.setAccessible(true);
            Object table = field.get(null);
            java.lang.reflect.Field cache = table.getClass().getDeclaredField("tableNameCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(table)).clear();
        }
    }

    /** Closes the screens opened so far (the phone changes hands). */
    void closeScreens() {
        for (ActivityController<?> screen : screens) {
            // Teardown follows the lifecycle order the system uses.
            screen.pause().stop().destroy();
        }
        // Cleared so that stop() does not destroy the same screens again.
        screens.clear();
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start and resume, so it is live when returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The opening intent of a posted notification that opens a screen (not the services' own). */
    static Intent chatNotification(NotificationManager nm) {
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            // Returns the first such intent, or null when no notification has one.
            if (n.contentIntent != null) {
                return shadowOf(n.contentIntent).getSavedIntent();
            }
        }
        return null;
    }

    /**
     * Runs the services the app asked to start (Robolectric only records the requests): like the
     * system, one instance per service, a later start reaching the running one. The connector goes
     * first, so that a client binding to it meanwhile gets its binder.
     */
    public void runStartedServices() {
        List<Intent> requests = new ArrayList<Intent>();
        List<Intent> others = new ArrayList<Intent>();
        // Takes every start recorded so far. Starts made later wait for the next call.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
            ("cc.velroro.im.core.IConnector".equals(started.getAction()) ? requests : others).add(started);
        }
        requests.addAll(others);
        // Connector starts come first. A start for neither the connector nor the core service is
        // taken off the queue and never run.
        for (Intent started : requests) {
            if ("cc.velroro.im.core.IConnector".equals(started.getAction())) {
                // Only the first request builds the service, and its intent is kept as
                // connectIntent.
                if (connector == null) {
                    connectIntent = started;
                    connector = Robolectric.buildService(ConnectorService.class, started).create();
                    // What the system does on bindService: hand the bound clients this service's binder.
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                            new Intent("cc.velroro.im.core.IConnector").setPackage(app.getPackageName()),
                            new ComponentName(app, ConnectorService.class), connector.get().onBind(started));
                }
                // Every start reaches the one instance, with flags 0 and start id 1.
                connector.withIntent(started).startCommand(0, 1);
            } else if (started.getComponent() != null
                    && ZebraCoreService.class.getName().equals(started.getComponent().getClassName())) {
                if (core == null) {
                    core = Robolectric.buildService(ZebraCoreService.class, started).create();
                }
                core.withIntent(started).startCommand(0, 1);
            }
        }
    }
}
