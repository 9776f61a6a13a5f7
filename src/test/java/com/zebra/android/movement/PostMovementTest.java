/*
 * Drives the movement screens end to end with Robolectric, using a plain host Activity as the
 * Context for API and DAO calls. Each screen is built from the intent the previous screen started.
 * Its result is handed back with receiveResult, because activities built separately do not pass
 * results to each other. What ends up on the server is then read back through ActivityApi and
 * ActivityConsignApi, and every asynchronous outcome is polled with waitFor. TestAccounts.login
 * switches the account that later calls run as, so the order of logins inside each test matters.
 */
package com.zebra.android.movement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zebra.android.bo.ActivityObjectIntroduceImage;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementClass;
import com.zebra.android.bo.MovementClassListEntry;
import com.zebra.android.bo.MovementInfo;
import com.zebra.android.bo.MovementSignUpUser;
import com.zebra.android.data.MovementDao;
import com.zebra.android.service.UploadMovementService;
import com.zebra.android.user.TestAccounts;
import com.zebra.paoyou.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import app.api.ActivityApi;
import app.api.ActivityConsignApi;
import app.api.CircleApi;
import app.api.FriendApi;
import app.data.session.Navigator;
import app.data.session.Session;

/**
 * Posting a movement on its own screen (title, time, place, class, a ticket, a
 * cover picture and a circle) puts it in the publisher's posted list and on the home tab of its city;
 * editing its title changes it on the server; a movement without a title is refused; a friend
 * picked as delegate from the posted list sees the movement, and the publisher removes him there.
 */
@RunWith(RobolectricTestRunner.class)
public class PostMovementTest {
    /**
     * Plain activity used as the Context for every API and DAO call; its shadow also collects
     * intents started by static starters such as startFromActivity.
     */
    private Activity host;
    /**
     * Id of the publishing account, set only in setUp; logging in later as other accounts leaves
     * it unchanged, so it keeps naming the publisher.
     */
    private String userId;

