/*
 * Renders the "me" tab: a profile header with name, level badge and portrait, plus a list of
 * entries that open the user's personal pages. The session handle is fetched in onCreate and is
 * read by every lifecycle, event and click path, which is why the fragment registers with the
 * event poster there and unregisters in onDestroy. When the fragment starts while logged in, it
 * binds the cached user and may start RefreshUserInfoTask. That task reloads the profile from the
 * server, stores it in the DAO and session, and rebinds the header. If the reloaded profile has
 * not yet shown interests, a second task marks that field and opens interest selection.
 */
package com.zebra.android.ui.tab;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zebra.android.bo.User;
import com.zebra.android.bo.UserInfo;
import com.zebra.android.circle.UserCircleActivity;
import com.zebra.android.data.UserDao;
import com.zebra.android.integral.ObjectLevelActivity;
import com.zebra.android.match.MyMatchActivity;
import com.zebra.android.match.MyOrderActivity;
import com.zebra.android.movement.MovementClassActivity;
import com.zebra.android.movement.MyMovementActivity;
import com.zebra.android.movement.MyMovementManagerActivity;
import com.zebra.android.ui.SettingActivity;
import com.zebra.android.ui.base.BaseFragment;
import com.zebra.android.user.InviteFriendActivity;
import com.zebra.android.user.MyCollectActivity;
import com.zebra.android.user.MyFriendActivity;
import com.zebra.android.user.MyPaperActivity;
import com.zebra.android.user.PersonalInfoSetActivity;
import com.zebra.android.user.RegisterActivity;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.android.view.ImageTextItemView;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.AccountApi;
import app.data.session.AccountFlow;
import app.data.session.AppEvent;
import app.data.session.EventPoster;
import app.data.session.EventSubscriber;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.concurrent.ThreadPools;
import app.util.ToastUtil;

