// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import org.json.JSONObject;

/**
 * One API path. Returns the payload put at the top level of the success envelope (null for none),
 * or throws {@link ApiError} for a refusal.
 */
public interface Endpoint {
    JSONObject handle(Call call) throws Exception;
}
