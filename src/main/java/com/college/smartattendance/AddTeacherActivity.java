/*
 * onCreate wires two TeacherAdapter lists to the approveTeacher and removeTeacher callbacks, then
 * calls loadTeachers. loadTeachers reads every teacher in users once and splits them by
 * approvedByAdminId. Each action issues two writes: one on the teacher's users document and one
 * under the signed-in admin's admins document. Only the second write's success shows a toast and
 * reloads both lists. The signed-in uid from auth keys both the split and the writes, so the
 * screen needs a signed-in user.
 */
package com.college.smartattendance;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the teachers that no admin has approved yet, with Approve, and those approved by the
 * signed-in admin, with Remove. Both actions write users/{uid}.approvedByAdminId and
 * admins/{adminId}/approved_teachers/{uid}, which TeacherAttendanceActivity checks.
 */
public class AddTeacherActivity extends AppCompatActivity {

    FirebaseAuth auth;
    FirebaseFirestore db;

    /**
     * allAdapter holds teachers with no approving admin, and approvedAdapter holds those approved
     * by the signed-in admin. loadTeachers replaces both lists together.
     */
    TeacherAdapter allAdapter, approvedAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_teacher);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Approve Teachers");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();

        RecyclerView recyclerAllTeachers = findViewById(R.id.recyclerAllTeachers);
        RecyclerView recyclerApprovedTeachers = findViewById(R.id.recyclerApprovedTeachers);

        // Each adapter is given the action its rows trigger; the adapter calls it with the chosen
        // TeacherModel.
        allAdapter = new TeacherAdapter(this, TeacherAdapter.MODE_APPROVE, this::approveTeacher);
        approvedAdapter = new TeacherAdapter(this, TeacherAdapter.MODE_REMOVE, this::removeTeacher);

        recyclerAllTeachers.setLayoutManager(new LinearLayoutManager(this));
        recyclerAllTeachers.setAdapter(allAdapter);
        recyclerApprovedTeachers.setLayoutManager(new LinearLayoutManager(this));
        recyclerApprovedTeachers.setAdapter(approvedAdapter);

        loadTeachers();
    }

    /**
     * Fetches every users document with role teacher and rebuilds both lists from scratch, so
     * calling it again after a write shows the new state. Only a successful query changes the
     * lists.
     */
    private void loadTeachers() {

        db.collection("users")
                .whereEqualTo("role", "teacher")
                .get()
                .addOnSuccessListener(query -> {

                    List<TeacherModel> pending = new ArrayList<>();
                    List<TeacherModel> approved = new ArrayList<>();

                    for (DocumentSnapshot doc : query.getDocuments()) {

                        TeacherModel teacher = new TeacherModel(
                                doc.getId(), doc.getString("name"), doc.getString("email"));

                        // A missing field reads as null here, so such a teacher counts as pending.
                        // A value equal to the signed-in uid counts as approved by this admin.
                        String adminId = doc.getString("approvedByAdminId");

                        // Teachers approved by another admin are in neither list.
                        if (adminId == null) {
                            pending.add(teacher);
                        } else if (adminId.equals(auth.getUid())) {
                            approved.add(teacher);
                        }
                    }

                    // setData runs even with empty lists, so a teacher who moved out of a list
                    // disappears from it.
                    allAdapter.setData(pending);
                    approvedAdapter.setData(approved);
                });
    }

    /**
     * Sets approvedByAdminId to the signed-in uid. It also stores the teacher's name and email,
     * with an approvedAt time, under admins/{uid}/approved_teachers/{teacher uid}.
     */
    private void approveTeacher(TeacherModel teacher) {

        String adminId = auth.getUid();

        Map<String, Object> user = new HashMap<>();
        user.put("approvedByAdminId", adminId);

        Map<String, Object> approval = new HashMap<>();
        approval.put("name", teacher.name);
        approval.put("email", teacher.email);
        // Epoch milliseconds from the device clock.
        approval.put("approvedAt", System.currentTimeMillis());

        // The refresh below is chained only to the approved_teachers write, not to this update.
        db.collection("users").document(teacher.uid).update(user);

        db.collection("admins")
                .document(adminId)
                .collection("approved_teachers")
                .document(teacher.uid)
                .set(approval)
                .addOnSuccessListener(v -> {
                    Toast.makeText(this, "Teacher approved", Toast.LENGTH_SHORT).show();
                    loadTeachers();
                });
    }

    /**
     * Reverses approveTeacher: writing null to approvedByAdminId makes loadTeachers list the
     * teacher as pending again, and the admin's approved_teachers entry is deleted.
     */
    private void removeTeacher(TeacherModel teacher) {

        Map<String, Object> user = new HashMap<>();
        // HashMap accepts a null value. The update stores the field as null rather than removing
        // it, and loadTeachers reads that as null, just like a missing field.
        user.put("approvedByAdminId", null);

        db.collection("users").document(teacher.uid).update(user);

        db.collection("admins")
                .document(auth.getUid())
                .collection("approved_teachers")
                .document(teacher.uid)
                .delete()
                .addOnSuccessListener(v -> {
                    Toast.makeText(this, "Teacher removed", Toast.LENGTH_SHORT).show();
                    loadTeachers();
                });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
