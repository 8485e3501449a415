/*
 * Builds a student ID card screen from intent extras, the device's ANDROID_ID, a saved profile
 * photo file and a QR code, then exports the rendered card as a PNG and shares it. onCreate fills
 * every view without any network lookup; the export button calls exportIdCard, which draws
 * idCardRoot into a bitmap, saves it and hands the file to shareImage.
 */
package com.college.smartattendance;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.io.FileOutputStream;

public class StudentGenerateIDCardActivity extends AppCompatActivity {

    ImageView imgProfile, imgQr;
    TextView txtName, txtEmail, txtRollNo, txtRole;
    LinearLayout idCardRoot;
    Button btnExport;
    TextView txtDeviceId;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_student_id_card);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Student ID Card");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imgProfile = findViewById(R.id.imgProfile);
        imgQr = findViewById(R.id.imgQr);
        txtName = findViewById(R.id.txtName);
        txtEmail = findViewById(R.id.txtEmail);
        txtRollNo = findViewById(R.id.txtRollNo);
        txtRole = findViewById(R.id.txtRole);
        idCardRoot = findViewById(R.id.idCardRoot);
        btnExport = findViewById(R.id.btnExport);

        txtDeviceId = findViewById(R.id.txtDeviceId);


        // A signed-in user is required here, since the uid is read from getCurrentUser() without a
        // null check.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();


        String name   = getIntent().getStringExtra("name");
        String email  = getIntent().getStringExtra("email");
        String rollNo = getIntent().getStringExtra("rollNo");
        String role   = getIntent().getStringExtra("role");

        // The device ID comes from the system ANDROID_ID setting rather than from an extra, and is
        // always shown with a "Device ID: " prefix.
        String deviceId = Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.ANDROID_ID
        );

        txtDeviceId.setText("Device ID: " + deviceId);

        txtName.setText(name != null ? name : "Name: -");
        txtEmail.setText(email != null ? email : "Email: -");
        txtRollNo.setText(rollNo != null ? rollNo : "Roll No: -");
        txtRole.setText(role != null ? role : "Role: Student");


        loadSavedProfileImage();

        imgProfile.setClipToOutline(true);


        // Always generated, whatever extras were passed; the QR encodes a profile URL ending in
        // the signed-in user's uid.
        String qrData = "https://idcard.example/smart-attendance/profile.html?uid=" + uid;

        imgQr.setImageBitmap(generateQrCode(qrData));


        btnExport.setOnClickListener(v -> exportIdCard());
    }



    /**
     * Reads a file path from "profile_image_path" in the private "student_prefs" file; the photo
     * is used only if that file still exists, otherwise student_placeholder is shown.
     */
    private void loadSavedProfileImage() {
        SharedPreferences prefs = getSharedPreferences("student_prefs", MODE_PRIVATE);
        String path = prefs.getString("profile_image_path", null);

        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                imgProfile.setImageURI(Uri.fromFile(file));
                return;
            }
        }

        imgProfile.setImageResource(R.drawable.student_placeholder);
    }






    /**
     * Encodes a 300 by 300 pixel QR code; any exception returns null, which leaves imgQr blank.
     */
    private Bitmap generateQrCode(String data) {
        try {
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix matrix = writer.encode(
                    data,
                    BarcodeFormat.QR_CODE,
                    300,
                    300
            );
            return new BarcodeEncoder().createBitmap(matrix);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws idCardRoot at its laid-out size into a same-sized bitmap; a zero width or height makes
     * createBitmap throw, which ends in the "Export failed" toast.
     */
    private void exportIdCard() {
        try {
            Bitmap bitmap = Bitmap.createBitmap(
                    idCardRoot.getWidth(),
                    idCardRoot.getHeight(),
                    Bitmap.Config.ARGB_8888
            );

            Canvas canvas = new Canvas(bitmap);
            idCardRoot.draw(canvas);

            // Each export overwrites the same Student_ID.png in the app-specific external files
            // directory.
            File file = new File(getExternalFilesDir(null), "Student_ID.png");
            // If compress or flush throws, the stream is still closed, the exception reaches the
            // outer catch and nothing is shared.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            }

            shareImage(file);

        } catch (Exception e) {
            Toast.makeText(this, "Export failed", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareImage(File file) {
        // The authority must match the FileProvider the app declares, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".provider",
                file
        );

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets whichever app the user picks in the chooser read the shared content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(shareIntent, "Share Student ID Card"));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }


}
