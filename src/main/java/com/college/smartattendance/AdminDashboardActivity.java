/*
 * Runs the admin home screen and links to the other admin screens. onCreate finds the views, then
 * fills the greeting from the signed-in user's Firestore document and starts a one-second clock.
 * It shows the location permission state and the last known coordinates, with a place name from
 * reverse geocoding on a background thread. A profile image picked through the document picker is
 * stored as a URI string under the "admin_prefs" key that AdminDetailsActivity also reads. The
 * back button, the toolbar up arrow and logout all go to WelcomeActivity and clear the task.
 */
package com.college.smartattendance;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AdminDashboardActivity extends AppCompatActivity {

    FirebaseAuth auth;
    FirebaseFirestore db;
    FusedLocationProviderClient locationClient;

    ImageView imgAdminProfile;

    TextView txtAdminLatLng, txtAdminPlace;
    TextView txtPermLocation, txtPermInternet;
    TextView txtGreeting, txtDateTime;

    Button btnAddTeacher, btnViewReport, btnUploadAdminImage, btnViewAdminDetails, btnRefreshLocation;
    Button btnTakeAttendance;

    // Image Picker
    ActivityResultLauncher<String[]> imagePickerLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_dashboard);

        // Toolbar (for Back / Logout)
        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Admin Dashboard");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        // Profile
        imgAdminProfile = findViewById(R.id.imgAdminProfile);

        // Header
        txtGreeting = findViewById(R.id.txtGreeting);
        txtDateTime = findViewById(R.id.txtDateTime);

        // Location
        txtAdminLatLng = findViewById(R.id.txtAdminLatLng);
        txtAdminPlace = findViewById(R.id.txtAdminPlace);

        // Permission
        txtPermLocation = findViewById(R.id.txtPermLocation);
        txtPermInternet = findViewById(R.id.txtPermInternet);

        // Buttons
        btnAddTeacher = findViewById(R.id.btnAddTeacher);
        btnViewReport = findViewById(R.id.btnViewReport);
        btnUploadAdminImage = findViewById(R.id.btnUploadAdminImage);
        btnViewAdminDetails = findViewById(R.id.btnViewAdminDetails);
        btnRefreshLocation = findViewById(R.id.btnRefreshLocation);
        // The lambda reads imagePickerLauncher when clicked, not now. The field is assigned later
        // in this same onCreate, before any click can arrive.
        btnUploadAdminImage.setOnClickListener(v ->
                imagePickerLauncher.launch(new String[]{"image/*"})
        );
        // Back does not simply finish. It goes through goToWelcome, which clears the task, so the
        // user cannot step back into this screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goToWelcome();
            }
        });

        // Load admin name
        loadAdminName();

        // Start live date & time
        startLiveDateTime();

        // Update permission status
        updatePermissions();

        // Auto refresh location on open
        refreshLocation();

        // Load saved admin profile image
        loadSavedAdminImage();
        btnTakeAttendance = findViewById(R.id.btnTakeAttendance);
        btnTakeAttendance.setOnClickListener(v -> {

            Toast.makeText(
                    this,
                    "Opening Attendance Control...",
                    Toast.LENGTH_SHORT
            ).show();

            Intent i = new Intent(
                    AdminDashboardActivity.this,
                    AttendanceControlActivity.class
            );

            startActivity(i);
        });

        // Register image picker
        imagePickerLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.OpenDocument(),
                        uri -> {
                            // A null uri means the picker was cancelled, and the current image is
                            // kept.
                            if (uri != null) {
                                try {
                                    // Permanent permission, which a document picker offers
                                    getContentResolver().takePersistableUriPermission(
                                            uri,
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    );

                                    // Saved only after the persistable grant succeeds, so a URI
                                    // that cannot be kept is never stored. If the grant throws,
                                    // the catch shows the default logo and leaves any older saved
                                    // URI unchanged.
                                    saveAdminImageUri(uri);
                                    imgAdminProfile.setImageURI(uri);

                                } catch (Exception e) {
                                    imgAdminProfile.setImageResource(R.drawable.teacher_logo);
                                }
                            }
                        }
                );


        // View Admin Details
        btnViewAdminDetails.setOnClickListener(v -> {
            startActivity(new Intent(this, AdminDetailsActivity.class));
        });

        // Refresh Location Button
        btnRefreshLocation.setOnClickListener(v -> {
            Toast.makeText(this, "Refreshing Location...", Toast.LENGTH_SHORT).show();
            refreshLocation();
        });

        // Add Teacher
        btnAddTeacher.setOnClickListener(v -> {
            Toast.makeText(this, "Opening Add Teacher Page...", Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(this, AddTeacherActivity.class);
            startActivity(intent);
        });
        // View Report
        btnViewReport.setOnClickListener(v -> {
            Toast.makeText(this, "Opening Attendance Report...", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, AdminReportActivity.class));
        });

    }

    // ================= IMAGE STORE =================

    private void saveAdminImageUri(Uri uri) {
        // Same prefs file and key that loadSavedAdminImage and
        // AdminDetailsActivity.loadProfileImage read. apply writes in the background, so the call
        // returns at once.
        SharedPreferences sp =
                getSharedPreferences("admin_prefs", MODE_PRIVATE);

        sp.edit()
                .putString("admin_profile_image", uri.toString())
                .apply();
    }

    private void loadSavedAdminImage() {

        SharedPreferences sp =
                getSharedPreferences("admin_prefs", MODE_PRIVATE);

        // Null means no image was ever saved, which falls through to the default logo.
        String uriStr = sp.getString("admin_profile_image", null);

        if (uriStr != null) {
            try {
                Uri uri = Uri.parse(uriStr);
                imgAdminProfile.setImageURI(uri);
            } catch (Exception e) {
                // Old invalid URI clear karo
                sp.edit().remove("admin_profile_image").apply();
                imgAdminProfile.setImageResource(R.drawable.teacher_logo);
            }
        } else {
            imgAdminProfile.setImageResource(R.drawable.teacher_logo);
        }
    }


    // ================= LOAD ADMIN NAME =================

    private void loadAdminName() {

        // With no signed-in user there is no document to read, so the generic greeting is shown at
        // once.
        if (auth.getCurrentUser() == null) {
            txtGreeting.setText("Hi Admin \ud83d\udc4b");
            return;
        }

        db.collection("users")
                .document(auth.getCurrentUser().getUid())
                .get()
                .addOnSuccessListener(doc -> {

                    // A missing document or name field gives null, and an empty name counts the
                    // same, so both show "Admin".
                    String name = doc.getString("name");
                    if (name == null || name.isEmpty()) name = "Admin";

                    txtGreeting.setText("Hi " + name + " \ud83d\udc4b");
                })
                .addOnFailureListener(e -> {
                    txtGreeting.setText("Hi Admin \ud83d\udc4b");
                });
    }

    // ================= LIVE DATE & TIME =================

    private void startLiveDateTime() {

        // The handler is bound to the main looper, so the text updates run on the UI thread. The
        // posts stop once the activity is destroyed.
        final android.os.Handler handler = new android.os.Handler();

        // The first post runs as soon as the main thread is free. Each run then schedules itself
        // again one second later.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) return;
                // A new formatter is built on each tick with the current default locale, so the
                // weekday and month names follow it.
                SimpleDateFormat sdf =
                        new SimpleDateFormat("EEEE, dd MMM yyyy | hh:mm:ss a", Locale.getDefault());

                String time = sdf.format(new Date());
                txtDateTime.setText(time);

                handler.postDelayed(this, 1000);
            }
        });
    }

    // ================= PERMISSION STATUS =================

    private void updatePermissions() {

        txtPermInternet.setText("\ud83c\udf10 Internet: \u2705 Granted");

        // Only fine location is tested, so a grant of coarse location alone shows as not granted.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED) {

            txtPermLocation.setText("\ud83d\udccd Location: \u2705 Granted");

        } else {
            txtPermLocation.setText("\ud83d\udccd Location: \u274c Not Granted");
        }
    }

    // ================= AUTO / MANUAL LOCATION =================

    private void refreshLocation() {

        // The permission is only checked and never requested here. Without it, the labels keep
        // their last text.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) {

            Toast.makeText(this,
                    "\u26a0 Location permission required",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // getLastLocation returns a cached fix, not a new one.
        locationClient.getLastLocation()
                .addOnSuccessListener(loc -> {

                    // No cached fix gives null, and then neither label changes.
                    if (loc == null) return;

                    double lat = loc.getLatitude();
                    double lng = loc.getLongitude();

                    txtAdminLatLng.setText(
                            "Lat: " + lat + " , Lng: " + lng);

                    // The coordinates are shown first on the main thread, and the place name
                    // arrives later from this worker thread.
                    new Thread(() -> {
                        try {
                            Geocoder geocoder =
                                    new Geocoder(this, Locale.getDefault());

                            // Geocoder does a blocking lookup, so it runs off the main thread, and can
                            // throw IOException without a network; errors leave the place text unchanged.
                            List<Address> list =
                                    geocoder.getFromLocation(lat, lng, 1);

                            // At most one result is asked for, so only the first address is used,
                            // and an empty list leaves the place label unchanged.
                            if (list != null && !list.isEmpty()) {

                                Address a = list.get(0);

                                // A missing locality or admin area shows as "-".
                                runOnUiThread(() -> txtAdminPlace.setText(
                                        "Place: " +
                                                (a.getLocality() != null ? a.getLocality() : "-") +
                                                ", " +
                                                (a.getAdminArea() != null ? a.getAdminArea() : "-")
                                ));
                            }

                        } catch (Exception ignored) {}
                    }).start();
                });
    }

    // ================= ADD TEACHER =================

    private void showAddTeacherDialog() {

        EditText edt = new EditText(this);
        edt.setHint("teacher@college.example");

        new AlertDialog.Builder(this)
                .setTitle("Add Teacher")
                .setView(edt)
                .setPositiveButton("Add", (d, w) -> {

                    String email = edt.getText().toString().trim();

                    if (!email.endsWith("@college.example")) {
                        Toast.makeText(this,
                                "Only @college.example email allowed",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Map<String, Object> data = new HashMap<>();
                    data.put("email", email);
                    data.put("adminId", auth.getUid());
                    data.put("createdAt", System.currentTimeMillis());

                    db.collection("approved_teachers").add(data);

                    Toast.makeText(this,
                            "Teacher added successfully \ud83d\udc68\u200d\ud83c\udfeb",
                            Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
    // ===== Toolbar Menu =====
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the menu that holds action_logout.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The up arrow enabled in onCreate lands here and acts like back, not like going to a
        // parent screen.
        if (id == android.R.id.home) {
            // Back Arrow
            goToWelcome();
            return true;
        }

        if (id == R.id.action_logout) {
            // Signing out before navigating means WelcomeActivity starts with no current user.
            FirebaseAuth.getInstance().signOut();
            goToWelcome();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    private void goToWelcome() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, leaving WelcomeActivity as
        // the only one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
