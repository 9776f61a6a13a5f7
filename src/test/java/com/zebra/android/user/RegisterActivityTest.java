/*
 * Robolectric tests of phone login and registration on RegisterActivity, with SMS codes read back
 * from the server's state. requestCode types a number and taps for a code, then returns the code
 * the server recorded. submitCode types a code and taps login. Both wait for the loading dialog to
 * close, and ThirdPartLoginTest reuses them on other screens that share these view ids. The tests
 * cover the login prompt, signing up a new number with a name, gender and interest, logging in
 * with a known number after a wrong code, and picking a dial code with an empty name.
 */
package com.zebra.android.user;

import static com.zebra.android.user.TestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.MovementClass;
import com.zebra.android.data.InternationalCode;
import com.zebra.android.movement.MovementClassActivity;
import com.zebra.android.ui.InternationalCodeActivity;
import com.zebra.paoyou.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.session.AccountFlow;
import app.data.session.Navigator;
import app.data.session.Session;
import standin.api.ApiServer;
import standin.api.State;

/** Log in or register with a phone number and an SMS code, then pick interests. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    /**
     * Server-side state, read by the tests to check which accounts, names and interests were
     * stored.
     */
    private State server;

    @Rule public final ExternalResource standIn = TestAccounts.standIn();

    @Before
    public void startServer() {
        // The JUnit rule runs before this method, so the state fetched here belongs to the server
        // the rule prepared for this test.
        server = ApiServer.state();
    }

    private RegisterActivity open() {
        // Opens the screen in phone-register mode, the same mode AccountFlow.promptLogin requests,
        // as the first test checks.
        Intent intent = new Intent().putExtra(RegisterActivity.EXTRA_TYPE_NAME, RegisterActivity.TYPE_PHONE_REGISTER);
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class, intent);
        return controller.setup().get();
    }

    /** Types the number and asks for a code; returns the code the SMS gateway got. */
    static String requestCode(Activity activity, String phone) throws Exception {
        ((EditText) activity.findViewById(R.id.et_phone)).setText(phone);
        // Asking for a code is an async task behind a loading dialog; waiting for it ensures the
        // server has recorded the code before it is read back.
        activity.findViewById(R.id.bt_get_code).performClick();
        waitForTask();
        // Reads the code the server kept for this phone, so the test never needs a real SMS.
        return ApiServer.state().lastSmsCode(phone);
    }

    /** Types the code and taps the login (or bind) button. */
    static void submitCode(Activity activity, String code) throws Exception {
        ((EditText) activity.findViewById(R.id.et_code)).setText(code);
        // Tapping bt_login submits the code; the caller must have requested a code for the typed
        // number first, or there is nothing on the server to match.
        activity.findViewById(R.id.bt_login).performClick();
        waitForTask();
    }

    /** Waits until the loading dialog of the last started task is gone. */
    static void waitForTask() throws Exception {
        // Done when no dialog was ever shown or the latest one is dismissed; this treats the
        // latest dialog as the task's loading dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void protectedActionPromptsLoginAndOpensTheLoginScreen() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        AccountFlow.promptLogin(screen);
        // Confirming the prompt dialog is what starts the login screen; without the tap no
        // activity would be started.
        ShadowDialog.getLatestDialog().findViewById(R.id.helper_dialog2_confirm).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        // The default 0 given to getIntExtra makes a missing extra fail the assertion rather than
        // throw.
        assertEquals(RegisterActivity.TYPE_PHONE_REGISTER, next.getIntExtra(RegisterActivity.EXTRA_TYPE_NAME, 0));
    }

    @Test
    public void newNumberRegistersWithNameGenderAndInterests() throws Exception {
        final RegisterActivity activity = open();
        submitCode(activity, requestCode(activity, "13800000001"));
        // The name form shows only after a code is accepted for a number with no account, so its
        // visibility marks the sign-up branch.
        waitFor(() -> activity.findViewById(R.id.et_name) != null
                && activity.findViewById(R.id.et_name).isShown());

        ((EditText) activity.findViewById(R.id.et_name)).setText("Alice");
        activity.findViewById(R.id.rb_female).performClick();
        activity.findViewById(R.id.bt_done).performClick();

        final ShadowActivity shadow = shadowOf(activity);
        // A one-element array lets the lambda keep the intent it polled, since a lambda cannot
        // assign a local variable.
        final Intent[] interest = new Intent[1];
        waitFor(() -> (interest[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(MovementClassActivity.class.getName(), interest[0].getComponent().getClassName());
        String userId = server.userIdByPhone("86", "13800000001");
        JSONObject user = server.user(userId);
        assertEquals("Alice", user.getString("userName"));
        assertEquals("女", user.getString("gender"));
        assertEquals(userId, Session.getUserId(Navigator.getSession(activity)));

        // pick the first class shown and save
        final MovementClassActivity picker = Robolectric.buildActivity(MovementClassActivity.class, interest[0]).setup().get();
        final ListView list = (ListView) picker.findViewById(R.id.listview);
        // The interest classes load asynchronously, so row 0 exists only after the count rises
        // above zero.
        waitFor(() -> list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        row.performClick();
        picker.findViewById(R.id.tv_titlebar_right).performClick();
        assertTrue(picker.isFinishing());
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // receiveResult needs the intent the result answers; if the interest screen was started
        // for a result that request's intent is used, otherwise the plainly started intent.
        shadow.receiveResult(request != null ? request.intent : interest[0], Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        waitFor(activity::isFinishing);
        // The server keeps interests as a string of class ids; with one class picked it is just
        // that id, so a class id of 3 is stored as "3".
        assertEquals(String.valueOf(((MovementClass) row.getTag()).getClassId()),
                server.user(userId).getString("interest"));
    }

    @Test
    public void knownNumberLogsInAndWrongCodeIsRefused() throws Exception {
        // Creating the account and then logging out makes the number known to the server while the
        // app holds no session.
        TestAccounts.login(RuntimeEnvironment.getApplication(), "13800000002", "Bob");
        TestAccounts.loggedOut(RuntimeEnvironment.getApplication());

        final RegisterActivity activity = open();
        String code = requestCode(activity, "13800000002");
        // Submits a code that must differ from the real one: a real "1000" gets "1001", any other
        // code gets "1000".
        submitCode(activity, code.equals("1000") ? "1001" : "1000");
        assertEquals("wrong verification code", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // After the refusal no session user may exist; the screen stays open so the right code can
        // still be entered.
        assertNull(Session.getUserId(Navigator.getSession(activity)));

        submitCode(activity, code);
        // With the right code for a known number the screen finishes at once, skipping the name
        // form.
        assertTrue(activity.isFinishing());
        assertEquals(server.userIdByPhone("86", "13800000002"), Session.getUserId(Navigator.getSession(activity)));
        assertEquals("Bob", Session.getUser(Navigator.getSession(activity)).getUserName());
    }

    @Test
    public void emptyNameIsRefusedAndDialCodeIsPicked() throws Exception {
        final RegisterActivity activity = open();
        // Tapping the dial code opens the picker; the test builds it from the started intent and
        // returns its result by hand.
        activity.findViewById(R.id.tv_international_code).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        InternationalCodeActivity codes =
                Robolectric.buildActivity(InternationalCodeActivity.class, pick).setup().get();
        ListView list = (ListView) codes.findViewById(R.id.listview);
        // More than one row is needed because row 0 is the header, so a count of 1 means no codes
        // have loaded yet.
        waitFor(() -> list.getCount() > 1);
        // tap the row of Hong Kong (852); row 0 is the search header
        int position = -1;
        // The loop keeps the last row whose code is 852; if none matched, position stays -1.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof InternationalCode && ((InternationalCode) item).getCode() == 852) {
                position = i;
            }
        }
        list.performItemClick(null, position, 0);
        // Hands the picker's result back to the register screen, which then shows the chosen dial
        // code with a plus sign.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(codes).getResultIntent());
        assertEquals("+852", ((TextView) activity.findViewById(R.id.tv_international_code)).getText().toString());

        submitCode(activity, requestCode(activity, "55500001"));
        waitFor(() -> activity.findViewById(R.id.et_name) != null && activity.findViewById(R.id.et_name).isShown());
        // Done is tapped with the name left empty, so the screen should refuse with a toast and
        // not register.
        activity.findViewById(R.id.bt_done).performClick();
        assertEquals(activity.getString(R.string.verify_name_fail), ShadowToast.getTextOfLatestToast());
        // The number was entered under dial code 852, so no account for it under that code shows
        // nothing was created.
        assertNull(server.userIdByPhone("852", "55500001"));
    }
}
