/*
 * Runs end-to-end sign-up scenarios under Robolectric, driving real screens through clicks and
 * reading server state through ActivityApi, ActivityConsignApi and LevelApi. Each test posts a
 * movement as the organiser with post, switches accounts with as and opens the sign-up screen the
 * way the detail page does. It then waits with waitFor for asynchronous loads before asserting.
 * ticketScreen checks which screens a finished sign-up launches, and assertTicketShows checks the
 * grouped number and the QR code. PaymentHelper's test answer is shared state: one test sets it to
 * paid and tearDown resets it.
 */
package com.zebra.android.movement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementInfo;
import com.zebra.android.bo.MovementSignUpUser;
import com.zebra.android.bo.MovementTicket;
import com.zebra.android.bo.UserLoginInfo;
import com.zebra.android.ui.BarCodeCheckActivity;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.user.TestAccounts;
import com.zebra.paoyou.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import app.api.ActivityApi;
import app.api.ActivityConsignApi;
import app.api.LevelApi;
import app.http.ApiResult;
import pay.PaymentHelper;
import standin.api.LevelEndpoints;
import standin.api.TicketEndpoints;

/**
 * Signing up for a movement on its sign-up screen (questions, free or paid online
 * tickets) ends on the e-ticket with its number; the organiser's delegate checks that number at
 * the door once, and the organiser sees it checked in the movement's sign-up list.
 */
@RunWith(RobolectricTestRunner.class)
public class MovementSignUpTest {
    /**
     * One day in milliseconds, used to place the start, end and close times ahead of now so that
     * sign-up is still open.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * A plain activity that serves as the Context for API calls and as the launcher whose started
     * intents the tests pick up.
     */
    private Activity host;
    /**
     * Set once in setUp and used by post and addConsigners. The organiser must be logged in again
     * before acting as organiser.
     */
    private String organiserId;

