/*
 * Runs an admin attendance session. Starting checks location permission, reads the last known
 * location, looks up a place name off the main thread, then stores an ACTIVE session document in
 * Firestore and posts the same data as JSON to a script URL. While a session runs, a 30-minute
 * countdown, a one-second clock and a five-second count of the session's teacher records update
 * the screen. Every stop path cancels those callbacks, counts the teacher records and merges
 * COMPLETED, end time and count into the session. A non-null sessionId is the shared "running"
 * flag that each entry point checks.
 */
package com.college.smartattendance;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AttendanceControlActivity extends AppCompatActivity {

    /* ====================== UI ====================== */
    TextView txtStatus, txtTimer, txtLiveCount, txtDate;
    Button btnStart, btnStop;

    /* ====================== FIREBASE & LOCATION ====================== */
    FirebaseFirestore db;
    FusedLocationProviderClient locationClient;

    /* ====================== TIMERS ====================== */
    CountDownTimer timer;
    /**
     * Created along with the activity on the main thread, so its posts run on the main looper,
     * where the clock may touch views.
     */
    Handler clockHandler = new Handler();
    Handler presentHandler = new Handler();
    Runnable presentRunnable;

    /* ====================== SESSION DATA ====================== */
    String sessionId = null;
    /**
     * Start values are kept in fields so the countdown stop path can rebuild the full record for
     * the sheet.
     */
    long startTimeValue;
    String dateValue;
    String startClockValue;

    /**
     * 30 × 60 × 1000 = 1,800,000 ms; the product fits in an int before it is widened to long.
     */
    static final long SESSION_DURATION = 30 * 60 * 1000;

    /**
     * Set from the location fix before any session is created; the 0.0 defaults are only seen
     * before the first successful fix.
     */
    double adminLat = 0.0, adminLng = 0.0;
    /**
     * Stays "--" until geocoding gives a line, becomes "Unknown" if the lookup throws, and keeps
     * its previous value if no address comes back.
     */
    String placeName = "--";

    /* ====================== GOOGLE SHEET API ====================== */
    private static final String GOOGLE_SCRIPT_URL = System.getProperty("smartattendance.scriptUrl",
            "https://script.google.com/macros/s/YOUR_SCRIPT_ID/exec");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_control);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Attendance Control");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        txtStatus = findViewById(R.id.txtStatus);
        txtTimer = findViewById(R.id.txtTimer);
        txtLiveCount = findViewById(R.id.txtLiveCount);
        txtDate = findViewById(R.id.txtDate);
        // The start button is the layout view with id btnToggle.
        btnStart = findViewById(R.id.btnToggle);
        btnStop = findViewById(R.id.btnStop);

        db = FirebaseFirestore.getInstance();
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        btnStart.setOnClickListener(v -> {
            Toast.makeText(this, "Starting Attendance...", Toast.LENGTH_SHORT).show();
            startAttendance();
        });
        btnStop.setOnClickListener(v -> {
            Toast.makeText(this, "Stop button clicked", Toast.LENGTH_SHORT).show();
            confirmStop();
        });

        // Initial state is idle: start enabled, stop disabled, placeholders in the text views.
        resetUI();
    }

    @Override
    public void onBackPressed() {
        // With a session running, back only shows a confirmation; the activity stays unless the
        // user confirms, which stops the session and then finishes.
        if (sessionId != null) {
            new AlertDialog.Builder(this)
                    .setTitle("⚠ Attendance Running")
                    .setMessage("Attendance session is currently running.\n\n"
                            + "If you go back, attendance will STOP.\n\n"
                            + "Do you want to continue?")
                    .setPositiveButton("Yes, Stop & Exit", (d, w) -> {
                        Toast.makeText(this, "Stopping Attendance...",
                                Toast.LENGTH_SHORT).show();
                        stopAttendanceAndExit();
                    })
                    .setNegativeButton("No", null)
                    .show();
        } else {
            // No session, so the normal back behaviour applies.
            super.onBackPressed();
        }
    }

    private void stopAttendanceAndExit() {

        // Guard so a second confirmation after the session is cleared does nothing.
        if (sessionId == null) return;

        // The countdown, clock and polling are cancelled before the async stop, so no tick or refresh
        // touches the UI while the stop is in flight.
        if (timer != null) timer.cancel();
        presentHandler.removeCallbacks(presentRunnable);
        clockHandler.removeCallbacksAndMessages(null);

        // End time and clock are taken at the tap, before the network round trips, so the stored
        // end reflects when stop was requested.
        String endClock = new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                .format(new Date());
        long endTime = System.currentTimeMillis();

        db.collection("admin_attendance_records")
                .document(sessionId)
                .collection("teachers")
                .get()
                .addOnSuccessListener(query -> {

                    // The present count is the number of documents in the session's teachers
                    // subcollection.
                    int totalPresent = query.size();

                    Map<String, Object> update = new HashMap<>();
                    update.put("status", "COMPLETED");
                    update.put("endTime", endTime);
                    update.put("endClock", endClock);
                    update.put("totalPresent", totalPresent);

                    // Merge keeps the start fields written at creation and adds only the end
                    // fields.
                    db.collection("admin_attendance_sessions")
                            .document(sessionId)
                            .set(update, SetOptions.merge())
                            .addOnSuccessListener(v -> {

                                Toast.makeText(this,
                                        "Attendance Stopped\nTotal Present: " + totalPresent,
                                        Toast.LENGTH_LONG).show();

                                // The running flag is cleared only after the write succeeds; the
                                // activity then closes.
                                sessionId = null;
                                resetUI();

                                finish();
                            })
                            .addOnFailureListener(e ->
                                    Toast.makeText(this,
                                            "Error saving stop data",
                                            Toast.LENGTH_SHORT).show());
                });
    }

    /* ====================== START ATTENDANCE ====================== */

    private void startAttendance() {
        if (sessionId != null) {
            Toast.makeText(this, "⚠ Attendance already running", Toast.LENGTH_SHORT).show();
            return;
        }
        fetchLocationAndStartSession();
    }

    private void fetchLocationAndStartSession() {

        // Permission is only checked here, not requested; without it the start ends with a toast
        // and no session.
        if (ActivityCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            Toast.makeText(this,
                    "Location permission required",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The last known location can be null when the device has no cached fix, which ends the
        // start attempt.
        locationClient.getLastLocation()
                .addOnSuccessListener(location -> {

                    if (location == null) {
                        Toast.makeText(this,
                                "Unable to get location",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    adminLat = location.getLatitude();
                    adminLng = location.getLongitude();

                    // The lookup blocks, so it runs off the main thread; the session is created
                    // back on it.
                    new Thread(() -> {
                        try {
                            Geocoder geocoder =
                                    new Geocoder(this, Locale.getDefault());
                            List<Address> list =
                                    geocoder.getFromLocation(adminLat, adminLng, 1);

                            // Only the first address line of the single requested result is used
                            // as the place name.
                            if (!list.isEmpty()) {
                                placeName = list.get(0).getAddressLine(0);
                            }

                        } catch (Exception e) {
                            placeName = "Unknown";
                        }

                        // Session creation is posted back to the main thread because it updates
                        // views and starts handlers that need that thread.
                        runOnUiThread(this::createAttendanceSession);
                    }).start();
                });
    }

    /* ====================== SEND TO GOOGLE SHEET ====================== */

    private void sendAdminSessionToGoogleSheet(Map<String, Object> data) {

        // Network calls run on a separate thread because Android rejects them on the main thread.
        new Thread(() -> {
            try {
                URL url = new URL(GOOGLE_SCRIPT_URL);
                HttpURLConnection conn =
                        (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                JSONObject payload = new JSONObject();
                payload.put("collection", "admin_attendance_sessions");
                // The body has the shape {"collection": "admin_attendance_sessions", "data":
                // {...the session map...}}.
                payload.put("data", new JSONObject(data));

                try (OutputStream os = conn.getOutputStream()) {
                    // getBytes() uses the platform default charset, UTF-8 on Android.
                    os.write(payload.toString().getBytes());
                }

                // Reading the response code makes the request complete; the response body is not
                // read, and any exception is ignored so the attendance flow does not depend on
                // this post.
                conn.getResponseCode();
                conn.disconnect();

            } catch (Exception ignored) { }
        }).start();
    }

    /* ====================== CREATE + SEND START DATA ====================== */

    private void createAttendanceSession() {

        // A second start tapped before the first location answer arrives finds this session here.
        if (sessionId != null) return;

        // The id is the current epoch milliseconds as a string, e.g. 1000 ms gives "1000";
        // startTimeValue is read separately and may differ by a millisecond.
        sessionId = String.valueOf(System.currentTimeMillis());
        startTimeValue = System.currentTimeMillis();

        dateValue = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date());

        startClockValue = new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                .format(new Date());

        Map<String, Object> data = new HashMap<>();
        data.put("sessionId", sessionId);
        data.put("adminId", FirebaseAuth.getInstance().getUid());
        data.put("status", "ACTIVE");
        data.put("startTime", startTimeValue);
        data.put("startClock", startClockValue);
        data.put("date", dateValue);
        // A fixed radius value is stored with every session alongside the admin's coordinates.
        data.put("radius", 400);
        data.put("adminLat", adminLat);
        data.put("adminLng", adminLng);
        data.put("placeName", placeName);

        db.collection("admin_attendance_sessions")
                .document(sessionId)
                .set(data)
                .addOnSuccessListener(v -> {

                    // The sheet gets the start data only after Firestore has accepted the session.
                    sendAdminSessionToGoogleSheet(data);

                    // Buttons switch first, then the countdown, the clock and the polling begin,
                    // all tied to the sessionId just stored.
                    setRunningUI();
                    startTimer();
                    startClock();
                    startLivePresentCounter();

                    Toast.makeText(this,
                            "Attendance started at\n" + placeName,
                            Toast.LENGTH_SHORT).show();
                })
                .addOnFailureListener(e -> {
                    // No session was stored, so none is running and start is offered again.
                    sessionId = null;
                    Toast.makeText(this,
                            "Failed to start attendance: " + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                });
    }

    /* ====================== STOP ====================== */

    private void confirmStop() {
        // Stop does nothing when no session is running; confirming goes through the same
        // stop-and-exit path as back and up.
        if (sessionId == null) return;
        new AlertDialog.Builder(this)
                .setTitle("Stop Attendance")
                .setMessage("Do you want to stop attendance?")
                .setPositiveButton("Yes", (d, w) -> {
                    Toast.makeText(this, "Stopping Attendance...", Toast.LENGTH_SHORT).show();
                    stopAttendanceAndExit();
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * Reached only when the countdown finishes; unlike the exit path it also posts the completed
     * record to the sheet and leaves the activity open.
     */
    private void stopAttendance() {

        if (sessionId == null) return;
        // Cancels the countdown, clock and polling before the async work, matching the exit path.
        if (timer != null) timer.cancel();
        presentHandler.removeCallbacks(presentRunnable);
        clockHandler.removeCallbacksAndMessages(null);

        long endTime = System.currentTimeMillis();
        String endClock = new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                .format(new Date());

        db.collection("admin_attendance_records")
                .document(sessionId)
                .collection("teachers")
                .get()
                .addOnSuccessListener(query -> {

                    int totalPresent = query.size();

                    Map<String, Object> update = new HashMap<>();
                    update.put("status", "COMPLETED");
                    update.put("endTime", endTime);
                    update.put("endClock", endClock);
                    update.put("totalPresent", totalPresent);

                    db.collection("admin_attendance_sessions")
                            .document(sessionId)
                            .set(update, SetOptions.merge())
                            .addOnSuccessListener(v -> {

                                // The final record joins the start fields kept since creation with
                                // the end values just computed.
                                Map<String, Object> finalData = new HashMap<>();
                                finalData.put("sessionId", sessionId);
                                finalData.put("adminId", FirebaseAuth.getInstance().getUid());
                                finalData.put("adminLat", adminLat);
                                finalData.put("adminLng", adminLng);
                                finalData.put("placeName", placeName);
                                finalData.put("date", dateValue);
                                finalData.put("startTime", startTimeValue);
                                finalData.put("startClock", startClockValue);
                                finalData.put("endTime", endTime);
                                finalData.put("endClock", endClock);
                                finalData.put("status", "COMPLETED");
                                finalData.put("totalPresent", totalPresent);

                                sendAdminSessionToGoogleSheet(finalData);

                                Toast.makeText(this,
                                        "Attendance Stopped\nTotal Present: "+ totalPresent,
                                        Toast.LENGTH_LONG).show();

                                // Clearing the flag lets the poll stop rescheduling and lets start
                                // be used again.
                                sessionId = null;
                                resetUI();
                            });
                });
    }

    /* ====================== TIMERS & UI ====================== */

    private void startTimer() {
        // Ticks once a second for SESSION_DURATION; when it ends, the session is stopped
        // automatically.
        timer = new CountDownTimer(SESSION_DURATION, 1000) {
            @Override public void onTick(long ms) {
                // Example: ms = 1,745,000 gives 1,745,000 / 60,000 = 29 minutes and (1,745 % 60) =
                // 5 seconds, shown as "29m 5s".
                txtTimer.setText("⏳ " + (ms / 60000) + "m " + ((ms / 1000) % 60) + "s");
            }
            // After the full 30 minutes, stopAttendance completes the session without asking the
            // user.
            @Override public void onFinish() { stopAttendance(); }
        }.start();
    }

    private void startClock() {
        // A zero delay shows the time at once; the runnable then reposts itself each second until
        // removeCallbacksAndMessages(null) clears it.
        clockHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                txtDate.setText(
                        new SimpleDateFormat("EEEE, dd MMM yyyy HH:mm:ss",Locale.getDefault())
                                .format(new Date()));
                clockHandler.postDelayed(this, 1000);
            }
        }, 0);
    }

    // Polls the number of present teachers every 5 seconds while a session is active
    private void startLivePresentCounter() {
        presentRunnable = new Runnable() {
            @Override public void run() {
                // Once the session is cleared, the runnable returns without posting again, which
                // ends the loop.
                if (sessionId == null) return;
                db.collection("admin_attendance_records")
                        .document(sessionId)
                        .collection("teachers")
                        .get()
                        .addOnSuccessListener(queryDocumentSnapshots -> {
                            int count = queryDocumentSnapshots.size();
                            txtLiveCount.setText("Present: " + count);
                        });
                // The next poll is scheduled without waiting for this query, so queries start
                // every five seconds whether or not the previous one has answered.
                presentHandler.postDelayed(this, 5000);
            }
        };
        // The first count is requested immediately instead of after five seconds.
        presentHandler.post(presentRunnable);
    }

    /**
     * While running, only stop is enabled, so start cannot be tapped again from the screen.
     */
    private void setRunningUI() {
        txtStatus.setText("🟢 Attendance Running");
        btnStart.setEnabled(false);
        btnStop.setEnabled(true);
    }

    /**
     * Returns every view to its idle text and makes start the only usable button.
     */
    private void resetUI() {
        txtStatus.setText("🔴 Attendance Not Started");
        txtTimer.setText("--");
        txtDate.setText("--");
        txtLiveCount.setText("Present: 0");
        btnStart.setEnabled(true);
        btnStop.setEnabled(false);
    }

    @Override
    public boolean onSupportNavigateUp() {

        // The toolbar up arrow follows the same confirm-then-stop rule as the back button.
        if (sessionId != null) {
            new AlertDialog.Builder(this)
                    .setTitle("⚠ Attendance Running")
                    .setMessage("Attendance session is currently running.\n\n"
                            + "If you go back, attendance will STOP.\n\n"
                            + "Do you want to continue?")
                    .setPositiveButton("Yes, Stop & Exit", (d, w) -> {
                        Toast.makeText(this, "Stopping Attendance...",
                                Toast.LENGTH_SHORT).show();
                        stopAttendanceAndExit();
                    })
                    .setNegativeButton("No", null)
                    .show();
        } else {
            finish();
        }
        // Returning true marks the up action as handled, including when only the dialog was shown.
        return true;
    }
}
