package com.zebra.android.movement;

import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementTicket;

import java.util.ArrayList;
import java.util.Collections;

import app.api.ActivityApi;

/** Test helper: a free movement in Shanghai, open for sign-up, posted through the app's ActivityApi. */
public final class TestMovements {
    private TestMovements() {
    }

    /** Posts it as the user and returns its id. */
    public static String post(Context context, String userId, String theme) {
        Movement m = new Movement();
        m.setTheme(theme);
        m.setArea("Shanghai");
        m.setAddress("People's Square 1");
        m.setActivityClassId(2);
        // One day in milliseconds, 24 × 3600 × 1000 = 86,400,000. The long literal keeps the sums
        // below in long arithmetic.
        long day = 24L * 3600 * 1000;
        m.setStartingTime(System.currentTimeMillis() + 2 * day);
        m.setEndTime(System.currentTimeMillis() + 2 * day + 3600 * 1000);
        // Sign-up closes one day from now, which is before the start two days out, so the movement
        // is still open for sign-up while the test runs.
        m.setCloseTime(System.currentTimeMillis() + day);
        m.setCurrencyType(2);
        m.setTickets(new ArrayList<MovementTicket>(Collections.singletonList(new MovementTicket("Ticket", 0, 0, 1, ""))));
        String id = (String) ActivityApi.addActivity(context, userId, m).getData();
        assertNotNull(id);
        return id;
    }
}
