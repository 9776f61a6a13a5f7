package app.http;

/**
 * Common type of the callbacks HttpConnector delivers to (ResultCallback, RawCallback).
 */
public interface BaseCallback {
}
