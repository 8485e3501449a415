/*
 * onCreate reads the uid extra, shows it immediately, then fetches users/{uid} and fills the name,
 * email and creation time once the read succeeds. Without the extra the screen closes straight
 * away. The return after finish keeps the Firestore read from running with a null id, because
 * finish does not stop onCreate.
 */
package com.college.smartattendance;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.firestore.FirebaseFirestore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Shows users/{uid} of the teacher whose "uid" extra TeacherAdapter passes. */
public class TeacherFullDetailsActivity extends AppCompatActivity {

    TextView txtName, txtEmail, txtUid, txtCreated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_full_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Teacher Details");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        txtName = findViewById(R.id.txtName);
        txtEmail = findViewById(R.id.txtEmail);
        txtUid = findViewById(R.id.txtUid);
        txtCreated = findViewById(R.id.txtCreated);

        String uid = getIntent().getStringExtra("uid");
        if (uid == null) {
            Toast.makeText(this, "Teacher not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        txtUid.setText("UID: " + uid);

        FirebaseFirestore.getInstance()
                .collection("users")
                .document(uid)
                .get()
                .addOnSuccessListener(doc -> {

                    // If the document does not exist, getString returns null and the line reads
                    // "Name: null"; the same applies to email.
                    txtName.setText("Name: " + doc.getString("name"));
                    txtEmail.setText("Email: " + doc.getString("email"));

                    // createdAt is read as epoch milliseconds. The pattern shows a 12-hour clock
                    // with an AM/PM marker, using the device's default locale and time zone.
                    Long created = doc.getLong("createdAt");
                    txtCreated.setText("Created At: " + (created == null
                            ? "Not available"
                            : new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
                                    .format(new Date(created))));
                });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
