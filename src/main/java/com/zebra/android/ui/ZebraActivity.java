package com.zebra.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.zebra.android.bo.Movement;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.tab.MovementNewFragment;
import com.zebra.android.ui.tab.TabAddActivity;
import com.zebra.paoyou.R;

import app.data.session.AccountFlow;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: a bar of tabs (home, movements and matches, circles, discover, messages, more)
 * over the tab's fragment, with the "+" button in the middle that opens TabAddActivity.
 */
public class ZebraActivity extends ActivityBase implements View.OnClickListener {

    /**
     * The value is one of the TAG_TAB_* constants; selectTab ignores any other value.
     */
    public static final String EXTRA_SELECT_TAB = "EXTRA_SELECT_TAB";
    /** Sub-tab of the movement tab: "MOVEMENT" or "MATCH". */
    public static final String EXTRA_SUB_TAB = "EXTRA_SUB_TAB";

    public static final String TAG_TAB_MAIN = "TAG_TAB_MAIN";
    public static final String TAG_TAB_MOVEMENT = "TAG_TAB_MOVEMENT";
    public static final String TAG_TAB_CIRCLE = "TAG_TAB_CIRCLE";
    public static final String TAG_TAB_DISCOVER = "TAG_TAB_DISCOVER";
    public static final String TAG_TAB_MSG = "TAG_TAB_MSG";
    public static final String TAG_TAB_MORE = "TAG_TAB_MORE";

    /**
     * The presence of this extra alone selects the messages tab.
     */
    private static final String KEY_MESSAGE = "KEY_MESSAGE";
    private static final String STATE_TAB = "state_tab";
    private static final int REQUEST_TAB_ADD = 1;
    /** TabAddActivity.RESULT_TAB_CHANGED: an action there needs a login first. */
    private static final int RESULT_TAB_CHANGED = 123;

    /** The tab tags, their buttons and the fragments they show, by index. */
    private static final String[] TAGS = {TAG_TAB_MAIN, TAG_TAB_MOVEMENT, TAG_TAB_CIRCLE,
            TAG_TAB_DISCOVER, TAG_TAB_MSG, TAG_TAB_MORE};
    private static final int[] BUTTONS = {R.id.tab_main, R.id.tab_movement, R.id.tab_circle,
            R.id.tab_discover, R.id.tab_msg, R.id.tab_more};
    /**
     * These are class names for Fragment.instantiate, at the same index as TAGS and BUTTONS, so
     * all three arrays must change together.
     */
    private static final String[] FRAGMENTS = {
            "com.zebra.android.ui.tab.MainFragment",
            "com.zebra.android.ui.tab.MovementNewFragment",
            "com.zebra.android.ui.tab.CircleListFragment",
            "com.zebra.android.ui.tab.DiscoverFragment",
            "com.zebra.android.ui.tab.IMFragment",
            "com.zebra.android.ui.tab.MoreFragment"};

    /** The running main screen; TabAddActivity blurs its window as a backdrop. */
    public static ZebraActivity instance;

    /** The favourite movements the home header loaded, shown again by TabAddActivity. */
    private static ArrayList<Movement> movements;

    /**
     * This stays null until a tab is selected. It is saved so a restore returns to the same tab.
     */
    private String currentTab;
    /**
     * The sub-tab is held here until onResumeFragments, because the movement fragment may not
     * exist yet.
     */
    private String pendingSubTab;

    public static void start(Activity activity, String tab) {
        start(activity, tab, null);
    }

