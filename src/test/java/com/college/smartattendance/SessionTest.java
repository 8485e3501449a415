/*
 * Exercises the admin's attendance control screen: starting a session from the current position,
 * the live status, stopping after confirmation, and the countdown ending the session by itself.
 * The fixture signs in an admin, grants location, sets a fix and makes the geocoder shadow answer
 * one address, so a session should carry that place name. startSession presses the toggle, polls
 * until the screen has a session id, then adds one present teacher so completion counts can be
 * checked. Tests that call sheets also poll for the session's row, read through row, with the
 * expected status and place name.
 */
package com.college.smartattendance;

import static com.college.smartattendance.AdminTest.text;
import static com.college.smartattendance.TestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.location.Address;
import android.os.Looper;

import com.google.firebase.firestore.DocumentSnapshot;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaceGeocoder.class)
public class SessionTest {

    @Before
    public void adminAtAPlace() throws Exception {
        reset();
        user("ctl@college.example", "admin", "Asha");
        signIn("ctl@college.example");
        // Permission and a fix are set before any screen starts, so a session can take 28.6139,
        // 77.209 as the admin's position.
        grantLocation();
        fix(28.6139, 77.209);
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, "Connaught Place, New Delhi");
        PlaceGeocoder.places.add(address);
    }

    private AttendanceControlActivity startSession() throws Exception {
        AttendanceControlActivity activity = start(AttendanceControlActivity.class);
        activity.findViewById(R.id.btnToggle).performClick();
        // The start completes asynchronously, with the place lookup off the main thread, so the
        // test polls until sessionId is set instead of idling once.
        waitFor(() -> activity.sessionId != null);
        // One present teacher, so the live count and totalPresent should both read 1.
        put("admin_attendance_records/" + activity.sessionId + "/teachers/t1@college.example", "status", "PRESENT");
        return activity;
    }

    /**
     * Advances the main looper's clock by the span, running the delayed work that falls due within
     * it.
     */
    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void startWritesTheActiveSessionAndRuns() throws Exception {
        sheets();
        AttendanceControlActivity activity = startSession();
        String id = activity.sessionId;

        DocumentSnapshot session = read("admin_attendance_sessions/" + id);
        assertEquals("ACTIVE", session.getString("status"));
        assertEquals("ctl@college.example", session.getString("adminId"));
        // The session stores a 400 m radius, the admin's fix and the geocoded place name.
        assertEquals(400L, (long) session.getLong("radius"));
        assertEquals(28.6139, session.getDouble("adminLat"), 0);
        assertEquals(77.209, session.getDouble("adminLng"), 0);
        assertEquals("Connaught Place, New Delhi", session.getString("placeName"));
        // The geocoder must not be called on the main thread.
        assertFalse(PlaceGeocoder.callers.contains(Looper.getMainLooper().getThread()));
        assertNotNull(session.getString("startClock"));
        assertNotNull(session.getString("date"));
        // The row appears later than the store write, so it is polled through rowOrNull.
        waitFor(() -> rowOrNull(id, "ACTIVE") != null);
        assertEquals("Connaught Place, New Delhi", row("admin_attendance_sessions", id, "ACTIVE").getString("placeName"));

        // Five seconds into a 30-minute countdown the timer reads 29 minutes and 55 seconds, hence
        // the 29m prefix.
        idleFor(Duration.ofSeconds(5));
        assertEquals("\ud83d\udfe2 Attendance Running", text(activity, R.id.txtStatus));
        assertEquals("Present: 1", text(activity, R.id.txtLiveCount));
        assertTrue(text(activity, R.id.txtTimer).startsWith("\u23f3 29m "));
        assertFalse(text(activity, R.id.txtDate).equals("--"));

        // A second press while running only warns and keeps the same session id.
        activity.findViewById(R.id.btnToggle).performClick();
        assertEquals("\u26a0 Attendance already running", toast());
        assertEquals(id, activity.sessionId);
    }

    @Test
    public void twoQuickStartsMakeOneSession() throws Exception {
        // Two presses in a row, before the first lookup can return, must still give one session;
        // both presses start a lookup, so callers reaches 2.
        AttendanceControlActivity activity = start(AttendanceControlActivity.class);
        activity.findViewById(R.id.btnToggle).performClick();
        activity.findViewById(R.id.btnToggle).performClick();
        // Each lookup's thread ends once it has handed the session back to the main looper.
        waitFor(() -> PlaceGeocoder.callers.size() == 2
                && PlaceGeocoder.callers.stream().noneMatch(Thread::isAlive));
        // Runs what the lookups handed back to the main looper before the toasts are counted.
        idle();
        // Two "Starting Attendance..." toasts and one "Attendance started at".
        assertEquals(3, ShadowToast.shownToastCount());
    }

    /**
     * Turns row's exception into null so waitFor can keep polling until the row exists.
     */
    private static JSONObject rowOrNull(String id, String status) {
        try {
            return row("admin_attendance_sessions", id, status);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void confirmedStopByButtonBackOrUpCompletesAndCloses() throws Exception {
        // The same check runs for the stop button, Back and the Up arrow; all three ask first and
        // leave the screen open until confirmed.
        for (int way = 0; way < 3; way++) {
            AttendanceControlActivity activity = startSession();
            String id = activity.sessionId;
            if (way == 0) activity.findViewById(R.id.btnStop).performClick();
            if (way == 1) activity.onBackPressed();
            if (way == 2) shadowOf(activity).clickMenuItem(android.R.id.home);
            assertFalse(activity.isFinishing());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();

            DocumentSnapshot session = read("admin_attendance_sessions/" + id);
            assertEquals("COMPLETED", session.getString("status"));
            // Completion writes the number of present teachers, 1 here, along with the end time
            // and end clock.
            assertEquals(1L, (long) session.getLong("totalPresent"));
            assertNotNull(session.getLong("endTime"));
            assertNotNull(session.getString("endClock"));
            assertTrue(activity.isFinishing());
            idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void countdownRunOutCompletesPostsAndStaysOpen() throws Exception {
        sheets();
        AttendanceControlActivity activity = startSession();
        String id = activity.sessionId;

        // Running the looper for the full 30 minutes lets the countdown end the session without a
        // click.
        idleFor(Duration.ofMinutes(30));

        DocumentSnapshot session = read("admin_attendance_sessions/" + id);
        assertEquals("COMPLETED", session.getString("status"));
        assertEquals(1L, (long) session.getLong("totalPresent"));
        // Unlike a confirmed stop, the timeout leaves the screen open and returns it to not
        // started, clearing sessionId.
        assertFalse(activity.isFinishing());
        assertNull(activity.sessionId);
        assertEquals("\ud83d\udd34 Attendance Not Started", text(activity, R.id.txtStatus));
        // The completed row carries the same present count and place name as the session.
        waitFor(() -> rowOrNull(id, "COMPLETED") != null);
        JSONObject row = row("admin_attendance_sessions", id, "COMPLETED");
        assertEquals(1, row.getInt("totalPresent"));
        assertEquals("Connaught Place, New Delhi", row.getString("placeName"));
    }
}
