/*
 * Drives the account lifecycle from the UI side. onLogin records the session through Session,
 * registers the push id in the background, saves the user row and moves anonymous history onto the
 * account. onLogout clears the session and stops the core service, while connectIm starts the IM
 * connector and then that same service. confirmLogout and promptLogin wrap these steps in confirm
 * dialogs shown over an Activity. Session is updated first on login, so later steps and
 * subscribers already see the new user.
 */
package app.data.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zebra.android.bo.User;
import com.zebra.android.bo.UserLoginInfo;
import com.zebra.android.data.HistoryStore;
import com.zebra.android.data.UserDao;
import com.zebra.android.service.ZebraCoreService;
import com.zebra.android.user.RegisterActivity;
import com.zebra.android.xmpp.XmppConnectionConfig;
import com.zebra.paoyou.R;

import app.api.AccountApi;
import app.concurrent.ThreadPools;
import app.dialog.ConfirmDialog;
import app.http.ApiResult;
import app.http.ResultCallback;
import app.settings.AppPrefs;
import app.settings.SettingsApi;
import app.dialog.AlertDialogBuilder;
import app.widget.LoadingDialog;
import cc.velroro.im.IMClient;

public class AccountFlow {


    /**
     * loginInfo and its user info must be non-null. The user id read here is reused for the push
     * call and for the history claims.
     */
    public static void onLogin(final Context context, SettingsApi settings, final UserLoginInfo loginInfo) {
        Session.login(context, settings, loginInfo);

        final String userId = loginInfo.getUserId();
        final String regId = AppPrefs.getRegId(context);
        // The server call for the push id runs on the shared pool only when a registration id is
        // stored locally. An empty or null id skips it, and this method never waits for the call
        // to finish.
        if (!TextUtils.isEmpty(regId)) {
            ThreadPools.execute(new Runnable() {
                @Override
                public void run() {
                    AccountApi.getRegIdAndToken(context, regId, userId);
                }
            });
        }
        //save user

        if (UserDao.existsUser(context, loginInfo.getUserId())) {

            UserDao.updateUser(context, loginInfo.getUserInfo());
        } else {
            UserDao.insertUser(context, loginInfo.getUserInfo());
        }
        // Reassigns history recorded while logged out to this user id. Keyword history is claimed
        // separately for categories 0 and 1.
        HistoryStore.claimAnonymousMovements(context, userId);
        HistoryStore.claimAnonymousSearchKeywords(context, userId, 0);
        HistoryStore.claimAnonymousSearchKeywords(context, userId, 1);
}

    public static void onLogout(Context context, SettingsApi settings) {
        Session.logout(context,settings);
        // The Intent matches the one connectIm starts, so this stops the same core service once
        // the session is cleared.
        Intent msgSrvIntent = new Intent(Intent.ACTION_MAIN);
        msgSrvIntent.setClass(context, ZebraCoreService.class);
        context.stopService(msgSrvIntent);
    }
    /**
     * After confirming, the push id is cleared on the server. The local logout and finish() do not
     * wait for the result; the loading dialog closes with the activity.
     */
    public static void confirmLogout(final Activity activity, final SettingsApi settings) {
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setMessage(activity.getString(R.string.is_logout));
        builder.show();
        builder.setTitle("");

        builder.getDialog().setConfirmListener(new ConfirmDialog.ConfirmListener() {

            @Override
            public void onConfirm(ConfirmDialog dialog) {
                dialog.dismiss();
                final LoadingDialog loader = new LoadingDialog(activity);
                loader.show();
                // The user id is read before onLogout clears the session, so the clear request
                // still names the departing user.
                final String userId = Session.getUserId(settings);
                AccountApi.clearRegIdAndToken(activity, userId, null, new ResultCallback() {

                    @Override
                    public void onResult(ApiResult ret) {
                        loader.dismiss();
                    }
                });
                onLogout(activity, settings);
                loader.dismiss();
                activity.finish();

            }

        });
    }
    /**
     * Shows a prompt asking the user to log in. Confirming closes it and opens the register
     * screen.
     */
    public static void promptLogin(final Activity activity) {
        final AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setMessage(activity.getString(R.string.pls_login));
        builder.getDialog().setConfirmListener(new ConfirmDialog.ConfirmListener() {

            @Override
            public void onConfirm(ConfirmDialog dialog) {

                    builder.dismiss();
                    RegisterActivity.startRegister(activity);

            }
        });
        builder.show();
    }

    /**
     * Starts the IM connection with parameters built from the user id and the IM password, then
     * starts the core service that onLogout stops.
     */
    public static void connectIm(Context context,SettingsApi settings, User user,String imPwd) {
        IMClient.startConnectorWithParams(context,
                XmppConnectionConfig.buildConnectParameter(context,
                    settings,
                    user.getUserId(),
                    imPwd),
                XmppConnectionConfig.getUserParameter(context,settings));

        Intent msgSrvIntent = new Intent(Intent.ACTION_MAIN);
        msgSrvIntent.setClass(context, ZebraCoreService.class);
        context.startService(msgSrvIntent);
    }

}
