/*
 * Helps screens reach the settings session and open the user, chat and friend-request activities.
 * getSession prefers the component held by the application object and falls back to
 * SharedPrefsSettings built from the context. The start methods put ids, names and flags into
 * intent extras under shared key strings.
 */
package app.data.session;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.settings.SettingsApi;
import app.settings.SharedPrefsSettings;
import com.zebra.android.ZebraApplication;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.User;
import com.zebra.android.ui.AboutActivity;
import com.zebra.android.user.FriendRequestActivity;
import com.zebra.android.user.PersonalInfoSetActivity;
import com.zebra.android.user.UserInfoActivity;
import com.zebra.android.util.ServerConfig;
import com.zebra.android.xmpp.ChatActivity;

import java.util.ArrayList;

public class Navigator {
    public static final int REQUEST_CODE = 1001;
    public static final int RESULT_CODE = 10055556;
    /**
     * Static application reference set by setApplication; getApplication returns null until that
     * is called.
     */
    private static ZebraApplication application;

    /**
     * Returns null for a null context. Activities and services reach the application object
     * directly, and other contexts go through getApplicationContext; the activity and service
     * branches cast to the app's application class, so one running under a different class throws
     * ClassCastException. When no component is found, a new SharedPrefsSettings is created on each
     * call.
     */
    public static SettingsApi getSession(Context context) {
        if(context == null) {
            return null;
        } else {
            SettingsApi session;
            if(context instanceof Activity) {
                session = ((ZebraApplication)((Activity)context).getApplication()).getAppComponent();
                if(session != null) {
                    return session;
                }
            } else if(context instanceof Service) {
                session = ((ZebraApplication)((Service)context).getApplication()).getAppComponent();
                if(session != null) {
                    return session;
                }
            } else if(context.getApplicationContext() instanceof ZebraApplication) {
                session = ((ZebraApplication)context.getApplicationContext()).getAppComponent();
                if(session != null) {
                    return session;
                }
            }

            return new SharedPrefsSettings(context);
        }
    }

    public static void setApplication(ZebraApplication app) {
        application = app;
    }

    public static ZebraApplication getApplication() {
        return application;
    }

    /**
     * Does nothing for an empty or null id. The signed-in user's own id opens the personal info
     * screen, and an official account or the id "1" opens the about screen. Any other id opens the
     * user info screen, flagged as not coming from chat.
     */
    public static void openUserProfile(Context context, SettingsApi session, String userId, String name) {
        if(!TextUtils.isEmpty(userId)) {
            if(userId.equals(Session.getUserId(session))) {
                context.startActivity(new Intent(context, PersonalInfoSetActivity.class));
            } else if(!ServerConfig.isOfficialUser(context, userId) && !userId.equals("1")) {
                Intent intent = new Intent(context, UserInfoActivity.class);
                intent.putExtra("cloudconstant_userid", userId);
                intent.putExtra("name", name);
                intent.putExtra("from_ChatActivity", false);
                context.startActivity(intent);
            } else {
                context.startActivity(new Intent(context, AboutActivity.class));
            }

        }
    }

    public static void startUserInfo(Context context, String userId, String name, boolean fromChat, boolean fromGroupChat) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        intent.putExtra("cloudconstant_userid", userId);
        intent.putExtra("name", name);
        intent.putExtra("from_ChatActivity", fromChat);
        intent.putExtra("from_GroupChatActivity", fromGroupChat);
        context.startActivity(intent);
    }

    /**
     * A null user still opens the screen, just without the id and data extras.
     */
    public static void startUserInfoWithUser(Context context, User user) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        if(user != null) {
            intent.putExtra("cloudconstant_userid", user.getUserId());
            intent.putExtra("cloudconstant_data", user);
        }

        context.startActivity(intent);
    }

    public static void startChat(Context context, String userId, String name) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("cloudconstant_userid", userId);
        intent.putExtra("cloudconstant_name", name);
        context.startActivity(intent);
    }

    public static void startGroupChat(Context context, CircleInfo circle) {
        startGroupChatWithFlag(context, circle, false);
    }

    /**
     * The circle id is sent twice, as the id and as the number extra; the member list goes as a
     * parcelable array list, so getMembers must return an ArrayList or the cast throws.
     */
    public static void startGroupChatWithFlag(Context context, CircleInfo circle, boolean newCreated) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("cloudconstant_id", circle.getId());
        intent.putExtra("cloudconstant_name", circle.getName());
        intent.putExtra("group_chat", true);
        intent.putExtra("cloudconstant_number", circle.getId());
        intent.putExtra("NewCreated", newCreated);
        intent.putParcelableArrayListExtra("cloudconstant_data", (ArrayList)circle.getMembers());
        context.startActivity(intent);
    }

    public static void startFriendRequest(Activity activity, String userId, String name) {
        startFriendRequestForResult(activity, userId, name, false, -1);
    }

    /**
     * A negative requestCode starts the activity without awaiting a result, as startFriendRequest
     * does with -1; the name extra is left out when null.
     */
    public static void startFriendRequestForResult(Activity activity, String userId, String name, boolean from, int requestCode) {
        Intent intent = new Intent(activity, FriendRequestActivity.class);
        intent.putExtra("cloudconstant_userid", userId);
        if(name != null) {
            intent.putExtra("cloudconstant_name", name);
        }

        intent.putExtra("cloudconstant_from", from);
        if(requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }

    }

    /**
     * Passes a list of user ids under the data key in place of a single user id.
     */
    public static void startFriendRequestWithIds(Context context, ArrayList<String> ids) {
        Intent intent = new Intent(context, FriendRequestActivity.class);
        intent.putExtra("cloudconstant_data", ids);
        context.startActivity(intent);
    }
}
