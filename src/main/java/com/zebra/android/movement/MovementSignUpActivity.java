/*
 * Runs the sign-up flow for one movement. A background task loads and sorts its tickets, refreshes
 * the user and fetches vouchers; onDataLoaded then fills the shared ticket lists and routes the
 * screen to an empty state, a ticket list, a question form or an order form. The ticket list and
 * question form share one ListView by swapping adapters, and the questions and answers lists must
 * stay aligned by index. On submit, the count, voucher box and ticket type decide whether the
 * sign-up goes straight to ActivityApi or through PaymentHelper first. Both paths end in
 * goToMyMovement on success, or in the ticket-changed dialog, which may reload.
 */
package com.zebra.android.movement;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementAnswer;
import com.zebra.android.bo.MovementQuestion;
import com.zebra.android.bo.MovementTicket;
import com.zebra.android.bo.MovementTicketData;
import com.zebra.android.bo.UserInfo;
import com.zebra.android.bo.UserLoginInfo;
import com.zebra.android.bo.Voucher;
import com.zebra.android.data.UserDao;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.ui.base.DialogActivityBase;
import com.zebra.android.user.RegisterBindActivity;
import com.zebra.android.util.FeeCalculator;
import com.zebra.android.util.MovementTextUtils;
import com.zebra.android.util.SystemAccountUtils;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import app.api.AccountApi;
import app.api.ActivityApi;
import app.api.ApiClient;
import app.api.LevelApi;
import app.dialog.ActionSheet;
import app.dialog.AlertDialogBuilder;
import app.concurrent.ThreadPools;
import app.http.ApiResult;
import app.http.ResultCallback;
import pay.PaymentCallback;
import pay.PaymentHelper;
import app.data.session.AppEvent;
import app.data.session.EventPoster;
import app.data.session.EventSubscriber;
import app.data.session.Navigator;
import app.data.session.Session;
import app.settings.SettingsApi;
import app.task.BaseTask;
import app.util.ToastUtil;
import app.dialog.ConfirmDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Registers itself as listener for clicks, the voucher checkbox, the title bar, bus events and
 * payment results, so every callback below runs on this one instance and shares its fields.
 */
public class MovementSignUpActivity extends DialogActivityBase implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        TopTitleView.OnTopTitleViewClickListener, EventSubscriber, PaymentCallback {

    /**
     * Request code for the phone-binding screen; onActivityResult reads the area code and number
     * extras only when it returns RESULT_OK.
     */
    private static final int REQUEST_BIND_PHONE = 0x65;
    /**
     * Built on first use in showDesc and reused after that, so only its text changes between
     * ticket descriptions.
     */
    private PopupWindow descPopup;

    /**
     * Start signup with target movement.
     */
    public static void start(final Activity activity, final Movement target) {
        // The movement travels under "constant_data" and onCreate reads it back with
        // getParcelableExtra, so the two keys must match.
        final Intent intent = new Intent(activity,
                MovementSignUpActivity.class);
        intent.putExtra("constant_data", target);
        activity.startActivity(intent);
    }

    /**
     * Holds the online/offline type toggles; it is shown only by showTicketList and hidden by
     * every other screen state.
     */
    private View chooseTicketLayout;
    private TextView onlineTypeView;
    private TextView offlineTypeView;
    private View emptyLayout;
    private View contentLayout;
    private TextView minusView;
    private TextView plusView;
    private TextView tipView1;
    private TextView tipView2;
    private TextView priceView;
    private TextView phoneNumView;

    /**
     * Quantity field. Every edit reruns updatePrice through the watcher added in initViews, so
     * code that sets this text also reprices the order.
     */
    private EditText countEdit;

    private RelativeLayout alipayLayout;
    private RelativeLayout weixinLayout;
    private RelativeLayout paypalLayout;

    private RadioButton alipayRadio;
    private RadioButton weixinRadio;
    private RadioButton paypalRadio;

    /**
     * Its change listener is taken off around each programmatic setChecked and then put back, so
     * setting the box from code does not call updatePrice again.
     */
    private CheckBox voucherCheck;
    private Button payButton;
    private View voucherLayout;
    private View voucherTipLayout;
    private Movement movement;
    private SettingsApi session;
    /**
     * Created on the first paid submit and reused afterwards; onActivityResult and onPayResult
     * forward to it only when it exists.
     */
    private PaymentHelper payment;
    /**
     * Both adapters hold the activity's own list objects, so code changes those lists in place and
     * then calls notifyDataSetChanged rather than passing new lists.
     */
    private TicketAdapter ticketAdapter;
    private QuestionAdapter questionAdapter;
    /**
     * Created when the activity is built and handed to signUpActivity together with the result
     * callback.
     */
    private final Handler resultHandler = new Handler();
    /**
     * Null means no ticket has been chosen, and price, currency and limits then come from the
     * movement itself. Once it is set, it drives pricing, vouchers and the payment path.
     */
    private MovementTicket selectedTicket;
    private View phoneLayout;
    /**
     * Set by the bind-phone result or restored from saved state; on submit they are joined without
     * a separator into the phone value sent with the sign-up.
     */
    private String areaCode;
    private String phoneNumber;
    /** datas */
    private MovementTicketData ticketData;
    /**
     * Full ticket list in TicketComparator order. It is split into online (getOnlineOrTheLine() ==
     * 0) and offline lists, and visibleTickets holds a copy of whichever half the list is showing.
     */
    private final List<MovementTicket> allTickets = new ArrayList<MovementTicket>();
    private final List<MovementTicket> visibleTickets = new ArrayList<MovementTicket>();
    private final List<MovementTicket> onlineTickets = new ArrayList<MovementTicket>();
    private final List<MovementTicket> offlineTickets = new ArrayList<MovementTicket>();
    private final List<Voucher> vouchers = new ArrayList<Voucher>();
    /**
     * questions and answers are parallel lists: setQuestions builds one answer per question, and
     * the adapter and the required-field check read both by the same index.
     */
    private final List<MovementQuestion> questions = new ArrayList<MovementQuestion>();
    private final List<MovementAnswer> answers = new ArrayList<MovementAnswer>();

    private ListView listView;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Restores saved state when there is any, otherwise starts a fresh load. In both cases it
        // registers for bus events at the end.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        session = Navigator.getSession(this);
        // The movement extra is needed by every later step (budget, limits, id, questions), so it
        // is read before any view is built.
        movement = (Movement) getIntent().getParcelableExtra("constant_data");
        // Views must be found before the adapters are created and attached to listView.
        initViews();
        ticketAdapter = new TicketAdapter(this, visibleTickets, session);
        questionAdapter = new QuestionAdapter(this, questions, answers);
        listView.setAdapter(ticketAdapter);
        // Each key is read only if onSaveInstanceState wrote it, and empty lists are never
        // written, so a missing key simply leaves the matching list empty.
        if (savedInstanceState != null) {
            List<? extends Parcelable> list = savedInstanceState
                    .getParcelableArrayList("state_listdata");
            if (list != null && !list.isEmpty()) {
                // The unchecked cast relies on onSaveInstanceState storing only MovementTicket
                // objects under this key.
                allTickets.addAll((List<MovementTicket>) list);
            }

            list = savedInstanceState
                    .getParcelableArrayList("state_listdata1");
            if (list != null && !list.isEmpty()) {
                vouchers.addAll((List<Voucher>) list);
            }

            list = savedInstanceState
                    .getParcelableArrayList("state_listdata2");
            if (list != null && !list.isEmpty()) {
                visibleTickets.addAll((List<MovementTicket>) list);
            }

            // The online/offline split is not saved; it is rebuilt from allTickets with the same
            // test onDataLoaded uses.
            if (!allTickets.isEmpty()) {
                for (MovementTicket ticket : allTickets) {
                    if (ticket.getOnlineOrTheLine() == 0) {
                        onlineTickets.add(ticket);
                    } else {
                        offlineTickets.add(ticket);
                    }
                }
            }

            list = savedInstanceState
                    .getParcelableArrayList("state_listdata3");
            if (list != null && !list.isEmpty()) {
                questions.addAll((List<MovementQuestion>) list);
            }

            list = savedInstanceState
                    .getParcelableArrayList("state_listdata4");
            if (list != null && !list.isEmpty()) {
                answers.addAll((List<MovementAnswer>) list);
            }

            ticketData = savedInstanceState
                    .getParcelable("state_data");
            // visibleTickets has just been refilled above, so the list is told to redraw from it.
            ticketAdapter.notifyDataSetChanged();

            selectedTicket = savedInstanceState
                    .getParcelable("state_data1");

            // Restored so that the phone sent on submit survives a rotation or process restart.
            areaCode = savedInstanceState.getString("state_data2");
            phoneNumber = savedInstanceState.getString("state_data3");
            // No saved data means a fresh load. Old-version data, a chosen ticket or saved tickets
            // are re-routed through handleTicketData. Otherwise the empty state is shown, with
            // tap-to-reload.
            if (ticketData == null) {
                showLoading();
                new LoadDataTask(this, movement)
                        .executeTask();
            } else if (ticketData.getOldVersion() || selectedTicket != null || !allTickets.isEmpty()) {
                handleTicketData(ticketData);
            } else {
                showEmpty(true);
            }
        } else {
            showLoading();
            new LoadDataTask(this, movement)
                    .executeTask();
        }

