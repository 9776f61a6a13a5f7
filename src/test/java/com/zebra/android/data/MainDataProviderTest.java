/*
 * Checks two local stores. MovementDao keeps movement rows per owner id with a post status, and
 * InternationalCodeDb is a dialling-code database copied from the assets and searched by code or
 * by pinyin. The first test takes one movement from added to marked failed. The second copies the
 * database before reading from it, so copyDatabaseIfNeeded runs before isDatabaseReady and search.
 */
package com.zebra.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zebra.android.bo.ActivityObject;
import com.zebra.android.bo.Movement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** zebra.db behind MainContentProvider, reached through the ContentResolver as the DAOs do. */
@RunWith(RobolectricTestRunner.class)
public class MainDataProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void postedMovementIsListedForItsOwnerAndLeavesPostingWhenMarkedFailed() {
        Movement movement = new Movement();
        movement.setActivityId("tmp-1");
        movement.setTheme("Sunday run");
        // A newly added movement starts in POSTING status, as the read below shows.
        MovementDao.addMovement(context, "100", movement);

        List<Movement> mine = MovementDao.listMovements(context, "100");
        assertEquals(1, mine.size());
        assertEquals("Sunday run", mine.get(0).getTheme());
        assertEquals(ActivityObject.PostStatus.POSTING, mine.get(0).getPostStatus());
        // The owner id scopes the listing: the row added for owner 100 is not seen by owner 200.
        assertTrue(MovementDao.listMovements(context, "200").isEmpty());

        // The posting filter matches owner and POSTING status together.
        assertTrue(MovementDao.hasPostingMovement(context, "100"));
        assertFalse(MovementDao.hasPostingMovement(context, "200"));
        // markFailed moves the row from POSTING to FAILED, which drops it from the posting check
        // while getMovement still finds it.
        MovementDao.markFailed(context, "100", "tmp-1");
        assertFalse(MovementDao.hasPostingMovement(context, "100"));
        assertEquals(ActivityObject.PostStatus.FAILED,
                MovementDao.getMovement(context, "100", "tmp-1").getPostStatus());
    }

    @Test
    public void diallingCodesAreCopiedFromAssetsAndSearchedByCodeOrPinyin() {
        assertTrue(InternationalCodeDb.copyDatabaseIfNeeded(context));
        assertTrue(InternationalCodeDb.isDatabaseReady(context));

        List<InternationalCode> hongKong = InternationalCodeDb.search(context, "852");
        assertEquals(1, hongKong.size());
        assertEquals("Hong Kong", hongKong.get(0).getEnName());
        // A pinyin query can match several entries; this one must match four, and the full table
        // holds more than that.
        assertEquals(4, InternationalCodeDb.search(context, "zhongguo").size());
        assertTrue(InternationalCodeDb.getAll(context).size() > 4);
    }
}
