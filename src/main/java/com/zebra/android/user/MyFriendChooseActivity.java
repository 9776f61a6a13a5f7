/*
 * Lets the user pick friends to invite into the circle passed as the "cloudconstant_circleInfo"
 * extra. Friends come from a CursorLoader query and are shown by a FriendListAdapter that shares
 * the selectedMembers map and gets the ids of the circle's current members. When the adapter
 * reports a friend checked or unchecked, a name tag is added to or removed from memberLayout and
 * the OK button is updated; tapping a tag also removes that friend. The OK button turns the map
 * into CircleMember objects and sends them with CircleActions.inviteMembers, and a successful
 * result closes the screen with RESULT_OK.
 */
package com.zebra.android.user;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.CircleMember;
import com.zebra.android.data.user.UserContactDao;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.view.LetterBarView;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.data.session.AppEvent;
import app.data.session.CircleActions;
import app.data.session.ContactSyncer;
import app.data.session.EventPoster;
import app.data.session.EventSubscriber;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import app.util.ToastUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MyFriendChooseActivity extends ActivityBase implements View.OnClickListener, EventSubscriber {
    public static final int MODE_DEFAULT = 0;
    public static final int MAX_MEMBERS = 15;
    /**
     * Sort column for the friend query; unlike the friend list, it is SPELLCHAR with no NOCASE
     * collation.
     */
    private static final String SORT_ORDER = "SPELLCHAR";
    private static final int REQUEST_CONTACT_PERMISSION = 123;

    private PtrClassicFrameLayout pullToRefreshLayout;
    private LetterBarView letterBar;
    private ListView listView;
    private SettingsApi currentAccount;
    private TopTitleView topTitle;
    private FriendListAdapter adapter = null;
    /**
     * Keyed by member id with the display name as value, kept in insertion order; the same
     * instance is handed to the adapter, and submitMembers turns each entry into one CircleMember.
     */
    private final Map<String, String> selectedMembers = new LinkedHashMap<String, String>();
    private LinearLayout memberLayout;
    private TextView okButton;
    /**
     * When null, the OK button sends nothing even with friends selected.
     */
    private CircleInfo circleInfo;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_contact_choose);

        currentAccount = Navigator.getSession(this);
        EventPoster.getInstance().register(this);

        circleInfo = getIntent().getParcelableExtra("cloudconstant_circleInfo");
        // Current member ids come from the "cloudconstant_data" list when present, otherwise from
        // the circle's own members; with neither, oldIds stays null. For example, a list of two
        // members gives the adapter their two member ids.
        List<CircleMember> uCList = getIntent().getParcelableArrayListExtra("cloudconstant_data");
        List<String> oldIds = null;

        if (uCList != null) {
            oldIds = new ArrayList<>(uCList.size());
            for (CircleMember uC : uCList) {
                oldIds.add(uC.getMemberId());
            }
        } else if (circleInfo != null && circleInfo.getMembers() != null && !circleInfo.getMembers().isEmpty()) {
            oldIds = new ArrayList<>(circleInfo.getMembers().size());
            for (CircleMember uC : circleInfo.getMembers()) {
                oldIds.add(uC.getMemberId());
            }
        }
        // The adapter is built before initViews, which attaches it to the list, and reports
        // selection changes to adapterCallback.
        adapter = new FriendListAdapter(this, currentAccount, null, selectedMembers, oldIds);
        adapter.setListener(adapterCallback);

        initViews();

        // Loader id 0 must match the id restarted in onEventMainThread.
        getSupportLoaderManager().initLoader(0, null, loaderCallbacks);
        ContactSyncer.syncContacts(this, currentAccount, true, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventPoster.getInstance().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Opens the contact screen only when both the request code and RESULT_OK match.
        if (requestCode == REQUEST_CONTACT_PERMISSION && resultCode == RESULT_OK) {
            Intent intent = new Intent(MyFriendChooseActivity.this, ContactFriendActivity.class);
            startActivity(intent);
        }
    }

    private void initViews() {
        pullToRefreshLayout = (PtrClassicFrameLayout) findView(R.id.pulltorefresh_layout);
        letterBar = (LetterBarView) findView(R.id.letter_bar);
        listView = (ListView) findView(R.id.listview);
        topTitle = (TopTitleView) findView(R.id.title_bar);
        initLetterBar();
        okButton = (TextView) this.findViewById(R.id.tv_ok);
        okButton.setOnClickListener(this);
        memberLayout = (LinearLayout) this.findViewById(R.id.im_member);
        listView.setAdapter(adapter);

        pullToRefreshLayout.setLastUpdateTimeRelateObject(this);
        pullToRefreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The pull passes false as the third argument where onCreate passes true; the
                // spinner stops when an IntEvent reaches onEventMainThread.
                ContactSyncer.syncContacts(MyFriendChooseActivity.this, currentAccount, false, true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    private void initLetterBar() {
        letterBar.setOnLetterSelectListener(new LetterBarView.LetterSelectListener() {
            @Override
            public void onLetterSelected(String key) {
                // Only "#" is handled, scrolling to the top; other letters leave the list where it
                // is.
                if (MyFriendChooseActivity.this.listView.getChildCount() != 0) {
                    if (key.equals("#")) {
                        MyFriendChooseActivity.this.listView.smoothScrollToPosition(0);
                    }

                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_ok) {
            // An empty selection only shows a toast.
            if (selectedMembers.isEmpty()) {
                ToastUtil.show(this, R.string.choose_contact_please);
            } else {
                if (circleInfo != null) {
                    submitMembers(circleInfo);
                }
            }
        }
    }

    @Override
    public void onEventMainThread(AppEvent event) {
        // A BooleanEvent redraws rows; an IntEvent also re-runs the query when logged in and ends
        // the pull-to-refresh, each step guarded by its own try.
        if (event instanceof AppEvent.BooleanEvent) {
            if (adapter != null) {
                try {
                    adapter.notifyDataSetChanged();
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
        } else if (event instanceof AppEvent.IntEvent) {
            if (Session.isLoggedIn(currentAccount)) {
                try {
                    getSupportLoaderManager().restartLoader(0, null, loaderCallbacks);
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
            if (adapter != null) {
                try {
                    adapter.notifyDataSetChanged();
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
            if (pullToRefreshLayout != null) {
                try {
                    pullToRefreshLayout.refreshComplete();
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
        }
    }

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks() {

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            Cursor cursor = (Cursor) data;
            onCursorLoaded(loader, cursor);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // With no signed-in user id, no loader is built and null is returned.
            String userId = Session.getUserId(currentAccount);
            CursorLoader loader = null;
            if (userId != null) {
                // Selects rows whose IDENTITY equals "0", in SORT_ORDER.
                loader = new CursorLoader(MyFriendChooseActivity.this, UserContactDao.getContentUri(MyFriendChooseActivity.this, userId),
                        UserContactDao.COLUMNS,
                        "IDENTITY = ?",
                        new String[]{String.valueOf(0)},
                        SORT_ORDER);
            }
            return loader;
        }

        public void onCursorLoaded(Loader<Cursor> loader,
                                   Cursor cursor) {
            // Only the adapter is updated here; this screen keeps no footer or letter index.
            adapter.swapCursor(cursor);
        }

        @Override
        public void onLoaderReset(Loader loader) {
            adapter.swapCursor(null);
        }

    };

    /**
     * Builds one removable name tag; the view's tag is the member id, so adapterCallback's
     * findViewWithTag and tagRemoveListener can find it again.
     */
    private void addMemberTag(String name, final String memberCode) {
        TextView tv_name = null;
        tv_name = new TextView(MyFriendChooseActivity.this);
        tv_name.setId(R.id.tv_name);
        tv_name.setBackgroundResource(R.drawable.im_name_bj);
        tv_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv_name.setTextColor(getResources().getColor(R.color.text_color_green));

        String value = "  " + name + "  ";
        tv_name.setText(value);
        // Every tag shares this single LayoutParams instance, and the same margins are set on it
        // each time.
        tagLayoutParams.setMargins(8, 2, 8, 2);
        tv_name.setLayoutParams(tagLayoutParams);
        tv_name.setPadding(12, 0, 12, 0);
        tv_name.setGravity(Gravity.CENTER);
        tv_name.setTag(memberCode);
        tv_name.setOnClickListener(tagRemoveListener);
        // Index 0 places the newest tag first in memberLayout.
        memberLayout.addView(tv_name, 0);
        // The button text and state come from the current size of selectedMembers.
        updateOkButton();

    }

    /**
     * A field initializer, so it exists before any tag is built even though it is declared below
     * its first use.
     */
    LinearLayout.LayoutParams tagLayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

    private View.OnClickListener tagRemoveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Removing a tag drops its view and its map entry, relabels the button from the new
            // size and redraws the list so the friend's row reflects the change.
            MyFriendChooseActivity.this.memberLayout.removeView(v);
            String code = (String) v.getTag();
            selectedMembers.remove(code);
            // With 2 members left the label is im_select_ok filled with 2; with none it is the
            // plain ok string.
            if (selectedMembers.size() > 0) {
                okButton.setText(String.format(getString(R.string.im_select_ok), selectedMembers.size()));
            } else {
                okButton.setText(getString(R.string.ok));
            }
            List<String> memberCodes = new ArrayList<>();
            for (String key : selectedMembers.keySet()) {
                memberCodes.add(key);
            }
            adapter.notifyDataSetChanged();
        }
    };

    private void updateOkButton() {
        // With 3 selected, the button reads im_select_ok filled with 3 and is enabled and green;
        // with none it reads ok and is disabled and grey.
        if (selectedMembers.size() > 0) {
            okButton.setText(getString(R.string.im_select_ok, selectedMembers.size()));
            okButton.setEnabled(true);
        } else {
            okButton.setText(getString(R.string.ok));
            okButton.setEnabled(false);
        }
        if (selectedMembers.size() == 0) {
            okButton.setBackgroundResource(R.drawable.btn_im_hui);
        } else {
            okButton.setBackgroundResource(R.drawable.btn_im_green);
        }
    }

    private FriendListAdapter.OnContactSelectListener adapterCallback = new FriendListAdapter.OnContactSelectListener() {
        @Override
        public void onContactSelected(boolean checked, String id, String name, String photo) {
            // When unchecked, the tag is found by id; if no tag exists, nothing is removed and the
            // button is not updated.
            if (checked) {
                addMemberTag(name, id);
            } else {
                View view = memberLayout.findViewWithTag(id);
                if (view != null) {
                    memberLayout.removeView(view);
                    updateOkButton();
                }
            }
            // Redraws the rows after every selection change, checked or not.
            adapter.notifyDataSetChanged();
        }

    };

    private void submitMembers(CircleInfo circleInfo) {
        final CircleActions circleActions = new CircleActions(this, currentAccount);
        List<CircleMember> members = new ArrayList<>(selectedMembers.size());
        // Iteration follows insertion order, so members are sent in the order they were picked.
        Iterator<Map.Entry<String, String>> iter = selectedMembers.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            CircleMember circleMember = new CircleMember();
            circleMember.setMemberId(entry.getKey());
            circleMember.setMemberName(entry.getValue());
            members.add(circleMember);
        }
        // The result arrives in sendCallback.
        circleActions.inviteMembers(this, circleInfo.getCircleId(), members, sendCallback);
    }

    private final CircleActions.ResultCallback sendCallback = new CircleActions.ResultCallback() {
        @Override
        public void onResult(boolean hit) {
            // Only success closes the screen, with RESULT_OK and no data; otherwise the selection
            // stays for another try.
            if (hit) {
                setResult(RESULT_OK);
                finish();
            }
        }
    };

}