    /**
     * Brings the main screen to the front, closing the screens above it, on the given tab (null
     * keeps the current one) and sub-tab.
     */
    public static void start(Context context, String tab, String subTab) {
        Intent intent = new Intent(context, ZebraActivity.class);
        // With both flags, a running main screen receives onNewIntent instead of a second copy
        // being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (tab != null) {
            intent.putExtra(EXTRA_SELECT_TAB, tab);
        }
        if (subTab != null) {
            intent.putExtra(EXTRA_SUB_TAB, subTab);
        }
        context.startActivity(intent);
    }

    public static void startTab(Activity activity, String tab) {
        start(activity, tab, null);
    }

    public static void setMovements(List<Movement> list) {
        // The list is copied, so later changes to the caller's list are not seen. Null clears it.
        // The field is static, so it outlives this activity.
        movements = list == null ? null : new ArrayList<Movement>(list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_zebra);
        for (int id : BUTTONS) {
            findViewOnClick(id, this);
        }
        findViewOnClick(R.id.tab_add, this);
        // On restore, the saved tab is used and the intent is not handled again, so its sub-tab
        // and link are not applied a second time.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_TAB) != null) {
            selectTab(savedInstanceState.getString(STATE_TAB));
        } else {
            handleIntent(getIntent());
            // This falls back to home when the intent names no valid tab.
            if (currentTab == null) {
                selectTab(TAG_TAB_MAIN);
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The sub-tab goes to the movement page once its view exists.
        if (pendingSubTab != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_TAB_MOVEMENT);
            if (fragment != null) {
                ((MovementNewFragment) fragment).selectTabByName(pendingSubTab);
            }
            // The sub-tab is cleared even when the movement fragment is missing, so in that case
            // it is dropped.
            pendingSubTab = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the latest intent rather than the first one.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This may be null. onCreate then treats the restore like a fresh start and reads the
        // intent.
        outState.putString(STATE_TAB, currentTab);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only this activity clears the field, so an older instance being destroyed cannot clear a
        // newer one.
        if (instance == this) {
            instance = null;
        }
    }

    private void handleIntent(Intent intent) {
        String tab = intent.getStringExtra(EXTRA_SELECT_TAB);
        String subTab = intent.getStringExtra(EXTRA_SUB_TAB);
        // A tapped push message or the notification of unread chats opens the messages.
        if (tab == null && (intent.hasExtra(KEY_MESSAGE)
                || intent.getBooleanExtra("cloudconstant_data", false))) {
            tab = TAG_TAB_MSG;
        }
        // The movement and match lists are a sub-tab of the home tab's movement page.
        if (TAG_TAB_MAIN.equals(tab) && subTab != null) {
            tab = TAG_TAB_MOVEMENT;
        }
        if (tab != null) {
            selectTab(tab);
        }
        // This always overwrites the pending sub-tab, so a later intent without one cancels an
        // earlier one.
        pendingSubTab = subTab;
        // A web link the app was opened with is shown in the web page screen.
        Uri uri = intent.getData();
        if (uri != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            Intent web = new Intent();
            // The web screen is named by class name, not by a class reference.
            web.setClassName(this, "com.zebra.android.ui.WebActivity");
            web.putExtra("contant_url", uri.toString());
            startActivity(web);
        }
    }

    /**
     * Shows the fragment of the tab, creating it the first time.
     */
    private void selectTab(String tab) {
        int index = -1;
        for (int i = 0; i < TAGS.length; i++) {
            if (TAGS[i].equals(tab)) {
                index = i;
            }
        }
        if (index < 0) {
            return;
        }
        currentTab = tab;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < TAGS.length; i++) {
            findViewById(BUTTONS[i]).setSelected(i == index);
            // Fragments already in the manager, including those restored after a process restart,
            // are found by tag and shown again rather than added twice.
            Fragment fragment = fm.findFragmentByTag(TAGS[i]);
            if (i == index) {
                if (fragment == null) {
                    try {
                        ft.add(R.id.fl_tab_content, Fragment.instantiate(this, FRAGMENTS[i]), TAGS[i]);
                    } catch (Fragment.InstantiationException e) {
                        e.printStackTrace();
                    }
                } else {
                    ft.show(fragment);
                }
            } else if (fragment != null) {
                ft.hide(fragment);
            }
        }
        // commitAllowingStateLoss does not throw when selectTab runs after the state has been
        // saved, for example from onNewIntent; a plain commit would throw there.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tab_add) {
            Intent intent = new Intent(this, TabAddActivity.class);
            if (movements != null) {
                // The favourites go along only once the home header has set them.
                intent.putParcelableArrayListExtra("constant_data", movements);
            }
            startActivityForResult(intent, REQUEST_TAB_ADD);
            // Passing 0, 0 turns off the transition animation, so TabAddActivity appears over the
            // main screen without one.
            overridePendingTransition(0, 0);
            return;
        }
        for (int i = 0; i < BUTTONS.length; i++) {
            if (BUTTONS[i] == id) {
                selectTab(TAGS[i]);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_TAB_ADD) {
            return;
        }
        // TabAddActivity uses this code when an action there needs a login.
        if (resultCode == RESULT_TAB_CHANGED) {
            AccountFlow.promptLogin(this);
        } else if (resultCode == RESULT_OK && data != null) {
            // "Invite a friend": the invitation text and link go to the system share sheet.
            String content = data.getStringExtra("SHARE_CONTENT");
            String url = data.getStringExtra("SHARE_URL");
            // Nothing is shared without a URL. The text is the content, a space and the URL, or
            // the URL alone when there is no content.
            if (!TextUtils.isEmpty(url)) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(content) ? url : content + " " + url);
                startActivity(Intent.createChooser(send, getString(R.string.app_name)));
            }
        }
    }
}
