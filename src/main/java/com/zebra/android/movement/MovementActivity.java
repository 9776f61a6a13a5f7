/*
 * Shows one event ("movement") in a two-tab pager, with a price line, a context-sensitive action
 * button (sign up, cancel join, apply for refund or edit), favourite and share icons, and a
 * cancel-event button. The Movement from the launching intent is shown first and is then replaced
 * by richer copies loaded by LoadMovementTask: a Movement row from the local DAO, or a
 * MovementInfo from the cached and then the network API. currentMovement() picks the best copy
 * held, and each load pushes the new data into the price line, the action button and both tab
 * fragments. Sharing chains three steps: the share screen, a ForwardActivity recipient picker,
 * then ShareMessageTask, which sends an XMPP message and opens the chat.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialog.AlertDialogBuilder;
import app.api.ActivityApi;
import app.api.ApiClient;
import app.dialog.ConfirmDialog;
import app.http.ApiResult;
import app.http.ResultCallback;
import app.data.session.AccountFlow;
import app.data.session.CircleActions;
import app.data.session.EventPoster;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.AppPrefs;
import app.settings.SettingsApi;
import app.task.BaseTask;
import app.concurrent.ThreadPools;
import app.util.ToastUtil;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cc.velroro.im.xmpp.IXMPPMessage;
import cc.velroro.im.xmpp.ServerResponse;

import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.CollectionStatus;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementInfo;
import com.zebra.android.bo.MovementTicket;
import com.zebra.android.bo.User;
import com.zebra.android.data.HistoryStore;
import com.zebra.android.data.MovementDao;
import com.zebra.android.data.UserCache;
import com.zebra.android.data.user.ChatMessageStore;
import com.zebra.android.share.ShareTextProvider;
import com.zebra.android.share.SharePlatformActivity;
import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.ui.base.CommonFragment;
import com.zebra.android.util.FeeCalculator;
import com.zebra.android.util.MovementTextUtils;
import com.zebra.android.util.ServerConfig;
import com.zebra.android.view.NoScrollViewPager;
import com.zebra.android.xmpp.ForwardActivity;
import com.zebra.android.xmpp.XMPPMessageWapper;
import com.zebra.android.xmpp.XmppMessageHelper;
import com.zebra.android.xmpp.XmppNetUtils;
import com.zebra.paoyou.R;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives favourite toggle results from MovementCollectTask through onCollectChanged.
 */
public class MovementActivity extends ActivityBase implements MovementCollectTask.CollectCallback {
    /**
     * Tab keys used by selectTab and createTabFragment; the first maps to pager page 0 and the
     * second to page 1.
     */
    protected static final String TAB_FIRST_KEY = "TAB_FIRST";
    protected static final String TAB_SECOND_KEY = "TAB_SECOND";

    /**
     * Request codes for onActivityResult: share is 100, forward is 101 and edit is 102.
     */
    private static final int REQUEST_SHARE = 100;
    private static final int REQUEST_FORWARD = REQUEST_SHARE + 1;
    private static final int REQUEST_EDIT = REQUEST_FORWARD + 1;

    /**
     * Package-visible static reference to the running instance; onCreate sets it and onDestroy
     * clears it.
     */
    static MovementActivity currentActivity;

    /**
     * Intent and fragment-argument flags: preview hides the favourite and share icons and skips
     * loading, and from-ticket changes what back does after a sign-up is cancelled.
     */
    static final String EXTRA_IS_PREVIEW_KEY = "EXTRA_IS_PREVIEW";
    static final String EXTRA_IS_FROMTICK_KEY = "EXTRA_IS_FROMTICK";

    /**
     * Launches for a result: "contant_flag" sets needsResult, so leaving after a change reports
     * RESULT_OK to the caller.
     */
    public static void startForResult(Activity activity, Movement movement, int requestCode) {
        Intent intent = new Intent(activity, MovementActivity.class);
        intent.putExtra("constant_data", movement);
        intent.putExtra("contant_flag", true);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startForResult(Fragment fragment, Movement movement, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), MovementActivity.class);
        intent.putExtra("constant_data", movement);
        intent.putExtra("contant_flag", true);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Plain launch with only the movement extra; needsResult stays false, so no result is ever
     * set.
     */
    public static void start(Activity activity, Movement movement) {
        Intent intent = new Intent(activity, MovementActivity.class);
        intent.putExtra("constant_data", movement);
        activity.startActivity(intent);
    }

    public static void start(Fragment fragment, Movement movement) {
        Intent intent = new Intent(fragment.getActivity(), MovementActivity.class);
        intent.putExtra("constant_data", movement);
        fragment.startActivity(intent);
    }

    /**
     * The from-ticket flag is written only when isticket is true; onCreate reads a missing flag as
     * false.
     */
    public static void startFromTicket(Activity activity, Movement movement, boolean isticket) {
        Intent intent = new Intent(activity, MovementActivity.class);
        intent.putExtra("constant_data", movement);
        if (isticket) {
            intent.putExtra(EXTRA_IS_FROMTICK_KEY, true);
        }
        activity.startActivity(intent);
    }

