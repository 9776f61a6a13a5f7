package com.zebra.android.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zebra.android.bo.CircleScore;
import com.zebra.android.bo.Match;
import com.zebra.android.bo.RankDetail;
import com.zebra.android.bo.RankList;
import com.zebra.android.user.TestAccounts;
import com.zebra.paoyou.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.api.BattleApi;
import app.api.RankApi;
import standin.api.ApiServer;

/**
 * E5, E6, E8: my applied and posted matches; a recorded and confirmed result shows in the score
 * history and moves the rank list; the record screen refuses a result without a score.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchResultsTest {
    private static final long HOUR = 3600L * 1000;

    private Activity host;

    @Before
    public void setUp() {
        ApiServer.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        TestAccounts.loggedOut(host);
    }

    @After
    public void tearDown() throws Exception {
        TestAccounts.settle();
        ApiServer.stop();
    }

    @Test
    public void myMatchesListTheAppliedAndThePostedOnes() throws Exception {
        String posterId = TestAccounts.login(host, "13800000021", "Poster").getUserId();
        String applied = post(posterId, "Their badminton", 3);
        String playerId = TestAccounts.login(host, "13800000022", "Player").getUserId();
        post(playerId, "My football", 1);
        assertTrue(BattleApi.applyForBattle(host, applied, playerId, null).isSuccess());

        MyMatchActivity mine = Robolectric.buildActivity(MyMatchActivity.class).setup().get();
        assertEquals("[Their badminton]", themes(mine, "TAB_FIRST").toString());
        mine.findViewById(R.id.tv_second).performClick();
        assertEquals("[My football]", themes(mine, "TAB_SECOND").toString());
    }

    @Test
    public void aConfirmedResultShowsInTheScoreHistoryAndMovesTheRankList() throws Exception {
        String posterId = TestAccounts.login(host, "13800000023", "Poster").getUserId();
        String matchId = post(posterId, "Final", 2);
        String playerId = TestAccounts.login(host, "13800000024", "Player").getUserId();
        BattleApi.applyForBattle(host, matchId, playerId, null);
        TestAccounts.login(host, "13800000023", "Poster");
        assertTrue(BattleApi.agreeApply(host, 1, posterId, true).isSuccess());

        // The player records 5 : 2 for the opponent side on the record screen; the poster confirms.
        TestAccounts.login(host, "13800000024", "Player");
        RecordResultActivity record = record(matchId);
        ((EditText) record.findViewById(R.id.et_record_subject)).setText("2");
        ((EditText) record.findViewById(R.id.et_record_object)).setText("5");
        record.findViewById(R.id.btn_record).performClick();
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((Match) BattleApi.getBattleDetail(host, matchId).getData()).getStatus() == 3;
            }
        });
        TestAccounts.login(host, "13800000023", "Poster");
        assertTrue(BattleApi.updateResultStatus(host, 1, posterId, true).isSuccess());

        Intent intent = new Intent(host, ScoreDetailActivity.class).putExtra("subjectType", 0)
                .putExtra("subjectId", playerId).putExtra("battleType", 2).putExtra("scoreName", "Player");
        final ScoreDetailActivity scores = Robolectric.buildActivity(ScoreDetailActivity.class, intent).setup().get();
        final ListView list = scores.findViewById(R.id.listview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(list, CircleScore.class) == 1;
            }
        });
        assertEquals(3, ((CircleScore) first(list, CircleScore.class)).getScore());

        List<RankDetail> ranks = ((RankList) RankApi.getContestRankListForUser(host, playerId, 2, 0, 0, 0).getData()).getRankList();
        assertEquals(playerId, ranks.get(0).getObjectId());
        assertEquals(3, ranks.get(0).getScore());
    }

    @Test
    public void recordScreenRefusesAResultWithoutScore() throws Exception {
        String posterId = TestAccounts.login(host, "13800000025", "Poster").getUserId();
        String matchId = post(posterId, "Open", 2);
        RecordResultActivity record = record(matchId);
        ((EditText) record.findViewById(R.id.et_record_subject)).setText("3");
        record.findViewById(R.id.btn_record).performClick();
        assertEquals(record.getString(R.string.match_record_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((Match) BattleApi.getBattleDetail(host, matchId).getData()).getStatus());
    }

    private String post(String userId, String theme, int type) {
        Match m = new Match();
        m.setTheme(theme);
        m.setType(type);
        m.setArea("Shanghai");
        m.setSubjectType(0);
        m.setSubjectId(userId);
        m.setStartingTime(System.currentTimeMillis() - 2 * HOUR);
        m.setEndTime(System.currentTimeMillis() - HOUR);
        m.setCloseTime(System.currentTimeMillis() - 3 * HOUR);
        return (String) BattleApi.createBattle(host, userId, m, null).getData();
    }

    private RecordResultActivity record(String matchId) {
        Match match = (Match) BattleApi.getBattleDetail(host, matchId).getData();
        RecordResultActivity.start(host, match);
        return Robolectric.buildActivity(RecordResultActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private static List<String> themes(final MyMatchActivity page, final String tab) throws Exception {
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.getSupportFragmentManager().findFragmentByTag(tab) != null
                        && count((ListView) page.getSupportFragmentManager().findFragmentByTag(tab).getView()
                        .findViewById(R.id.listview), Match.class) > 0;
            }
        });
        ListAdapter adapter = ((ListView) page.getSupportFragmentManager().findFragmentByTag(tab).getView()
                .findViewById(R.id.listview)).getAdapter();
        List<String> themes = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Match) {
                themes.add(((Match) adapter.getItem(i)).getTheme());
            }
        }
        return themes;
    }

    private static int count(ListView list, Class<?> type) {
        int n = 0;
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (type.isInstance(adapter.getItem(i))) n++;
        }
        return n;
    }

    private static Object first(ListView list, Class<?> type) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (type.isInstance(adapter.getItem(i))) return adapter.getItem(i);
        }
        return null;
    }
}
