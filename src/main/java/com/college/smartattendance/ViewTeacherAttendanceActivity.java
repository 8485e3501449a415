/*
 * onCreate reads every document under teacher_attendance_records/{signed-in uid}/sessions once. It
 * appends one TextView per record to layoutResult, or a single placeholder row when the collection
 * is empty. Rows are added in the order the query returns them and are never cleared, since the
 * read happens only once per screen.
 */
package com.college.smartattendance;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

/** Lists the signed-in teacher's own records from teacher_attendance_records/{uid}/sessions. */
public class ViewTeacherAttendanceActivity extends AppCompatActivity {

    LinearLayout layoutResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_teacher_attendance);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("My Attendance");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        layoutResult = findViewById(R.id.layoutResult);

        FirebaseFirestore.getInstance()
                .collection("teacher_attendance_records")
                .document(FirebaseAuth.getInstance().getUid())
                .collection("sessions")
                .get()
                .addOnSuccessListener(query -> {

                    // On an empty result the placeholder is the only row, and the early return
                    // skips the loop.
                    if (query.isEmpty()) {
                        addRow("No attendance records yet");
                        return;
                    }

                    for (DocumentSnapshot doc : query.getDocuments()) {
                        // Each record becomes one four-line row. A missing field shows as null on
                        // its line because string concatenation renders null that way.
                        addRow("Date: " + doc.getString("date")
                                + "\nTime: " + doc.getString("time")
                                + "\nStatus: " + doc.getString("status")
                                + "\nAuth: " + doc.getString("authType"));
                    }
                });
    }

    /**
     * Builds an unstyled row with 16 pixels of top and bottom padding. setPadding takes raw
     * pixels, not density-independent units.
     */
    private void addRow(String text) {
        TextView row = new TextView(this);
        row.setText(text);
        row.setPadding(0, 16, 0, 16);
        layoutResult.addView(row);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
