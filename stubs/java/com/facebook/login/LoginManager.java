/* Stand-in for the Facebook login SDK, a sign-in service that cannot be reached here: a plain stand-in that lets the code run; every login ends in an error and nobody is signed in. */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

/** Starts logins; with no sign-in service here, each one reports an error, on the main thread, to the registered callback. */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (target != null) target.onError(new FacebookException("The sign-in service cannot be reached"));
            }
        });
    }

    /**
     * Does nothing here; the SDK clears the current token and profile.
     */
    public void logOut() {
    }
}
