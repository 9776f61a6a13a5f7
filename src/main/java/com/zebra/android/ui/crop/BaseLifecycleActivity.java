/*
 * Lets helper objects follow an activity's create, start, stop and destroy events without
 * subclassing the activity. Each of the four lifecycle overrides calls the platform method first,
 * then forwards the event to every registered listener in registration order. LifecycleAdapter
 * supplies empty bodies, so a listener overrides only the events it needs.
 */
package com.zebra.android.ui.crop;

import android.os.Bundle;

import com.zebra.android.ui.base.ActivityBase;

import java.util.ArrayList;

abstract class BaseLifecycleActivity extends ActivityBase {

    public static interface LifecycleListener {

        public void onHostCreate(BaseLifecycleActivity host);
        public void onHostDestroy(BaseLifecycleActivity host);
        public void onHostStart(BaseLifecycleActivity host);
        public void onHostStop(BaseLifecycleActivity host);
    }

    public static class LifecycleAdapter implements LifecycleListener{

        @Override
        public void onHostCreate(BaseLifecycleActivity host) {

        }

        @Override
        public void onHostDestroy(BaseLifecycleActivity host) {

        }

        @Override
        public void onHostStart(BaseLifecycleActivity host) {

        }

        @Override
        public void onHostStop(BaseLifecycleActivity host) {

        }
    }

    private final ArrayList<LifecycleListener> mListeners =
            new ArrayList<LifecycleListener>();

    /**
     * A listener already present is not added again, so it is told of each event once; "present"
     * follows the listener's equals.
     */
    public void addLifecycleListener(LifecycleListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeLifecycleListener(LifecycleListener listener) {
        mListeners.remove(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only listeners registered before this point receive onHostCreate, and they see the
        // activity after the platform create has finished.
        super.onCreate(savedInstanceState);

        // The live list is iterated here, so a callback must not add or remove listeners; only
        // onDestroy iterates a copy.
        for (LifecycleListener listener : mListeners) {
            listener.onHostCreate(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A copy of the list is iterated, so a listener may remove itself from inside a callback.
        for (LifecycleListener listener : new ArrayList<LifecycleListener>(mListeners)) {
            listener.onHostDestroy(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        for (LifecycleListener listener : mListeners) {
            listener.onHostStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        for (LifecycleListener listener : mListeners) {
            listener.onHostStop(this);
        }
    }
}
