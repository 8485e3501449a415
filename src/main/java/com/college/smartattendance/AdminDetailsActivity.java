/*
 * Shows the signed-in admin's stored name, email and creation time, this device's Android id, a
 * one-second clock and the profile image saved by the dashboard under "admin_prefs". Three buttons
 * open the ID card, attendance control and teacher list screens. The ID card button builds its
 * extras by stripping the label prefixes from the text loadAdminData wrote. Until that
 * asynchronous load succeeds, it passes whatever text the labels hold.
 */
package com.college.smartattendance;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AdminDetailsActivity extends AppCompatActivity {

    FirebaseAuth auth;
    FirebaseFirestore db;

    // ================= PROFILE =================
    ImageView imgAdminProfile;

    // ================= BASIC INFO =================
    TextView txtAdminName;
    TextView txtAdminEmail;
    TextView txtAdminDevice;
    TextView txtAdminLocation;
    TextView txtAdminCreated;

    // ================= CARD =================
    TextView txtName;
    TextView txtEmail;
    TextView txtRole;
    TextView txtDevice;

    /**
     * Updated once a second by startLiveClock.
     */
    TextView txtDateTime;   // Live date-time

    // ================= BUTTONS =================
    Button btnGenerateAdminCard;
    Button btnTakeAttendance;
    Button btnViewTeacherList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_details);

        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Admin Details");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();

        // ===== PROFILE =====
        imgAdminProfile = findViewById(R.id.imgAdminProfile);

        // ===== BASIC INFO =====
        txtAdminName = findViewById(R.id.txtAdminName);
        txtAdminEmail = findViewById(R.id.txtAdminEmail);
        txtAdminDevice = findViewById(R.id.txtAdminDevice);
        txtAdminLocation = findViewById(R.id.txtAdminLocation);
        txtAdminCreated = findViewById(R.id.txtAdminCreated);

        // ===== CARD =====
        txtName = findViewById(R.id.txtName);
        txtEmail = findViewById(R.id.txtEmail);
        txtRole = findViewById(R.id.txtRole);
        txtDevice = findViewById(R.id.txtDevice);
        txtDateTime = findViewById(R.id.txtDateTime);

        // ===== BUTTONS =====
        btnGenerateAdminCard = findViewById(R.id.btnGenerateAdminCard);
        btnTakeAttendance = findViewById(R.id.btnTakeAttendance);
        btnViewTeacherList = findViewById(R.id.btnViewTeacherList);

        // Load admin data
        loadAdminData();

        // Load admin profile image
        loadProfileImage();

        // Start live clock
        startLiveClock();

        // ===== BUTTON ACTIONS =====

        // Generate Admin ID Card
        btnGenerateAdminCard.setOnClickListener(v -> {

             Intent intent = new Intent(
                     AdminDetailsActivity.this,
                     GenerateIDCardActivity.class
             );
            // getUid is null when no one is signed in, and that null is passed through as the
            // extra.
            intent.putExtra("uid", FirebaseAuth.getInstance().getUid());
            // replace removes every match, not only a leading one. "Name: X" gives "X", while a
            // label never filled by loadAdminData is passed as it stands.
            intent.putExtra("name", txtAdminName.getText().toString().replace("Name: ", ""));
            intent.putExtra("email", txtAdminEmail.getText().toString().replace("Email: ", ""));
            intent.putExtra("role", "admin");
            // This value is the ANDROID_ID written into the label by loadAdminData, not one read
            // again here.
            intent.putExtra("deviceId", txtAdminDevice.getText().toString().replace("Device ID: ", ""));
            startActivity(intent);
        });


        btnTakeAttendance.setOnClickListener(v -> {
             Intent intent = new Intent(
                     AdminDetailsActivity.this,
                     AttendanceControlActivity.class
             );
             startActivity(intent);
        });


        btnViewTeacherList.setOnClickListener(v -> {
             Intent intent = new Intent(
                     AdminDetailsActivity.this,
                     AdminTeacherListActivity.class
             );
             startActivity(intent);
        });

    }

    // ======================================================
    // ===================== LOAD ADMIN DATA =================
    // ======================================================

    private void loadAdminData() {

        // Without a user the labels keep their layout text, which the ID card button would then
        // pass on.
        if (auth.getCurrentUser() == null) {
            Toast.makeText(this, "User not logged in", Toast.LENGTH_SHORT).show();
            return;
        }

        db.collection("users")
                .document(auth.getCurrentUser().getUid())
                .get()
                .addOnSuccessListener(doc -> {

                    // A missing document stops here, so none of the labels, including the device
                    // id, get filled.
                    if (!doc.exists()) {
                        Toast.makeText(this, "Admin data not found", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String name = doc.getString("name");
                    String email = doc.getString("email");
                    Long created = doc.getLong("createdAt");

                    // A null field leaves that label as it was rather than showing "null".
                    if (name != null)
                        txtAdminName.setText("Name: " + name);

                    if (email != null)
                        txtAdminEmail.setText("Email: " + email);

                    // Device ID
                    String deviceId = Settings.Secure.getString(
                            getContentResolver(),
                            Settings.Secure.ANDROID_ID
                    );

                    // The id comes from this device's secure settings, not from Firestore. It is
                    // still written only after the document loads, so a failed read leaves it
                    // unset.
                    txtAdminDevice.setText("Device ID: " + deviceId);

                    // Location
                    txtAdminLocation.setText("Location: Enabled");

                    // Created Date
                    if (created != null) {
                        // createdAt is read as epoch milliseconds, because Date(long) takes
                        // milliseconds.
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "dd MMM yyyy, hh:mm a",
                                Locale.getDefault()
                        );

                        String date =
                                sdf.format(new Date(created));

                        txtAdminCreated.setText(
                                "Created At: " + date);
                    } else {
                        txtAdminCreated.setText(
                                "Created At: Not available");

                        Toast.makeText(
                                this,
                                "Created time not found",
                                Toast.LENGTH_SHORT
                        ).show();
                    }

                })
                .addOnFailureListener(e ->
                        Toast.makeText(this,
                                "Failed to load admin data",
                                Toast.LENGTH_SHORT).show()
                );
    }

    // ======================================================
    // ===================== LIVE CLOCK ======================
    // ======================================================

    private void startLiveClock() {

        // Ticks every second on the main thread. Like the dashboard clock, it stops once the
        // activity is destroyed.
        Handler handler = new Handler();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                if (isDestroyed()) return;

                SimpleDateFormat sdf =
                        new SimpleDateFormat(
                                "dd MMM yyyy, hh:mm:ss a",
                                Locale.getDefault());

                String currentTime = sdf.format(new Date());

                txtDateTime.setText(currentTime);

                handler.postDelayed(this, 1000);
            }
        };

        // The first tick runs as soon as the main thread is free, and each tick schedules the next
        // one second later.
        handler.post(runnable);
    }

    // ======================================================
    // ==================== PROFILE IMAGE ====================
    // ======================================================

    private void loadProfileImage() {

        // Reads the key that AdminDashboardActivity.saveAdminImageUri writes. Unlike the
        // dashboard's loader, a failure here keeps the saved string.
        SharedPreferences sp =
                getSharedPreferences("admin_prefs", MODE_PRIVATE);

        String uriStr = sp.getString("admin_profile_image", null);

        if (uriStr != null) {
            try {
                Uri uri = Uri.parse(uriStr);
                imgAdminProfile.setImageURI(uri);
            } catch (Exception e) {
                imgAdminProfile.setImageResource(R.drawable.teacher_logo);
            }
        } else {
            imgAdminProfile.setImageResource(R.drawable.teacher_logo);
        }
    }

    // BACK BUTTON (Toolbar)
    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow finishes this screen and returns to whichever activity opened it.
        finish();
        return true;
    }

}
