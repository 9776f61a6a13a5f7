/*
 * Checks match posting, search, applying and cancelling by driving the real screens under
 * Robolectric, with the standIn rule wrapping each test. Matches are created either through
 * postOnScreen, which fills every field of PostMatchActivity and feeds each child screen's result
 * back with receiveResult, or directly through BattleApi via post. listOn and themes read what a
 * search screen or a tab shows by collecting the themes of the Match items in list adapters.
 * detail opens a match's detail screen once its data has loaded. Many steps idle the main looper
 * or poll with TestAccounts.waitFor, because the screens load asynchronously.
 */
package com.zebra.android.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baidu.location.LocationClient;
import com.zebra.android.bo.ActivityObjectIntroduceImage;
import com.zebra.android.bo.Match;
import com.zebra.android.bo.MatchSportsType;
import com.zebra.android.data.MatchDataAccess;
import com.zebra.android.service.UploadMatchService;
import com.zebra.android.ui.LocationActivity;
import com.zebra.android.ui.ZebraActivity;
import com.zebra.android.user.TestAccounts;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import app.api.BattleApi;

/**
 * A match posted on the post screen is listed under its sport type only
 * and found by keyword on the search result screen; the home screen's match tab lists the matches
 * and its search keeps only the sport type picked, while the discover tab's recommended matches
 * list all; a second user applies on the detail screen and the poster accepts; the post screen
 * refuses a match without a sport type.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchJobsTest {
    /**
     * One hour in milliseconds, 3,600,000; declared long so the offsets added to currentTimeMillis
     * stay long.
     */
    private static final long HOUR = 3600L * 1000;

    /**
     * A plain activity used as context and launcher; the screens it starts are read back from its
     * shadow.
     */
    private Activity host;

    /**
     * JUnit runs an ExternalResource rule's before and after around every test method, including
     * setUp, so each test gets its own standIn.
     */
    @Rule public final ExternalResource standIn = TestAccounts.standIn();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void postedMatchIsListedUnderItsTypeAndFoundByKeyword() throws Exception {
        // The user id is kept to check the posting flag before and after the upload.
        String userId = TestAccounts.login(host, "13800000011", "Poster").getUserId();
        postOnScreen("Friday basketball", "Basketball");

        // R2: the picture given with the intro goes up in the background (UploadMatchService).
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!UploadMatchService.class.getName().equals(upload.getComponent().getClassName())) {
            upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // While the upload is still pending, the user counts as having a match being posted.
        assertTrue(MatchDataAccess.hasPostingMatch(host, userId));
        // Robolectric only records started services, so the service is created and given its start
        // command by hand.
        Robolectric.buildService(UploadMatchService.class, upload).create().startCommand(0, 1);
        // The Match in the service's intent already carries the created match's id, which is used
        // to poll the server's copy.
        final String matchId = ((Match) upload.getParcelableExtra("cloudconstant_data")).getActivityId();
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // One image on the server's copy of the match shows that the picture upload
                // reached it.
                return ((Match) BattleApi.getBattleDetail(host, matchId).getData()).getImageList().size() == 1;
            }
        });
        // settle lets the remaining background work finish before the posting flag is checked as
        // cleared.
        TestAccounts.settle();
        assertFalse(MatchDataAccess.hasPostingMatch(host, userId));

        // A null keyword searches by type only; the match appears under its own type and not under
        // another.
        assertEquals(1, listOn(null, type(2, "Basketball")).size());
        assertTrue(listOn(null, type(3, "Badminton")).isEmpty());
        // Keyword matching ignores case: lower-case "friday" finds "Friday basketball".
        assertEquals("Friday basketball", listOn("friday", null).get(0));
        assertTrue(listOn("volleyball", null).isEmpty());
    }

    @Test
    public void secondUserAppliesAndThePosterAccepts() throws Exception {
        String posterId = TestAccounts.login(host, "13800000012", "Poster").getUserId();
        String matchId = post(posterId, "Sunday tennis", 5);

        // Switching the login makes the player the current user for the detail screen and its
        // button.
        TestAccounts.login(host, "13800000013", "Player");
        MatchDetailActivity detail = detail(matchId);
        Button status = detail.findViewById(R.id.btn_status);
        assertEquals(detail.getString(R.string.match_battle), status.getText().toString());
        status.performClick();
        // Applying is confirmed only by the toast; the button text stays the same afterwards, as
        // the next assertion shows.
        TestAccounts.waitFor(() -> detail.getString(R.string.match_apply_sended).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(detail.getString(R.string.match_battle), status.getText().toString());

        // The poster may not apply to their own match; accepting the first application fixes the opponent.
        TestAccounts.login(host, "13800000012", "Poster");
        // Here the applicant is the poster, so the call is refused.
        assertFalse(BattleApi.applyForBattle(host, matchId, posterId, null).isSuccess());
        assertTrue(BattleApi.agreeApply(host, 1, posterId, true).isSuccess());
        Match match = (Match) BattleApi.getBattleDetail(host, matchId).getData();
        assertEquals(2, match.getStatus());
        // After acceptance, the player's display name is the match's object name.
        assertEquals("Player", match.getObjectName());

        TestAccounts.login(host, "13800000013", "Player");
        // A fresh detail screen is opened, so it loads the state after acceptance instead of the
        // state loaded before it.
        assertEquals(detail.getString(R.string.match_cancel_apply),
                ((Button) detail(matchId).findViewById(R.id.btn_status)).getText().toString());

        // The poster cancels the match on its detail screen.
        TestAccounts.login(host, "13800000012", "Poster");
        Button cancel = detail(matchId).findViewById(R.id.btn_status);
        // Clicking cancel opens a confirm dialog; its confirm button sends the cancel, and the
        // wait below ends when the button becomes disabled.
        cancel.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.helper_dialog2_confirm).performClick();
        TestAccounts.waitFor(() -> !cancel.isEnabled());
        assertEquals(host.getString(R.string.match_canceled), cancel.getText().toString());
        assertEquals(6, ((Match) BattleApi.getBattleDetail(host, matchId).getData()).getStatus());
    }

    @Test
    public void postScreenRefusesAMatchWithoutSportType() throws Exception {
        TestAccounts.login(host, "13800000014", "Poster");
        // Built without an intent, as a new post with nothing filled in.
        PostMatchActivity post = Robolectric.buildActivity(PostMatchActivity.class).setup().get();
        // Uses the same extras the theme editor hands back: type 1 and the text. Only the theme is
        // set, with no sport type.
        Intent theme = new Intent().putExtra("contant_type", 1).putExtra("contant_value", "No type match");
        // onActivityResult is called directly, because no editor was started.
        post.onActivityResult(1, Activity.RESULT_OK, theme);
        // onTopTitleClick with index 1 is the same publish call postOnScreen uses; without a sport
        // type it only shows the toast.
        post.onTopTitleClick((TopTitleView) post.findViewById(R.id.title_bar), null, 1);
        assertEquals(post.getString(R.string.request_select_battletype), ShadowToast.getTextOfLatestToast());
        // No match was created, so a search by its theme finds nothing.
        assertTrue(listOn("No type match", null).isEmpty());
    }

    @Test
    public void homeMatchTabListsMatchesAndASportTypeSearchKeepsOnlyThatType() throws Exception {
        String userId = TestAccounts.login(host, "13800000015", "Poster").getUserId();
        post(userId, "Evening basketball", 2);
        post(userId, "Morning badminton", 3);
        // Location permission is granted before setup, so the main screen starts with location
        // access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The controller is kept so the finally block can take the main screen down even when an
        // assertion fails.
        ActivityController<ZebraActivity> controller = Robolectric.buildActivity(ZebraActivity.class).setup();
        try {
            final ZebraActivity main = controller.get();
            main.findViewById(R.id.tab_movement).performClick();
            // The idle runs the tab switch posted to the main looper before tv_match is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            main.findViewById(R.id.tv_match).performClick();
            TestAccounts.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Two: the two matches this test posted. themes walks the whole window, so the
                    // tab's list need not be found by id.
                    return themes(main.getWindow().getDecorView()).size() == 2;
                }
            });

            // The match tab's search: pick the sport type on its sheet, then search.
            main.findViewById(R.id.iv_search).performClick();
            MatchSearchActivity search = Robolectric.buildActivity(MatchSearchActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            TestAccounts.settle();
            // The type picker opens a sheet dialog; its Badminton button is found by text among
            // the touchable views and clicked.
            search.findViewById(R.id.it_iv_match_type).performClick();
            ViewGroup sheet = (ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView();
            for (View item : sheet.getTouchables()) {
                if (item instanceof Button && "Badminton".equals(((Button) item).getText().toString())) {
                    item.performClick();
                }
            }
            search.findViewById(R.id.bt_search).performClick();
            final MatchSearchListActivity list = Robolectric.buildActivity(MatchSearchListActivity.class,
                    shadowOf(search).getNextStartedActivity()).setup().get();
            TestAccounts.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !themes(list.getWindow().getDecorView()).isEmpty();
                }
            });
            // Only the badminton match is listed, although a basketball match was posted too.
            assertEquals(Arrays.asList("Morning badminton"), themes(list.getWindow().getDecorView()));

            // A keyword search runs on the whole keyword.
            post(userId, "Morning basketball", 2);
            // Built without an intent, so no sport type is picked.
            MatchSearchActivity byKeyword = Robolectric.buildActivity(MatchSearchActivity.class).setup().get();
            ((EditText) byKeyword.findViewById(R.id.et_search)).setText("Morning basketball");
            byKeyword.findViewById(R.id.bt_search).performClick();
            final MatchSearchListActivity found = Robolectric.buildActivity(MatchSearchListActivity.class,
                    shadowOf(byKeyword).getNextStartedActivity()).setup().get();
            TestAccounts.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !themes(found.getWindow().getDecorView()).isEmpty();
                }
            });
            assertEquals(Arrays.asList("Morning basketball"), themes(found.getWindow().getDecorView()));

            // The discover tab's match tile opens the recommended matches, all of them.
            main.findViewById(R.id.tab_discover).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            main.findViewById(R.id.iv_match).performClick();
            final RecommendMatchActivity recommended = Robolectric.buildActivity(RecommendMatchActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            TestAccounts.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Three: the recommended list is not filtered by type, so every match this
                    // test posted appears.
                    return themes(recommended.getWindow().getDecorView()).size() == 3;
                }
            });
        } finally {
            // Runs pause, stop and destroy in lifecycle order whatever the outcome.
            controller.pause().stop().destroy();
        }
    }

    /** The themes of the matches in the list views under a view. */
    private static List<String> themes(View view) {
        List<String> themes = new ArrayList<String>();
        // Only a visible ListView with an adapter contributes, so lists on hidden tabs are
        // skipped; any other ViewGroup is walked depth first.
        if (view instanceof ListView && view.isShown() && ((ListView) view).getAdapter() != null) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Items that are not a Match, such as headers, are left out.
                if (adapter.getItem(i) instanceof Match) {
                    themes.add(((Match) adapter.getItem(i)).getTheme());
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                themes.addAll(themes(((ViewGroup) view).getChildAt(i)));
            }
        }
        return themes;
    }

    /**
     * Posts on PostMatchActivity as a user would: theme and intro from their editors, the sport
     * from MatchClassActivity, the personal side, the three times on the date-time picker and the
     * place from the map picker, then publish and confirm.
     */
    private void postOnScreen(String theme, String sport) throws Exception {
        final PostMatchActivity post = Robolectric.buildActivity(PostMatchActivity.class).setup().get();
        edited(post, R.id.match_theme, new Intent().putExtra("contant_type", 1).putExtra("contant_value", theme));
        // An 8×8 PNG is written to the cache dir, so the intro carries a real file for the upload
        // to send.
        File picture = new File(host.getCacheDir(), "court.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Intro text and picture list in the extras the intro editor returns.
        edited(post, R.id.match_introduction, new Intent().putExtra("cloudconstant_CONTENT", "Bring water")
                .putParcelableArrayListExtra("cloudconstant_data", new ArrayList<ActivityObjectIntroduceImage>(
                        Arrays.asList(new ActivityObjectIntroduceImage(picture.getPath())))));

        post.findViewById(R.id.match_class).performClick();
        // The class picker is built from the intent the post screen recorded, so its result can be
        // handed back to that request.
        Intent classIntent = shadowOf(post).getNextStartedActivity();
        MatchClassActivity classes = Robolectric.buildActivity(MatchClassActivity.class, classIntent).setup().get();
        final GridView grid = classes.findViewById(R.id.match_class_gridview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The looper is idled inside the poll, so the loaded sports types reach the grid.
                shadowOf(Looper.getMainLooper()).idle();
                return grid.getAdapter().getCount() > 0;
            }
        });
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (sport.equals(((MatchSportsType) grid.getAdapter().getItem(i)).getSportsName())) {
                // The inflated cell of every sport whose name matches is clicked; this sets the
                // picker's result, which is read next.
                grid.getAdapter().getView(i, null, grid).performClick();
            }
        }
        // The picker's result code and intent are handed back as if the picker had finished.
        shadowOf(post).receiveResult(classIntent, shadowOf(classes).getResultCode(), shadowOf(classes).getResultIntent());

        post.findViewById(R.id.match_participants).performClick();
        // Clicks item 0 of the participants dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        // Start and end fall three days ahead at 10 and 12; sign-up closes the day before at 18,
        // so close < start < end.
        pick(post, R.id.match_start, day, 10);
        pick(post, R.id.match_end, day, 12);
        day.add(Calendar.DAY_OF_MONTH, -1);
        pick(post, R.id.match_sign_end, day, 18);

        // The property gives the location client a fixed position while the map screen starts; it
        // is cleared after the looper runs, so no fixed position outlives this step.
        System.setProperty(LocationClient.FIX_PROPERTY, "39.9060,116.3970");
        post.findViewById(R.id.match_address).performClick();
        Intent mapIntent = shadowOf(post).getNextStartedActivity();
        LocationActivity map = Robolectric.buildActivity(LocationActivity.class, mapIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty(LocationClient.FIX_PROPERTY);
        ((ListView) map.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        shadowOf(post).receiveResult(mapIntent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

        // Publish, then confirm the dialog that publishing shows.
        post.onTopTitleClick((TopTitleView) post.findViewById(R.id.title_bar), null, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.helper_dialog2_confirm).performClick();
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idle();
                // The wait ends once the post screen has called finish.
                return post.isFinishing();
            }
        });
    }

    /** Clicks a field that opens an editor and hands back what the editor returns. */
    private static void edited(PostMatchActivity post, int field, Intent result) {
        post.findViewById(field).performClick();
        // The editor's intent is only taken off the queue and never run; the given result is
        // delivered as its answer.
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivity(), Activity.RESULT_OK, result);
    }

    /** Sets the day and hour on the date-time picker a field opens, then OK. */
    private static void pick(PostMatchActivity post, int field, Calendar day, int hour) {
        post.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker's custom view holds a DatePicker then a TimePicker two levels down; these
        // casts fail if that layout changes.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup column = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        column = (ViewGroup) ((ViewGroup) column).getChildAt(0);
        ((DatePicker) column.getChildAt(0)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) column.getChildAt(1)).setCurrentHour(hour);
        ((TimePicker) column.getChildAt(1)).setCurrentMinute(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle lets the OK click's handling reach the post screen before the next field.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts through BattleApi.createBattle, starting in two hours. */
    private String post(String userId, String theme, int type) {
        // Created directly through BattleApi, with the user as subject; sign-up closes in one
        // hour, the match starts in two and ends in four.
        Match m = new Match();
        m.setTheme(theme);
        m.setType(type);
        m.setArea("Shanghai");
        m.setAddress("Sports centre 3");
        m.setSubjectType(0);
        m.setSubjectId(userId);
        m.setStartingTime(System.currentTimeMillis() + 2 * HOUR);
        m.setEndTime(System.currentTimeMillis() + 4 * HOUR);
        m.setCloseTime(System.currentTimeMillis() + HOUR);
        return (String) BattleApi.createBattle(host, userId, m, null).getData();
    }

    private MatchDetailActivity detail(String matchId) throws Exception {
        // A fresh screen is built each time, so it loads the match for whichever user is logged in
        // now.
        MatchDetailActivity.start(host, matchId);
        final MatchDetailActivity detail = Robolectric.buildActivity(MatchDetailActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The button's layout text is "Apply": wait for the loaded match's names instead.
                TextView subject = detail.findViewById(R.id.tv_subject_name);
                return subject != null && subject.getText().length() > 0;
            }
        });
        return detail;
    }

    /** The themes the search result screen lists for a keyword or a sport type. */
    private List<String> listOn(String keyword, MatchSportsType type) throws Exception {
        // start records the intent on host; either keyword or type may be null.
        MatchSearchListActivity.start(host, keyword, type, null);
        MatchSearchListActivity page = Robolectric.buildActivity(MatchSearchListActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // settle lets the search request finish before the adapter is read.
        TestAccounts.settle();
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
        ListAdapter adapter = ((ListView) page.findViewById(R.id.listview)).getAdapter();
        List<String> themes = new ArrayList<String>();
        // A null adapter gives an empty list instead of failing, so a search with no results reads
        // as no themes.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Match) {
                themes.add(((Match) item).getTheme());
            }
        }
        return themes;
    }

    /**
     * A type with only an id and a name, which is all the search is given here.
     */
    private static MatchSportsType type(int id, String name) {
        MatchSportsType type = new MatchSportsType();
        type.setSportsId(id);
        type.setSportsName(name);
        return type;
    }
}
