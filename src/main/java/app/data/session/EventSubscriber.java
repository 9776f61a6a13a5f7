/*
 * Callback for each AppEvent that EventPoster posts, run on the main thread.
 */
package app.data.session;

public interface EventSubscriber {
    public void onEventMainThread(AppEvent event);
}
