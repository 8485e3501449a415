/*
 * One query on users, filtered to role teacher and to approvedByAdminId equal to the signed-in
 * uid, fills a TeacherAdapter in MODE_VIEW. Every text change in edtSearch passes the whole
 * current text to adapter.filter. The query callback reapplies that text after setData, so typing
 * and the query result can arrive in either order. The list is read once per onCreate, so
 * approvals made elsewhere show only when the screen is opened again.
 */
package com.college.smartattendance;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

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
 * Lists the teachers approved by the signed-in admin; the search box filters them by name or
 * email, and each row opens the teacher's details.
 */
public class AdminTeacherListActivity extends AppCompatActivity {

    EditText edtSearch;
    TeacherAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("My Teachers");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        edtSearch = findViewById(R.id.edtSearch);
        RecyclerView recyclerTeachers = findViewById(R.id.recyclerTeachers);

        // null is passed for the action, so in this mode the adapter is given nothing to call
        // back.
        adapter = new TeacherAdapter(this, TeacherAdapter.MODE_VIEW, null);
        recyclerTeachers.setLayoutManager(new LinearLayoutManager(this));
        recyclerTeachers.setAdapter(adapter);

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged receives the full new text, so filter always gets the complete
                // query, not just the characters just typed.
                adapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Both whereEqualTo clauses must match. A teacher with no approvedByAdminId, or with
        // another admin's uid, is left out.
        FirebaseFirestore.getInstance()
                .collection("users")
                .whereEqualTo("role", "teacher")
                .whereEqualTo("approvedByAdminId", FirebaseAuth.getInstance().getUid())
                .get()
                .addOnSuccessListener(query -> {

                    List<TeacherModel> teachers = new ArrayList<>();

                    for (DocumentSnapshot doc : query.getDocuments()) {
                        teachers.add(new TeacherModel(
                                doc.getId(), doc.getString("name"), doc.getString("email")));
                    }

                    adapter.setData(teachers);
                    // Keeps a search typed before the list arrived.
                    adapter.filter(edtSearch.getText().toString());
                });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
