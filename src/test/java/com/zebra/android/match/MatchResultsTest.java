/*
 * Drives match flows end to end under Robolectric, against the server and IM connection that
 * ChatRig starts and stops around each test. Each test logs accounts in and out through
 * TestAccounts and seeds matches with BattleApi calls. It then builds the app's activities, clicks
 * through their views and checks both the list rows and the match state the server reports. Before
 * each step the test logs in the account whose turn it is, so the order of the login calls is part
 * of every scenario. The helpers at the end pick adapter items by type, so header rows and rows of
 * other kinds are skipped. Loads that arrive later are polled with TestAccounts.waitFor.
 */
package com.zebra.android.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zebra.android.bo.CircleScore;
import com.zebra.android.bo.Match;
import com.zebra.android.bo.RankDetail;
import com.zebra.android.bo.RankList;
import com.zebra.android.data.MatchDataAccess;
import com.zebra.android.data.user.BattleNotifyDao;
import com.zebra.android.ui.base.PageTabActivtyBase;
import com.zebra.android.user.TestAccounts;
import com.zebra.android.xmpp.ChatRig;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.api.BattleApi;
import app.api.RankApi;

/**
 * My applied and posted matches, where an accepted application is withdrawn; a recorded
 * and confirmed result shows in the score history, moves the rank list (the recommended card opens
 * it, the player on top) and shows in my ranks; the record screen refuses a result without a
 * score; the match notice of an application reaches the poster over IM and opens its detail,
 * where he accepts.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchResultsTest {
    /**
     * One hour in milliseconds (3,600,000); post() uses it to place every seeded match's start,
     * end and close times in the past.
     */
    private static final long HOUR = 3600L * 1000;

    /**
     * One rig per test instance: started in setUp and stopped in tearDown, and its IM side is
     * opened only by the notification test.
     */
    private final ChatRig rig = new ChatRig();
    /**
     * Bare activity used as the Context for direct API calls and as the starter whose next intent
     * record() picks up.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        // The rig starts first, because the logout below works on rig.app and the host activity is
        // built after it.
        rig.start();
        TestAccounts.loggedOut(rig.app);
        // Built after the logout, so every test starts from no signed-in account and logs in
        // explicitly.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        rig.stop();
    }

    @Test
    public void myMatchesListTheAppliedAndThePostedOnes() throws Exception {
        // The poster posts while logged in, so the match's subject is the poster's own id.
        String posterId = TestAccounts.login(host, "13800000021", "Poster").getUserId();
        // Type 3 is the one this match is posted under, and the player's own match below uses type
        // 1, so the two tabs can tell them apart.
        String applied = post(posterId, "Their badminton", 3);
        String playerId = TestAccounts.login(host, "13800000022", "Player").getUserId();
        post(playerId, "My football", 1);
        // The player applies, then the poster logs back in to accept; the player logs in again
        // last, so MyMatchActivity opens as the applicant.
        assertTrue(BattleApi.applyForBattle(host, applied, playerId, null).isSuccess());
        TestAccounts.login(host, "13800000021", "Poster");
        // The 1 passed here is the one id the test uses for the first application on the server.
        assertTrue(BattleApi.agreeApply(host, 1, posterId, true).isSuccess());
        TestAccounts.login(host, "13800000022", "Player");

        MyMatchActivity mine = Robolectric.buildActivity(MyMatchActivity.class).setup().get();
        // TAB_FIRST holds the matches the player applied to, and themes() waits until at least one
        // Match row has loaded.
        assertEquals("[Their badminton]", themes(mine, "TAB_FIRST").toString());

        // The row's withdraw, confirmed, withdraws the application the poster accepted.
        final ListView applies = mine.getSupportFragmentManager().findFragmentByTag("TAB_FIRST").getView().findViewById(R.id.listview);
        // Adapter positions count header views first, so the first data row sits at the header
        // count (for example, with one header the row is at 1).
        int row = applies.getHeaderViewsCount();
        // The row view is built straight from the adapter and is not attached, but its edit
        // button's click handler still runs.
        applies.getAdapter().getView(row, null, applies).findViewById(R.id.bt_edit).performClick();
        // The withdraw asks for confirmation, and only the confirm button of the latest dialog
        // sends it.
        ShadowDialog.getLatestDialog().findViewById(R.id.helper_dialog2_confirm).performClick();
        TestAccounts.waitFor(() -> count(applies, Match.class) == 0); // the list, reloaded, no longer holds it
        // Read from the server rather than from the UI, so the assertions below check what the
        // withdraw actually changed there.
        Match open = (Match) BattleApi.getBattleDetail(host, applied).getData(); // open again, with no opponent
        assertEquals(1, open.getStatus());
        assertNull(open.getObjectName());
        // Switches to the second tab, which lists the matches this player posted.
        mine.findViewById(R.id.tv_second).performClick();
        assertEquals("[My football]", themes(mine, "TAB_SECOND").toString());
    }

    @Test
    public void aConfirmedResultShowsInTheScoreHistoryAndMovesTheRankList() throws Exception {
        String posterId = TestAccounts.login(host, "13800000023", "Poster").getUserId();
        // Type 2 ties this match to the basketball arena and to battleType 2 in the score intent
        // below.
        String matchId = post(posterId, "Final", 2);
        String playerId = TestAccounts.login(host, "13800000024", "Player").getUserId();
        BattleApi.applyForBattle(host, matchId, playerId, null);
        TestAccounts.login(host, "13800000023", "Poster");
        // The application has to be accepted first, or there is no opponent to record a result
        // against.
        assertTrue(BattleApi.agreeApply(host, 1, posterId, true).isSuccess());

        // The player records 5 : 2 for the opponent side on the record screen; the poster confirms.
        TestAccounts.login(host, "13800000024", "Player");
        // record() reads the match fresh from the server, so the screen sees the accepted
        // opponent.
        RecordResultActivity record = record(matchId);
        ((EditText) record.findViewById(R.id.et_record_subject)).setText("2");
        ((EditText) record.findViewById(R.id.et_record_object)).setText("5");
        // Sends the result; the match status moving to 3 on the server is the sign that it
        // arrived.
        record.findViewById(R.id.btn_record).performClick();
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((Match) BattleApi.getBattleDetail(host, matchId).getData()).getStatus() == 3;
            }
        });
        // The poster, logged in again, confirms the result; the score checks below run only after
        // this.
        TestAccounts.login(host, "13800000023", "Poster");
        assertTrue(BattleApi.updateResultStatus(host, 1, posterId, true).isSuccess());

        // Extras for the player's score history: subjectType 0 is the same subject type post()
        // uses for users, and battleType 2 is the type of this match.
        Intent intent = new Intent(host, ScoreDetailActivity.class).putExtra("subjectType", 0)
                .putExtra("subjectId", playerId).putExtra("battleType", 2).putExtra("scoreName", "Player");
        final ScoreDetailActivity scores = Robolectric.buildActivity(ScoreDetailActivity.class, intent).setup().get();
        final ListView list = scores.findViewById(R.id.listview);
        // Polls until exactly one CircleScore row is shown; a second row would mean the result had
        // been counted twice.
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(list, CircleScore.class) == 1;
            }
        });
        // The expected 3 equals the 5 - 2 margin entered on the record screen.
        assertEquals(3, ((CircleScore) first(list, CircleScore.class)).getScore());

        // Checked directly against RankApi for battle type 2, before any UI is shown, so a failure
        // here points at the server's ranking and not at the screens.
        List<RankDetail> ranks = ((RankList) RankApi.getContestRankListForUser(host, playerId, 2, 0, 0, 0).getData()).getRankList();
        assertEquals(playerId, ranks.get(0).getObjectId());
        assertEquals(3, ranks.get(0).getScore());

        // My ranks (MyOrderActivity): the arena tab lists the player first in that sport.
        TestAccounts.login(host, "13800000024", "Player");
        // The player logs in again before this screen opens, because it lists the ranks of whoever
        // is logged in.
        MyOrderActivity orders = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
        // rows() keeps only RankDetail items and waits until at least one is present.
        List<Object> rows = rows(orders, "TAB_FIRST", RankDetail.class);
        assertEquals(1, rows.size());
        assertEquals("Basketball arena", ((RankDetail) rows.get(0)).getRankListName());
        assertEquals(1, ((RankDetail) rows.get(0)).getRank());

        // The recommended rank lists (RecommendRankActivity) show that sport's arena with the player on top.
        final ListView cards = Robolectric.buildActivity(com.zebra.android.integral.RecommendRankActivity.class).setup().get()
                .findViewById(R.id.listview);
        // The recommended list loads asynchronously, so the cards are polled until at least one
        // exists.
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cards.getAdapter().getCount() > 0;
            }
        });
        // The first card is expected to be the basketball arena, since it is the only arena with a
        // ranked player.
        View card = cards.getAdapter().getView(0, null, cards);
        assertEquals("Basketball arena", ((TextView) card.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Player", ((TextView) card.findViewById(R.id.tv_rank_name1)).getText().toString());

        // The card opens that rank list (MatchRankActivity), which ranks the player first with 3.
        card.performClick();
        // card.getContext() is the RecommendRankActivity, so the intent its click started is read
        // from that activity's shadow.
        MatchRankActivity rank = Robolectric.buildActivity(MatchRankActivity.class,
                shadowOf((Activity) card.getContext()).getNextStartedActivity()).setup().get();
        final ListView ranked = rank.findViewById(R.id.listview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(ranked, RankDetail.class) > 0;
            }
        });
        View top = ranked.getAdapter().getView(0, null, ranked);
        assertEquals("Player", ((TextView) top.findViewById(R.id.tv_rank_name)).getText().toString());
        // The score is shown as text, so it is compared with the string "3".
        assertEquals("3", ((TextView) top.findViewById(R.id.tv_rank_score)).getText().toString());

        // "More" opens the arena and league lists (MatchRankListActivity), arena first (football
        // by default); its picker turns the arena to basketball, which ranks the player first.
        Activity recommend = (Activity) card.getContext();
        // tv_titlebar_right is the "More" button on the recommended page.
        recommend.findViewById(R.id.tv_titlebar_right).performClick();
        final MatchRankListActivity lists = Robolectric.buildActivity(MatchRankListActivity.class,
                shadowOf(recommend).getNextStartedActivity()).setup().get();
        final TextView title = lists.findViewById(R.id.tv_title);
        // The title shows which list is showing, so it is polled to tell when each switch has
        // loaded.
        waitForTitle(title, "Football arena");
        // The picker is opened only after MatchDataAccess holds all five battle types.
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MatchDataAccess.getAllBattleTypes(host).size() == 5;
            }
        });
        lists.findViewById(R.id.tv_right).performClick();
        // The picker is started for a result, and that request's intent is what the result is
        // later paired with.
        Intent pick = shadowOf(lists).getNextStartedActivityForResult().intent;
        MatchRankSearchActivity search = Robolectric.buildActivity(MatchRankSearchActivity.class, pick).setup().get();
        // This opens the sport dialog, and bt_two is the choice that the title check below expects
        // to be basketball.
        search.findViewById(R.id.it_iv_search1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_two).performClick();
        search.findViewById(R.id.bt_search).performClick();
        // Robolectric does not pass results between separately built activities, so the search
        // screen's result intent is handed back to the lists screen by hand.
        shadowOf(lists).receiveResult(pick, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        waitForTitle(title, "Basketball arena");
        // The basketball arena's first row must be the player, which ties the picker's choice to
        // the ranking made above.
        assertEquals(playerId, ((RankDetail) first((ListView) lists.findViewById(R.id.listview), RankDetail.class)).getObjectId());
        // The league tab resets to its own default sport, which is football.
        lists.findViewById(R.id.ll_league_list).performClick();
        waitForTitle(title, "Football league");
    }

    /**
     * Polls the label until its text equals the given text exactly; a prefix or a padded string
     * never matches.
     */
    private static void waitForTitle(final TextView title, final String text) throws Exception {
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(title.getText().toString());
            }
        });
    }

    @Test
    public void anApplyNotificationOpensItsDetailWhereThePosterAccepts() throws Exception {
        final String posterId = TestAccounts.login(host, "13800000026", "Poster").getUserId();
        // Type 5, so this match has nothing in common with the ones the other tests post.
        String matchId = post(posterId, "Evening tennis", 5);
        String playerId = TestAccounts.login(host, "13800000027", "Player").getUserId();
        // The application is what sends the notice; the poster has no IM connection yet at this
        // point.
        assertTrue(BattleApi.applyForBattle(host, matchId, playerId, null).isSuccess());

        // The API stand-in sends the poster a match notice over IM; his app, once its IM
        // connection is open, stores it.
        TestAccounts.login(host, "13800000026", "Poster");
        // IM is opened only for the poster after logging in, so the notice is delivered to his
        // session.
        rig.connectIm(posterId);
        // Each poll queries the notice table for the poster's id and expects exactly one row.
        rig.waitWithServices(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                android.database.Cursor stored = host.getContentResolver().query(BattleNotifyDao.getBattleNotifyUri(host, posterId),
                        null, null, null, null);
                try {
                    return stored.getCount() == 1;
                } finally {
                    // Closed in finally, so the cursor is released even when getCount throws.
                    stored.close();
                }
            }
        });

        MatchNotificationActivity list = Robolectric.buildActivity(MatchNotificationActivity.class).setup().get();
        final ListView rows = list.findViewById(R.id.listview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Idles the main looper on every poll, so that load callbacks posted to the main
                // thread get to run before the count is read.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return rows.getAdapter().getCount() == 1;
            }
        });
        View row = rows.getAdapter().getView(0, null, rows);
        // The row title is match_apply_message formatted with the applicant's name, the same
        // string the detail page is checked against below.
        assertEquals(list.getString(R.string.match_apply_message, "Player"),
                ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        // Position 0 is passed straight, which assumes this list has no header rows.
        rows.performItemClick(row, 0, 0);
        MatchNotificationDetailActivity detail = Robolectric.buildActivity(MatchNotificationDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals(list.getString(R.string.match_apply_message, "Player"),
                ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        // Agreeing from the detail page must reach the server; status 2 is what the test then
        // waits for.
        detail.findViewById(R.id.bt_agree).performClick();
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((Match) BattleApi.getBattleDetail(host, matchId).getData()).getStatus() == 2;
            }
        });
        // After acceptance the match names the applicant as its opponent.
        assertEquals("Player", ((Match) BattleApi.getBattleDetail(host, matchId).getData()).getObjectName());

        // "Delete all" on the notices screen clears the match notices.
        list.onTopTitleClick((TopTitleView) list.findViewById(R.id.title_bar), null, 1);
        // bt_one confirms the delete-all dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_one).performClick();
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The looper is idled again each round, so the reloaded, empty list reaches the
                // adapter.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return rows.getAdapter().getCount() == 0;
            }
        });
    }

    @Test
    public void recordScreenRefusesAResultWithoutScore() throws Exception {
        // No one applies here: the test checks only the check the screen makes before sending
        // anything.
        String posterId = TestAccounts.login(host, "13800000025", "Poster").getUserId();
        String matchId = post(posterId, "Open", 2);
        // Only the subject score is filled in, and the object score is left empty.
        RecordResultActivity record = record(matchId);
        ((EditText) record.findViewById(R.id.et_record_subject)).setText("3");
        record.findViewById(R.id.btn_record).performClick();
        // The refusal shows match_record_tip as a toast.
        assertEquals(record.getString(R.string.match_record_tip), ShadowToast.getTextOfLatestToast());
        // Status 1 still shows nothing was sent to the server.
        assertEquals(1, ((Match) BattleApi.getBattleDetail(host, matchId).getData()).getStatus());
    }

    /**
     * Creates a match for the given user as subject (subjectType 0) and returns the id that
     * createBattle hands back as its data.
     */
    private String post(String userId, String theme, int type) {
        Match m = new Match();
        m.setTheme(theme);
        m.setType(type);
        m.setArea("Guangzhou"); // the default city, whose arena a user with no city is shown
        m.setSubjectType(0);
        m.setSubjectId(userId);
        // The match started two hours ago and ended one hour ago, so it is already over when a
        // result is recorded.
        m.setStartingTime(System.currentTimeMillis() - 2 * HOUR);
        m.setEndTime(System.currentTimeMillis() - HOUR);
        // Applying closed three hours ago, before the start; the tests still apply through the API
        // after this.
        m.setCloseTime(System.currentTimeMillis() - 3 * HOUR);
        return (String) BattleApi.createBattle(host, userId, m, null).getData();
    }

    /**
     * Starts RecordResultActivity the way the app does, with a Match fetched fresh from the
     * server, then builds the screen from the intent the host started.
     */
    private RecordResultActivity record(String matchId) {
        Match match = (Match) BattleApi.getBattleDetail(host, matchId).getData();
        RecordResultActivity.start(host, match);
        return Robolectric.buildActivity(RecordResultActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /**
     * Themes of the Match rows in the given tab, in adapter order, so a list can be compared with
     * its expected order as one string.
     */
    private static List<String> themes(MyMatchActivity page, String tab) throws Exception {
        List<String> themes = new ArrayList<String>();
        for (Object match : rows(page, tab, Match.class)) {
            themes.add(((Match) match).getTheme());
        }
        return themes;
    }

    /**
     * First waits until the tab's fragment exists and its list holds at least one item of the
     * type. It then copies those items in order, skipping headers and rows of other types.
     */
    private static List<Object> rows(final PageTabActivtyBase page, final String tab, final Class<?> type) throws Exception {
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The fragment can still be missing while the pager sets up, so that is checked
                // before its view is touched.
                return page.getSupportFragmentManager().findFragmentByTag(tab) != null
                        && count((ListView) page.getSupportFragmentManager().findFragmentByTag(tab).getView()
                        .findViewById(R.id.listview), type) > 0;
            }
        });
        ListAdapter adapter = ((ListView) page.getSupportFragmentManager().findFragmentByTag(tab).getView()
                .findViewById(R.id.listview)).getAdapter();
        List<Object> rows = new ArrayList<Object>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (type.isInstance(adapter.getItem(i))) rows.add(adapter.getItem(i));
        }
        return rows;
    }

    /**
     * Counts the items of the type. A list with no adapter yet counts 0 instead of throwing, so
     * polls can call this before the first load.
     */
    private static int count(ListView list, Class<?> type) {
        int n = 0;
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (type.isInstance(adapter.getItem(i))) n++;
        }
        return n;
    }

    /**
     * Returns the first item of the type, or null when there is none; unlike count(), it expects
     * the adapter to be set.
     */
    private static Object first(ListView list, Class<?> type) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (type.isInstance(adapter.getItem(i))) return adapter.getItem(i);
        }
        return null;
    }
}