        // Paired with the unregister in onDestroy; an IndexEvent received in between is treated as
        // a payment status.
        EventPoster.getInstance().register(this);
    };

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Only non-empty lists and non-null values are written, which is why onCreate checks each
        // key for null or empty. The casts to ArrayList work because every list field is created
        // as an ArrayList.
        super.onSaveInstanceState(outState);
        if (!allTickets.isEmpty()) {
            outState.putParcelableArrayList("state_listdata",
                    (ArrayList<MovementTicket>) allTickets);
        }
        if (!vouchers.isEmpty()) {
            outState.putParcelableArrayList("state_listdata1",
                    (ArrayList<Voucher>) vouchers);
        }

        if (!visibleTickets.isEmpty()) {
            outState.putParcelableArrayList("state_listdata2",
                    (ArrayList<MovementTicket>) visibleTickets);
        }

        if (!questions.isEmpty()) {
            outState.putParcelableArrayList("state_listdata3",
                    (ArrayList<MovementQuestion>) questions);
        }

        if (!answers.isEmpty()) {
            outState.putParcelableArrayList("state_listdata4",
                    (ArrayList<MovementAnswer>) answers);
        }

        // Its presence decides, on restore, whether the data is reused or loaded again.
        if (ticketData != null) {
            outState.putParcelable("state_data", ticketData);
        }
        if (selectedTicket != null) {
            outState.putParcelable("state_data1", selectedTicket);
        }
        if (areaCode != null) {
            outState.putString("state_data2", areaCode);

        }
        if (phoneNumber != null) {
            outState.putString("state_data3", phoneNumber);
        }
    }

    /**
     * An empty right-hand text hides the "next step" action; only the ticket list passes true.
     */
    private void setTitleBar(final int title, boolean showNextStep) {
        TopTitleView titleBar = (TopTitleView) findView(R.id.title_bar);
        titleBar.setTitle(getString(title));
        if (showNextStep) {
            titleBar.setRightButtonText(R.string.next_step);
        } else {
            titleBar.setRightButtonText("");
        }
    }

    /**
     * Action 0 is the back button, 1 the right-hand "next step" text, which only appears on
     * the ticket list.
     */
    @Override
    public void onTopTitleClick(TopTitleView titleView, View child,
            int action) {
        // The left action and the system back key share onBackPressed, so both take the same way
        // back through the screens.
        if (action == TopTitleView.ACTION_LEFT) {
            onBackPressed();
        } else if (TopTitleView.ACTION_RIGHT == action) {
            // Nothing moves forward until the adapter has a selection; updateTicketLists normally
            // preselects the first purchasable ticket.
            if (ticketAdapter.getSelectedTicket() == null) {
                ToastUtil.show(this, R.string.movement_ticket_request);
            } else {
                // With questions, selectedTicket is not taken yet; the pay-button handler on the
                // question form reads the adapter's selection after the answers are checked.
                if (movement.hasQuestion()) {
                    showQuestionForm();
                } else {
                    selectedTicket = ticketAdapter.getSelectedTicket();
                    showSelectedTicket();
                }
            }
        }
    }

    private void initViews() {
        // Wires every tappable view to this activity's onClick, which dispatches on the view id.
        TopTitleView titleBar = (TopTitleView) findView(R.id.title_bar);
        titleBar.setTopTitleViewClickListener(this);
        listView = (ListView) findView(R.id.listview);
        chooseTicketLayout = findViewById(R.id.rl_choose_ticket_type);
        onlineTypeView = (TextView) findViewById(R.id.tv_ticket_type_online);
        offlineTypeView = (TextView) findViewById(R.id.tv_ticket_type_offline);
        onlineTypeView.setOnClickListener(this);
        offlineTypeView.setOnClickListener(this);
        emptyLayout = findViewById(R.id.empty_layout);
        contentLayout = findViewById(R.id.sv_center);
        minusView = (TextView) findView(R.id.tv_minus);
        plusView = (TextView) findView(R.id.tv_plus);
        tipView1 = (TextView) findView(R.id.tv_tip_1);
        tipView2 = (TextView) findView(R.id.tv_tip_2);

        alipayLayout = (RelativeLayout) findView(R.id.rl_alipay);
        alipayLayout.setOnClickListener(this);
        weixinLayout = (RelativeLayout) findView(R.id.rl_weixin);
        weixinLayout.setOnClickListener(this);
        paypalLayout = (RelativeLayout) findView(R.id.rl_paypal);
        paypalLayout.setOnClickListener(this);
        alipayRadio = (RadioButton) findView(R.id.rb_alipay);
        weixinRadio = (RadioButton) findView(R.id.rb_weixin);
        paypalRadio = (RadioButton) findView(R.id.rb_paypal);
        priceView = (TextView) findView(R.id.tv_price);
        payButton = (Button) findView(R.id.bt_payment);
        payButton.setOnClickListener(this);
        countEdit = (EditText) findView(R.id.et_count);
        plusView.setOnClickListener(this);
        minusView.setOnClickListener(this);

        voucherCheck = (CheckBox) findView(R.id.cb_voucher);
        voucherLayout = findViewById(R.id.rl_voucher);
        voucherTipLayout = findViewById(R.id.rl_vouchertip);
        // Watches the quantity field, including text set by the plus and minus buttons and by
        // checkCount.
        countEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start,
                    final int before, final int count) {

            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start,
                    final int count, final int after) {

            }

            @Override
            public void afterTextChanged(final Editable text) {
                // fromList is false here, so updatePrice may also reset the voucher box to match
                // the new count.
                final String count = text.toString().trim();
                updatePrice(count, false);
            }
        });

        phoneLayout = findViewById(R.id.rl_phonenumber);
        phoneNumView = (TextView) findViewById(R.id.tv_num);
        // Shows the bound number as the international prefix, the area code, a space and the
        // number.
        if (phoneNumber != null) {
            phoneNumView.setText(getString(R.string.itl_code_prefix) + areaCode
                    + " " + phoneNumber);
        }
        // The phone row appears only for a logged-in user (non-null token) with no phone number on
        // record; submit then requires a number to be bound through it.
        UserLoginInfo loginInfo = Session.getSession(session);
        if (loginInfo.getToken() != null
                && TextUtils.isEmpty(loginInfo.getUserInfo().getTelnumber())) {
            phoneLayout.setVisibility(View.VISIBLE);
            phoneLayout.setOnClickListener(this);
        } else {
            phoneLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This request code is forwarded to the payment helper untouched; nothing is done with it
        // if no payment has started.
        if (requestCode == 10888) {
            if (payment != null) {
                payment.handleActivityResult(resultCode, data);
            }
        } else if (requestCode == REQUEST_BIND_PHONE && resultCode == RESULT_OK) {
            // Keys as used by the bind screen's result; the displayed text uses the same format as
            // in initViews.
            areaCode = data.getStringExtra("contant_from");
            phoneNumber = data.getStringExtra("constant_number");
            phoneNumView.setText(getString(R.string.itl_code_prefix) + areaCode
                    + " " + phoneNumber);
        }
    }

    /**
     * Recomputes the total from the quantity text and keeps the voucher box in step. The unit
     * price and currency mark come from the selected ticket, or from the movement when no ticket
     * is chosen. fromList is true when the voucher box itself changed, so the user's check state
     * is kept; when false, the box is reset to match the count. A voucher covers a single place
     * only, so it is offered at a count of 1 and disabled above that.
     */
    private void updatePrice(final String countText, final boolean fromList) {
        int price = 0;
        String mark = null;
        if (selectedTicket != null) {
            price = selectedTicket.getBudget();
            // Currency type 3 is shown as "HK$"; every other type is shown as "￥". The same rule
            // appears in the other price displays.
            if (selectedTicket.getCurrencyType() == 3) {
                mark = "HK$";
            } else {
                mark = "￥";
            }
        } else {
            price = movement.getBudget();
            if (movement.getCurrencyType() == 3) {
                mark = "HK$";
            } else {
                mark = "￥";
            }
        }
        // Only all-digit, non-empty text is parsed; anything else falls to the last branch, which
        // shows the unit price.
        if (!TextUtils.isEmpty(countText) && TextUtils.isDigitsOnly(countText)) {
            int count = Integer.parseInt(countText);
            // The minus button looks disabled at 1 or below, matching onClick, which never
            // decreases the count below 1.
            if (count <= 1) {
                minusView.setTextColor(getResources().getColor(
                        R.color.bt_minus_unable_text_color));
                minusView.setBackgroundResource(
                        R.color.bt_minus_unable_bg);
            } else {
                minusView.setTextColor(getResources().getColor(
                        R.color.text_color_deep_gery));
                minusView.setBackgroundResource(
                        R.drawable.selector_border);
            }

            // Example: unit price 50, count 3 gives "￥150". When a voucher could apply, the box is
            // unchecked and disabled and the payment rows follow the 150 total.
            if (count > 1) {
                priceView.setText(mark + String.valueOf(count * price));
                if (!vouchers.isEmpty() && selectedTicket != null
                        && selectedTicket.getUseVoucher()) {
                    if (!fromList) {
                        // The listener is detached so that this setChecked does not call
                        // onCheckedChanged and run updatePrice a second time.
                        voucherCheck.setOnCheckedChangeListener(null);
                        voucherCheck.setChecked(false);
                        voucherCheck.setOnCheckedChangeListener(this);
                        voucherCheck.setEnabled(false);
                    }
                    // Dimmed rather than hidden, so the voucher row stays visible while unusable.
                    voucherLayout.setAlpha(0.4f);
                    voucherTipLayout.setAlpha(0.4f);
                    applyVoucherPrice(count * price);
                }
            } else if (count == 1) {
                // A free ticket never gets a voucher, hence the extra budget check that the count
                // > 1 branch does not make.
                if (!vouchers.isEmpty() && selectedTicket != null
                        && selectedTicket.getUseVoucher() && selectedTicket.getBudget() != 0) {
                    // From the quantity field, returning to 1 checks the box again; from the
                    // checkbox, the user's choice is left as it is.
                    if (!fromList) {
                        voucherCheck.setOnCheckedChangeListener(null);
                        voucherCheck.setChecked(true);
                        voucherCheck.setOnCheckedChangeListener(this);
                        voucherCheck.setEnabled(true);
                    }
                    // Read after any reset above. Example: unit price 50 with the box checked
                    // shows "￥0", and applyVoucherPrice(0) disables the payment rows.
                    if (voucherCheck.isChecked()) {
                        priceView.setText(mark + "0");
                        applyVoucherPrice(0);
                    } else {
                        priceView.setText(mark + String.valueOf(price));
                        applyVoucherPrice(price);
                    }
                    voucherLayout.setAlpha(1f);
                    voucherTipLayout.setAlpha(1f);
                } else {
                    // No usable voucher: a single place costs the unit price.
                    priceView.setText(mark + String.valueOf(price));
                    applyVoucherPrice(price);
                }
            } else {
                // A count of 0 totals zero, and the voucher is switched off as for counts above 1.
                priceView.setText(mark + "0");
                applyVoucherPrice(0);
                if (!vouchers.isEmpty() && selectedTicket != null
                        && selectedTicket.getUseVoucher()) {
                    if (!fromList) {
                        voucherCheck.setOnCheckedChangeListener(null);
                        voucherCheck.setChecked(false);
                        voucherCheck.setOnCheckedChangeListener(this);
                        voucherCheck.setEnabled(false);
                    }
                    voucherLayout.setAlpha(0.4f);
                    voucherTipLayout.setAlpha(0.4f);
                }
            }
        } else {
            // Empty or non-numeric text shows the unit price; the voucher box is re-enabled but
            // its check state is not changed.
            priceView.setText(mark + String.valueOf(price));
            applyVoucherPrice(price);
            if (!vouchers.isEmpty() && selectedTicket != null
                    && selectedTicket.getUseVoucher()) {
                if (!fromList) {
                    voucherCheck.setEnabled(true);
                }
                voucherLayout.setAlpha(1f);
                voucherTipLayout.setAlpha(1f);
            }
        }
    }

    /**
     * Order form for a chosen ticket. The voucher row is hidden for free tickets, tickets that
     * cannot use vouchers, or when there are no vouchers; otherwise the voucher starts checked.
     * The price and the voucher box then follow the count already in the form.
     */
    private void showSelectedTicket() {
        if (selectedTicket != null) {
            String mark = null;
            if (selectedTicket.getCurrencyType() == 3) {
                mark = "HK$";
            } else {
                mark = "￥";
            }
            // Switches to the order form: status and list hidden, form and pay button shown.
            emptyLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            chooseTicketLayout.setVisibility(View.GONE);
            payButton.setVisibility(View.VISIBLE);
            setTitleBar(R.string.sign, false);
            // Listener off while the box is set from code, then back on.
            voucherCheck.setOnCheckedChangeListener(null);
            // The voucher row is hidden for any of three reasons: no vouchers, a free ticket, or a
            // ticket that cannot use vouchers.
            if (vouchers.isEmpty() || selectedTicket.getBudget() == 0
                    || !selectedTicket.getUseVoucher()) {
                voucherLayout.setVisibility(View.GONE);
                voucherTipLayout.setVisibility(View.GONE);
                voucherCheck.setChecked(false);
            } else {
                voucherLayout.setVisibility(View.VISIBLE);
                voucherTipLayout.setVisibility(View.VISIBLE);
                // In this branch vouchers is never empty, so the box always starts checked.
                voucherCheck.setChecked(!vouchers.isEmpty());
            }
            voucherCheck.setOnCheckedChangeListener(this);

            // Initial price for a count of 1; the updatePrice call below then corrects it for
            // whatever count is already in the field.
            if (voucherCheck.isChecked()) {
                priceView.setText(mark + "0");
                setPayEnabled(0);
            } else {
                priceView.setText(mark + String.valueOf(selectedTicket.getBudget()));
                setPayEnabled(selectedTicket.getBudget());
            }
            updatePrice(countEdit.getText().toString().trim(), false);
            payButton.setText(R.string.bt_sign_up);
            payButton.setBackgroundResource(
                    R.drawable.selector_orange);
            // The paypalLayout row starts hidden and is shown again only on the paid online path
            // below.
            paypalLayout.setVisibility(View.GONE);
            // Online tickets are paid in the app. A free online ticket, like an offline one, shows
            // no payment rows and uses the offline tip text.
            if (selectedTicket.getOnlineOrTheLine() == 0) {
                if (selectedTicket.getBudget() == 0) {
                    tipView1.setVisibility(View.GONE);
                    alipayLayout.setVisibility(View.GONE);
                    weixinLayout.setVisibility(View.GONE);
                    tipView2.setText(getString(
                            R.string.sign_up_tip_offline));
                } else {
                    tipView1.setVisibility(View.VISIBLE);
                    // The paypalLayout row is shown alone, and preselected, when the platform is
                    // above ICE_CREAM_SANDWICH_MR1 and the movement's currency type is not 2.
                    // Otherwise the two other rows are shown, with no preselection here.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                            && movement.getCurrencyType() != 2) {
                        paypalLayout.setVisibility(View.VISIBLE);
                        alipayLayout.setVisibility(View.GONE);
                        weixinLayout.setVisibility(View.GONE);
                        paypalRadio.setChecked(true);
                        weixinRadio.setChecked(false);
                        alipayRadio.setChecked(false);
                    } else {
                        paypalLayout.setVisibility(View.GONE);
                        alipayLayout.setVisibility(View.VISIBLE);
                        weixinLayout.setVisibility(View.VISIBLE);
                    }
                    tipView2.setText(getString(
                            R.string.sign_up_tip_online));
                    payButton.setText(getString(R.string.bt_payment));
                }
            } else {
                // Offline tickets never show payment rows; submit sends their amount straight to
                // signUpActivity.
                tipView1.setVisibility(View.GONE);
                alipayLayout.setVisibility(View.GONE);
                weixinLayout.setVisibility(View.GONE);
                tipView2.setText(getString(R.string.sign_up_tip_offline));
            }
        }
    }

    private void showSignUpForm() {
        // Order form for data without tickets. Pricing comes from the movement, and vouchers are
        // never offered on this path.
        emptyLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        chooseTicketLayout.setVisibility(View.GONE);
        payButton.setVisibility(View.VISIBLE);
        setTitleBar(R.string.sign, false);
        voucherCheck.setOnCheckedChangeListener(null);
        voucherLayout.setVisibility(View.GONE);
        voucherTipLayout.setVisibility(View.GONE);
        voucherCheck.setChecked(false);
        voucherCheck.setOnCheckedChangeListener(this);
        int price = movement.getBudget();
        String mark = null;
        if (movement.getCurrencyType() == 3) {
            mark = "HK$";
        } else {
            mark = "￥";
        }
        priceView.setText(mark + String.valueOf(price));
        payButton.setText(R.string.bt_sign_up);
        payButton.setBackgroundResource(
                R.drawable.selector_orange);
        paypalLayout.setVisibility(View.GONE);
        // Payment rows are shown only for an online movement with a positive budget. The same row
        // rule as in showSelectedTicket applies here.
        if (movement.getOnlineOrTheLine() == 0 && price > 0) {
            tipView1.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && movement.getCurrencyType() != 2) {
                paypalLayout.setVisibility(View.VISIBLE);
                alipayLayout.setVisibility(View.GONE);
                weixinLayout.setVisibility(View.GONE);
                paypalRadio.setChecked(true);
                weixinRadio.setChecked(false);
                alipayRadio.setChecked(false);
            } else {
                paypalLayout.setVisibility(View.GONE);
                alipayLayout.setVisibility(View.VISIBLE);
                weixinLayout.setVisibility(View.VISIBLE);
            }
            tipView2.setText(getString(R.string.sign_up_tip_online));
            payButton.setText(getString(R.string.bt_payment));
            // Enables the payment rows for the unit price; later edits to the count go through
            // updatePrice.
            setPayEnabled(price);
        } else {
            tipView1.setVisibility(View.GONE);
            alipayLayout.setVisibility(View.GONE);
            weixinLayout.setVisibility(View.GONE);
        }
    }

    private void showLoading() {
        // Uses the shared status layout with the spinner visible and the refresh icon hidden.
        emptyLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        chooseTicketLayout.setVisibility(View.GONE);
        emptyLayout.findViewById(R.id.common_refresh_img).setVisibility(
                View.GONE);
        emptyLayout.findViewById(R.id.comm_iv_loading).setVisibility(
                View.VISIBLE);
        final TextView tv = (TextView) emptyLayout
                .findViewById(R.id.comm_tv_loading_tips);
        tv.setText(R.string.common_loading);
    }

    private void showEmpty(final boolean isEmpty) {
        // Shows the refresh icon and makes the whole status layout tappable; onClick reloads from
        // empty_layout. isEmpty picks between the no-data text and the load-failure text.
        emptyLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        chooseTicketLayout.setVisibility(View.GONE);
        emptyLayout.findViewById(R.id.common_refresh_img).setVisibility(
                View.VISIBLE);
        emptyLayout.setOnClickListener(this);
        emptyLayout.findViewById(R.id.comm_iv_loading).setVisibility(View.GONE);
        final TextView tv = (TextView) emptyLayout
                .findViewById(R.id.comm_tv_loading_tips);
        if (isEmpty) {
            tv.setText(R.string.common_loading_empty);
        } else {
            tv.setText(R.string.common_loading_fail);
        }
    }

    private void applyVoucherPrice(int price) {
        // Does nothing while the voucher row is hidden. In that case the payment rows keep the
        // state set by showSelectedTicket or showSignUpForm.
        if (voucherLayout.getVisibility() != View.GONE) {
            setPayEnabled(price);
        }
    }

    private void setPayEnabled(int price) {
        // Any total of 0 or less disables and unchecks every payment choice, because a zero total
        // is submitted without payment. Example: a voucher-covered single ticket gives 0, so all
        // three rows are dimmed to 0.4.
        alipayRadio.setEnabled(price > 0);
        weixinRadio.setEnabled(price > 0);
        paypalRadio.setEnabled(price > 0);
        alipayLayout.setEnabled(price > 0);
        weixinLayout.setEnabled(price > 0);
        paypalLayout.setEnabled(price > 0);
        if (price > 0) {
            alipayLayout.setAlpha(1f);
            weixinLayout.setAlpha(1f);
            paypalLayout.setAlpha(1f);
            tipView1.setAlpha(1f);
            tipView2.setAlpha(1f);
        } else {
            alipayRadio.setChecked(false);
            weixinRadio.setChecked(false);
            paypalRadio.setChecked(false);
            alipayLayout.setAlpha(0.4f);
            weixinLayout.setAlpha(0.4f);
            paypalLayout.setAlpha(0.4f);
            tipView1.setAlpha(0.4f);
            tipView2.setAlpha(0.4f);
        }

    }

    private void handleTicketData(MovementTicketData data) {
        // A null result does nothing, leaving the screen as it was.
        if (data != null) {
            // Old-version data skips tickets entirely and goes to questions or the movement-priced
            // form.
            if (data.getOldVersion()) {
                if (movement.hasQuestion()) {
                    showQuestionForm();
                } else {
                    showSignUpForm();
                }
            } else {
                // Each ticket gets the shared intro from the response, which the adapter then
                // shows under the ticket row.
                for (int i = 0; i < allTickets.size(); i++) {
                    allTickets.get(i).setIntro(data.getIntro());
                }
                if (allTickets.isEmpty()) {
                    showEmpty(true);
                } else if (allTickets.size() == 1) {
                    selectedTicket = allTickets.get(0);
                    if (movement.hasQuestion()) {
                        showQuestionForm();
                    } else {
                        showSelectedTicket();
                    }
                } else {
                    showTicketList();
                }
            }
        }
    }

    private void showTicketList() {
        // The adapter is set again because showQuestionForm may have swapped in the question
        // adapter.
        listView.setAdapter(ticketAdapter);
        emptyLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        listView.setBackgroundResource(R.color.white);
        chooseTicketLayout.setVisibility(View.VISIBLE);
        setTitleBar(R.string.ticket_choose_title, true);
        // The ticket list moves forward through the title bar's next-step action, so the pay
        // button is hidden here.
        payButton.setVisibility(View.GONE);
    }

    private void showQuestionForm() {
        // Reuses the same ListView with the question adapter. The pay button visible together with
        // the list is how onClick and onBackPressed recognise this screen.
        listView.setAdapter(questionAdapter);
        emptyLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        listView.setBackgroundResource(R.color.bg_grey);
        payButton.setVisibility(View.VISIBLE);
        chooseTicketLayout.setVisibility(View.GONE);
        payButton.setText(R.string.next_step);
        setTitleBar(R.string.sign_up_fill_info_title, false);
        if (movement.hasQuestion()) {
            // Questions are fetched only once; coming back to this screen reuses the loaded
            // questions and the answers already typed.
            if (null == questions || questions.isEmpty()) {
                // From HONEYCOMB on, the task runs on the shared pool from ThreadPools; older
                // platforms use plain execute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new LoadQuestionsTask(self).executeOnExecutor(
                            ThreadPools.getExecutor(), new Void[0]);
                } else {
                    new LoadQuestionsTask(self).execute(new Void[0]);
                }
            }
        }

    }

    private boolean checkCount() {
        boolean right = false;
        // Returns false for empty or non-digit text and writes "1" instead; that write goes
        // through the watcher, so the price is recomputed too.
        String countText = countEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(countText) && TextUtils.isDigitsOnly(countText)) {
            right = true;
        } else {
            countEdit.setText("1");
        }
        return right;
    }

    @Override
    public void onClick(final View v) {
        final int viewId = v.getId();
        // Tapping the empty or failed status layout starts a fresh load.
        if (viewId == R.id.empty_layout) {
            showLoading();
            new LoadDataTask(this, movement)
                    .executeTask();
        } else if (viewId == R.id.tv_minus) {
            // Lowers the count by one but never below 1; invalid text is first reset to 1 by
            // checkCount.
            if (checkCount()) {
                String countText = countEdit.getText().toString().trim();
                int count = FeeCalculator.toInt(countText);
                if (count > 1) {
                    count--;
                    countEdit.setText(String.valueOf(count));
                }
            }
        } else if (viewId == R.id.tv_plus) {
            // Raises the count unless the limit would be passed. Example: limit 10, already signed
            // up 8, current count 2: the next value 3 gives 8 + 3 = 11 > 10, so a toast is shown
            // and the text is left unchanged. A limit of 0 means unlimited.
            if (checkCount()) {
                String countText = countEdit.getText().toString().trim();
                int count = FeeCalculator.toInt(countText);
                count++;
                if (selectedTicket != null) {
                    if (selectedTicket.getNumberCountLimit() > 0
                            && selectedTicket.getSignUpNumber() + count > selectedTicket
                                    .getNumberCountLimit()) {
                        ToastUtil.show(this, R.string.sign_up_numberlimit);
                        return;
                    }
                } else {
                    // Without a ticket, the movement's own limit and sign-up count apply in the
                    // same way.
                    if (movement.getNumerCountLimit() > 0
                            && movement.getSignUpNumber() + count > movement
                                    .getNumerCountLimit()) {
                        ToastUtil.show(this, R.string.sign_up_numberlimit);
                        return;
                    }
                }

                countEdit.setText(String.valueOf(count));
            }
        } else if (viewId == R.id.bt_payment) {
            // A visible list here can only be the question form, because the ticket list hides the
            // pay button.
            if (listView.getVisibility() == View.VISIBLE) {
                ToastUtil.hideKeyboard(this);
                // Every required question must have a non-empty answer at the same index before
                // moving on.
                for (int i = 0; i < questions.size(); i++) {
                    if (questions.get(i).isNeed()) {
                        if (TextUtils.isEmpty(answers.get(i).getAnswerContent())) {
                            ToastUtil.show(
                                    self,
                                    R.string.fill_isneed_info_pls);
                            return;
                        }
                    }
                }

                // Old-version data goes to the movement-priced form; otherwise the adapter's
                // current selection becomes selectedTicket.
                if (ticketData != null && ticketData.getOldVersion()) {
                    showSignUpForm();
                } else {
                    selectedTicket = ticketAdapter.getSelectedTicket();
                    showSelectedTicket();
                }
            } else {
                // On the order form, invalid count text is reset to 1 by checkCount and this
                // submit is refused with a toast.
                if (!checkCount()) {
                    ToastUtil.show(
                            self,
                            R.string.empty_sign_up);
                } else {
                    String phone = null;

                    // A visible phone row makes a bound number mandatory; when the row is hidden,
                    // phone stays null.
                    if (phoneLayout.getVisibility() == View.VISIBLE) {
                        if (TextUtils.isEmpty(phoneNumber)) {
                            ToastUtil.show(                                    self,
                                            R.string.input_phone_number);
                            return;
                        } else {
                            phone = areaCode + phoneNumber;
                        }
                    }

                    String countText = countEdit.getText().toString().trim();
                    final int count = Integer.parseInt(countText);
                    // Ticket path. Online tickets may go through payment, while offline tickets
                    // are always submitted directly.
                    if (selectedTicket != null) {
                        if (selectedTicket.getOnlineOrTheLine() == 0) {
                            // A checked voucher with a count of 1 submits a zero amount with the
                            // voucher flag and no payment.
                            if (!vouchers.isEmpty() && voucherCheck.isChecked()
                                    && count == 1) {
                                submitSignUp(0, count, true, phone);
                            } else {
                                int amount = selectedTicket.getBudget()
                                        * count;
                                // Example: unit price 30, count 2 gives 60, which goes to payment;
                                // a free ticket gives 0 and is submitted directly.
                                if (amount == 0) {
                                    submitSignUp(0, count, false, phone);
                                } else {
                                    String uid = Session.getUserId(session);
                                    if (payment == null) {
                                        payment = new PaymentHelper(
                                                this, this);
                                    }
                                    // Maps the checked radio to the helper's action code: 2 for
                                    // alipayRadio, 1 for weixinRadio, 3 for paypalRadio, and 0 if
                                    // none is checked.
                                    int action = 0;
                                    if (alipayRadio.isChecked()) {
                                        action = 2;
                                    } else if (weixinRadio.isChecked()) {
                                        action = 1;
                                    } else if (paypalRadio.isChecked()) {
                                        action = 3;
                                    }
                                    payment.pay(
                                            action,
                                            movement.getTheme(),
                                            movement.getTheme(),
                                            amount,
                                            count,
                                            movement.getCurrencyType(),
                                            uid,
                                            movement.getActivityId(),
                                            selectedTicket,
                                            phone, answers);
                                }
                            }
                        } else {
                            // Offline tickets send their full amount, count times budget, to
                            // signUpActivity; no payment screen is involved.
                            if (!vouchers.isEmpty() && voucherCheck.isChecked()
                                    && count == 1) {
                                submitSignUp(0, count, true, phone);
                            } else {
                                int amount = selectedTicket.getBudget()
                                        * count;
                                submitSignUp(amount, count, false, phone);
                            }
                        }
                    } else {
                        // No-ticket path priced from the movement. A zero total is submitted
                        // directly, and a paid offline movement also sends its amount directly.
                        int prise = movement.getBudget();
                        int amount = count * prise;
                        if (amount == 0) {
                            submitSignUp(0, count, false, phone);

                        } else {
                            if (movement.getOnlineOrTheLine() == 0) {
                                String uid = Session.getUserId(session);
                                if (payment == null) {
                                    payment = new PaymentHelper(
                                            this, this);
                                }
                                int action = 0;
                                // Unlike the ticket path, a radio counts only if its row is
                                // visible.
                                if (alipayLayout.getVisibility() == View.VISIBLE
                                        && alipayRadio.isChecked()) {
                                    action = 2;
                                } else if (weixinLayout.getVisibility() == View.VISIBLE
                                        && weixinRadio.isChecked()) {
                                    action = 1;
                                } else if (paypalLayout.getVisibility() == View.VISIBLE
                                        && paypalRadio.isChecked()) {
                                    action = 3;
                                }
                                payment.pay(
                                        action,
                                        movement.getTheme(),
                                        movement.getTheme(),
                                        amount,
                                        count,
                                        movement.getCurrencyType(),
                                        uid,
                                        movement.getActivityId(),
                                        null,
                                        phone, answers);
                            } else {
                                submitSignUp(prise * count, count, false, phone);
                            }
                        }
                    }
                }
            }
        } else if (viewId == R.id.rl_alipay) {

            // The radios sit in separate layouts, so tapping a row checks its radio and clears the
            // other two by hand.
            alipayRadio.setChecked(true);
            weixinRadio.setChecked(false);
            paypalRadio.setChecked(false);
        } else if (viewId == R.id.rl_weixin) {

            weixinRadio.setChecked(true);
            alipayRadio.setChecked(false);
            paypalRadio.setChecked(false);
        } else if (viewId == R.id.rl_paypal) {
            paypalRadio.setChecked(true);
            alipayRadio.setChecked(false);
            weixinRadio.setChecked(false);
        } else if (viewId == R.id.rl_phonenumber) {
            // Opens the bind screen prefilled with the current values; the answer comes back
            // through onActivityResult.
            RegisterBindActivity.startForResultWithPhone(
                    this, areaCode, phoneNumber,
                    REQUEST_BIND_PHONE);
        } else if (viewId == R.id.tv_ticket_type_online) {
            // The toggles only change which half of the tickets is listed and how the buttons
            // look; the adapter's selection is not changed.
            onlineTypeView.setTextColor(0xFFFFFFFF);
            onlineTypeView
                    .setBackgroundResource(R.drawable.shape_border_green_ellipse_solid);
            offlineTypeView.setTextColor(getResources().getColor(
                    R.color.text_color_green));
            offlineTypeView
                    .setBackgroundResource(R.drawable.shape_border_green_ellipse);
            visibleTickets.clear();
            visibleTickets.addAll(onlineTickets);
            ticketAdapter.notifyDataSetChanged();
        } else if (viewId == R.id.tv_ticket_type_offline) {
            offlineTypeView.setTextColor(0xFFFFFFFF);
            offlineTypeView
                    .setBackgroundResource(R.drawable.shape_border_green_ellipse_solid);
            onlineTypeView.setTextColor(getResources().getColor(
                    R.color.text_color_green));
            onlineTypeView
                    .setBackgroundResource(R.drawable.shape_border_green_ellipse);
            visibleTickets.clear();
            visibleTickets.addAll(offlineTickets);
            ticketAdapter.notifyDataSetChanged();
        }
    }

    private synchronized void submitSignUp(final int amount, final int count,
            boolean voucher, String phone) {
        // Blocks the screen with the base class's loading indicator until the callback hides it.
        showLoading("");
        // The sign-up carries the selected ticket (null on the no-ticket path), the amount, the
        // voucher flag, the phone and the question answers.
        ActivityApi.signUpActivity(
                self, Session.getUserId(session), count,
                movement.getActivityId(), selectedTicket, amount, voucher,
                phone, answers, resultHandler,
                new ResultCallback() {

                    @Override
                    public void onResult(final ApiResult result) {
                        hideLoading();
                        if (result != null && result.isSuccess()) {
                            goToMyMovement();
                        } else if (result != null && result.getCode() == -410) {
                            showTicketChanged();
                        } else {
                            ApiClient.showResultError(self, result);
                        }
                    }
                });
    }

    private void goToMyMovement() {
        // Builds a three-level back stack: the main screen on its "more" tab with CLEAR_TOP, then
        // the joined-movements list, then this movement's ticket screen on top. This screen then
        // finishes.
        Intent[] intent = new Intent[3];
        intent[0] = new Intent(self, ZebraActivity.class);
        intent[0].putExtra("EXTRA_SELECT_TAB", "TAG_TAB_MORE");
        intent[0].setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent[1] = new Intent(self, MyMovementActivity.class);
        intent[1].putExtra("contant_type", "JOIN");
        intent[2] = new Intent(self, MovementTicketActivity.class);
        intent[2].putExtra("constant_data", movement);
        self.startActivities(intent);
        self.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventPoster.getInstance().unregister(this);
    }

    @Override
    public void onPayResult(int status) {
        // The helper is told the status first, then the screen reacts: 1 is success, 4 means the
        // ticket changed, and any other value is a failure.
        if (payment != null) {
            payment.notifyResult(status);
        }
        if (1 == status) {
            goToMyMovement();
            ToastUtil.show(self, R.string.pay_success);
        } else if (4 == status) {
            showTicketChanged();
        } else {
            ToastUtil.show(self, R.string.pay_fail);
        }
    }

    @Override
    public void onEventMainThread(AppEvent event) {
        // Only IndexEvent is handled; its index is passed on as a payment status.
        if (event instanceof AppEvent.IndexEvent) {
            AppEvent.IndexEvent e = (AppEvent.IndexEvent) event;
            final int index = e.getIndex();
            onPayResult(index);
        }
    }

    private void onDataLoaded(MovementTicketData data, List<Voucher> list) {
        // Replaces all ticket state in place. The adapter keeps its references, so it sees the new
        // data without being rebuilt.
        ticketData = data;
        allTickets.clear();
        onlineTickets.clear();
        offlineTickets.clear();
        if (ticketData.getTicketList() != null) {
            allTickets.addAll(data.getTicketList());
            for (MovementTicket ticket : allTickets) {
                if (ticket.getOnlineOrTheLine() == 0) {
                    onlineTickets.add(ticket);
                } else {
                    offlineTickets.add(ticket);
                }
            }
        }

        // A null voucher list (old-version data or a failed voucher call) leaves vouchers empty,
        // so no voucher row is shown.
        vouchers.clear();
        if (list != null) {
            vouchers.addAll(list);
        }
        // Routing runs first and may already pick the only ticket; updateTicketLists then sets the
        // adapter's default selection and the visible half.
        handleTicketData(data);
        updateTicketLists();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // fromList is true so that updatePrice keeps the state the user just chose.
        if (button == voucherCheck) {
            final String count = countEdit.getText().toString().trim();
            updatePrice(count, true);
        }
    }

    @Override
    public void onBackPressed() {
        ToastUtil.hideKeyboard(this);
        // Pay button and list both visible is the question form: go back to the ticket list when
        // there are several tickets, otherwise close.
        if (payButton.getVisibility() == View.VISIBLE
                && listView.getVisibility() == View.VISIBLE) {
            if (allTickets != null && allTickets.size() > 1) {
                showTicketList();
            } else {
                finish();
            }
        } else if (listView.getVisibility() != View.VISIBLE
                && !allTickets.isEmpty() && allTickets.size() != 1) {
            if (listView.getVisibility() == View.GONE
                    && payButton.getVisibility() == View.VISIBLE) {
                if (movement.hasQuestion()) {
                    showQuestionForm();
                } else {
                    showTicketList();
                }
            }
        } else {
            // Any other case closes the screen, for example the ticket list itself or data with no
            // tickets or only one.
            finish();
        }
    }

    /**
     * Lists visibleTickets and keeps its own selection, compared by object identity. It is static,
     * so it reaches the activity only through the reference passed in.
     */
    private static class TicketAdapter extends BaseAdapter implements
            View.OnClickListener {

        private final List<MovementTicket> tickets;
        private MovementSignUpActivity activity;
        private SettingsApi session;
        private MovementTicket selectedTicket;

        public TicketAdapter(MovementSignUpActivity activity,
                List<MovementTicket> tickets, SettingsApi session) {
            this.tickets = tickets;
            this.activity = activity;
            this.session = session;
        }

        private MovementTicket getSelectedTicket() {
            return selectedTicket;
        }

        /**
         * A null ticket is ignored, so an existing selection is never cleared this way.
         */
        private void setSelectedTicket(MovementTicket t) {
            if (t != null) {
                selectedTicket = t;
            }
        }

        @Override
        public int getCount() {
            return tickets.size();
        }

        @Override
        public Object getItem(final int position) {
            return tickets.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                final ViewGroup parent) {
            TicketViewHolder holder = null;
            // Standard holder reuse: a new row is inflated only when no recycled view is given.
            if (convertView == null) {
                convertView = View.inflate(activity,
                        R.layout.item_movement_ticket_new,
                        null);
                holder = new TicketViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (TicketViewHolder) convertView.getTag();
            }
            MovementTicket ticket = tickets.get(position);
            String mark = null;
            if (ticket.getCurrencyType() == 3) {
                mark = "HK$";
            } else {
                mark = "￥";
            }
            holder.currencyText.setText(mark);
            holder.nameText.setText(ticket.getName());
            holder.budgetText.setText(String.valueOf(ticket.getBudget()));
            // Remaining places are the limit minus those signed up. Example: limit 50 with 47
            // signed shows 3 left, and 0 left shows sold out. A limit of 0 means unlimited.
            if (ticket.getNumberCountLimit() > 0) {
                int leave = ticket.getNumberCountLimit() - ticket.getSignUpNumber();
                if (leave == 0) {
                    holder.leaveText.setText(activity
                            .getString(R.string.sold_out));
                    holder.leaveText.setTextColor(activity.getResources()
                            .getColor(R.color.text_color_title_gery));
                } else {
                    holder.leaveText.setTextColor(activity.getResources()
                            .getColor(R.color.text_color_green));
                    holder.leaveText.setText(activity.getString(
                            R.string.ticket_leave_number, leave));
                }
            } else {
                // no limit , so show nothing
                holder.leaveText.setText("");
            }

            // Tickets above level 1 show a level label ending in "Lv.4" plus the exclusive text.
            // Level 2 adds "Lv.2,Lv.3," in front, and level 3 adds "Lv.3,".
            if (ticket.getLevel() > 1) {
                holder.levelText.setVisibility(View.VISIBLE);
                String lv = "Lv.4" + activity.getString(R.string.exclusive);
                if (ticket.getLevel() == 2) {
                    lv = "Lv.2,Lv.3," + lv;
                } else if (ticket.getLevel() == 3) {
                    lv = "Lv.3," + lv;
                }
                // A user whose stored level is below the ticket's level gets the cannot-buy text,
                // which replaces the remaining-places text.
                if (Session.getUser(activity.session)
                        .getExpLevel() < ticket.getLevel()) {
                    holder.leaveText.setText(activity
                            .getString(R.string.ticket_cant_buy));
                    holder.leaveText.setTextColor(activity.getResources()
                            .getColor(R.color.text_color_title_gery));
                    holder.levelText.setText(lv);
                } else {
                    // Colors the last two characters of the label black.
                    SpannableString ss = new SpannableString(lv);
                    ss.setSpan(new ForegroundColorSpan(activity.getResources()
                            .getColor(R.color.text_color_black)),
                            lv.length() - 2, lv.length(),
                            0);
                    holder.leaveText.setTextColor(activity.getResources()
                            .getColor(R.color.text_color_green));
                    holder.levelText.setText(ss);
                }

            } else {
                holder.levelText.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(ticket.getIntro())) {
                holder.introText.setVisibility(View.GONE);
            } else {
                holder.introText.setVisibility(View.VISIBLE);
                holder.introText.setText(ticket.getIntro());
            }
            // Only purchasable rows get a click listener, so other rows cannot be selected by
            // tapping.
            if (MovementTextUtils.isTicketPurchasable(session, ticket)) {
                holder.levelText.setTextColor(activity.getResources().getColor(
                        R.color.text_color_green));
                holder.currencyText.setTextColor(activity.getResources()
                        .getColor(R.color.price_color_orange));
                holder.budgetText.setTextColor(activity.getResources().getColor(
                        R.color.price_color_orange));
                holder.ticketLayout.setOnClickListener(this);
            } else {
                holder.levelText.setTextColor(activity.getResources().getColor(
                        R.color.text_color_title_gery));
                holder.currencyText.setTextColor(activity.getResources()
                        .getColor(R.color.text_color_title_gery));
                holder.budgetText.setTextColor(activity.getResources().getColor(
                        R.color.text_color_title_gery));
                holder.ticketLayout.setOnClickListener(null);
            }

            // The row carries its ticket so that onClick can tell which ticket was tapped.
            holder.ticketLayout.setTag(ticket);

            // Selection is compared by reference, so only the same object from the current lists
            // shows as selected.
            if (selectedTicket == ticket) {
                holder.selectIcon.setVisibility(View.VISIBLE);
                holder.ticketLayout
                        .setBackgroundResource(R.drawable.bj_movement_ticket_list_selected);
            } else {
                holder.selectIcon.setVisibility(View.GONE);
                holder.ticketLayout
                        .setBackgroundResource(R.drawable.bj_movement_ticket_list);
            }

            return convertView;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // R.id.info opens the description popup for the ticket tagged on that view.
            if (id == R.id.info) {
                final MovementTicket ticket = (MovementTicket) v.getTag();
                activity.showDesc(v, ticket.getIntro());
            } else if (id == R.id.rl_ticket) {
                final MovementTicket ticket = (MovementTicket) v.getTag();
                // Tapping a different ticket selects it only if it has no limit or still has
                // places; tapping the selected ticket again changes nothing.
                if (selectedTicket != ticket) {
                    if (ticket.getNumberCountLimit() == 0
                            || ticket.getSignUpNumber() < ticket.getNumberCountLimit()) {

                        selectedTicket = ticket;
                        notifyDataSetChanged();
                    }
                }
            }
        }

        static class TicketViewHolder {
            /**
             * Looked up once per inflated row and reused through the view tag.
             */
            private TextView leaveText;
            private TextView budgetText;
            private TextView levelText;
            private TextView nameText;
            private ImageView selectIcon;
            private View ticketLayout;
            private TextView introText;
            private TextView currencyText;
            @SuppressWarnings("unused")
            private ImageView soldOutIcon;

            public TicketViewHolder(View root) {
                leaveText = (TextView) root.findViewById(R.id.ticket_leave);
                budgetText = (TextView) root.findViewById(R.id.ticket_budge);
                levelText = (TextView) root.findViewById(R.id.ticket_level);
                nameText = (TextView) root.findViewById(R.id.ticket_name);
                selectIcon = (ImageView) root.findViewById(R.id.iv_select);
                ticketLayout = root.findViewById(R.id.rl_ticket);
                introText = (TextView) root.findViewById(R.id.ticket_intro);
                currencyText = (TextView) root.findViewById(R.id.tv_currency);
                soldOutIcon = (ImageView) root.findViewById(R.id.iv_sold_out);
            }
        }
    }

    private void updateTicketLists() {
        // The default selection is the first purchasable ticket in sorted order; if there is none,
        // the previous selection stays.
        for (MovementTicket ticket : allTickets) {
            if (MovementTextUtils.isTicketPurchasable(session, ticket)) {
                ticketAdapter.setSelectedTicket(ticket);
                break;
            }
        }

        // The online half is shown first. The offline toggle is hidden when there are no offline
        // tickets, and the method stops here if any online ticket can be bought.
        if (!onlineTickets.isEmpty()) {
            visibleTickets.clear();
            visibleTickets.addAll(onlineTickets);
            if (offlineTickets.isEmpty()) {
                offlineTypeView.setVisibility(View.GONE);
            }
            if (MovementTextUtils.hasPurchasableTicket(session, onlineTickets)) {
                ticketAdapter.notifyDataSetChanged();
                return;
            }
        }

        // Otherwise offline tickets are shown with their toggle highlighted. Example: every online
        // ticket is above the user's level and offline tickets exist, so the offline tab opens.
        // The online toggle is hidden when there are no online tickets.
        if (!offlineTickets.isEmpty()) {
            visibleTickets.clear();
            visibleTickets.addAll(offlineTickets);
            offlineTypeView.setTextColor(0xFFFFFFFF);
            offlineTypeView
                    .setBackgroundResource(R.drawable.shape_border_green_ellipse_solid);
            if (!onlineTickets.isEmpty()) {
                onlineTypeView.setTextColor(getResources().getColor(
                        R.color.text_color_green));
                onlineTypeView
                        .setBackgroundResource(R.drawable.shape_border_green_ellipse);
            } else {
                onlineTypeView.setVisibility(View.GONE);
            }
        }
        ticketAdapter.notifyDataSetChanged();
    }

    private void showDesc(View v, String desc) {
        // Outside taps can dismiss the popup; a background drawable is set along with
        // outside-touchable, which PopupWindow needs for that on older platform versions.
        if (descPopup == null) {
            View layout = View.inflate(this,
                    R.layout.movement_ticket_desc, null);
            descPopup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            descPopup.setFocusable(true);
            descPopup.setFocusable(true);
            descPopup.setOutsideTouchable(true);
            descPopup.setBackgroundDrawable(new BitmapDrawable());
        }
        // The same popup is reused, so only its content text is replaced before it is shown.
        TextView textview = (TextView) descPopup.getContentView()
                .findViewById(R.id.content);
        textview.setText(desc);
        showPopupAbove(v, descPopup);
    }

    private void showPopupAbove(View touch, PopupWindow popupWindow) {
        final int[] location = new int[2];
        // The anchor's screen rectangle and the popup's measured size decide where it goes.
        touch.getLocationOnScreen(location);
        final Rect r = new Rect(location[0], location[1],
                location[0] + touch.getWidth(), location[1] + touch.getHeight());
        popupWindow.getContentView().measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int width = popupWindow.getContentView().getMeasuredWidth();
        int height = popupWindow.getContentView().getMeasuredHeight();
        int mScreenHeight = ToastUtil.getScreenHeight(this);
        // Show the popup below the view if it fits on screen, otherwise above it.
        final int pad = ToastUtil.dp2px(this, 5);
        // Puts the popup's right edge at the anchor's horizontal center. Example: anchor left 100,
        // width 40, popup width 200 gives x = 100 - 200 + 20 = -80.
        int x = r.left - width + r.width() / 2;

        // Example: screen height 1920, anchor top 1700 and height 60, popup height 200, pad 15:
        // 1700 + 60 + 200 + 15 = 1975 > 1920, so the popup goes above the anchor with a 2dp gap.
        if (r.top + r.height() + height + pad > mScreenHeight) {
            popupWindow.showAtLocation(listView, Gravity.NO_GRAVITY, x, r.top
                    - height - ToastUtil.dp2px(this, 2));
        } else {
            popupWindow.showAtLocation(listView, Gravity.NO_GRAVITY, x, r.top
                    + r.height() + ToastUtil.dp2px(this, 2));
        }

    }

    /**
     * Raw Comparator used for sorting by loadData. It orders by getOnlineOrTheLine ascending, so
     * online (0) comes first, then by level ascending. Collections.sort is stable, so tickets that
     * tie keep the server's order.
     */
    private static class TicketComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareTickets((MovementTicket) lhs, (MovementTicket) rhs);
        }

        public int compareTickets(final MovementTicket lhs,
                final MovementTicket rhs) {
            if (lhs.getOnlineOrTheLine() < rhs.getOnlineOrTheLine()) {
                return -1;
            } else if (lhs.getOnlineOrTheLine() > rhs.getOnlineOrTheLine()) {
                return 1;
            } else {
                if (lhs.getLevel() < rhs.getLevel()) {
                    return -1;
                } else if (lhs.getLevel() > rhs.getLevel()) {
                    return 1;
                }
            }
            return 0;
        }
    }

    private void showTicketChanged() {
        // Told that the ticket changed, the user confirms. With at most one ticket the screen
        // closes; otherwise all data is loaded again.
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(
                this);
        dialogBuilder.setMessage(getString(R.string.ticket_changed_error));
        dialogBuilder.setTitle("");
        dialogBuilder.build();
        dialogBuilder.setConfirmText(getString(R.string.i_knew));
        dialogBuilder.show();
        // The listener is attached after show, on the dialog that build created.
        dialogBuilder.getDialog().setConfirmListener(
                new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        dialog.dismiss();
                        if (allTickets.size() <= 1) {
                            finish();
                        } else {
                            showLoading();
                            new LoadDataTask(MovementSignUpActivity.this,
                                    movement).executeTask();
                        }
                    }
                });
    }

    /**
     * Static, with a weak reference to the activity, so a finished activity is not held by the
     * running task; each step checks the reference first.
     */
    static class LoadDataTask extends
            BaseTask<Void, Object, ApiResult> {

        private final Movement movement;
        private final WeakReference<MovementSignUpActivity> activityRef;

        public LoadDataTask(MovementSignUpActivity activity, Movement movement) {
            super(activity);
            activityRef = new WeakReference<MovementSignUpActivity>(activity);
            this.movement = movement;
        }

        @Override
        protected ApiResult doInBackground(final Void... params) {
            return loadData(params);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onProgressUpdate(final Object... values) {
            super.onProgressUpdate(values);
            // Ticket data and vouchers published by loadData arrive here as values[0] and
            // values[1].
            MovementSignUpActivity activity = activityRef.get();
            if (activity != null) {
                activity.onDataLoaded((MovementTicketData) values[0],
                        (List<Voucher>) values[1]);
            }
        }

        @Override
        protected void onPostExecute(final ApiResult apiResult) {
            onResult(apiResult);
        }

        /**
         * A successful result needs no work here because onProgressUpdate has already shown the
         * data; failure or null shows the failure state and the error.
         */
        protected void onResult(final ApiResult apiResult) {
            super.onPostExecute(apiResult);
            MovementSignUpActivity activity = activityRef.get();
            if (activity != null
                    && (apiResult == null || !apiResult.isSuccess())) {
                activity.showEmpty(false);
                ApiClient.showResultError(activity, apiResult);
            }
        }

        @SuppressWarnings("unchecked")
        protected ApiResult loadData(final Void... params) {
            ApiResult apiResult = null;
            MovementSignUpActivity activity = activityRef.get();
            if (activity != null) {
                String uid = Session.getUserId(activity.session);
                // Runs in order: ticket list, sort, user refresh, then vouchers. Only the ticket
                // call's result is returned, so a failed user or voucher call does not show an
                // error.
                apiResult = LevelApi.getActivityTicketList(
                        activity, movement.getActivityId());
                if (apiResult != null && apiResult.isSuccess()) {
                    MovementTicketData ticketData = (MovementTicketData) apiResult
                            .getData();
                    if (ticketData.getTicketList() != null
                            && !ticketData.getTicketList().isEmpty()) {
                        // Sorted before publishing, so allTickets and the online/offline split
                        // follow TicketComparator order.
                        Collections.sort(ticketData.getTicketList(), new TicketComparator());
                    }

                    // Stores fresh user info, including the level the adapter compares with each
                    // ticket's level, before the tickets are published.
                    ApiResult userResult = AccountApi.getUserInfo(activity, uid, uid);
                    if (userResult != null && userResult.isSuccess()) {
                        UserInfo info = (UserInfo) userResult.getData();
                        UserDao.updateUser(activity, info);
                        Session.updateUser(activity.session, info.getUser());
                    }

                    List<Voucher> vouchers = null;
                    // Vouchers are fetched only for new-version data; old-version flows never use
                    // them.
                    if (!ticketData.getOldVersion()) {
                        ApiResult voucherResult = LevelApi.getVoucherList(
                                activity, uid, 0);
                        if (voucherResult != null && voucherResult.isSuccess()) {
                            vouchers = (List<Voucher>) voucherResult.getData();
                        }

                    }
                    publishProgress(ticketData, vouchers);
                }
            }
            return apiResult;
        }

    }

    /**
     * Binds questions to editable rows (type 1) or tap-to-choose rows (any other type). Answers
     * are written straight into the shared answers list by index. selectedPosition remembers which
     * text row should hold focus across recycling, and -1 means none.
     */
    private static class QuestionAdapter extends BaseAdapter implements
            View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener,
            TextView.OnEditorActionListener {
        private final List<MovementQuestion> questions;
        private final List<MovementAnswer> answers;
        private MovementSignUpActivity activity;
        private int selectedPosition = -1;

        public QuestionAdapter(MovementSignUpActivity activity,
                List<MovementQuestion> questions, List<MovementAnswer> answers) {
            this.questions = questions;
            this.answers = answers;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return questions.size();
        }

        @Override
        public Object getItem(final int position) {
            return getQuestion(position);
        }

        public MovementQuestion getQuestion(final int position) {
            return questions.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                final ViewGroup paramViewGroup) {
            // The same holder reuse as in the ticket adapter.
            QuestionViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(activity,
                        R.layout.item_fill_signup_info, null);
                holder = new QuestionViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (QuestionViewHolder) convertView.getTag();
            }
            MovementQuestion questionTopic = questions.get(position);
            MovementAnswer answer = answers.get(position);

            // The position tag tells the text watcher and the touch handler which answer this
            // recycled row currently stands for.
            holder.editText.setTag(position);
            holder.infoText.setTag(questionTopic);

            if (questionTopic.getType() == 1) {
                holder.editText.setVisibility(View.VISIBLE);
                holder.infoText.setVisibility(View.GONE);
                holder.arrowIcon.setVisibility(View.INVISIBLE);

                holder.editText.setHint(questionTopic.getTips());
                holder.editText.setText(answer.getAnswerContent());
                // The watcher writes every edit into answers at the row's current tagged position.
                holder.editText.addTextChangedListener(new AnswerTextWatcher(
                        holder));
                holder.editText.setOnTouchListener(this);
                holder.editText.setOnEditorActionListener(this);
                holder.editText.setOnFocusChangeListener(this);
                // Because rows are rebound while scrolling, focus is requested again for the
                // remembered row and the caret is put at the end; other rows give up focus.
                if (selectedPosition == position) {
                    if (!holder.editText.hasFocus()) {
                        holder.editText.requestFocus();
                    }
                    holder.editText.setSelection(String.valueOf(holder.editText
                            .getText()).length());
                } else {
                    if (holder.editText.hasFocus()) {
                        holder.editText.clearFocus();
                    }
                }
            } else {
                // Choice rows show the current answer as text and open the options sheet when
                // tapped.
                holder.editText.setVisibility(View.GONE);
                holder.infoText.setVisibility(View.VISIBLE);
                holder.arrowIcon.setVisibility(View.VISIBLE);

                holder.infoText.setHint(questionTopic.getTips());
                holder.infoText.setText(answer.getAnswerContent());
                holder.infoText.setOnClickListener(this);
            }

            holder.necessaryTips.setVisibility(questionTopic.isNeed() ? View.VISIBLE
                    : View.GONE);
            holder.titleText.setText(questionTopic.getName());
            return convertView;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.tv_info) {
                // Picking an option clears the remembered text focus. The question's index is
                // found with indexOf, so its answer is the one at the same index.
                selectedPosition = -1;
                final MovementQuestion question = (MovementQuestion) v.getTag();
                final int index = questions.indexOf(question);
                showOptions(answers.get(index), question.getOptions());
            }
        }

        private class AnswerTextWatcher implements TextWatcher {

            QuestionViewHolder holder = null;

            public AnswerTextWatcher(QuestionViewHolder holder) {
                this.holder = holder;
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start,
                    final int before, final int count) {

            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start,
                    final int count, final int after) {

            }

            @Override
            public void afterTextChanged(final Editable text) {
                // The position is read from the tag at change time, so text goes to the answer of
                // the row's current question.
                String ansText = String.valueOf(text);
                int tag = (Integer) holder.editText.getTag();
                answers.get(tag).setAnswerContent(ansText);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int id = v.getId();
            if (id == R.id.et_info) {
                // Records the tapped row only on ACTION_UP for a field without focus; it returns
                // false so the EditText still handles the touch.
                if (!v.hasFocus() && event.getAction() == MotionEvent.ACTION_UP) {
                    selectedPosition = (Integer) v.getTag();
                }
            }
            return false;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && (KeyEvent.KEYCODE_ENTER == event
                            .getKeyCode()) && KeyEvent.ACTION_DOWN == event
                            .getAction())) {
                // Moves the remembered position on. Example: with three questions of types 1, 1
                // and 2, pressing Next on the first returns false and the default action moves
                // focus. On the second, the next question is type 2, so focus is dropped and the
                // event consumed.
                selectedPosition++;
                // No next text question: drop the focus and hide the keyboard.
                if (selectedPosition >= questions.size()
                        || questions.get(selectedPosition) == null
                        || questions.get(selectedPosition).getType() == 2) {
                    selectedPosition = -1;
                    ToastUtil.hideKeyboard(activity);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            int id = v.getId();
            if (id == R.id.et_info) {
                // Moves the caret to the end whenever a text field gains focus.
                if (hasFocus) {
                    ((EditText) v).setSelection(String.valueOf(
                            ((EditText) v).getText()).length());
                }
            }
        }

        static class QuestionViewHolder {
            private TextView necessaryTips;
            private TextView titleText;
            private EditText editText;
            private ImageView arrowIcon;
            private TextView infoText;

            public QuestionViewHolder(View rootView) {
                // Views are looked up once for each inflated row.
                necessaryTips = (TextView) rootView
                        .findViewById(R.id.tv_necessary_tips);
                titleText = (TextView) rootView.findViewById(R.id.tv_info_title);
                editText = (EditText) rootView.findViewById(R.id.et_info);
                arrowIcon = (ImageView) rootView.findViewById(R.id.iv_arrow);
                infoText = (TextView) rootView.findViewById(R.id.tv_info);
            }

        }

        private void showOptions(final MovementAnswer answer,
                final List<String> choose) {
            // A question with no options does nothing when tapped.
            if (choose == null || choose.isEmpty()) {
                return;
            }
            String[] items = null;

            final int size = choose.size();
            items = new String[size];
            for (int i = 0; i < items.length; i++) {
                items[i] = choose.get(i);
            }
            ActionSheet sheet = new ActionSheet(
                    activity);

            sheet.setItems(choose);
            sheet.setOnItemSelectListener(new ActionSheet.OnItemSelectListener() {

                @SuppressWarnings("unchecked")
                @Override
                public void onItemSelect(View v, int position, String content,
                        Object data) {
                    // A negative position is ignored; otherwise the chosen option becomes the
                    // answer and the list is redrawn to show it.
                    if (position >= 0) {
                        List<String> choose = (List<String>) data;
                        answer.setAnswerContent(choose.get(position));
                        QuestionAdapter.this.notifyDataSetChanged();
                    }

                }
            });
            sheet.show(items, null);
        }

    }

    private void setQuestions(final List<MovementQuestion> questionList) {
        // Rebuilds answers as one blank answer per question, carrying the question id, so the
        // index alignment the adapter relies on holds.
        questions.clear();
        questions.addAll(questionList);
        answers.clear();
        for (int i = 0; i < questions.size(); i++) {
            MovementAnswer answer = new MovementAnswer();
            answer.setAnswerContent("");
            answer.setAnswerId(questions.get(i).getId());
            answers.add(answer);
        }
        questionAdapter.notifyDataSetChanged();
    }

    /**
     * An inner class, unlike LoadDataTask, so it reads movement and updates the activity's lists
     * directly.
     */
    private class LoadQuestionsTask extends
            BaseTask<Void, List<MovementQuestion>, Void> {

        public LoadQuestionsTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Void doInBackground(final Void... params) {
            return loadQuestions(params);
        }

        @SuppressWarnings("unchecked")
        protected Void loadQuestions(final Void... params) {
            // The activity id string is parsed as an int for the questions call.
            int movementId = Integer.parseInt(movement.getActivityId());
            ApiResult apiResult = ActivityApi
                    .getSignUpQuestions(self, movementId);
            if (apiResult != null && apiResult.isSuccess()) {
                List<MovementQuestion> questions = (List<MovementQuestion>) apiResult
                        .getData();
                // Only a successful, non-null list is published; on failure the error is shown and
                // the question list stays empty.
                if (questions != null) {
                    publishProgress(questions);
                }

            } else {
                ApiClient.showResultError(self, apiResult);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(
                final List<MovementQuestion>... values) {
            super.onProgressUpdate(values);
            // Published questions replace the current ones through setQuestions.
            List<MovementQuestion> questionList = values[0];
            setQuestions(questionList);
        }
    }
}