    @Rule public final ExternalResource standIn = TestAccounts.standIn();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Logging in the organiser here makes every test start from that account before switching.
        organiserId = as("13900000001", "Organiser").getUserId();
    }

    @After
    public void tearDown() throws Exception {
        // Resets the payment answer so that the paid answer set by one test does not carry into
        // the next.
        PaymentHelper.setAnswerForTest(PaymentHelper.STATUS_UNPAID);
    }

    @Test
    public void freeSignUpWithItsQuestionAnsweredShowsTheETicketNumber() throws Exception {
        String id = post("Picnic", 0, 2);
        // isNeed 1 makes the question required, which is what the first click is expected to
        // refuse.
        JSONObject question = new JSONObject("{\"id\":7,\"type\":1,\"name\":\"Your name\",\"tips\":\"Name\",\"isNeed\":1}");
        TicketEndpoints.setQuestions(id, new JSONArray().put(question));
        String userId = as("13900000002", "Ann").getUserId();

        final MovementSignUpActivity page = open(id);
        final ListView list = page.findViewById(R.id.listview);
        final View next = page.findViewById(R.id.bt_payment);
        // The next button and the question list appear only after the questions load; one row
        // means the single question.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return next.getVisibility() == View.VISIBLE && list.getVisibility() == View.VISIBLE
                        && list.getAdapter().getCount() == 1;
            }
        });
        // The required answer left empty is refused and the questions stay.
        page.findViewById(R.id.bt_payment).performClick();
        assertEquals(page.getString(R.string.fill_isneed_info_pls), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, list.getVisibility());

        // The list creates its row views only on layout, so it is measured and laid out before the
        // first row's input is reached.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ((EditText) list.getChildAt(0).findViewById(R.id.et_info)).setText("Ann Lee");
        page.findViewById(R.id.bt_payment).performClick();
        // With the answer filled in, the click moves on to the ticket step. It hides the questions
        // and shows a zero price for the free ticket.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("\uffe50", ((TextView) page.findViewById(R.id.tv_price)).getText().toString());

        // A third click completes the free sign-up without any payment.
        page.findViewById(R.id.bt_payment).performClick();
        MovementTicketActivity ticket = ticketScreen(page);
        // The server's number for this user is the one the e-ticket must show, and it has 12
        // digits.
        String number = ((Movement) ActivityApi.getActivityNumberCode(host, userId, id).getData()).getNumberCode();
        assertEquals(12, number.length());
        assertTicketShows(ticket, number);
    }

    @Test
    public void paidTicketStopsAtUnpaidAndCompletesOnceTheTestSetsItPaid() throws Exception {
        // Currency 3 is shown with the HK$ prefix, so the price text reads HK$30.
        String id = post("Concert", 30, 3);
        String userId = as("13900000003", "Bob").getUserId();

        MovementSignUpActivity page = open(id);
        final TextView price = page.findViewById(R.id.tv_price);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "HK$30".equals(price.getText().toString());
            }
        });
        // PayPal is expected to be preselected for this currency.
        assertTrue(((RadioButton) page.findViewById(R.id.rb_paypal)).isChecked());

        // With the payment answer still unpaid, the click ends with the pay_fail toast and the
        // page stays open.
        page.findViewById(R.id.bt_payment).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.getString(R.string.pay_fail).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(page.isFinishing());
        ApiResult noTicket = ActivityApi.getActivityNumberCode(host, userId, id);
        // The server is expected to answer with code -410 while the user holds no ticket.
        assertEquals(-410, noTicket.getCode());

        // Answering 1 makes the next payment succeed. The paid price of 30 is then stored and
        // appears in the e-ticket's fee.
        PaymentHelper.setAnswerForTest(1);
        page.findViewById(R.id.bt_payment).performClick();
        MovementTicketActivity ticket = ticketScreen(page);
        Movement paid = (Movement) ActivityApi.getActivityNumberCode(host, userId, id).getData();
        assertEquals("30", paid.getPaymentPrice());
        assertTicketShows(ticket, paid.getNumberCode());
        assertTrue(((TextView) ticket.findViewById(R.id.tv_fee)).getText().toString().contains("HK$30"));
    }

    @Test
    public void ticketScannedAtTheDoorIsAcceptedOnceAndItsNumberTypedAgainIsRefused() throws Exception {
        String id = post("Party", 0, 2);
        String userId = as("13900000004", "Cat").getUserId();
        MovementSignUpActivity page = open(id);
        final TextView price = page.findViewById(R.id.tv_price);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return price.getText().length() > 0;
            }
        });
        page.findViewById(R.id.bt_payment).performClick();
        ticketScreen(page);
        String number = ((Movement) ActivityApi.getActivityNumberCode(host, userId, id).getData()).getNumberCode();

        // Dan may not check it until the organiser makes him a delegate; then he scans the
        // e-ticket's code from the row of his delegated list.
        String danId = as("13900000005", "Dan").getUserId();
        // Before Dan is added through addConsigners, his check of the number returns status 6.
        assertEquals(6, ((ActivityConsignApi.ConsignStatus) ActivityConsignApi.checkNumberCode(host, danId, id, number).getData()).getCodeStatus());
        // The organiser account must be active to add Dan as a delegate.
        as("13900000001", "Organiser");
        assertTrue(ActivityConsignApi.addConsigners(host, organiserId, id,
                Arrays.asList(new MovementSignUpUser(danId, "Dan", null))).isSuccess());
        as("13900000005", "Dan");
        // Granting the camera permission lets the check button open the scanner.
        shadowOf(host.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        MyMovementManagerActivity mine = Robolectric.buildActivity(MyMovementManagerActivity.class).setup().get();
        // The first tab of the manager screen lists the movements Dan is a delegate for.
        final ListView delegated = mine.getSupportFragmentManager().findFragmentByTag("TAB_FIRST").getView().findViewById(R.id.listview);
        waitFor(() -> delegated.getAdapter().getCount() > 0 && delegated.getAdapter().getItem(0) instanceof Movement);
        assertEquals("Party", ((Movement) delegated.getAdapter().getItem(0)).getTheme());
        // The check button starts BarCodeCheckActivity, which is picked up below from the manager
        // screen's started intents.
        delegated.getAdapter().getView(0, null, delegated).findViewById(R.id.bt_check).performClick();
        // Only the id is set; the detail screen opened with it below loads the rest.
        Movement movement = new Movement();
        movement.setActivityId(id);
        BarCodeCheckActivity scanner = Robolectric.buildActivity(BarCodeCheckActivity.class,
                shadowOf(mine).getNextStartedActivity()).setup().get();
        // The surface callback is called directly, and then a decoded result goes to the scanner's
        // handler as if the camera had read the QR code.
        scanner.surfaceCreated(((SurfaceView) scanner.findViewById(R.id.preview_view)).getHolder());
        Message.obtain(scanner.getHandler(), R.id.decode_succeeded,
                new Result(number, null, null, BarcodeFormat.QR_CODE)).sendToTarget();
        final TextView banner = scanner.findViewById(R.id.tv_success);
        // The success text carries the count 1 for the first checked ticket.
        final String accepted = scanner.getString(R.string.ticket_check_success_number, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return accepted.equals(banner.getText().toString());
            }
        });

        // Typing the same number on the number screen is refused: it was checked already.
        scanner.findViewById(R.id.tv_titlebar_right).performClick();
        assertTrue(scanner.isFinishing());
        TicketNumberCheckActivity door = Robolectric.buildActivity(TicketNumberCheckActivity.class,
                shadowOf(scanner).getNextStartedActivity()).setup().get();
        final EditText input = door.findViewById(R.id.et_text);
        final TextView result = door.findViewById(R.id.tv_success);
        // Typing the number that was already checked should produce the duplicate message with
        // count 1.
        type(input, number);
        final String refused = door.getString(R.string.ticket_check_duplicate_number, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return refused.equals(result.getText().toString());
            }
        });

        // A number no one holds is wrong.
        input.setText("");
        // The first digit differs from the real number's, so this 12-digit input cannot match it.
        // A number starting with 9 gets 100000000000, and any other gets 999999999999.
        type(input, number.startsWith("9") ? "100000000000" : "999999999999");
        final String wrong = door.getString(R.string.ticket_number_wrong);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wrong.equals(result.getText().toString());
            }
        });

        // The sign-up list, opened from the movement's page, shows the organiser Cat's ticket checked, with the counts.
        as("13900000001", "Organiser");
        // Launched with the id-only movement; the detail screen shows the theme once its data
        // loads.
        MovementActivity.start(host, movement);
        final MovementActivity detail = Robolectric.buildActivity(MovementActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        final TextView subject = detail.findViewById(R.id.tv_subject);
        waitFor(() -> "Party".equals(subject.getText().toString()));
        detail.findViewById(R.id.rl_joined).performClick();
        final SignedUpActivity signedUp = Robolectric.buildActivity(SignedUpActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        final ListView users = signedUp.findViewById(R.id.listview);
        // Waits for both the rows and the checked count of 1, since the counts arrive with the
        // loaded data.
        waitFor(() -> users.getAdapter().getCount() > 0 && users.getAdapter().getItem(0) != null
                && "1".equals(((TextView) signedUp.findViewById(R.id.checked_count)).getText().toString()));
        View row = users.getAdapter().getView(0, null, users);
        assertEquals("Cat", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(signedUp.getString(R.string.checked_ticket), ((TextView) row.findViewById(R.id.tv_check)).getText().toString());
        // The counts are one signed up, one checked and none unchecked.
        assertEquals("0", ((TextView) signedUp.findViewById(R.id.unchecked_count)).getText().toString());
        assertEquals("1", ((TextView) signedUp.findViewById(R.id.sign_count)).getText().toString());
    }

    /** Logs the app out and in again as the number (registered on first use). */
    private UserLoginInfo as(String phone, String name) {
        // Logging out first means login always starts with no session.
        TestAccounts.loggedOut(host);
        return TestAccounts.login(host, phone, name);
    }

    @Test
    public void ticketListIsShownAgainWhenTheScreenIsRecreated() throws Exception {
        // Two tickets, Entry from post plus Family, so the list has two rows.
        String id = post("Fair", 0, 2, new MovementTicket("Family", 0, 20, 0, ""));
        as("13900000006", "Eve");
        ActivityController<MovementSignUpActivity> controller = signUpScreen(id);
        final ListView list = controller.get().findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2;
            }
        });
        // recreate destroys and rebuilds the activity. The list must come back visible with both
        // rows, without any waiting.
        controller.recreate();
        ListView restored = controller.get().findViewById(R.id.listview);
        assertEquals(View.VISIBLE, restored.getVisibility());
        assertEquals(2, restored.getAdapter().getCount());
    }

    @Test
    public void countRaisedForOneTicketIsPricedForTheNextTicketPicked() throws Exception {
        String id = post("Fair", 30, 2, new MovementTicket("Family", 20, 20, 0, ""));
        as("13900000007", "Fay");
        MovementSignUpActivity page = open(id);
        final ListView list = page.findViewById(R.id.listview);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2);
        // With Entry at 30 selected, the title bar button moves on to the count step. Plus raises
        // the count to 2, so the price reads 2 × 30 = 60.
        page.findViewById(R.id.tv_titlebar_right).performClick();
        page.findViewById(R.id.tv_plus).performClick();
        TextView price = page.findViewById(R.id.tv_price);
        assertEquals("\uffe560", price.getText().toString());

        // Back returns to the ticket list. Picking Family and moving on keeps the count at 2,
        // priced 2 × 20 = 40.
        page.onBackPressed();
        list.getAdapter().getView(1, null, list).findViewById(R.id.rl_ticket).performClick();
        page.findViewById(R.id.tv_titlebar_right).performClick();
        assertEquals("2", ((EditText) page.findViewById(R.id.et_count)).getText().toString());
        assertEquals("\uffe540", price.getText().toString());
    }

    @Test
    public void freeTicketCountedBackToOneKeepsTheVoucher() throws Exception {
        String id = post("Picnic", 0, 2);
        // The movement accepts vouchers and Gus holds one, so the check at the end shows whether
        // the sign-up used it.
        LevelEndpoints.acceptVouchers(id);
        String userId = as("13900000008", "Gus").getUserId();
        LevelEndpoints.giveVoucher(userId);
        MovementSignUpActivity page = open(id);
        final View form = page.findViewById(R.id.sv_center);
        waitFor(() -> form.getVisibility() == View.VISIBLE);
        // The voucher row stays hidden for a free ticket.
        assertEquals(View.GONE, page.findViewById(R.id.rl_voucher).getVisibility());
        // Raising the count to 2 and lowering it back to 1 must not consume the voucher; the list
        // still holds one after sign-up.
        page.findViewById(R.id.tv_plus).performClick();
        page.findViewById(R.id.tv_minus).performClick();
        page.findViewById(R.id.bt_payment).performClick();
        ticketScreen(page);
        assertEquals(1, ((List<?>) LevelApi.getVoucherList(host, userId, 0).getData()).size());
    }

    /**
     * The organiser posts a movement with one online ticket at the price (currency 2 yuan, 3 HK$),
     * and any further tickets given.
     */
    private String post(String theme, int price, int currency, MovementTicket... moreTickets) {
        Movement m = new Movement();
        m.setTheme(theme);
        m.setArea("Shanghai");
        m.setAddress("People's Square 1");
        m.setActivityClassId(2);
        // Start three days ahead, one hour long, with sign-up closing a day before the start.
        m.setStartingTime(System.currentTimeMillis() + 3 * DAY);
        m.setEndTime(System.currentTimeMillis() + 3 * DAY + 3600 * 1000);
        m.setCloseTime(System.currentTimeMillis() + 2 * DAY);
        m.setCurrencyType(currency);
        List<MovementTicket> tickets = new ArrayList<MovementTicket>();
        // Entry is always the first ticket, at the given price.
        tickets.add(new MovementTicket("Entry", price, 50, 0, ""));
        tickets.addAll(Arrays.asList(moreTickets));
        m.setTickets(tickets);
        // The data of addActivity's result is the new movement's id.
        return (String) ActivityApi.addActivity(host, organiserId, m).getData();
    }

    /**
     * Opens the sign-up screen as the detail page's "Sign up" button does, with the movement as
     * the detail page loaded it.
     */
    private MovementSignUpActivity open(String id) {
        return signUpScreen(id).get();
    }

    private ActivityController<MovementSignUpActivity> signUpScreen(String id) {
        // The detail is loaded with a null user id, and the movement it returns is what start
        // receives.
        MovementInfo info = (MovementInfo) ActivityApi.getActivityDetail(host, null, id).getData();
        MovementSignUpActivity.start(host, info.getMovement());
        // The intent that start put on the host is taken back and used to build the screen through
        // setup.
        return Robolectric.buildActivity(MovementSignUpActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    /**
     * Waits for the sign-up to end on its back stack (the main tabs, my joined movements, the
     * e-ticket) and opens the e-ticket.
     */
    private static MovementTicketActivity ticketScreen(final MovementSignUpActivity page) throws Exception {
        // Polls until the e-ticket intent appears. Each poll drains every started intent and
        // pushes it to the front, so started ends up in reverse drain order.
        final List<String> started = new ArrayList<String>();
        final Intent[] ticket = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next;
                while ((next = shadowOf(page).getNextStartedActivity()) != null) {
                    started.add(0, next.getComponent().getClassName());
                    if (MovementTicketActivity.class.getName().equals(next.getComponent().getClassName())) {
                        ticket[0] = next;
                    }
                }
                return ticket[0] != null;
            }
        });
        // Exactly these three screens must be started, and the sign-up page must finish.
        assertEquals(Arrays.asList(ZebraActivity.class.getName(),
                MyMovementActivity.class.getName(), MovementTicketActivity.class.getName()), started);
        assertTrue(page.isFinishing());
        return Robolectric.buildActivity(MovementTicketActivity.class, ticket[0]).setup().get();
    }

    private static void assertTicketShows(MovementTicketActivity ticket, String number) throws Exception {
        final TextView code = ticket.findViewById(R.id.tv_num_code);
        // The number is shown in groups of four, so 123456789012 appears as 1234 5678 9012.
        final String shown = number.substring(0, 4) + " " + number.substring(4, 8) + " " + number.substring(8);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown.equals(code.getText().toString());
            }
        });
        assertEquals(View.VISIBLE, ticket.findViewById(R.id.ll_code).getVisibility());
        // A QR code image must be set as well.
        assertNotNull(((ImageView) ticket.findViewById(R.id.iv_qr_code)).getDrawable());
    }

    /** Types the digits one key at a time (the input takes no pasted text). */
    private static void type(EditText input, String digits) {
        for (char c : digits.toCharArray()) {
            input.append(String.valueOf(c));
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls through TestAccounts until the condition holds.
        TestAccounts.waitFor(condition);
    }
}