public class MoreFragment extends BaseFragment implements View.OnClickListener,
        TopTitleView.OnTopTitleViewClickListener, EventSubscriber {

    /**
     * Session handle taken from Navigator in onCreate; it is passed to every Session call here to
     * test login and to read or replace the current user.
     */
    private SettingsApi userAccount;
    private ImageView portraitView;
    private TextView userNameView;
    private TextView levelView;
    private ImageTextItemView itemOne, itemTwo, itemThree, itemFive, itemSix, itemSeven,itemEight,itemNine,itemTen;
    private ImageTextItemView matchItem;
    /**
     * Header block that opens the personal settings page, or registration when logged out; its
     * height is set from the screen width in onCreateView.
     */
    private View personalView;
    /**
     * Wall-clock millis of the last server refresh started from onStart. It starts at 0, so the
     * first onStart while logged in always refreshes.
     */
    private long lastRefreshTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session must be set before registering, because an event may arrive as soon as
        // registration happens and the handler reads it.
        userAccount = Navigator.getSession(getActivity());
        EventPoster.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so a destroyed fragment gets no more events.
        EventPoster.getInstance().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            if (Session.isLoggedIn(userAccount)) {
                User user = Session.getUser(userAccount);
                bindUser(user);
                // The timestamp is taken when the task is started, not when it finishes. Example:
                // a refresh begun at t=100000 ms blocks any new one until onStart runs after
                // t=130000 ms, even if the first request has not returned.
                long currentTime = System.currentTimeMillis();
                // refresh the user info from the server at most every 30 seconds
                if (currentTime - lastRefreshTime > 30000) {
                    new RefreshUserInfoTask().execute();
                    lastRefreshTime = currentTime;
                }
            } else {
                // The null check covers an onStart before the views exist. The text comparison
                // skips the reset when the header already shows the logged-out label, so the
                // portrait and badge are not reset again on every start.
                if (userNameView != null && !userNameView.getText().toString().equals(getString(R.string.un_login))) {
                    userNameView.setText(getString(R.string.un_login));
                    portraitView.setImageResource(R.drawable.portait_default);
                    levelView.setVisibility(View.GONE);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEventMainThread(AppEvent event) {
        // A user event covers both login and logout, so both states are handled. A reset event
        // only rebinds when someone is logged in.
        if (event instanceof AppEvent.UserEvent) {
            try {
                if (Session.isLoggedIn(userAccount)) {
                    User user = Session.getUser(userAccount);
                    // The default portrait is set before binding so the previous user's image is
                    // not shown while the new one loads.
                    portraitView.setImageResource(R.drawable.portait_default);
                    bindUser(user);
                } else {
                    if (!userNameView.getText().toString().equals(getString(R.string.un_login))) {
                        userNameView.setText(getString(R.string.un_login));
                        portraitView.setImageResource(R.drawable.portait_default);
                        levelView.setVisibility(View.GONE);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (event instanceof AppEvent.ResetEvent) {
            try {
                if (Session.isLoggedIn(userAccount)) {
                    User user = Session.getUser(userAccount);
                    portraitView.setImageResource(R.drawable.portait_default);
                    bindUser(user);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated without a parent; the hosting container attaches the returned
        // view.
        View rootView = inflater.inflate(R.layout.fragment_more, null);

        TopTitleView topTitleView = (TopTitleView) rootView.findViewById(R.id.title_bar);
        topTitleView.setLeftButtonVisible(View.GONE);
        topTitleView.setRightButtonDrawable(R.drawable.icon_m_setting);
        topTitleView.setTopTitleViewClickListener(this);


        ((ImageTextItemView) rootView.findViewById(R.id.it_iv_recommend_to_friend)).setOnClickListener(this);
        ((ImageTextItemView) rootView.findViewById(R.id.it_iv_my_exp)).setOnClickListener(this);
        ((ImageTextItemView) rootView.findViewById(R.id.it_iv_myactivity)).setOnClickListener(this);
        // Kept in a field, unlike the other entries, which only get this fragment as their click
        // listener.
        matchItem = (ImageTextItemView) rootView.findViewById(R.id.it_iv_mymatch);
        matchItem.setOnClickListener(this);
        ((ImageTextItemView) rootView.findViewById(R.id.it_iv_myorder)).setOnClickListener(this);
        ((ImageTextItemView) rootView.findViewById(R.id.it_iv_myfriend)).setOnClickListener(this);
        ((ImageTextItemView) rootView.findViewById(R.id.it_iv_mycircle)).setOnClickListener(this);

        ((ImageTextItemView) rootView.findViewById(R.id.it_iv_manager_movement)).setOnClickListener(this);

        ((ImageTextItemView) rootView.findViewById(R.id.it_iv_mycollect)).setOnClickListener(this);

        ((ImageTextItemView) rootView.findViewById(R.id.it_iv_mypaper)).setOnClickListener(this);


        personalView = rootView.findViewById(R.id.ll_personal);
        personalView.setOnClickListener(this);
        // Keeps the header at a fixed 184:480 aspect of the screen width. Multiplying before
        // dividing keeps integer precision: a 1080 px wide screen gives 1080*184/480 = 414 px.
        personalView.getLayoutParams().height = ToastUtil.getScreenWidth(getActivity()) * 184 / 480;

        userNameView = (TextView) rootView.findViewById(R.id.tv_username);
        levelView = (TextView) rootView.findViewById(R.id.tv_level);
        levelView.setOnClickListener(this);
        portraitView = (ImageView) rootView.findViewById(R.id.iv_portrait);

        return rootView;
    }

    @Override
    public void onTopTitleClick(TopTitleView topTitleView, View v, int which) {
        // Only the right title button, which carries the settings icon, reacts; the left one is
        // hidden above.
        if (which == TopTitleView.ACTION_RIGHT) {
            Intent intent = new Intent(getActivity(), SettingActivity.class);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        // Every entry below is gated on login. The header is the one case that leads to
        // registration when logged out; each other entry shows the login prompt instead.
        if (v.getId() == R.id.ll_personal) {
            if (Session.isLoggedIn(userAccount)) {
                Intent intent = new Intent(getActivity(), PersonalInfoSetActivity.class);
                getActivity().startActivity(intent);
            } else {
                RegisterActivity.startRegister(getActivity());
            }

        }
        //推荐页
        else if (v.getId() == R.id.it_iv_recommend_to_friend) {
            if (Session.isLoggedIn(userAccount)) {
                startActivity(new Intent(getActivity(), InviteFriendActivity.class));
            } else {
                AccountFlow.promptLogin(getActivity());
            }
        }else if (v.getId() == R.id.it_iv_mycircle) {
            if (Session.isLoggedIn(userAccount)) {
                Intent intent = new Intent(getActivity(), UserCircleActivity.class);
                getActivity().startActivity(intent);
            } else {
                AccountFlow.promptLogin(getActivity());
            }
        } else if (v.getId() == R.id.it_iv_myfriend) {
            if (Session.isLoggedIn(userAccount)) {
                Intent intent = new Intent(getActivity(), MyFriendActivity.class);
                getActivity().startActivity(intent);
            } else {
                AccountFlow.promptLogin(getActivity());
            }
        } else if (v.getId() == R.id.it_iv_myactivity) {
            if (Session.isLoggedIn(userAccount)) {
                MyMovementActivity.launchJoined(getActivity());
            } else {
                AccountFlow.promptLogin(getActivity());
            }


        } else if (v.getId() == R.id.it_iv_mymatch) {
            if (Session.isLoggedIn(userAccount)) {
                Intent intent = new Intent(getActivity(), MyMatchActivity.class);
                getActivity().startActivity(intent);
            } else {
                AccountFlow.promptLogin(getActivity());
            }
        }
        else if (v.getId() == R.id.it_iv_myorder) {
            if (Session.isLoggedIn(userAccount)) {
                Intent intent = new Intent(getActivity(), MyOrderActivity.class);
                getActivity().startActivity(intent);
            } else {
                AccountFlow.promptLogin(getActivity());
            }
        }
        else if (v.getId() == R.id.it_iv_manager_movement) {
            if (Session.isLoggedIn(userAccount)) {
                Intent intent = new Intent(getActivity(), MyMovementManagerActivity.class);
                getActivity().startActivity(intent);
            } else {
                AccountFlow.promptLogin(getActivity());
            }
        }else if (v.getId() == R.id.tv_level) {
            if (Session.isLoggedIn(userAccount)) {
                // Passes this fragment, not the activity, so a result from the level page can come
                // back to the fragment. The badge and the experience entry open the same page with
                // the current user id.
                ObjectLevelActivity.startPersonalLevelFromFragment(this, Session.getUserId(userAccount));

            } else {
                AccountFlow.promptLogin(getActivity());
            }

        } else if (v.getId() == R.id.it_iv_mycollect) {
            if (Session.isLoggedIn(userAccount)) {
                Intent intent = new Intent(getActivity(), MyCollectActivity.class);
                getActivity().startActivity(intent);
            } else {
                AccountFlow.promptLogin(getActivity());
            }

        }
        else if (v.getId() == R.id.it_iv_mypaper) {
            if (Session.isLoggedIn(userAccount)) {
                MyPaperActivity.start(getActivity());
            } else {
                AccountFlow.promptLogin(getActivity());
            }

        }else if (v.getId() == R.id.it_iv_my_exp) {
            if (Session.isLoggedIn(userAccount)) {
                ObjectLevelActivity.startPersonalLevelFromFragment(this, Session.getUserId(userAccount));

            } else {
                AccountFlow.promptLogin(getActivity());
            }

        }

    }

    /**
     * Fills the header from a user. The name falls back from user name to phone number to an empty
     * string, so a missing name never leaves the previous user's text.
     */
    private void bindUser(User user) {
        if (userNameView != null) {
            if (!TextUtils.isEmpty(user.getUserName())) {
                userNameView.setText(user.getUserName());
            } else if (!TextUtils.isEmpty(user.getTelnumber())) {
                userNameView.setText(user.getTelnumber());
            } else {
                userNameView.setText("");
            }
        }
        // The raw level goes into the text first; the branches below only change it for levels 0
        // and 1.
        levelView.setText("Lv." + user.getExpLevel());
        levelView.setVisibility(View.VISIBLE);
        // Levels 0 and 1 both show "Lv.1" on the first badge: level 0 first writes "Lv.0", then
        // this branch replaces it. Levels 2 to 4 get their own badge. Any other level keeps its
        // "Lv.N" text and whatever background the view already had.
        if (user.getExpLevel() == 1 || user.getExpLevel() == 0) {
            levelView.setBackgroundResource(R.drawable.me_lv1);
            levelView.setText("Lv.1");
        } else if (user.getExpLevel() == 2) {
            levelView.setBackgroundResource(R.drawable.me_lv2);
        } else if (user.getExpLevel() == 3) {
            levelView.setBackgroundResource(R.drawable.me_lv3);
        } else if (user.getExpLevel() == 4) {
            levelView.setBackgroundResource(R.drawable.me_lv4);
        }
        ImageDisplayHelper.displayCirclePortrait(getActivity(), portraitView, user.getUserIconUrl());
    }

    /**
     * Reloads the current user's profile. The network call and storage run in doInBackground, and
     * the header is rebound in onPostExecute on the main thread.
     */
    private class RefreshUserInfoTask extends AsyncTask<Void, Object, ApiResult> {


        @Override
        protected ApiResult doInBackground(Void... args) {
            return fetchCurrentUser(args);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            handleRefreshResult(result);
        }

        protected ApiResult fetchCurrentUser(Void... params) {
            // Once the fragment is detached, no context is available, so no request is made and
            // null is returned; the post-execute handler then does nothing.
            if (getActivity() != null) {
                String userId = Session.getUserId(userAccount);
                // The current user id is sent as both ids, which loads the user's own profile.
                ApiResult result = AccountApi.getUserInfo(getActivity(), userId, userId);
                if (result != null && result.isSuccess()) {
                    UserInfo userInfo = (UserInfo) result.getData();
                    // On success the local database and the in-memory session both get the new
                    // data before the result reaches the main thread, so later Session.getUser
                    // calls see it.
                    UserDao.updateUser(getActivity(), userInfo);
                    Session.updateUser(userAccount, userInfo.getUser());
                }
                return result;
            } else {
                return null;
            }
        }

        /**
         * Runs on the main thread. It rebinds from the fresh data and, only when interests have
         * not been shown, starts the follow-up task that sets interestShow to "1".
         */
        protected void handleRefreshResult(ApiResult result) {
            super.onPostExecute(result);
            if (result != null && result.isSuccess()) {
                UserInfo userInfo = (UserInfo) result.getData();
                try {
                    bindUser(userInfo);
                    if (!userInfo.isInterestShow()) {
                        loadUserInfoAsync(userInfo.getUserId(), "interestShow", "1");
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes one profile field to the server for an account. On success it reloads that account's
     * profile, stores it in the session and database, and opens interest selection with request
     * code 101.
     */
    private class ProfileLoginTask extends AsyncTask<Void, Object, ApiResult> {
        private final String field;
        private final String account;
        private final String value;

        @Override
        protected ApiResult doInBackground(Void... args) {
            return fetchAndSaveProfile(args);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            handleLoginResult(result);
        }

        public ProfileLoginTask(String account, String field, String value) {
            this.field = field;
            this.account = account;
            this.value = value;
        }


        /**
         * The returned result is that of the field update, not the reload. A failed update skips
         * the reload and the interest screen entirely.
         */
        protected ApiResult fetchAndSaveProfile(Void... args) {
            ApiResult result = AccountApi.updateUserField(getContext(), account, field, value);
            if (result != null && result.isSuccess()) {
                // Reports the field name as progress once the update succeeds; this class defines
                // no progress handler.
                publishProgress(field);
                ApiResult updateResult = AccountApi.getUserInfo(getContext(), account, account);
                if (updateResult != null && updateResult.isSuccess()) {
                    UserInfo newUser = (UserInfo) updateResult.getData();
                    Session.updateUser(userAccount, newUser.getUser());
                    UserDao.updateUser(getContext(), newUser);
                    // The interest screen is only opened when both the update and the reload
                    // succeed, and it is given the freshly loaded interests.
                    MovementClassActivity.launchInterest(getActivity(), getString(R.string.select_hobby_title), newUser.getInterest(), 101, true);
                }
            }
            return result;
        }

        /**
         * Adds nothing beyond the default post-execute behaviour; all of the work happens in the
         * background step.
         */
        protected void handleLoginResult(ApiResult result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Starts ProfileLoginTask for one field. From Honeycomb on, tasks run serially by default, so
     * it is handed to the shared thread pool and does not queue behind other tasks; older versions
     * use plain execute.
     */
    private void loadUserInfoAsync(String account, String field, String value) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            new ProfileLoginTask(account, field, value).executeOnExecutor(ThreadPools.getExecutor());
        } else {
            new ProfileLoginTask(account, field, value).execute();
        }

    }

}