    @Rule public final ExternalResource standIn = TestAccounts.standIn();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        userId = TestAccounts.login(host, "13900000021", "Poster").getUserId();
    }

    @Test
    public void postedMovementWithTicketAndPictureShowsInMyPostedList() throws Exception {
        // The class list is fetched and saved locally first, because both the class sheet and the
        // expected class further down are read through MovementDao.
        MovementClassListEntry classes = (MovementClassListEntry) ActivityApi.getActivityClasses(host, 0).getData();
        MovementDao.saveMovementClasses(host, classes.getClassList());
        com.zebra.android.bo.City shanghai = new com.zebra.android.bo.City();
        shanghai.setId(2);
        shanghai.setCityName("Shanghai");
        Navigator.getSession(host).setCity(shanghai); // a new movement is held in the city browsed
        PostMovementActivity page = Robolectric.buildActivity(PostMovementActivity.class).setup().get();

        edit(page, R.id.tv_theme, "Lake walk");
        edit(page, R.id.tv_address, "North lake");
        page.findViewById(R.id.tv_time).performClick();
        // Idling the main looper runs what the tap posted, so the time picker dialog exists before
        // it is fetched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The picker is confirmed without being changed, so the movement keeps the time the picker
        // opened on.
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        page.findViewById(R.id.tv_class).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        MovementClass chosen = MovementDao.listMovementClasses(host).get(2);
        // This relies on tag 2 on the sheet being the same class as index 2 of the saved class
        // list; the class-id check against the server confirms that pairing.
        sheet.getWindow().getDecorView().findViewWithTag(2).performClick();

        page.findViewById(R.id.tv_ticket).performClick();
        // The ticket tap starts the pay screen; that intent is taken from the page's queue and
        // used to build the screen.
        Intent payIntent = shadowOf(page).getNextStartedActivity();
        PostMovementPayActivity pay = Robolectric.buildActivity(PostMovementPayActivity.class, payIntent).setup().get();
        ListView ticketRows = pay.findViewById(R.id.listview);
        // Measuring at an exact 480 by 800 and laying the list out gives it a real size before the
        // ticket controls are used.
        ticketRows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        ticketRows.layout(0, 0, 480, 800);
        pay.findViewById(R.id.chooseCurrency).performClick();
        // The currency sheet's option with tag 0 is tapped before a ticket is added.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(0).performClick();
        pay.findViewById(R.id.add).performClick();
        // The add button opens a popup window rather than an activity, so its content is reached
        // through the application's shadow.
        View ticketForm = shadowOf(pay.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) ticketForm.findViewById(R.id.ticket_budge)).setText("20");
        // A budget of 20 is confirmed here; the server later has to return it as the budget of the
        // only ticket.
        ticketForm.findViewById(R.id.ok).performClick();
        pay.findViewById(R.id.bt_titlebar_left).performClick();
        assertTrue(pay.isFinishing());
        // The left title button finishes the pay screen, and its result code and intent are handed
        // to the page as if Android had returned them.
        shadowOf(page).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());

        // An 8 by 8 PNG written to the cache directory gives the cover and intro results a real
        // file path to carry.
        File cover = new File(host.getCacheDir(), "cover.png");
        FileOutputStream out = new FileOutputStream(cover);
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        page.findViewById(R.id.tv_cover).performClick();
        ArrayList<String> picked = new ArrayList<>();
        picked.add(cover.getPath());
        // The picture picker is never built; its result is supplied directly, with the one path
        // under the constant_picture extra.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("constant_picture", picked));

        // With no intro yet the intro screen opens on an empty text; a picture is added there.
        page.findViewById(R.id.tv_intro).performClick();
        Intent intro = shadowOf(page).getNextStartedActivity();
        assertEquals("", intro.getStringExtra("cloudconstant_CONTENT"));
        // The intro comes back with one image that still points at the local file; its upload is
        // awaited further down.
        shadowOf(page).receiveResult(intro, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("cloudconstant_data",
                new ArrayList<>(Arrays.asList(new ActivityObjectIntroduceImage(cover.getPath())))));

        // A circle of mine picked on the circle screen shows on its row.
        CircleInfo club = new CircleInfo();
        club.setName("Lake club");
        club.setCircleType(2);
        // The circle returned by the API replaces the local object, so its circle id is there for
        // the server check.
        club = (CircleInfo) CircleApi.createCircle(host, userId, club).getData();
        page.findViewById(R.id.tv_circle).performClick();
        Intent circleIntent = shadowOf(page).getNextStartedActivity();
        PostMovementCircleActivity circles = Robolectric.buildActivity(PostMovementCircleActivity.class, circleIntent).setup().get();
        final ListView circleRows = circles.findViewById(R.id.listview);
        waitFor(() -> circleRows.getCount() == circleRows.getHeaderViewsCount() + 2); // my circle and "none"
        int row = circleRows.getHeaderViewsCount();
        // Position equal to the header count is the first data row, the circle just created;
        // getView builds that row so performItemClick has a view to pass.
        circleRows.performItemClick(circleRows.getAdapter().getView(row, null, circleRows), row, row);
        shadowOf(page).receiveResult(circleIntent, shadowOf(circles).getResultCode(), shadowOf(circles).getResultIntent());
        assertEquals("Lake club", ((android.widget.TextView) page.findViewById(R.id.tv_circle)).getText().toString());

        // Posting is asynchronous, so the test polls until the page finishes.
        page.findViewById(R.id.bt_post).performClick();
        final PostMovementActivity posting = page;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return posting.isFinishing();
            }
        });
        // getNextStartedService removes one intent per call, in the order the services were
        // started.
        Intent upload = shadowOf(page).getNextStartedService();
        while (upload != null && !UploadMovementService.class.getName().equals(upload.getComponent().getClassName())) {
            upload = shadowOf(page).getNextStartedService(); // the app's core service starts too
        }
        assertEquals(UploadMovementService.class.getName(), upload.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the upload service is created
        // and handed the intent here with flags 0 and start id 1.
        Robolectric.buildService(UploadMovementService.class, upload).create().startCommand(0, 1);
        // Once the upload service has run, the next started activity must be the posted-list
        // screen.
        final Intent list = shadowOf(page).getNextStartedActivity();
        assertEquals(MyMovementManagerActivity.class.getName(), list.getComponent().getClassName());

        // A one-element array lets the anonymous callback record the id, since captured locals
        // must be effectively final.
        final String[] id = new String[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Movement m = first();
                id[0] = m == null ? null : m.getActivityId();
                // The cover was handed over as a cache path, so a home image URL beginning with
                // http shows its upload has finished; first() returns null while the posted list
                // is empty.
                return m != null && m.getHomeImgUrl() != null && m.getHomeImgUrl().startsWith("http");
            }
        });
        waitFor(() -> { // the intro picture is uploaded after the cover
            java.util.List<ActivityObjectIntroduceImage> images = ((MovementInfo) ActivityApi.getActivityDetail(host, userId, id[0])
                    .getData()).getMovement().getIntroductionImgList();
            // The last intro image is the one that began as a local path, and the wait ends when
            // its URL begins with http.
            return images != null && !images.isEmpty() && images.get(images.size() - 1).getImgUrl().startsWith("http");
        });
        Movement onServer = ((MovementInfo) ActivityApi.getActivityDetail(host, userId, id[0]).getData()).getMovement();
        assertEquals("Lake walk", onServer.getTheme());
        assertEquals("North lake", onServer.getAddress());
        assertEquals(chosen.getClassId(), onServer.getActivityClassId());
        assertEquals(1, onServer.getTickets().size());
        assertEquals(20, onServer.getTickets().get(0).getBudget());
        assertEquals(club.getCircleId(), onServer.getCircleId());
        assertEquals(1, onServer.getIntroductionImgList().size()); // the uploaded picture, not its local path too

        // Built from the intent the upload service led to, so the screen opens as it would after a
        // real post.
        MyMovementManagerActivity mine = Robolectric.buildActivity(MyMovementManagerActivity.class, list).setup().get();
        // tv_second switches to the posted tab; the looper is idled so the TAB_SECOND fragment is
        // attached before it is looked up.
        mine.findViewById(R.id.tv_second).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final MyMovementManagerActivity screen = mine;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView rows = (ListView) screen.getSupportFragmentManager().findFragmentByTag("TAB_SECOND")
                        .getView().findViewById(R.id.listview);
                // Each poll scans the whole adapter because the row's position is not fixed; an
                // adapter that is still missing counts as not loaded yet.
                for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
                    Object row = rows.getAdapter().getItem(i);
                    if (row instanceof Movement && "Lake walk".equals(((Movement) row).getTheme())) {
                        return true;
                    }
                }
                return false;
            }
        });

        // ... and on the home tab of its city
        final ListView home = Robolectric.buildActivity(com.zebra.android.ui.ZebraActivity.class).setup().get()
                .findViewById(R.id.listview);
        // A freshly built main screen is polled until its list holds the new movement, which was
        // posted in the city set at the start of the test.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; home.getAdapter() != null && i < home.getAdapter().getCount(); i++) {
                    Object row = home.getAdapter().getItem(i);
                    if (row instanceof Movement && "Lake walk".equals(((Movement) row).getTheme())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void editedTitleReachesTheServerAndAMovementWithoutTitleIsRefused() throws Exception {
        // Only the address is filled in. Tapping post without a title shows theme_hint as a toast
        // and leaves the page open.
        PostMovementActivity empty = Robolectric.buildActivity(PostMovementActivity.class).setup().get();
        edit(empty, R.id.tv_address, "Square");
        empty.findViewById(R.id.bt_post).performClick();
        assertEquals(empty.getString(R.string.theme_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());

        Movement draft = new Movement();
        draft.setTheme("Board games");
        draft.setAddress("Cafe");
        // The start is 86400000 ms (one day) from now and the end 90000000 ms (25 hours) from now,
        // so the movement lasts one hour.
        draft.setStartingTime(System.currentTimeMillis() + 86400000L);
        draft.setEndTime(System.currentTimeMillis() + 90000000L);
        String id = (String) ActivityApi.addActivity(host, userId, draft).getData();
        Movement posted = ((MovementInfo) ActivityApi.getActivityDetail(host, userId, id).getData()).getMovement();

        // startFromActivity starts the edit screen from host; the page is built from the intent
        // queued on host.
        PostMovementActivity.startFromActivity(host, posted, true, "Edit", 3);
        PostMovementActivity page = Robolectric.buildActivity(PostMovementActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        edit(page, R.id.tv_theme, "Chess night");
        page.findViewById(R.id.bt_post).performClick();
        final PostMovementActivity editing = page;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return editing.isFinishing();
            }
        });
        // The edited page finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        Movement changed = ((MovementInfo) ActivityApi.getActivityDetail(host, userId, id).getData()).getMovement();
        assertEquals("Chess night", changed.getTheme());
        // The address keeps its old value, so changing only the title leaves the other fields
        // unchanged on the server.
        assertEquals("Cafe", changed.getAddress());
    }

    @Test
    public void friendPickedAsDelegateSeesTheMovementUntilThePublisherRemovesHim() throws Exception {
        // Logging in as the helper first yields its id. Each friend call then runs while logged in
        // as the account acting in it: the publisher sends the request and the helper accepts it.
        // The publisher is logged in again at the end.
        String delegateId = TestAccounts.login(host, "13900000022", "Helper").getUserId();
        TestAccounts.login(host, "13900000021", "Poster");
        assertTrue(FriendApi.sendBuddyRequest(host, userId, delegateId, "Poster", "hi").isSuccess());
        TestAccounts.login(host, "13900000022", "Helper");
        assertTrue(FriendApi.acceptBuddyRequest(host, delegateId, userId).isSuccess());
        TestAccounts.login(host, "13900000021", "Poster");
        Movement draft = new Movement();
        draft.setTheme("Night run");
        draft.setAddress("Park gate");
        draft.setStartingTime(System.currentTimeMillis() + 86400000L);
        draft.setEndTime(System.currentTimeMillis() + 90000000L);
        // The movement is created directly through the API, owned by the publisher.
        String id = (String) ActivityApi.addActivity(host, userId, draft).getData();
        // my phone's contact store holds the new friend, as after the app's friend sync
        app.data.session.ContactSyncer.mergeContacts(host, app.data.session.Navigator.getSession(host), null);

        // On my posted list the row's "add delegates" screen lists my friend; he is ticked and sent.
        final DelegatePickupActivity pickup = Robolectric.buildActivity(DelegatePickupActivity.class,
                delegateScreen("Night run", 1)).setup().get();
        final ListView friends = pickup.findViewById(R.id.listview);
        // The wait is for exactly one entry, the friend just made.
        waitFor(() -> friends.getAdapter().getCount() == 1);
        // Tapping the row's item view ticks the friend, and the right title button sends the pick.
        friends.getAdapter().getView(0, null, friends).findViewById(R.id.con_linkman_item).performClick();
        pickup.findViewById(R.id.tv_titlebar_right).performClick();
        waitFor(pickup::isFinishing);
        assertEquals(pickup.getString(R.string.delegated_add_success), ShadowToast.getTextOfLatestToast());

        TestAccounts.login(host, "13900000022", "Helper");
        java.util.List<MovementSignUpUser> picked = new ArrayList<>();
        picked.add(new MovementSignUpUser(delegateId, "Helper", null));
        // Logged in as the delegate, a direct addConsigners call naming himself on the movement
        // must return code -7.
        assertEquals(-7, ActivityConsignApi.addConsigners(host, delegateId, id, picked).getCode());
        // Unlike the publisher's view, the delegate's manager screen is read on its first tab,
        // TAB_FIRST, without switching tabs.
        final MyMovementManagerActivity mine = Robolectric.buildActivity(MyMovementManagerActivity.class).setup().get();
        waitFor(() -> position((ListView) mine.getSupportFragmentManager().findFragmentByTag("TAB_FIRST")
                .getView().findViewById(R.id.listview), "Night run") >= 0);

        // The publisher ticks him on the "remove delegates" screen and confirms.
        TestAccounts.login(host, "13900000021", "Poster");
        DelegateRemoveActivity remove = Robolectric.buildActivity(DelegateRemoveActivity.class,
                delegateScreen("Night run", 2)).setup().get();
        final ListView delegates = remove.findViewById(R.id.listview);
        // Item 0 must also be non-null, so a list that has rows but no loaded delegate keeps the
        // test waiting.
        waitFor(() -> delegates.getAdapter().getCount() > 0 && delegates.getAdapter().getItem(0) != null);
        assertEquals("Helper", ((MovementSignUpUser) delegates.getAdapter().getItem(0)).getName());
        delegates.getAdapter().getView(0, null, delegates).findViewById(R.id.con_linkman_item).performClick();
        remove.findViewById(R.id.tv_titlebar_right).performClick();
        // Removal asks for confirmation in a dialog, and its confirm button goes ahead with it.
        ShadowDialog.getLatestDialog().findViewById(R.id.helper_dialog2_confirm).performClick();
        // The wait ends when position 0 no longer yields an item; the server's consigner list for
        // the movement must then be empty.
        waitFor(() -> delegates.getAdapter().getItem(0) == null);
        assertTrue(((java.util.List<?>) ActivityConsignApi.fetchConsignerList(host, userId, id).getData()).isEmpty());
    }

    /** Opens my posted movements and picks the item of the movement's action sheet (1 add, 2 remove delegates). */
    private Intent delegateScreen(final String theme, int item) throws Exception {
        // A new manager screen is built on each call. It switches to the posted tab and waits for
        // the movement's row, then opens the row's action sheet. The chosen item is found by tag.
        final MyMovementManagerActivity mine = Robolectric.buildActivity(MyMovementManagerActivity.class).setup().get();
        mine.findViewById(R.id.tv_second).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final ListView rows = (ListView) mine.getSupportFragmentManager().findFragmentByTag("TAB_SECOND")
                .getView().findViewById(R.id.listview);
        waitFor(() -> position(rows, theme) >= 0);
        rows.getAdapter().getView(position(rows, theme), null, rows).findViewById(R.id.bt_edit).performClick();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(item).performClick();
        // The intent the tapped sheet item started is returned for the caller to build the
        // delegate screen from.
        return shadowOf(mine).getNextStartedActivity();
    }

    /**
     * Scans in adapter order and returns the index of the first Movement with that theme. It
     * returns -1 when nothing matches or no adapter is set yet, which is why callers poll until it
     * is non-negative.
     */
    private static int position(ListView rows, String theme) {
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            if (row instanceof Movement && theme.equals(((Movement) row).getTheme())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the row, types the text on the edit screen it opens and confirms it. */
    private static void edit(PostMovementActivity page, int row, String text) {
        // The tapped row starts PostMovementEditActivity. The text is typed there and confirmed
        // with the right title button, which must finish the editor. Its result is then passed
        // back to the page so the row takes the text.
        page.findViewById(row).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        PostMovementEditActivity editor = Robolectric.buildActivity(PostMovementEditActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.et_text)).setText(text);
        editor.findViewById(R.id.tv_titlebar_right).performClick();
        assertTrue(editor.isFinishing());
        shadowOf(page).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private Movement first() {
        // Reads the first page of the publisher's released movements.
        Object page = ActivityApi.getReleasedActivityPage(host, userId, 0, 1, 10).getData();
        java.util.List<Movement> list = ((com.zebra.android.bo.MovementPageListEntry) page).getActivityList();
        // Returns null when the list is missing or empty, so pollers keep waiting instead of
        // failing.
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // All polling goes through TestAccounts.waitFor, so every test shares one waiting rule.
        TestAccounts.waitFor(condition);
    }
}