    /**
     * Preview launch: the circle extra is added only when non-null, and the preview flag makes
     * onCreate skip the network load.
     */
    public static void startPreview(Context context, Movement movement, CircleInfo circleInfo) {
        Intent intent = new Intent(context, MovementActivity.class);
        intent.putExtra("constant_data", movement);
        if (circleInfo != null)
            intent.putExtra("cloudconstant_circleInfo", circleInfo);
        intent.putExtra(EXTRA_IS_PREVIEW_KEY, true);
        context.startActivity(intent);
    }

    public static void startPreview(Fragment fragment, Movement movement, CircleInfo circleInfo) {
        Intent intent = new Intent(fragment.getActivity(), MovementActivity.class);
        intent.putExtra("constant_data", movement);
        if (circleInfo != null)
            intent.putExtra("cloudconstant_circleInfo", circleInfo);
        intent.putExtra(EXTRA_IS_PREVIEW_KEY, true);
        fragment.startActivity(intent);
    }

    /**
     * Values for actionType; -1 means the button has no action.
     */
    private static class ActionCodes {
        static final int ACTION_CANCEL_JOIN = 1;
        static final int ACTION_SIGN_UP = 2;
        static final int ACTION_APPLY_REFUND = 3;
        static final int ACTION_EDIT = 4;
    }

    @BindView(R.id.bt_action)
    Button bt_action;

    @BindView(R.id.iv_collect)
    ImageView iv_collect;

    @BindView(R.id.tv_first)
    TextView tv_first;
    @BindView(R.id.tv_second)
    TextView tv_second;
    @BindView(R.id.tv_title)
    TextView tv_title;

    @BindView(R.id.tv_fee)
    TextView tv_fee;

    @BindView(R.id.ll_title)
    View ll_title;

    @BindView(R.id.iv_share)
    ImageView iv_share;

    /**
     * Pager with two fixed pages; close() and showExpandedTitle() switch its swiping off and on.
     */
    @BindView(R.id.viewpager)
    NoScrollViewPager mViewPager;

    @BindView(R.id.bt_cancel)
    Button bt_cancel;

    /**
     * Movement from the launching intent; it is never replaced, but onCollectChanged edits its
     * favourite fields in place.
     */
    private Movement movement;
    /**
     * Copy read from the local DAO via updateMovement; it is saved across recreation and ranks
     * second in currentMovement().
     */
    private Movement updatedMovement;
    /**
     * Full detail from the API via updateMovementInfo; it is saved across recreation, ranks first
     * in currentMovement() and carries the share URL.
     */
    private MovementInfo movementInfo;
    private SettingsApi session;
    /**
     * Set after a successful cancellation of the event or of a sign-up; together with needsResult
     * it decides whether RESULT_OK is returned.
     */
    private boolean dataChanged = false;

    private boolean needsResult = false;
    /**
     * Created with the activity and passed to the ActivityApi cancel calls, whose callbacks update
     * views.
     */
    private final Handler handler = new Handler();

    /**
     * Fragments are built once in setupViews and returned by the pager adapter; the update methods
     * push data to them only while isAdded() is true.
     */
    MovementDetailMainTabFragment detailFragment;
    MovementDetailDescFragment secondTabFragment;

    /**
     * Kept in step with the visible page by both the tab clicks and the page-change listener.
     */
    private String currentTab = TAB_FIRST_KEY;

