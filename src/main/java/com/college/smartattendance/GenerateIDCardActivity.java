/*
 * Builds a teacher ID card screen from intent extras, a locally saved profile image, a Firestore
 * lookup of the approving admin and a QR code, then exports the rendered card as a PNG and shares
 * it. onCreate fills the views, starts the asynchronous admin lookup and wires the export button;
 * exportIdCard draws the card into a bitmap, saves it and passes the file to shareImage.
 */
package com.college.smartattendance;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.io.FileOutputStream;

public class GenerateIDCardActivity extends AppCompatActivity {

    ImageView imgProfile, imgQr;
    TextView txtName, txtEmail, txtRole, txtDeviceId;

    Button btnExport;
    LinearLayout idCardRoot;
    FirebaseAuth auth;
    FirebaseFirestore db;

    TextView txtApprovedBy;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_id_card);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Teacher ID Card");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imgProfile = findViewById(R.id.imgProfile);
        imgQr = findViewById(R.id.imgQr);

        txtName = findViewById(R.id.txtName);
        txtEmail = findViewById(R.id.txtEmail);
        txtRole = findViewById(R.id.txtRole);
        txtDeviceId = findViewById(R.id.txtDeviceId);

        idCardRoot = findViewById(R.id.idCardRoot);

        btnExport = findViewById(R.id.btnExport);

        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();




        // Starts chained Firestore reads whose results arrive later; txtApprovedBy is only found
        // further down, which works because the success listeners run on the main thread after
        // onCreate returns.
        loadApprovedAdminName();

        String name = getIntent().getStringExtra("name");
        String email = getIntent().getStringExtra("email");
        String role = getIntent().getStringExtra("role");
        String deviceId = getIntent().getStringExtra("deviceId");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        // A missing extra shows a labelled placeholder, while a present value is shown as passed,
        // with no label prefix.
        txtName.setText(name != null ? name : "Name: -");
        txtEmail.setText(email != null ? email : "Email: -");
        txtRole.setText(role != null ? role : "Role: Teacher");
        txtDeviceId.setText(deviceId != null ? deviceId : "Device ID: -");

        txtApprovedBy = findViewById(R.id.txtApprovedBy);



        loadSavedProfileImage();

        // Clips the profile picture to the view's outline, so it takes the shape of its background
        // drawable.
        imgProfile.setClipToOutline(true);



        // The QR code is drawn only when a deviceId extra was passed, yet its content is a profile
        // URL carrying the signed-in user's uid, not the device ID.
        if (deviceId != null) {
            String qrData = "https://idcard.example/smart-attendance/profile.html?uid=" + uid;

            imgQr.setImageBitmap(generateQrCode(qrData));
        }


        btnExport.setOnClickListener(v -> exportIdCard());

    }


    /**
     * Resolves the approver in two steps: users/{uid}.approvedByAdminId gives an admin document
     * id, then admins/{adminId}.name gives the name shown. A missing id shows "Not Assigned", a
     * missing name shows "-", and with no signed-in user nothing is fetched.
     */
    private void loadApprovedAdminName() {
        String teacherUid = auth.getUid();
        if (teacherUid == null) return;

        db.collection("users").document(teacherUid).get()
                .addOnSuccessListener(userDoc -> {
                    String adminId = userDoc.getString("approvedByAdminId");

                    if (adminId == null) {
                        txtApprovedBy.setText("Approved By: Not Assigned");
                        return;
                    }

                    db.collection("admins").document(adminId).get()
                            .addOnSuccessListener(adminDoc -> {
                                String adminName = adminDoc.getString("name");
                                if (adminName != null) {
                                    txtApprovedBy.setText("Approved By: " + adminName);
                                } else {
                                    txtApprovedBy.setText("Approved By: -");
                                }
                            });
                });
    }


    /**
     * Uses a content URI string saved under "profile_image_uri" in the private "teacher_prefs"
     * file; with none stored, or if setImageURI throws, teacher_logo is shown.
     */
    private void loadSavedProfileImage() {

        SharedPreferences prefs = getSharedPreferences("teacher_prefs", MODE_PRIVATE);
        String uriStr = prefs.getString("profile_image_uri", null);

        if (uriStr != null) {
            try {
                imgProfile.setImageURI(Uri.parse(uriStr));
            } catch (Exception e) {
                imgProfile.setImageResource(R.drawable.teacher_logo);
            }
        } else {
            imgProfile.setImageResource(R.drawable.teacher_logo);
        }
    }

    /**
     * Encodes the text as a 300 by 300 pixel QR matrix and turns it into a bitmap; any encoding
     * error returns null, which leaves imgQr empty.
     */
    private Bitmap generateQrCode(String data){
        try{

            MultiFormatWriter writer = new MultiFormatWriter();

            BitMatrix matrix = writer.encode(data,
                    BarcodeFormat.QR_CODE,
                    300,
                    300);

            BarcodeEncoder encoder = new BarcodeEncoder();

            return encoder.createBitmap(matrix);

        }catch(Exception e){

            return null;

        }
    }

    /**
     * Renders idCardRoot at its current laid-out size; a zero width or height makes createBitmap
     * throw, which reaches the catch and shows the toast.
     */
    private void exportIdCard(){

        try{

            Bitmap bitmap = Bitmap.createBitmap(
                    idCardRoot.getWidth(),
                    idCardRoot.getHeight(),
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);

            idCardRoot.draw(canvas);

            // A fixed name in the app-specific external files directory, so each export overwrites
            // the last Teacher_ID.png.
            File file = new File(getExternalFilesDir(null),
                    "Teacher_ID.png");

            // The stream is closed whether or not compress or flush throws.
            try (FileOutputStream fos = new FileOutputStream(file)) {

                bitmap.compress(
                        Bitmap.CompressFormat.PNG,
                        100,
                        fos);

                fos.flush();
            }

            shareImage(file);

        }catch(Exception e){

            Toast.makeText(this,
                    "Export failed",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void shareImage(File file){

        // The authority must match the app's declared FileProvider and the file must lie in a path
        // it exposes, or this throws, and the caller's catch shows "Export failed".
        Uri uri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".provider",
                file);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("image/png");

        shareIntent.putExtra(
                Intent.EXTRA_STREAM,
                uri);

        // Lets the app picked in the share sheet read the content URI.
        shareIntent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(
                Intent.createChooser(
                        shareIntent,
                        "Share ID Card"));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

}
