/*
 * Lets a signed-in teacher mark attendance for the active session opened by the admin who approved
 * them, after location, approval and device authentication checks. onCreate wires the views,
 * starts location updates that keep teacherLat/teacherLng current, and attaches a Firestore
 * listener that fills the active* session fields and enables the mark button. Pressing mark opens
 * a biometric-or-credential prompt. A biometric result goes through the approval and distance
 * checks straight to saveAttendance. A device-credential result adds a selfie that is scaled,
 * watermarked and posted as Base64 JSON to a script endpoint before saveAttendanceWithSelfie
 * writes the same kind of record to both the teacher-side and admin-side collections.
 */
package com.college.smartattendance;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class TeacherAttendanceActivity extends AppCompatActivity {



    /**
     * View references looked up once in onCreate; the location, session and save callbacks write
     * their results into txtStatus and txtLocationName.
     */
    TextView txtStatus, txtAdminInfo;
    TextView txtLocationName;

    Button btnMark, btnRefresh;

    FusedLocationProviderClient locationClient;

    FirebaseFirestore db;
    FirebaseAuth auth;

    /**
     * Start empty and are replaced from the user document in loadMyAdminInfo, with null if that
     * document lacks the field; they go into the watermark, the upload JSON and both saved
     * records.
     */
    String teacherName = "";
    String teacherEmail = "";
    Button btnViewAttendance;


    /**
     * A value of exactly 0.0 means no fix yet: the mark handler refuses while either coordinate is
     * zero. Only non-mock fixes overwrite these.
     */
    double teacherLat = 0.0;
    double teacherLng = 0.0;
    /**
     * Kept so the same callback can be removed before re-registering and in onPause; being
     * non-null also tells onResume that updates were started once.
     */
    private LocationCallback locationCallback;

    // ACTIVE SESSION DATA
    String activeAdminId = null;
    /**
     * Null until the session listener sees an ACTIVE session; the mark handler refuses while it is
     * null, and the listener compares new ids against it to decide whether to announce a session.
     */
    String activeSessionId = null;

    /**
     * Defaults used until a session document supplies adminLat, adminLng and radius; a session
     * without a radius field is checked against 400 meters.
     */
    double activeAdminLat = 0.0;
    double activeAdminLng = 0.0;
    int activeRadius = 400;


    /**
     * Live query registration, removed in onDestroy so snapshots stop reaching a finished
     * activity.
     */
    ListenerRegistration sessionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or those lookups return null.
        setContentView(R.layout.activity_teacher_attendance);

        // The camera app may be in front while this activity is recreated; the photo's place stays.
        if (savedInstanceState != null) photoUri = savedInstanceState.getParcelable("photoUri");

        // TOOLBAR SETUP
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Teacher Attendance");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // back button
        }

        txtStatus = findViewById(R.id.txtStatus);
        txtAdminInfo = findViewById(R.id.txtAdminInfo);
        btnMark = findViewById(R.id.btnMarkAttendance);
        btnRefresh = findViewById(R.id.btnRefresh);
        btnViewAttendance = findViewById(R.id.btnViewAttendance);

        db = FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();

        locationClient = LocationServices.getFusedLocationProviderClient(this);


        // The user-document read is asynchronous, so its results arrive after the next line sets
        // the placeholder text and replace it.
        loadMyAdminInfo();
        txtAdminInfo.setText("Checking approval...");
        // Assigned before location updates start, so the callback always finds this view.
        txtLocationName = findViewById(R.id.txtLocationName);
        startLocationUpdates();
        // Refresh re-registers the callback; startLocationUpdates removes the previous one first,
        // so repeated taps do not stack callbacks.
        btnRefresh.setOnClickListener(v -> {
            Toast.makeText(TeacherAttendanceActivity.this,
                    "Refreshing location...",
                    Toast.LENGTH_SHORT).show();
            startLocationUpdates();
        });

        btnViewAttendance.setOnClickListener(v -> {
            Intent intent = new Intent(TeacherAttendanceActivity.this,
                    ViewTeacherAttendanceActivity.class);
            startActivity(intent);
        });
        // Session state arrives through this listener; until its first snapshot activeSessionId
        // stays null and marking is refused.
        listenForActiveSession();
        // Marking needs both a known active session and a location fix; only then does the
        // authentication prompt open.
        btnMark.setOnClickListener(v -> {
            Toast.makeText(
                    TeacherAttendanceActivity.this,
                    "Checking attendance session...",
                    Toast.LENGTH_SHORT
            ).show();

            // The button can still be tapped before the first snapshot arrives, so the null
            // session is checked here as well.
            if (activeSessionId == null) {
                txtStatus.setText("❌ No Active Session");
                Toast.makeText(
                        TeacherAttendanceActivity.this,
                        "No active attendance session",
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }

            // Either coordinate being exactly zero counts as no fix, because both start at 0.0 and
            // only a location callback changes them.
            if (teacherLat == 0.0 || teacherLng == 0.0) {
                txtStatus.setText("⚠ Please refresh location first");
                Toast.makeText(
                        TeacherAttendanceActivity.this,
                        "Please refresh location first",
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }

            // 🔥 Biometric shuru karo
            authenticateAndMark();
        });
    }

    /**
     * Read once when the class loads: the system property wins if set, otherwise the literal
     * default is used.
     */
    private static final String GOOGLE_SCRIPT_URL = System.getProperty("smartattendance.scriptUrl",
            "https://script.google.com/macros/s/YOUR_SCRIPT_DEPLOYMENT_ID/exec");


    /**
     * Request code matched in onActivityResult to recognise the camera's reply.
     */
    private static final int SELFIE_REQUEST = 200;
    /**
     * The camera writes the full-size photo to the file behind photoUri; photoUri is saved and
     * restored with the instance state.
     */
    private File photoFile;
    private Uri photoUri;
    private Uri selfieUri;

    /**
     * Each call creates the channel on Android 8.0 and later, where a notification needs one, and
     * then posts under a fixed id.
     */
    private void showLocalNotification(String title, String message) {

        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String channelId = "attendance_channel";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Attendance Notifications",
                    NotificationManager.IMPORTANCE_HIGH
            );

            manager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(this, TeacherAttendanceActivity.class);

        // FLAG_IMMUTABLE is required on Android 12 and later; FLAG_UPDATE_CURRENT reuses the same
        // request code 0, so each tap reopens this activity.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT |
                                PendingIntent.FLAG_IMMUTABLE
                );

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        // The fixed id 1001 means each new session notification replaces the previous one rather
        // than stacking.
        manager.notify(1001, builder.build());
    }

    /**
     * Without fine-location permission this only asks for it and returns;
     * onRequestPermissionsResult calls back in here once request code 100 is granted.
     */
    private void startLocationUpdates() {

        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    100
            );

            return;
        }

        // Asks for a high-accuracy fix about every 5 seconds, accepting one as often as every 3
        // seconds when available.
        LocationRequest locationRequest = LocationRequest.create();

        locationRequest.setInterval(5000);        // every 5 second
        locationRequest.setFastestInterval(3000);

        locationRequest.setPriority(
                LocationRequest.PRIORITY_HIGH_ACCURACY
        );

        // Removing the earlier callback first keeps exactly one callback registered however many
        // times refresh is pressed.
        if (locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }

        locationCallback = new LocationCallback() {

            @Override
            public void onLocationResult(LocationResult locationResult) {

                if (locationResult == null) return;

                // A result can hold a batch of fixes; only the newest is used.
                Location location = locationResult.getLastLocation();

                if (location != null) {

                    // 🔥 FAKE / PROXY GPS PROTECTION
                    if (location.isFromMockProvider()) {
                        txtStatus.setText("❌ Fake GPS Detected!");
                        Toast.makeText(
                                TeacherAttendanceActivity.this,
                                "Proxy / Fake GPS not allowed!",
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    // Only fixes not flagged as mock by the system reach here; a mock fix returns
                    // early and leaves the earlier coordinates unchanged.
                    teacherLat = location.getLatitude();
                    teacherLng = location.getLongitude();

                    txtLocationName.setText(
                            "Latitude: " + teacherLat +
                                    "\nLongitude: " + teacherLng +
                                    "\n\n✔ Auto Updated"
                    );
                }
            }
        };

        // With a null looper the callback runs on the calling thread's looper, here the main
        // thread, so the callback can update views directly.
        locationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                null
        );
    }

    /**
     * Two chained reads: users/{uid} supplies the name, email and approving admin id, then
     * admins/{adminId} supplies what the label shows. A failed read has no listener, so the label
     * stays at "Checking approval...".
     */
    private void loadMyAdminInfo() {

        String teacherUid = auth.getUid();

        db.collection("users")
                .document(teacherUid)
                .get()
                .addOnSuccessListener(userDoc -> {

                    if (userDoc.exists()) {

                        teacherName = userDoc.getString("name");
                        teacherEmail = userDoc.getString("email");

                        // A missing approvedByAdminId field is treated as not approved and ends
                        // the chain.
                        String adminId = userDoc.getString("approvedByAdminId");

                        if (adminId == null) {
                            txtAdminInfo.setText("Not approved");
                            return;
                        }

                        db.collection("admins").document(adminId).get()
                                .addOnSuccessListener(adminDoc -> {

                                    String name = adminDoc.getString("name");
                                    String email = adminDoc.getString("email");

                                    // String concatenation turns a missing admin name or email
                                    // into the text "null".
                                    txtAdminInfo.setText("👤 " + name + "\n📧 " + email);
                                });
                    }
                });
    }

    /**
     * Reads the teacher's approving admin once, then keeps a live query on
     * admin_attendance_sessions for documents whose status is ACTIVE and whose adminId is that
     * admin. Every change to the matching set re-runs the snapshot handler on the main thread.
     */
    private void listenForActiveSession() {

        String teacherUid = auth.getUid();

        // 1. Pehle teacher ka admin pata karo
        db.collection("users")
                .document(teacherUid)
                .get()
                .addOnSuccessListener(userDoc -> {

                    String myAdminId = userDoc.getString("approvedByAdminId");

                    // Without an approving admin no query is attached, so sessionListener stays
                    // null and the button stays disabled.
                    if (myAdminId == null) {
                        txtStatus.setText("❌ Not Approved By Any Admin");
                        btnMark.setEnabled(false);
                        return;
                    }

                    // 2. SIRF is admin ka active session dekho
                    sessionListener = db.collection("admin_attendance_sessions")
                            .whereEqualTo("status", "ACTIVE")
                            .whereEqualTo("adminId", myAdminId)
                            .addSnapshotListener((value, error) -> {

                                // On an error the status shows the message, and the active* fields
                                // and button keep their last state.
                                if (error != null) {
                                    txtStatus.setText("⚠ Session check failed: " + error.getMessage());
                                    return;
                                }

                                if (value != null && !value.isEmpty()) {

                                    // Each matching document overwrites the active* fields in
                                    // turn, so with several active sessions the last one in the
                                    // snapshot is used.
                                    for (DocumentSnapshot doc : value.getDocuments()) {

                                        activeAdminId = doc.getString("adminId");
                                        // Later updates of the same session announce nothing new.
                                        boolean started = !Objects.equals(doc.getString("sessionId"), activeSessionId);
                                        activeSessionId = doc.getString("sessionId");

                                        // getDouble and getLong return null for a missing field,
                                        // in which case the earlier value or the default is kept.
                                        Double latObj = doc.getDouble("adminLat");
                                        Double lngObj = doc.getDouble("adminLng");
                                        Long radiusObj = doc.getLong("radius");

                                        if (radiusObj != null) {
                                            activeRadius = radiusObj.intValue();
                                        }

                                        if (latObj != null) {
                                            activeAdminLat = latObj;
                                        }

                                        if (lngObj != null) {
                                            activeAdminLng = lngObj;
                                        }
                                        // A session without startClock shows "Started At: null".
                                        String startClock = doc.getString("startClock");

                                        txtStatus.setText(
                                                "🟢 Session ACTIVE\nStarted At: " + startClock
                                        );
                                        btnMark.setEnabled(true);

                                        // The status text and button are refreshed on every
                                        // snapshot; only the notification and toast are skipped
                                        // for an already-seen session.
                                        if (!started) continue;

                                        showLocalNotification(
                                                "🟢 Attendance Session Started",
                                                "Tap to mark your attendance now"
                                        );

                                        Toast.makeText(
                                                TeacherAttendanceActivity.this,
                                                "Attendance Session Started!",
                                                Toast.LENGTH_SHORT
                                        ).show();
                                    }

                                } else {

                                    // The active* fields are not cleared here; the disabled button
                                    // is what stops a mark against the ended session.
                                    txtStatus.setText("❌ Attendance NOT ACTIVE");
                                    btnMark.setEnabled(false);
                                }
                            });

                });
    }

    /**
     * Location updates are removed separately in onPause; this only detaches the Firestore
     * listener.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (sessionListener != null) {
            sessionListener.remove();
        }
    }

    /**
     * Approval means admins/{adminId}/approved_teachers/{uid} exists; only then does the distance
     * check run. A failed read has no listener and changes nothing on screen.
     */
    private void checkApprovalAndMark(String adminId, String sessionId, double adminLat, double adminLng, int radius) {

        String teacherUid = auth.getUid();

        db.collection("admins")
                .document(adminId)
                .collection("approved_teachers")
                .document(teacherUid)
                .get()
                .addOnSuccessListener(doc -> {

                    if (!doc.exists()) {

                        txtStatus.setText("❌ Not approved by admin");
                        Toast.makeText(this,
                                "You are not approved by admin!",
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    // Approved hai → distance check karo
                    checkDistanceAndSave(adminId, sessionId, adminLat, adminLng, radius);

                });
    }

    /**
     * distanceBetween writes the distance in meters into results[0]. Example: with radius 400, a
     * distance of 399.7 passes and is shown as 399 because the int cast truncates, while 400.2 is
     * rejected.
     */
    private void checkDistanceAndSave(String adminId, String sessionId, double adminLat, double adminLng, int radius) {

        float[] results = new float[1];

        Location.distanceBetween(
                adminLat,
                adminLng,
                teacherLat,
                teacherLng,
                results
        );

        float distanceInMeters = results[0];

        // Allowed area radius (from the session)
        if (distanceInMeters <= radius) {

            txtStatus.setText("✅ Inside Allowed Area (" + (int) distanceInMeters + "m)");

            saveAttendance(adminId, sessionId);

        } else {

            txtStatus.setText(
                    "❌ Outside Allowed Area\n" +
                            "Distance: " + (int) distanceInMeters + "m\n" +
                            "Allowed: " + radius + "m"
            );

            Toast.makeText(this,
                    "You are outside " + radius + " meter radius!",
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Marking needs a strong biometric or the device PIN, pattern or password. When neither is set
     * up, this stops with a toast before any prompt opens.
     */
    private void authenticateAndMark() {

        BiometricManager biometricManager = BiometricManager.from(this);

        if (biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG |
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                != BiometricManager.BIOMETRIC_SUCCESS) {

            Toast.makeText(this,
                    "Fingerprint not available on this device",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The main-thread executor lets the callbacks touch views and start the next Firestore
        // calls directly.
        BiometricPrompt biometricPrompt = new BiometricPrompt(
                this,
                ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {

                    // The result type picks the path: a biometric result marks directly, and any
                    // other successful type, such as the device credential, goes through the
                    // selfie path. The active* values are read at this moment, not when the button
                    // was pressed.
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);

                        // 🔥 Fingerprint detect karo
                        if (result.getAuthenticationType()
                                == BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC) {

                            // Fingerprint → seedha attendance mark
                            checkApprovalAndMark(

                                    activeAdminId,
                                    activeSessionId,
                                    activeAdminLat,
                                    activeAdminLng,
                                    activeRadius

                            );



                        } else {

                            // PIN → radius + camera flow

                            checkApprovalAndRadiusBeforeCamera(

                                    activeAdminId,
                                    activeSessionId,
                                    activeAdminLat,
                                    activeAdminLng,
                                    activeRadius

                            );
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {

                        Toast.makeText(
                                TeacherAttendanceActivity.this,
                                "Fingerprint not matched",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
        );

        // With DEVICE_CREDENTIAL allowed, the prompt must not set a negative button, so none is
        // set here.
        BiometricPrompt.PromptInfo promptInfo =
                new BiometricPrompt.PromptInfo.Builder()

                        .setTitle("Verify Fingerprint")

                        .setSubtitle("Authenticate to mark attendance")

                        .setAllowedAuthenticators(
                                BiometricManager.Authenticators.BIOMETRIC_STRONG |
                                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
                        )

                        .build();

        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Runs the same approval read and distance check as the biometric path, but on success opens
     * the camera instead of saving; both checks run again once the selfie has been uploaded.
     */
    private void checkApprovalAndRadiusBeforeCamera(
            String adminId,
            String sessionId,
            double adminLat,
            double adminLng,
            int radius) {

        String teacherUid = auth.getUid();

        db.collection("admins")
                .document(adminId)
                .collection("approved_teachers")
                .document(teacherUid)
                .get()
                .addOnSuccessListener(doc -> {

                    // A missing approval document stops the flow before any photo is taken.
                    if (!doc.exists()) {

                        txtStatus.setText("❌ Not approved by admin");

                        Toast.makeText(
                                this,
                                "You are not approved by admin!",
                                Toast.LENGTH_LONG
                        ).show();

                        return;
                    }

                    float[] results = new float[1];

                    Location.distanceBetween(
                            adminLat,
                            adminLng,
                            teacherLat,
                            teacherLng,
                            results
                    );

                    // Example: radius 400 and distance 412.9 give "Outside Allowed Area" and no
                    // camera.
                    float distanceInMeters = results[0];

                    if (distanceInMeters <= radius) {

                        txtStatus.setText(
                                "✅ Inside Allowed Area (" + (int)distanceInMeters + "m)"
                        );

                        // 🔥 SELFIE CAMERA OPEN
                        openCameraForSelfie();

                    } else {

                        txtStatus.setText("❌ Outside Allowed Area");

                        Toast.makeText(
                                this,
                                "You are outside " + radius + " meter radius!",
                                Toast.LENGTH_LONG
                        ).show();
                    }

                });
    }
    /**
     * Creates an empty temp .jpg in the app's external files directory and hands the camera a
     * content URI for it. Any exception here, such as a file or provider problem, ends in a toast
     * with no photo.
     */
    private void openCameraForSelfie() {

        try {

            photoFile = File.createTempFile(
                    "attendance_",
                    ".jpg",
                    getExternalFilesDir(null)
            );

            // The authority packageName + ".provider" must match a FileProvider declared in the
            // manifest, or getUriForFile throws.
            photoUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".provider",
                    photoFile
            );

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // With EXTRA_OUTPUT the camera writes the full image to photoUri, so the result is
            // read from that URI rather than from the returned intent.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

            // Lets the camera app write to the content URI it was given.
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            startActivityForResult(cameraIntent, SELFIE_REQUEST);

        } catch (Exception e) {

            e.printStackTrace();

            Toast.makeText(
                    this,
                    "Camera Error!",
                    Toast.LENGTH_LONG
            ).show();
        }
    }
    /**
     * Only a successful selfie capture is processed; a cancelled capture returns silently.
     * photoUri may have been restored from the saved state if the activity was recreated
     * meanwhile.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SELFIE_REQUEST && resultCode == RESULT_OK) {

            try {

                Bitmap bitmap;

                // ImageDecoder exists from Android 9; older versions use the MediaStore helper.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                    ImageDecoder.Source source =
                            ImageDecoder.createSource(getContentResolver(), photoUri);

                    bitmap = ImageDecoder.decodeBitmap(source);

                } else {

                    bitmap = MediaStore.Images.Media.getBitmap(
                            getContentResolver(),
                            photoUri
                    );
                }

                // 🔥 Image size small karo, keeping its shape; the longer side becomes 800
                float scale = 800f / Math.max(bitmap.getWidth(), bitmap.getHeight());
                bitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale),
                        true
                );

                // 🔥 Watermark add karo, after scaling so the text keeps its size
                bitmap = addWatermark(bitmap);

                // Upload and the later approval, distance and save steps continue from here off
                // the main thread.
                sendAttendanceWithImage(bitmap);

            } catch (Exception e) {

                e.printStackTrace();

                Toast.makeText(
                        this,
                        "Image Processing Failed!",
                        Toast.LENGTH_LONG
                ).show();
            }
        }
    }

    /**
     * Compresses to JPEG at quality 25, trading quality for a smaller upload. NO_WRAP keeps the
     * Base64 text on one line so it fits in a JSON string.
     */
    private String convertToBase64(Bitmap bitmap) throws Exception {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.JPEG, 25, byteArrayOutputStream);

        byte[] imageBytes = byteArrayOutputStream.toByteArray();

        return Base64.encodeToString(imageBytes, Base64.NO_WRAP);
    }
    /**
     * Draws the text on a mutable ARGB_8888 copy, since a Canvas needs a mutable bitmap; the
     * bitmap passed in is left untouched.
     */
    private Bitmap addWatermark(Bitmap original) {

        Bitmap result = original.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(result);

        android.graphics.Paint paint = new android.graphics.Paint();

        paint.setColor(android.graphics.Color.WHITE);
        // Size is in pixels of the image; it stays readable because the image was already scaled
        // to a longer side of 800.
        paint.setTextSize(28);
        paint.setShadowLayer(5f, 0f, 0f, android.graphics.Color.BLACK);

        // The watermark time comes from the device clock in the default time zone, not from the
        // server.
        String timeStamp = new SimpleDateFormat(
                "HH:mm:ss",
                Locale.getDefault()
        ).format(new Date());

        // A null name, email or session id appears as the text "null".
        String watermark =
                "Name: " + teacherName +
                        "\nEmail: " + teacherEmail +
                        "\nSession: " + activeSessionId +
                        "\nTime: " + timeStamp +
                        "\nLat: " + teacherLat +
                        "\nLng: " + teacherLng;

        int x = 20;
        // Example: on an 800-pixel-tall image the first baseline is at y=580 and each following
        // line is drawn 45 pixels lower.
        int y = result.getHeight() - 220;

        for (String line : watermark.split("\n")) {

            canvas.drawText(line, x, y, paint);
            y += 45;
        }

        return result;
    }
    /**
     * Network I/O runs on a new background thread, since Android forbids it on the main thread,
     * and every UI step is posted back with runOnUiThread. The reply must be JSON with a non-empty
     * selfieUrl, after which the approval, distance and save steps run on the UI thread.
     */
    private void sendAttendanceWithImage(Bitmap bitmap) {

        new Thread(() -> {

            try {

                runOnUiThread(() -> {
                    Toast.makeText(
                            this,
                            "Uploading Selfie...",
                            Toast.LENGTH_SHORT
                    ).show();
                });

                // Compression and encoding happen on the worker thread so the UI is not blocked.
                String base64Image = convertToBase64(bitmap);

                URL url = new URL(GOOGLE_SCRIPT_URL);

                HttpURLConnection conn =
                        (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");

                conn.setRequestProperty(
                        "Content-Type",
                        "application/json"
                );

                // Connecting and reading each give up after 20 seconds with an exception, which
                // the catch below turns into a toast.
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);

                conn.setDoOutput(true);

                JSONObject main = new JSONObject();

                // The body is {"collection": "teacher_attendance", "data": {...}}; the endpoint's
                // reply decides whether marking continues.
                main.put("collection", "teacher_attendance");

                JSONObject data = new JSONObject();

                data.put("teacherName", teacherName);
                data.put("teacherEmail", teacherEmail);
                data.put("sessionId", activeSessionId);

                // time and fileName each read the clock separately, so they can differ by a few
                // milliseconds.
                data.put("time", System.currentTimeMillis());

                data.put("lat", teacherLat);
                data.put("lng", teacherLng);

                data.put("authType", "PIN_OR_FACE");
                data.put(
                        "fileName",
                        "attendance_" + System.currentTimeMillis() + ".jpg"
                );
                data.put("base64Image", base64Image);

                main.put("data", data);

                OutputStream os = conn.getOutputStream();

                // String.getBytes uses the platform default charset, which is UTF-8 on Android.
                os.write(main.toString().getBytes());

                os.close();
                // getResponseCode completes the request and reads the status line.
                int responseCode = conn.getResponseCode();

                InputStream is;

                // A 2xx status reads the normal body; any other status reads the error body. If
                // there is no error body the stream is null, the read below throws, and the catch
                // shows a toast.
                if (responseCode >= 200 && responseCode < 300) {

                    is = conn.getInputStream();

                } else {

                    is = conn.getErrorStream();
                }

                ByteArrayOutputStream buffer =
                        new ByteArrayOutputStream();

                byte[] temp = new byte[1024];
                int read;

                while ((read = is.read(temp)) != -1) {

                    buffer.write(temp, 0, read);
                }

                is.close();

                // Decoded with the default charset, matching the encoding of the request.
                String response =
                        new String(buffer.toByteArray());

                Log.d("SCRIPT_RESPONSE", response);
                Log.d("SCRIPT_CODE", String.valueOf(responseCode));

                conn.disconnect();

                // A reply that is not JSON throws here and ends in the catch's toast.
                JSONObject jsonObject =
                        new JSONObject(response);

                // optString gives "" for a missing key and the text "null" for a JSON null, so the
                // check below covers both.
                String selfieUrl =
                        jsonObject.optString("selfieUrl");

                if (selfieUrl == null ||
                        selfieUrl.equals("") ||
                        selfieUrl.equals("null")) {

                    Log.e("UPLOAD_ERROR", "Server response: " + response);

                    runOnUiThread(() -> {

                        Toast.makeText(
                                this,
                                "Upload failed: " + response,
                                Toast.LENGTH_LONG
                        ).show();
                    });

                    return;
                }

                // The save continues with the active* values as they are when the upload finishes,
                // on the main thread.
                runOnUiThread(() -> {

                    checkApprovalAndMarkWithImage(

                            activeAdminId,
                            activeSessionId,
                            activeAdminLat,
                            activeAdminLng,
                            activeRadius,
                            selfieUrl

                    );
                });

            } catch (Exception e) {

                e.printStackTrace();

                // Any failure in building, sending or parsing the request ends here, and no
                // attendance is saved.
                runOnUiThread(() -> Toast.makeText(
                        this,
                        "Upload failed: " + e.getMessage(),
                        Toast.LENGTH_LONG
                ).show());
            }

        }).start();
    }

    /**
     * Repeats the approval read after the upload so the record is saved only if the teacher is
     * still approved; the selfie URL is passed along unchanged.
     */
    private void checkApprovalAndMarkWithImage(
            String adminId,
            String sessionId,
            double adminLat,
            double adminLng,
            int radius,
            String selfieUrl) {

        String teacherUid = auth.getUid();

        db.collection("admins")
                .document(adminId)
                .collection("approved_teachers")
                .document(teacherUid)
                .get()
                .addOnSuccessListener(doc -> {

                    if (!doc.exists()) {

                        txtStatus.setText("❌ Not approved by admin");

                        Toast.makeText(
                                this,
                                "You are not approved by admin!",
                                Toast.LENGTH_LONG
                        ).show();

                        return;
                    }

                    checkDistanceAndSaveWithImage(
                            adminId,
                            sessionId,
                            adminLat,
                            adminLng,
                            radius,
                            selfieUrl
                    );
                });
    }
    /**
     * Measures against the current teacherLat/teacherLng, which may have changed while the camera
     * was open, since onResume restarts location updates.
     */
    private void checkDistanceAndSaveWithImage(
            String adminId,
            String sessionId,
            double adminLat,
            double adminLng,
            int radius,
            String selfieUrl) {

        float[] results = new float[1];

        Location.distanceBetween(
                adminLat,
                adminLng,
                teacherLat,
                teacherLng,
                results
        );

        float distanceInMeters = results[0];

        // Same inclusive radius rule as the biometric path; on success the status text is set
        // later by saveAttendanceWithSelfie.
        if (distanceInMeters <= radius) {

            saveAttendanceWithSelfie(
                    adminId,
                    sessionId,
                    selfieUrl
            );

        } else {

            txtStatus.setText("❌ Outside Allowed Area");

            Toast.makeText(
                    this,
                    "You are outside allowed attendance area!",
                    Toast.LENGTH_LONG
            ).show();
        }
    }
    /**
     * Reads the teacher-side record first and writes both copies only when none exists for this
     * session. Date, time and markedAt are taken before the read, so they reflect when the save
     * began.
     */
    private void saveAttendanceWithSelfie(
            String adminId,
            String sessionId,
            String selfieUrl) {

        String teacherUid = auth.getUid();

        if (teacherUid == null) {
            txtStatus.setText("❌ User not logged in");
            return;
        }

        // Both date and time come from the device clock in the default time zone.
        String today = new SimpleDateFormat(
                "yyyy-MM-dd",
                Locale.getDefault()
        ).format(new Date());

        String timeClock = new SimpleDateFormat(
                "HH:mm:ss",
                Locale.getDefault()
        ).format(new Date());

        long currentTime = System.currentTimeMillis();

        // The document id is the session id, so each teacher has at most one record per session,
        // and its existence means already marked.
        db.collection("teacher_attendance_records")
                .document(teacherUid)
                .collection("sessions")
                .document(sessionId)
                .get()
                .addOnSuccessListener(existingDoc -> {

                    if (existingDoc.exists()) {

                        txtStatus.setText("⚠ Attendance Already Marked");

                        Toast.makeText(
                                this,
                                "You have already marked attendance",
                                Toast.LENGTH_LONG
                        ).show();

                        return;
                    }

                    Map<String, Object> data = new HashMap<>();

                    data.put("adminId", adminId);
                    data.put("sessionId", sessionId);
                    data.put("teacherId", teacherUid);
                    data.put("teacherName", teacherName);
                    data.put("teacherEmail", teacherEmail);
                    // ANDROID_ID is a device identifier; on Android 8.0 and later it also differs
                    // per app-signing key and user.
                    data.put("deviceId", getMyDeviceId());

                    data.put("date", today);
                    data.put("time", timeClock);
                    data.put("markedAt", currentTime);

                    data.put("lat", teacherLat);
                    data.put("lng", teacherLng);

                    data.put("status", "PRESENT");

                    // The same label is sent in the upload JSON, so the script and Firestore
                    // entries match.
                    data.put("authType", "PIN_OR_FACE");

                    // 🔥 SELFIE INFO SAVE
                    data.put("selfieUrl", selfieUrl);

                    // The teacher-side copy is written first, and the admin-side copy only after
                    // it succeeds. If that second write fails, the teacher-side record already
                    // exists, so a retry stops at the already-marked check.
                    db.collection("teacher_attendance_records")
                            .document(teacherUid)
                            .collection("sessions")
                            .document(sessionId)
                            .set(data)
                            .addOnSuccessListener(v -> {

                                // The admin-side copy is keyed by session and then teacher,
                                // holding the same map as the teacher-side one.
                                db.collection("admin_attendance_records")
                                        .document(sessionId)
                                        .collection("teachers")
                                        .document(teacherUid)
                                        .set(data)
                                        .addOnSuccessListener(a -> {

                                            txtStatus.setText("✅ Attendance Marked With Selfie");

                                            // Disabled after success; a later snapshot of the
                                            // still-active session re-enables it, and the
                                            // already-marked check then stops a second mark.
                                            btnMark.setEnabled(false);

                                            Toast.makeText(
                                                    this,
                                                    "Attendance Marked Successfully (With Selfie)",
                                                    Toast.LENGTH_LONG
                                            ).show();
                                        })
                                        .addOnFailureListener(e -> {

                                            txtStatus.setText("❌ Admin Record Failed");

                                            Toast.makeText(
                                                    this,
                                                    "Admin record save failed: " + e.getMessage(),
                                                    Toast.LENGTH_LONG
                                            ).show();
                                        });
                            })
                            .addOnFailureListener(e -> {

                                txtStatus.setText("❌ Failed to Save Attendance");

                                Toast.makeText(
                                        this,
                                        "Error: " + e.getMessage(),
                                        Toast.LENGTH_LONG
                                ).show();
                            });

                })
                .addOnFailureListener(e -> {

                    // Unlike saveAttendance, a failed read here only changes the status text and
                    // shows no toast.
                    txtStatus.setText("❌ Error Checking Attendance");
                });
    }
    /**
     * Stored with each record to show which device marked it.
     */
    private String getMyDeviceId() {

        return Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
    }

    /**
     * Same check-then-write order as saveAttendanceWithSelfie, with authType BIOMETRIC and no
     * selfie URL. Reached only from the biometric path after approval and distance have passed.
     */
    private void saveAttendance(String adminId, String sessionId) {

        String teacherUid = auth.getUid();

        if (teacherUid == null) {
            txtStatus.setText("❌ User not logged in");
            return;
        }

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date());

        String timeClock = new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                .format(new Date());

        long currentTime = System.currentTimeMillis();

        db.collection("teacher_attendance_records")
                .document(teacherUid)
                .collection("sessions")
                .document(sessionId)
                .get()
                .addOnSuccessListener(existingDoc -> {

                    if (existingDoc.exists()) {

                        txtStatus.setText("⚠ Attendance Already Marked");

                        Toast.makeText(
                                this,
                                "You have already marked attendance",
                                Toast.LENGTH_LONG
                        ).show();

                        return;
                    }

                    Map<String, Object> data = new HashMap<>();

                    data.put("adminId", adminId);
                    data.put("sessionId", sessionId);
                    data.put("teacherId", teacherUid);
                    data.put("teacherName", teacherName);
                    data.put("teacherEmail", teacherEmail);
                    data.put("deviceId", getMyDeviceId());

                    data.put("date", today);
                    data.put("time", timeClock);
                    data.put("markedAt", currentTime);

                    data.put("lat", teacherLat);
                    data.put("lng", teacherLng);

                    data.put("status", "PRESENT");

                    // 🔐 AUTH TYPE SAVE
                    data.put("authType", "BIOMETRIC");
                    db.collection("teacher_attendance_records")
                            .document(teacherUid)
                            .collection("sessions")
                            .document(sessionId)
                            .set(data)
                            .addOnSuccessListener(v -> {

                                // 🔥 ADMIN DASHBOARD RECORD
                                db.collection("admin_attendance_records")
                                        .document(sessionId)
                                        .collection("teachers")
                                        .document(teacherUid)
                                        .set(data)
                                        .addOnSuccessListener(a -> {

                                            txtStatus.setText("✅ Attendance Marked Successfully");

                                            btnMark.setEnabled(false);

                                            Toast.makeText(
                                                    this,
                                                    "Attendance Marked Successfully",
                                                    Toast.LENGTH_LONG
                                            ).show();

                                        })
                                        .addOnFailureListener(e -> {

                                            txtStatus.setText("❌ Admin Record Failed");

                                            Toast.makeText(
                                                    this,
                                                    "Admin record save failed: " + e.getMessage(),
                                                    Toast.LENGTH_LONG
                                            ).show();

                                        });

                            })
                            .addOnFailureListener(e -> {

                                txtStatus.setText("❌ Failed to Save Attendance");

                                Toast.makeText(
                                        this,
                                        "Error: " + e.getMessage(),
                                        Toast.LENGTH_LONG
                                ).show();

                            });

                })
                .addOnFailureListener(e -> {

                    txtStatus.setText("❌ Error Checking Previous Attendance");

                    Toast.makeText(
                            this,
                            "Error: " + e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();

                });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Ends this screen when the toolbar's back arrow is pressed.
        finish();
        return true;
    }
    @Override
    protected void onPause() {
        super.onPause();

        // The callback reference is kept, not cleared, so onResume can tell updates had been
        // started.
        if (locationCallback != null) {

            locationClient.removeLocationUpdates(locationCallback);
        }
    }

    // The updates that onPause removed start again.
    @Override
    protected void onResume() {
        // On the first resume after onCreate, a non-null callback means permission was already
        // granted, and updates are re-registered, replacing the existing registration.
        super.onResume();

        if (locationCallback != null) {

            startLocationUpdates();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 100 is the request code used in startLocationUpdates; a denial leaves location updates
        // off until refresh asks again.
        if (requestCode == 100 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            startLocationUpdates();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the photo's URI across recreation so onActivityResult can still decode the photo
        // the camera saved.
        outState.putParcelable("photoUri", photoUri);
    }
}