    private int actionType = -1;// 当前操作按钮对应的动作，-1为无
    private boolean joinCancelled;// 已取消报名
    private boolean fromTicket;// 从票务页面进入
    private String shareUrl;
    private ShareTextProvider shareHelper;
    /**
     * Preview also forces the action button to "sign now" and takes the price range from the
     * intent movement's tickets.
     */
    private boolean preview = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movement);

        // The intent movement is required: the load check below and currentMovement() dereference
        // it.
        session = Navigator.getSession(this);
        currentActivity = this;
        movement = getIntent().getParcelableExtra("constant_data");
        preview = getIntent().getBooleanExtra(EXTRA_IS_PREVIEW_KEY, preview);
        fromTicket = getIntent().getBooleanExtra(EXTRA_IS_FROMTICK_KEY, false);
        needsResult = getIntent().getBooleanExtra("contant_flag", false);

        // Restoring the loaded copies before setupViews lets the fragments and the first button
        // and price render use them straight away.
        if (savedInstanceState != null) {
            updatedMovement = savedInstanceState.getParcelable("state_data");
            movementInfo = savedInstanceState.getParcelable("state_data2");
            dataChanged = savedInstanceState.getBoolean("state_state");
        }

        // Views must be bound before setupViews, which touches them all.
        ButterKnife.bind(this);
        setupViews();

        // The load runs only on a fresh start, with a non-empty activity id and outside preview;
        // after recreation the restored data is shown without a reload.
        if (savedInstanceState == null && !TextUtils.isEmpty(movement.getActivityId()) && !preview) {
            loadMovement(false);
        }

        // Supplies the random share text that the share click passes along.
        shareHelper = ShareTextProvider.newInstance(self);
    }

    /**
     * Saves the loaded copies and dataChanged under the same keys that onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("state_statePAGETAB", currentTab);
        if (updatedMovement != null) {
            outState.putParcelable("state_data", updatedMovement);
        }
        if (movementInfo != null) {
            outState.putParcelable("state_data2", movementInfo);
        }

        outState.putBoolean("state_state", dataChanged);
    }

    /**
     * A false argument makes the task publish the cached API detail before fetching; true, used
     * after an edit or a cancellation, fetches from the network only. Neither path reads the local
     * DAO.
     */
    void loadMovement(boolean refresh) {
        loadMovement(movement, false, !refresh);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentActivity = null;
    }

    /**
     * Builds both fragments and the adapter, selects the stored tab, then renders the price and
     * button from currentMovement().
     */
    private void setupViews() {
        // In preview both icons are hidden; otherwise only share is shown here, because
        // updateCollectAndFee decides the favourite icon.
        if (preview) {
            iv_collect.setVisibility(View.GONE);
            iv_share.setVisibility(View.GONE);
        } else {
            iv_share.setVisibility(View.VISIBLE);
        }

        // 第一个page的Fragment
        detailFragment = (MovementDetailMainTabFragment) createTabFragment(TAB_FIRST_KEY);
        // 第二个page的Fragment
        secondTabFragment = (MovementDetailDescFragment) createTabFragment(TAB_SECOND_KEY);
        MovementPagerAdapter adapter = new MovementPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);

        selectTab(currentTab);

        Movement movement = currentMovement();
        updateCollectAndFee(movement);
        updateActionButton(movement);

        // Swiping keeps the tab labels and currentTab in step with the page; any page other than 0
        // counts as the second tab.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if (position == 0) {
                    selectTab(TAB_FIRST_KEY);
                    currentTab = TAB_FIRST_KEY;
                } else {
                    selectTab(TAB_SECOND_KEY);
                    currentTab = TAB_SECOND_KEY;
                }
            }
        });
    }

    /**
     * Highlights one label green, sets the other black and moves the pager; an unknown key changes
     * nothing.
     */
    private void selectTab(String tab) {
        if (TAB_FIRST_KEY.equals(tab)) {
            tv_first.setSelected(true);
            tv_first.setTextColor(getResources().getColor(R.color.text_color_green));
            tv_second.setSelected(false);
            tv_second.setTextColor(getResources().getColor(R.color.text_color_black));
            mViewPager.setCurrentItem(0);
        } else if (TAB_SECOND_KEY.equals(tab)) {
            tv_second.setSelected(true);
            tv_second.setTextColor(getResources().getColor(R.color.text_color_green));
            tv_first.setSelected(false);
            tv_first.setTextColor(getResources().getColor(R.color.text_color_black));
            mViewPager.setCurrentItem(1);
        }
    }

    /**
     * Picks the most complete data held: the API detail's movement, else the DAO copy, else the
     * intent movement.
     */
    private Movement currentMovement() {
        if (movementInfo != null)
            return movementInfo.getMovement();
        else if (updatedMovement != null)
            return updatedMovement;
        else
            return movement;
    }

    /**
     * The favourite icon appears only for a signed-in user, a movement with an id and outside
     * preview, and its image reflects isCollected().
     */
    private void updateCollectAndFee(Movement movement) {
        if (Session.getUserId(session) != null && movement.getActivityId() != null && !preview) {
            iv_collect.setVisibility(View.VISIBLE);
            if (movement.isCollected())
                iv_collect.setImageResource(R.drawable.icon_collect_down);
            else
                iv_collect.setImageResource(R.drawable.btn_collect_green);
        } else {
            iv_collect.setVisibility(View.GONE);
        }

        // Prices are ints; the currency prefix is drawn at 70% size through a RelativeSizeSpan
        // over its characters only.
        int budget = 0;
        int maxBudget = 0;
        String unit;
        // Preview takes the range from the intent movement's tickets, not from the argument; no
        // tickets leaves both at 0, which shows free of charge.
        if (preview) {
            if (this.movement.getTickets() != null && !this.movement.getTickets().isEmpty()) {
                for (MovementTicket ticket : this.movement.getTickets()) {
                    // A zero value counts as unset, so tickets priced 30, 50 and 20 give 20 to 50,
                    // while tickets priced 0 and 40 give 40 alone.
                    if (budget == 0 || ticket.getBudget() < budget)
                        budget = ticket.getBudget();
                    if (maxBudget == 0 || ticket.getBudget() > maxBudget)
                        maxBudget = ticket.getBudget();
                }
            }

            if (budget <= 0 && maxBudget <= 0) {
                tv_fee.setText(getString(R.string.free_of_charge));
            } else {
                // Currency type 3 uses the HK$ prefix; every other value uses the other symbol.
                if (movement.getCurrencyType() == 3) {
                    unit = "HK$";
                } else {
                    unit = "\uffe5";
                }

                // A range is shown only when the tickets differ, as in prefix20 - 50; equal prices
                // show a single figure.
                if (maxBudget > budget) {
                    Spannable s = new SpannableString(unit + String.valueOf(budget) + " - " + String.valueOf(maxBudget));
                    s.setSpan(new RelativeSizeSpan(0.7F), 0, unit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv_fee.setText(s);
                } else {
                    Spannable s = new SpannableString(unit + String.valueOf(budget));
                    s.setSpan(new RelativeSizeSpan(0.7F), 0, unit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv_fee.setText(s);
                }
            }
        } else {
            // Outside preview the range comes from the movement's own budget and max budget
            // fields.
            budget = movement.getBudget();
            maxBudget = movement.getMaxBudget();

            if (movement.getCurrencyType() == 3) {
                unit = "HK$";
            } else {
                unit = "\uffe5";
            }

            // Budget 20 with max 50 shows a range. Max 0 with budget 0 is free. Max 0 with budget
            // 30, or max 20 with budget 30, shows 30 alone.
            if (maxBudget != 0 && maxBudget > budget) {
                Spannable s = new SpannableString(unit + String.valueOf(budget) + " - " + String.valueOf(maxBudget));
                s.setSpan(new RelativeSizeSpan(0.7F), 0, unit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv_fee.setText(s);
            } else if (budget == 0) {
                tv_fee.setText(getString(R.string.free_of_charge));
            } else {
                Spannable s = new SpannableString(unit + String.valueOf(budget));
                s.setSpan(new RelativeSizeSpan(0.7F), 0, unit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv_fee.setText(s);
            }
        }
    }

    /**
     * One handler, bound by ButterKnife, serves the back, action, favourite, share, both tab and
     * cancel-event views, dispatching on the view id.
     */
    @OnClick({R.id.bt_left, R.id.bt_action, R.id.iv_collect, R.id.iv_share, R.id.tv_first, R.id.tv_second, R.id.bt_cancel})
    public void onClick(View view) {
        final int id = view.getId();
        if (!ServerConfig.isOnline()) {
            // Back button: the same exits as onBackPressed, but every path ends by finishing this
            // screen.
            if (id == R.id.bt_left) {
                // After a sign-up is cancelled from the ticket flow, the ticket screen instance is
                // closed as well and an exit event is posted; a failure in closing it is only
                // printed.
                if (fromTicket && joinCancelled) {
                    try {
                        final Activity activity = MovementTicketActivity.getInstance();
                        if (activity != null)
                            activity.finish();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    EventPoster.getInstance().postExit();
                    this.finish();
                } else if (needsResult && dataChanged) {
                    setResult(RESULT_OK);
                }
                this.finish();
            } else {
                // Uses the best available copy, so actions see the latest loaded data.
                Movement movement = currentMovement();
                if (id == R.id.bt_action) {
                    // Signed-out users are sent to login, and preview blocks every action;
                    // otherwise the action chosen by updateActionButton runs.
                    if (!Session.isLoggedIn(session)) {
                        AccountFlow.promptLogin(self);
                    } else if (preview) {
                        ToastUtil.show(self, R.string.is_preview_mode);
                    } else {
                        switch (actionType) {
                            case ActionCodes.ACTION_CANCEL_JOIN:
                                cancelSignUp();
                                break;
                            case ActionCodes.ACTION_SIGN_UP:
                                // Sign-up opens only when MovementTextUtils reports the movement
                                // purchasable; otherwise a toast explains it cannot be signed up
                                // for.
                                if (MovementTextUtils.isPurchasable(session, currentMovement())) {
                                    MovementSignUpActivity.start(self, movement);
                                } else {
                                    ToastUtil.show(self, R.string.movement_cant_sign);
                                }
                                break;
                            case ActionCodes.ACTION_APPLY_REFUND:
                                // Refund requests go through the publisher by phone: the dialog
                                // shows a prompt followed by the publisher's number.
                                final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(self);
                                Spannable content = new SpannableString(getString(R.string.apply_refund_dialog_content) + movement.getPublisherUserNumber());
                                // The colour span starts at the prompt's length, so only the
                                // appended number is blue.
                                content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.button_text_color_blue)), getString(R.string.apply_refund_dialog_content).length(), content.length(), 0);
                                dialogBuilder.setContent(content);
                                dialogBuilder.setTitle("");
                                dialogBuilder.setPositiveText(getString(R.string.apply_refund_dialog_bt));
                                // Confirming places a call to the publisher's number through the
                                // system ACTION_CALL intent.
                                dialogBuilder.getDialog().setConfirmListener(new ConfirmDialog.ConfirmListener() {
                                    @Override
                                    public void onConfirm(ConfirmDialog dialog) {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_CALL);
                                        intent.setData(Uri.parse("tel:" + currentMovement().getPublisherUserNumber()));
                                        startActivity(intent);

                                        dialog.dismiss();
                                    }
                                });
                                dialogBuilder.show();
                                break;
                            case ActionCodes.ACTION_EDIT:
                                // Edit opens the post screen with REQUEST_EDIT (102); a RESULT_OK
                                // there triggers a network reload in onActivityResult.
                                PostMovementActivity.startFromActivity(self, movement, true, getString(R.string.movement_edit), REQUEST_EDIT);
                                break;
                        }
                        // The flag is set for the current user whenever a real action ran, because
                        // every non-negative actionType is one of these four.
                        if (actionType == ActionCodes.ACTION_EDIT || actionType == ActionCodes.ACTION_APPLY_REFUND || actionType == ActionCodes.ACTION_CANCEL_JOIN || actionType == ActionCodes.ACTION_SIGN_UP) {
                            // 标记需要刷新已参加列表
                            String userid = Session.getUserId(session);
                            AppPrefs.setRefreshJoined(self, userid, true);
                        }
                    }
                } else if (id == R.id.iv_collect) {
                    // Toggles the favourite in the background; the result comes back through
                    // onCollectChanged.
                    MovementCollectTask.toggleCollect(this, movement, this);
                } else if (id == R.id.iv_share) {
                    // shareUrl stays null until the API detail has loaded through
                    // updateMovementInfo.
                    SharePlatformActivity.shareMovement(self, session, shareUrl, shareHelper.randomText(), movement, REQUEST_SHARE);
                } else if (id == R.id.tv_first) {
                    selectTab(TAB_FIRST_KEY);
                    currentTab = TAB_FIRST_KEY;
                } else if (id == R.id.tv_second) {
                    selectTab(TAB_SECOND_KEY);
                    currentTab = TAB_SECOND_KEY;
                } else if (id == R.id.bt_cancel) {
                    cancelMovement();
                }
            }
        }
    }

    /**
     * Continues the share chain and reloads after an edit; results other than RESULT_OK are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful share opens the recipient picker with REQUEST_FORWARD (101).
        if (requestCode == REQUEST_SHARE && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, ForwardActivity.class);
            startActivityForResult(intent, REQUEST_FORWARD);
        } else if (requestCode == REQUEST_FORWARD && resultCode == RESULT_OK) {
            String userId = data.getStringExtra("cloudconstant_userid");
            String userName = data.getStringExtra("cloudconstant_name");
            boolean groupChat = data.getBooleanExtra("group_chat", false);
            new ShareMessageTask(this, userId, userName, groupChat).executeTask();

        } else if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            // The edit may have changed any field, so the detail is fetched again without the
            // cached step.
            loadMovement(true);
        }
    }

    /**
     * Works out the button label, its enabled state and actionType from the first matching rule,
     * then shows the cancel-event button to the publisher.
     */
    private void updateActionButton(Movement movement) {
        String label;
        boolean enabled = true;
        int actionType = -1;

        // The order of the checks sets priority: preview, expired, refundable payment, status 2,
        // publisher, then sign-up state.
        if (preview) {
            label = getString(R.string.sign_now);
            actionType = ActionCodes.ACTION_SIGN_UP;
        } else if (movement.isExpired()) {
            label = getString(R.string.i_is_expired);
            enabled = false;
        } else if (movement.getRefundState() == 0 && movement.hasPayment()) {
            int fee = FeeCalculator.toInt(movement.getPaymentPrice());
            String unit;
            if (movement.getCurrencyType() == 3) {
                unit = "HK$";
            } else {
                unit = "\uffe5";
            }
            Spannable s = new SpannableString(unit + String.valueOf(fee));
            s.setSpan(new RelativeSizeSpan(0.7F), 0, unit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_fee.setText(s);
            label = getString(R.string.i_apply_refund);
            actionType = ActionCodes.ACTION_APPLY_REFUND;
        } else if (movement.getActivityStatus() == 2) {
            label = getString(R.string.i_activity_status_2);
            enabled = false;
        } else if (movement.getPublisherUserId() != null && movement.getPublisherUserId().equals(Session.getUserId(session))) {
            label = getString(R.string.i_bt_edit_movement);
            actionType = ActionCodes.ACTION_EDIT;
        } else {
            // check status
            boolean joined = false;
            // The current user counts as joined when their id appears in the sign-up list; a
            // signed-out user, or an empty or null list, is never joined.
            if (Session.isLoggedIn(session) && movement.getSignUpUserList() != null && movement.getSignUpUserList().size() > 0) {
                int ni = movement.getSignUpUserList().size();
                String uerid = Session.getUserId(session);
                for (int i = 0; i < ni; i++) {
                    if (uerid.equals(movement.getSignUpUserList().get(i).getUserId())) {
                        joined = true;
                        break;
                    }
                }
            }
            // Joined users can cancel, and if they paid, the price line switches to the amount
            // paid.
            if (joined) {
                if (movement.hasPayment()) {
                    int fee = FeeCalculator.toInt(movement.getPaymentPrice());
                    String unit;
                    if (movement.getCurrencyType() == 3) {
                        unit = "HK$";
                    } else {
                        unit = "\uffe5";
                    }
                    Spannable s = new SpannableString(unit + String.valueOf(fee));
                    s.setSpan(new RelativeSizeSpan(0.7F), 0, unit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv_fee.setText(s);
                }
                label = getString(R.string.cancel_join);
                actionType = ActionCodes.ACTION_CANCEL_JOIN;
            } else if (movement.isExpired() || movement.isClosed()) {
                label = getString(R.string.end_movement);
                enabled = false;
            } else {
                label = getString(R.string.sign_now);
                actionType = ActionCodes.ACTION_SIGN_UP;
            }
        }

        // The local value is copied to the field that onClick dispatches on, so a disabled button
        // leaves -1.
        this.actionType = actionType;
        bt_action.setEnabled(enabled);
        bt_action.setText(label);
        bt_action.setTag(actionType);

        // The cancel-event button is made visible only for the signed-in publisher of a movement
        // that is not preview, status 2 or expired.
        if (preview) {

        } else if (!Session.isLoggedIn(session) || movement.getActivityStatus() == 2 || movement.isExpired()) {

        } else if (Session.getUserId(session).equals(movement.getPublisherUserId())) {
            bt_cancel.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Asks for confirmation, then cancels the event on the server; success marks data changed,
     * hides the cancel button and reloads from the network.
     */
    private void cancelMovement() {
        final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this);
        dialogBuilder.setMessage(getString(R.string.movement_cancel_confirm));
        dialogBuilder.show();
        // The title is set after show(), so it applies to the dialog already on screen.
        dialogBuilder.setTitle("");
        dialogBuilder.getDialog().setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(ConfirmDialog dialog) {
                dialog.dismiss();
                // Uses the intent movement's id, which matches every loaded copy.
                ActivityApi.cancelActivity(self, Session.getUserId(session), movement.getActivityId(), handler, new ResultCallback() {
                    @Override
                    public void onResult(ApiResult result) {
                        // A null or failed result goes to the shared error display and leaves the
                        // state unchanged.
                        if (result != null && result.isSuccess()) {
                            dataChanged = true;
                            bt_cancel.setVisibility(View.GONE);
                            loadMovement(true);
                        } else {
                            ApiClient.showResultError(self, result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Same confirm-and-call pattern as cancelMovement, but for the user's own sign-up.
     */
    private void cancelSignUp() {
        final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this);
        dialogBuilder.setMessage(getString(R.string.movement_cancelsignup_confirm));
        dialogBuilder.show();
        dialogBuilder.setTitle("");
        dialogBuilder.getDialog().setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(ConfirmDialog dialog) {
                dialog.dismiss();
                ActivityApi.cancelActivitySignUp(self, Session.getUserId(session), movement.getActivityId(), handler, new ResultCallback() {
                    @Override
                    public void onResult(ApiResult result) {
                        if (result != null && result.isSuccess()) {
                            dataChanged = true;
                            // joinCancelled makes back from the ticket flow close the ticket
                            // screen as well.
                            joinCancelled = true;
                            loadMovement(true);
                        } else {
                            ApiClient.showResultError(self, result);
                        }
                    }
                });
            }
        });

    }

    /**
     * Sends the share message off the UI thread, stores it in the local chat history, then opens
     * the matching chat on the UI thread.
     */
    private class ShareMessageTask extends BaseTask<Void, Void, ServerResponse> {

        private final String userId;
        private final String userName;
        private final boolean groupChat;

        public ShareMessageTask(Context context, String userId, String userName, boolean groupChat) {
            super(context);
            this.userId = userId;
            this.userName = userName;
            this.groupChat = groupChat;
        }

        @Override
        protected ServerResponse doInBackground(Void... params) {
            return sendAndPersist(params);
        }

        @Override
        protected void onPostExecute(ServerResponse response) {
            onResult(response);
        }

        /**
         * Builds and sends the message; only a 200 return code causes it to be stored. Any
         * exception, including a JSON error, yields null, so no chat opens.
         */
        protected ServerResponse sendAndPersist(Void... params) {
            ServerResponse response;
            try {
                final XMPPMessageWapper messageWapper = buildShareMessage(userId, userName, groupChat);
                response = sendMessage(messageWapper);
                if (response != null && response.getReturnCode() == 200) {
                    User user = Session.getUser(session);
                    // Group messages are stored against the circle id; direct messages are stored
                    // with the recipient's name.
                    if (groupChat) {
                        ChatMessageStore.saveGroupMessage(MovementActivity.this, session, user.getUserId(), null, messageWapper, userId, userName);
                    } else {
                        ChatMessageStore.saveMessage(MovementActivity.this, session, user.getUserId(), null, messageWapper, 0, userName);
                    }
                    if (groupChat) {
                        // use the locally stored circle, or fetch it when missing
                        CircleInfo circleInfo = UserCache.getCircle(MovementActivity.this, session, userId);
                        if (circleInfo == null) {
                            circleInfo = CircleActions.getCircleInfo(MovementActivity.this, user.getUserId(), userId);
                        }
                        // The circle travels in the response extra to onResult, which needs it to
                        // open the group chat.
                        response.setExtra(circleInfo);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                response = null;
            }
            return response;
        }

        /**
         * Runs on the UI thread from onPostExecute; a group chat opens only when a circle was
         * found.
         */
        protected void onResult(ServerResponse response) {
            // Forwards to BaseTask's post-execute handling before navigating.
            super.onPostExecute(response);
            if (response != null && response.getReturnCode() == 200) {
                if (groupChat) {
                    if (response.getExtra() != null) {
                        Navigator.startGroupChat(MovementActivity.this, (CircleInfo) response.getExtra());
                    }
                } else {
                    Navigator.startChat(MovementActivity.this, this.userId, this.userName);
                }
            }
        }
    }

    /**
     * Serves the two fixed fragments built in setupViews rather than creating new ones per
     * position.
     */
    private class MovementPagerAdapter extends FragmentPagerAdapter {

        public MovementPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? detailFragment : secondTabFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Copies the new favourite state into every held copy so that no later currentMovement()
     * choice shows a stale icon.
     */
    @Override
    public void onCollectChanged(Movement movement, int action, CollectionStatus status) {
        // The intent movement is always updated; each later non-null copy replaces the one to
        // render, matching currentMovement()'s priority.
        Movement update = this.movement;
        update.setCollected(status.isCollected());
        update.setCollectionTimes(status.getCollectionTimes());
        if (updatedMovement != null) {
            update = updatedMovement;
            update.setCollected(status.isCollected());
            update.setCollectionTimes(status.getCollectionTimes());
        }
        if (movementInfo != null) {
            update = movementInfo.getMovement();
            update.setCollected(status.isCollected());
            update.setCollectionTimes(status.getCollectionTimes());
        }

        // Re-renders from the highest-priority copy, the same one currentMovement() would return.
        updateCollectAndFee(update);
        updateActionButton(update);
    }

    /**
     * Switches to the plain title, hides the tab labels and stops swiping; in preview the icons
     * are already hidden.
     */
    public void close() {
        mViewPager.setNoScroll(true);
        ll_title.setVisibility(View.GONE);
        tv_title.setVisibility(View.VISIBLE);
        if (!preview) {
            iv_collect.setVisibility(View.GONE);
            iv_share.setVisibility(View.GONE);
        }
    }

    /**
     * Undoes close(): tabs and swiping return, and outside preview both icons are shown.
     */
    public void showExpandedTitle() {
        mViewPager.setNoScroll(false);
        ll_title.setVisibility(View.VISIBLE);
        tv_title.setVisibility(View.GONE);
        if (!preview) {
            iv_collect.setVisibility(View.VISIBLE);
            iv_share.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exits the same way as the back button, but with no result set the system back handling runs.
     */
    @Override
    public void onBackPressed() {
        // Closes the ticket screen too, so the user does not return to a ticket for a cancelled
        // sign-up.
        if (fromTicket && joinCancelled) {
            try {
                final Activity activity = MovementTicketActivity.getInstance();
                if (activity != null)
                    activity.finish();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            EventPoster.getInstance().postExit();
            this.finish();
        } else if (needsResult && dataChanged) {
            setResult(RESULT_OK);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Passes each data copy held to the fragment under its own key, with the preview flag; a copy
     * not yet loaded is left out.
     */
    private CommonFragment createTabFragment(String tab) {
        final Bundle args = new Bundle();
        if (movement != null)
            args.putParcelable("constant_data", movement);
        if (updatedMovement != null)
            args.putParcelable("cloudconstant_data", updatedMovement);
        if (movementInfo != null)
            args.putParcelable("cloudconstant_listdata", movementInfo);
        args.putBoolean(EXTRA_IS_PREVIEW_KEY, preview);

        CommonFragment fragment;
        // Any key other than the second tab's produces the main detail fragment.
        if (tab.equals(TAB_SECOND_KEY)) {
            fragment = new MovementDetailDescFragment();
        } else {
            fragment = new MovementDetailMainTabFragment();
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * On Honeycomb and later the task runs on the shared pool from ThreadPools; older versions use
     * the default execute().
     */
    private void loadMovement(Movement movement, boolean localCache, boolean background) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new LoadMovementTask(this, session, movement, localCache, background).executeOnExecutor(ThreadPools.getExecutor());
        } else {
            new LoadMovementTask(this, session, movement, localCache, background).execute();
        }
    }

    /**
     * Delivers each step's data through publishProgress so the UI thread renders it as it arrives;
     * the final result only drives error display.
     */
    private class LoadMovementTask extends AsyncTask<Void, Object, ApiResult> {

        private final MovementActivity activity;
        private final Movement movement;
        private final SettingsApi session;
        private final boolean fromLocal;
        private final boolean refresh;

        public LoadMovementTask(MovementActivity activity, SettingsApi session, Movement movement, boolean fromLocal, boolean refresh) {
            this.activity = activity;
            this.movement = movement;
            this.session = session;
            this.refresh = refresh;
            this.fromLocal = fromLocal;
        }

        /**
         * Dispatches by type: a Movement goes to updateMovement and a MovementInfo to
         * updateMovementInfo.
         */
        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            Object data = values[0];

            if (data instanceof Movement) {
                updateMovement((Movement) data);
            } else if (data instanceof CircleInfo) {

            } else if (data instanceof MovementInfo) {
                updateMovementInfo((MovementInfo) data);
            }
        }

        /**
         * Runs after all progress updates; error display is skipped for local reads, which return
         * a null result.
         */
        @Override
        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);
            // The main detail fragment is notified on every completion, whether or not the load
            // succeeded.
            MovementActivity.this.refreshDetailTab();
            if (!fromLocal)
                ApiClient.showResultError(activity, result);
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            return fetchMovement(params);
        }

        /**
         * Either reads the local DAO, or fetches from the API with an optional cached step first,
         * publishing each result as it is found.
         */
        protected ApiResult fetchMovement(Void... params) {
            final String userId = Session.getUserId(session);
            ApiResult result = null;
            // The local path needs an activity id; without one the code falls through to the API
            // path.
            if (fromLocal && movement.getActivityId() != null) {
                // Read data from local database
                Movement data = MovementDao.getMovement(activity, userId, movement.getActivityId());
                // The DAO row is published only for a signed-in user.
                if (userId != null)
                    publishProgress(data);
                if (movement.getNotificationInfo() != null) {
                }
            } else {
                // The cached detail is shown first so the screen fills quickly; the network result
                // below then replaces it.
                if (refresh) {
                    // Read data from cache first
                    ApiResult prevResult = ActivityApi.getActivityDetailCached(activity, userId, movement.getActivityId());
                    if (prevResult != null && prevResult.isSuccess()) {
                        publishProgress((MovementInfo) prevResult.getData());
                    }
                }
                // On success the detail is published, saved to the browsing history and announced
                // by activity id through EventPoster.
                result = ActivityApi.getActivityDetail(activity, Session.getUserId(session), movement.getActivityId());
                if (result != null && result.isSuccess()) {
                    final MovementInfo movementInfo = (MovementInfo) result.getData();
                    publishProgress(movementInfo);
                    HistoryStore.saveMovement(activity, userId, movementInfo.getMovement());
                    EventPoster.getInstance().postFirstId(movementInfo.getMovement().getActivityId());
                }
            }
            return result;
        }
    }

    /**
     * Stores the API detail, which then wins in currentMovement(), refreshes the price and button,
     * records the share URL and pushes the detail to attached fragments.
     */
    private void updateMovementInfo(MovementInfo movementInfo) {
        this.movementInfo = movementInfo;
        updateCollectAndFee(movementInfo.getMovement());
        updateActionButton(movementInfo.getMovement());
        this.shareUrl = movementInfo.getActivityShareUrl();

        if (detailFragment != null && detailFragment.isAdded()) {
            detailFragment.showMovementInfo(movementInfo);
        }
        if (secondTabFragment != null && secondTabFragment.isAdded()) {
            secondTabFragment.setMovementInfo(movementInfo);
        }
    }

    /**
     * Stores the DAO copy and refreshes the views from it; once movementInfo is set,
     * currentMovement() still prefers the API detail for actions.
     */
    private void updateMovement(Movement movement) {
        updatedMovement = movement;
        updateCollectAndFee(updatedMovement);
        updateActionButton(updatedMovement);
        if (detailFragment != null && detailFragment.isAdded()) {
            detailFragment.showMovement(movement);
        }
        if (secondTabFragment != null && secondTabFragment.isAdded()) {
            secondTabFragment.setMovement(movement);
        }
    }

    /**
     * Tells the attached main detail fragment that loading has finished.
     */
    private void refreshDetailTab() {
        if (detailFragment != null && detailFragment.isAdded()) {

            detailFragment.onDetailsClosed();
        }
    }

    /**
     * Builds an outgoing chat message whose content is the current movement as JSON, addressed to
     * a user or a group.
     */
    private XMPPMessageWapper buildShareMessage(String recipientId, String recipientName, boolean groupChat) throws JSONException {
        // One timestamp serves as both the wrapper date and the server date.
        final Date serverDate = new Date();
        XMPPMessageWapper wapper = new XMPPMessageWapper(IXMPPMessage.Direction.OUT, serverDate);
        wapper.getMessage().setServerDate(serverDate);

        final User self = Session.getUser(session);
        wapper.getMessage().setSender(self.getUserId());
        wapper.getMessage().setSenderName(self.getUserName());
        wapper.getMessage().setSenderIconUrl(self.getUserIconUrlSmall());
        wapper.getMessage().setReceiver(recipientId);
        wapper.getMessage().setReceiverName(recipientName);

        // In group mode the recipient id is also the group id and the type is GROUPSEND; otherwise
        // the type is NORMAL.
        if (groupChat) {
            wapper.getMessage().setType(IXMPPMessage.MessageType.GROUPSEND);
            wapper.getMessage().setGroupId(recipientId);
        } else {
            wapper.getMessage().setType(IXMPPMessage.MessageType.NORMAL);
        }

        // Uses the best available copy, so the message reflects the most recently loaded data.
        final Movement movement = currentMovement();

        final JSONObject jsonObject = new JSONObject();
        movement.toJson(jsonObject);

        String content = jsonObject.toString();

        wapper.getMessage().setContent(content);
        wapper.getMessage().setFileType(IXMPPMessage.ContentType.MESSAGE);
        wapper.getMessage().setTitle(movement.getTheme());
        wapper.getMessage().setMessageType("activityShare");
        // The status is set to sent before the send is attempted; only the 200 check in
        // sendAndPersist decides whether it is stored.
        wapper.setSendStatus(XmppMessageHelper.SendStatus.SENDED);
        return wapper;
    }

    /**
     * Exceptions propagate to sendAndPersist, which turns them into a null response.
     */
    private ServerResponse sendMessage(XMPPMessageWapper messageWapper) throws Exception {
        return XmppNetUtils.sendMessage(this, messageWapper);
    }
}
