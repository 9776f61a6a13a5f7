// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

/**
 * A refused request: the server answers {"errno":code,"status":"fail","message":message}.
 */
public class ApiError extends Exception {
    public static final int MISSING_PARAM = -1;
    public static final int WRONG_CODE = -2;
    public static final int NO_SUCH_USER = -3;
    public static final int ALREADY_REGISTERED = -4;
    public static final int NOT_VERIFIED = -5;
    public static final int NOT_LOGGED_IN = -6;
    public static final int NO_PERMISSION = -7;
    public static final int UNKNOWN_PATH = -404;
    /** The code the client takes for "logged in elsewhere" (ListenerWrappers): forced logout. */
    public static final int TOKEN_INVALID = -407;
    public static final int SERVER_ERROR = -500;

    private final int errno;

    public ApiError(int errno, String message) {
        super(message);
        this.errno = errno;
    }

    public int getErrno() {
        return errno;
    }
}
