/* Stand-in for the device-identity tracking client (tracker.*), an outside reporting service that is not served: a plain stand-in that lets the code run; reports go nowhere. */
package tracker;

import android.content.Context;

import java.util.Map;

public class TrackerClient {
    private static TrackerClient instance;

    private TrackerClient() {
    }

    public static synchronized TrackerClient getInstance(Context context) {
        if (instance == null) {
            instance = new TrackerClient();
        }
        return instance;
    }

    /** Reports an event of the given type with its values; the callback (passed as null by the app) is not called. */
    public void report(int type, Map<String, String> values, Object callback) {
    }
}
