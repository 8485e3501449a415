/*
 * loadSessions queries admin_attendance_sessions for the signed-in admin's uid and fills the
 * spinner, keeping each document id in sessionIds at the same index as its label. Choosing a
 * spinner entry calls loadAttendance with that id. loadAttendance reads
 * admin_attendance_records/{sessionId}/teachers, copies each document into an
 * AdminAttendanceModel, and installs a fresh AdminAttendanceAdapter that carries db and the
 * session id. sessionIds is the state shared between the query callback and the spinner listener.
 */
package com.college.smartattendance;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the signed-in admin's sessions; choosing one shows its teachers' records through
 * AdminAttendanceAdapter, where a long-press marks a teacher absent.
 */
public class AdminReportActivity extends AppCompatActivity {

    FirebaseFirestore db;

    Spinner spinnerSessions;
    RecyclerView recyclerAttendance;

    /**
     * Parallel to the spinner's labels: spinner position i maps to sessionIds.get(i), and
     * loadSessions rebuilds both together.
     */
    List<String> sessionIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_report);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Attendance Report");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        db = FirebaseFirestore.getInstance();

        spinnerSessions = findViewById(R.id.spinnerSessions);
        recyclerAttendance = findViewById(R.id.recyclerAttendance);
        recyclerAttendance.setLayoutManager(new LinearLayoutManager(this));

        spinnerSessions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Relies on sessionIds matching the adapter's labels index for index, which holds
                // because loadSessions fills both in one loop.
                loadAttendance(sessionIds.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        loadSessions();
    }

    private void loadSessions() {

        db.collection("admin_attendance_sessions")
                .whereEqualTo("adminId", FirebaseAuth.getInstance().getUid())
                .get()
                .addOnSuccessListener(query -> {

                    List<String> labels = new ArrayList<>();
                    // Cleared before refilling so that ids from an earlier load cannot break the
                    // index match with the new labels.
                    sessionIds.clear();

                    for (DocumentSnapshot doc : query.getDocuments()) {
                        sessionIds.add(doc.getId());
                        // For example, startClock s and status open give "<date> s (open)". A
                        // missing field prints as null because string concatenation renders null
                        // that way.
                        labels.add(doc.getString("date") + " " + doc.getString("startClock")
                                + " (" + doc.getString("status") + ")");
                    }

                    // An empty result still installs the empty adapter below, so the spinner is
                    // emptied as well as the toast being shown.
                    if (labels.isEmpty()) {
                        Toast.makeText(this, "No sessions found", Toast.LENGTH_SHORT).show();
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(
                            this, android.R.layout.simple_spinner_item, labels);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerSessions.setAdapter(adapter);
                });
    }

    /**
     * Each call builds a new adapter rather than updating the old one, so switching sessions
     * replaces the whole list.
     */
    private void loadAttendance(String sessionId) {

        db.collection("admin_attendance_records")
                .document(sessionId)
                .collection("teachers")
                .get()
                .addOnSuccessListener(query -> {

                    List<AdminAttendanceModel> list = new ArrayList<>();

                    for (DocumentSnapshot doc : query.getDocuments()) {

                        AdminAttendanceModel m = new AdminAttendanceModel();
                        // The session id and the document id together locate this record at
                        // admin_attendance_records/{sessionId}/teachers/{docId}. docId and
                        // teacherId end up holding the same value.
                        m.docId = doc.getId();
                        m.sessionId = sessionId;
                        // Records are keyed by the teacher's uid.
                        m.teacherId = doc.getId();
                        m.teacherName = doc.getString("teacherName");
                        m.teacherEmail = doc.getString("teacherEmail");
                        m.status = doc.getString("status");
                        m.time = doc.getString("time");
                        m.date = doc.getString("date");
                        m.deviceId = doc.getString("deviceId");
                        m.authType = doc.getString("authType");
                        m.entryType = doc.getString("entryType");
                        m.selfieUrl = doc.getString("selfieUrl");
                        // getDouble returns null when the field is absent. The null checks leave
                        // the model's own lat and lng untouched when the record has no
                        // coordinates.
                        Double lat = doc.getDouble("lat");
                        Double lng = doc.getDouble("lng");
                        if (lat != null) m.lat = lat;
                        if (lng != null) m.lng = lng;
                        m.addedBy = doc.getString("addedBy");
                        list.add(m);
                    }

                    // A new adapter is created on every load, and it receives db and sessionId
                    // besides the rows.
                    recyclerAttendance.setAdapter(
                            new AdminAttendanceAdapter(this, list, db, sessionId));
                });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
