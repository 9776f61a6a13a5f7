/*
 * Exercises the search screens with Robolectric. Keywords pass from SearchActivity through
 * SearchHistoryActivity to SearchCompositeActivity, whose list is compared against what was
 * created through the APIs. The search history is read by building a fresh SearchHistoryActivity
 * each time, so each check reflects what was stored for the account logged in at that moment. One
 * test builds each result screen only through create(), so a second word can be typed while the
 * first search is still pending.
 */
package com.zebra.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zebra.android.movement.TestMovements;
import com.zebra.android.bo.CircleInfo;
import com.zebra.android.bo.City;
import com.zebra.android.bo.Movement;
import com.zebra.android.movement.MovementActivity;
import com.zebra.android.movement.MovementSearchActivity;
import com.zebra.android.bo.User;
import com.zebra.android.user.TestAccounts;
import com.zebra.android.user.UserSearchActivity;
import com.zebra.paoyou.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import app.api.CircleApi;
import app.data.session.Navigator;

/**
 * K1: a keyword typed in the search screens finds what was posted to the stand-in, and the search
 * history (HistoryStore) is kept per user, newest first, each word once, until cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTest {
    /**
     * Plain activity used as the Context for API calls and as the starter whose queued intents
     * build the search screens.
     */
    private Activity host;
    private String userId;

    /**
     * The rule runs around every test and around setUp.
     */
    @Rule public final ExternalResource standIn = TestAccounts.standIn();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        userId = TestAccounts.login(host, "13800000021", "Searcher").getUserId();
    }

    @Test
    public void aTypedKeywordFindsTheMovementAndCircleAndOpensTheMovement() throws Exception {
        // Two movements and one circle are created; only the movement and the circle share the
        // word "riverside", and each starts with a capital letter.
        TestMovements.post(host, userId, "Riverside run");
        TestMovements.post(host, userId, "Jazz night");
        CircleInfo circle = new CircleInfo();
        circle.setName("Riverside runners");
        circle.setCircleType(2);
        assertTrue(CircleApi.createCircle(host, userId, circle).isSuccess());

        // Search screen → the search box → type the word and press search.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The search box on SearchActivity starts the history screen, which is built from that
        // intent.
        search.findViewById(R.id.ll_search).performClick();
        SearchHistoryActivity history = Robolectric.buildActivity(SearchHistoryActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        // The word is typed in lower case, yet both capitalised names are found, so matching
        // ignores case.
        type(history, "riverside");
        final SearchCompositeActivity results = Robolectric.buildActivity(SearchCompositeActivity.class,
                shadowOf(history).getNextStartedActivity()).setup().get();
        final ListView list = results.findViewById(R.id.listview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return names(list).size() == 2;
            }
        });
        // Results are listed movements first, then circles.
        assertEquals(Arrays.asList("Riverside run", "Riverside runners"), names(list));

        // The movement opens its detail page.
        int row = names(list, Movement.class);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent opened = shadowOf(results).getNextStartedActivity();
        assertEquals(MovementActivity.class.getName(), opened.getComponent().getClassName());

        // A word that matches nothing shows the empty result.
        type(results, "volcano");
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 0
                        && results.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE;
            }
        });
        // The delete icon clears the word and keeps the screen.
        results.findViewById(R.id.iv_delete).performClick();
        assertEquals("", ((EditText) results.findViewById(R.id.et_search)).getText().toString());
        assertTrue(!results.isFinishing());

        // The words searched come back as the search screen's hot words.
        final GridView hot = Robolectric.buildActivity(SearchActivity.class).setup().get().findViewById(R.id.gridview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The grid must settle at exactly two words, both typed above. The first is
                // "riverside", although "volcano" was typed after it.
                return hot.getAdapter().getCount() == 2;
            }
        });
        assertEquals("riverside", hot.getAdapter().getItem(0));
    }

    @Test
    public void theHistoryIsPerUserNewestFirstEachWordOnceUntilCleared() throws Exception {
        // Each search is started, built and settled before the next one, so the history records
        // "run", "jazz", "run" in that order.
        for (String word : new String[] {"run", "jazz", "run"}) {
            SearchCompositeActivity.start(host, word);
            Robolectric.buildActivity(SearchCompositeActivity.class, shadowOf(host).getNextStartedActivity()).setup();
            TestAccounts.settle();
        }
        // The second "run" moves to the front and is not repeated, giving ["run", "jazz"].
        assertEquals(Arrays.asList("run", "jazz"), history());

        TestAccounts.login(host, "13800000022", "Other");
        // Another account sees an empty history.
        assertEquals(new ArrayList<String>(), history());

        TestAccounts.login(host, "13800000021", "Searcher");
        // Back on the first account its two words return, and the clear button has to empty both
        // the list and the stored history.
        SearchHistoryActivity screen = Robolectric.buildActivity(SearchHistoryActivity.class).setup().get();
        final ListView list = screen.findViewById(R.id.listview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        screen.findViewById(R.id.clear).performClick();
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 0;
            }
        });
        assertEquals(new ArrayList<String>(), history());
    }

    /**
     * On the user, all-results and movement search screens, a word typed while the search the
     * screen started still runs is the one searched. Each screen is only created: its first
     * search has not ended when the word is typed.
     */
    @Test
    public void aWordTypedWhileASearchStillRunsIsTheOneSearched() throws Exception {
        // The first two logins create two extra accounts for the user search to find, and the
        // third restores the searching account.
        TestAccounts.login(host, "13800000023", "Ann");
        TestAccounts.login(host, "13800000024", "Bob");
        TestAccounts.login(host, "13800000021", "Searcher");
        TestMovements.post(host, userId, "Riverside run");
        TestMovements.post(host, userId, "Jazz night");

        UserSearchActivity.start(host, "Ann", false);
        typedWhileSearching(Robolectric.buildActivity(UserSearchActivity.class,
                shadowOf(host).getNextStartedActivity()).create().get(), "Bob", Arrays.asList("Bob"));
        SearchCompositeActivity.start(host, "riverside");
        typedWhileSearching(Robolectric.buildActivity(SearchCompositeActivity.class,
                shadowOf(host).getNextStartedActivity()).create().get(), "jazz", Arrays.asList("Jazz night"));
        City shanghai = new City(); // the movement search looks in the user's city
        shanghai.setId(2);
        shanghai.setCityName("Shanghai");
        Navigator.getSession(host).setCity(shanghai);
        MovementSearchActivity.start(host, "riverside");
        typedWhileSearching(Robolectric.buildActivity(MovementSearchActivity.class,
                shadowOf(host).getNextStartedActivity()).create().get(), "jazz", Arrays.asList("Jazz night"));
    }

    /**
     * After the list first equals the expected names, the test lets pending work finish and runs
     * the main looper. The final assertion then shows that a late answer for the earlier word did
     * not overwrite the list.
     */
    private static void typedWhileSearching(Activity screen, String word, final List<String> found) throws Exception {
        type(screen, word);
        final ListView list = screen.findViewById(R.id.listview);
        TestAccounts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return names(list).equals(found);
            }
        });
        TestAccounts.settle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(found, names(list));
    }

    /** The words the history screen lists once it has loaded. */
    private List<String> history() throws Exception {
        // A new screen is built, then background work is settled and the looper idled, so its list
        // has loaded before it is read.
        SearchHistoryActivity screen = Robolectric.buildActivity(SearchHistoryActivity.class).setup().get();
        TestAccounts.settle();
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.listview)).getAdapter();
        List<String> words = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            words.add((String) adapter.getItem(i));
        }
        return words;
    }

    /**
     * Sets the text and fires the search editor action, which is how a keyboard's search key
     * reaches the screen.
     */
    private static void type(Activity screen, String word) {
        EditText edit = screen.findViewById(R.id.et_search);
        edit.setText(word);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The names of the movements, circles and users the result list holds, in order. */
    private static List<String> names(ListView list) {
        // Movements give their theme, circles their name and users their user name; any other row
        // type is skipped, and a missing adapter yields an empty list.
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Movement) {
                names.add(((Movement) item).getTheme());
            } else if (item instanceof CircleInfo) {
                names.add(((CircleInfo) item).getName());
            } else if (item instanceof User) {
                names.add(((User) item).getUserName());
            }
        }
        return names;
    }

    /**
     * Returns the index of the first item of the given type, or -1 if there is none.
     */
    private static int names(ListView list, Class<?> type) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (type.isInstance(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }
}
