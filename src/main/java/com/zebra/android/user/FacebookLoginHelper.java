/*
 * Wraps the Facebook SDK login for the registration screen. The constructor registers a callback
 * on a fresh CallbackManager. On success it shows a loading dialog, requests the user's Graph
 * profile, and on response hands a PlatformUser built from it to ThirdPartLoginActivity, then logs
 * out of Facebook. The callbacks only fire once the hosting activity passes its activity results
 * to the manager from getCallbackManager. A separate dialog lets the user log out manually.
 */
package com.zebra.android.user;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zebra.android.bo.PlatformUser;
import com.zebra.paoyou.R;

import app.widget.LoadingDialog;

import app.util.ToastUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class FacebookLoginHelper {

    /**
     * Starts empty and is replaced at the end of the constructor, so login always asks for the
     * full list.
     */
    private List<String> permissions = Collections.emptyList();
    private Activity activity;
    private CallbackManager callbackManager;
    private LoginManager loginManager;
    /**
     * Created in onSuccess and dismissed in the profile request's callback, so requestProfile
     * depends on onSuccess having set it first.
     */
    private LoadingDialog loadingDialog;


    /**
     * Only a RegisterActivity is accepted, since requestProfile needs that type.
     */
    public FacebookLoginHelper(final RegisterActivity activity) {
        this.activity = activity;
        callbackManager = CallbackManager.Factory.create();
        loginManager = LoginManager.getInstance();

        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A dialog stays up while the Graph request runs; the request's callback closes
                // it.
                loadingDialog = new LoadingDialog(activity);
                loadingDialog.show();

                AccessToken accessToken = loginResult.getAccessToken();
                requestProfile(accessToken, activity);

            }

            @Override
            public void onCancel() {
                ToastUtil.showToast(activity, activity.getString(R.string.login_cancel));
            }

            @Override
            public void onError(FacebookException error) {
                ToastUtil.showToast(activity, activity.getString(R.string.login_error));
            }
        });
        // These read permissions are requested when login is called.
        permissions = Arrays.asList("email", "user_likes", "user_status", "user_photos", "user_birthday", "public_profile", "user_friends");
    }

    public void login() {
        loginManager.logInWithReadPermissions(activity, permissions);

    }

    /**
     * The message names the current profile when one with a name exists, otherwise it falls back
     * to a generic "logged in using Facebook" text.
     */
    public void showLogoutDialog() {
        String logout = activity.getResources().getString(R.string.com_facebook_loginview_log_out_action);
        String cancel = activity.getResources().getString(R.string.com_facebook_loginview_cancel_action);
        String message;
        Profile profile = Profile.getCurrentProfile();
        if (profile != null && profile.getName() != null) {
            message = String.format(activity.getResources().getString(R.string.com_facebook_loginview_logged_in_as), profile.getName());
        } else {
            message = activity.getResources().getString(R.string.com_facebook_loginview_logged_in_using_facebook);
        }

        android.support.v7.app.AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(logout, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the positive button logs out; the negative button just closes the
                        // dialog.
                        loginManager.logOut();
                    }
                })
                .setNegativeButton(cancel, null);
        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    public void requestProfile(AccessToken token, RegisterActivity activity) {
        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // The dialog is dismissed and the SDK session logged out even when no profile
                // object came back, so a failed lookup still ends the loading state.
                if (object != null) {
                    onProfileLoaded(object);
                }
                loadingDialog.dismiss();
                loginManager.logOut();
            }
        });
        Bundle parameters = new Bundle();
        // Restricts the Graph "me" response to these fields; only id, name, gender and picture are
        // read in onProfileLoaded.
        parameters.putString("fields", "id,name,link,gender,birthday,email,picture,locale,updated_time,timezone,age_range,first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();

    }

    /**
     * Copies the id, name and gender strings and the Facebook platform constant into a
     * PlatformUser, adds the picture URL when both nested objects exist, then opens the
     * third-party login screen with it.
     */
    public void onProfileLoaded(JSONObject object) {
        //首先得到JSON对象,然后通过JSON得到各个字段

        PlatformUser user = new PlatformUser();
        user.setRefreshToken(object.optString("id"));
        user.setOpenId(object.optString("name"));
        user.setNickName(object.optString("gender"));
        user.setAccessToken(PlatformUser.PLATFORM_FACEBOOK);

        JSONObject picture = object.optJSONObject("picture");
        if (picture != null) {
            JSONObject data = picture.optJSONObject("data");
            if (data != null) {
                user.setAvatarUrl(data.optString("url"));
            }
        }

        ThirdPartLoginActivity.start(activity, user);
    }

    /**
     * The activity should forward its activity results here, or none of the login callbacks run.
     */
    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

}
