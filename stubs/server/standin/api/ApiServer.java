// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts and stops the stand-in API server on 127.0.0.1 at a free port, with fresh in-memory
 * state, and points the app's server setting (the system property {@link #URL_PROPERTY}) at it.
 * Each area's endpoint class (AccountEndpoints, ActivityEndpoints ...) registers its paths into the
 * shared router with a static register(Router), called from start(); all share one State.
 */
public final class ApiServer {
    /** The setting the app's ServerConfig reads its API base URL from. */
    public static final String URL_PROPERTY = "zebra.api.url";

    private static HttpServer server;
    private static ExecutorService executor;
    private static State state;
    private static String baseUrl;

    private ApiServer() {
    }

    /** Starts a new server (stopping a running one) and returns its base URL, e.g. http://127.0.0.1:40123. */
    public static synchronized String start() {
        stop();
        try {
            HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            String url = "http://127.0.0.1:" + httpServer.getAddress().getPort();
            State newState = new State(url);
            Router router = new Router(newState);
            AccountEndpoints.register(router);
            AccountSessionEndpoints.register(router);
            ActivityEndpoints.register(router);
            PostEndpoints.register(router);
            TicketEndpoints.register(router);
            BattleEndpoints.register(router);
            StartPicEndpoints.register(router);
            StoreEndpoints.register(router);
            AlbumEndpoints.register(router);
            CircleEndpoints.register(router);
            DynamicEndpoints.register(router);
            FriendEndpoints.register(router);
            UserEndpoints.register(router);
            ArticleEndpoints.register(router);
            SearchEndpoints.register(router);
            DiscoverEndpoints.register(router);
            LevelEndpoints.register(router);
            ShareEndpoints.register(router);
            InviteEndpoints.register(router);
            SettingEndpoints.register(router);
            PushEndpoints.register(router);
            httpServer.createContext("/", router);
            executor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "api-standin");
                    thread.setDaemon(true);
                    return thread;
                }
            });
            httpServer.setExecutor(executor);
            httpServer.start();
            server = httpServer;
            state = newState;
            baseUrl = url;
            System.setProperty(URL_PROPERTY, url);
            return url;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            System.clearProperty(URL_PROPERTY);
            server = null;
            executor = null;
            state = null;
            baseUrl = null;
        }
    }

    /** The running server's data (SMS codes sent, users, files), or null when stopped. */
    public static synchronized State state() {
        return state;
    }

    public static synchronized String baseUrl() {
        return baseUrl;
    }
}
