/*
 * login trims both fields, rejects empty ones and signs in with FirebaseAuth. Only on success does
 * openRoleScreen read users/{uid} and choose the next screen from its role field. Admins and
 * teachers get a plain intent, while students get their name, email, roll number and role as
 * extras. No finish call is made, so this screen stays beneath the one it starts.
 */
package com.college.smartattendance;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

/**
 * Launcher: signs the user in with email and password and opens the screen of the role stored in
 * users/{uid}.
 */
public class WelcomeActivity extends AppCompatActivity {

    EditText edtEmail, edtPassword;
    Button btnLogin;

    FirebaseAuth auth;
    FirebaseFirestore db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);

        edtEmail = findViewById(R.id.edtEmail);
        edtPassword = findViewById(R.id.edtPassword);
        btnLogin = findViewById(R.id.btnLogin);

        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();

        btnLogin.setOnClickListener(v -> login());
    }

    private void login() {

        String email = edtEmail.getText().toString().trim();
        // The password is trimmed too, so leading or trailing spaces typed in it are not sent.
        String password = edtPassword.getText().toString().trim();

        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Enter email and password", Toast.LENGTH_SHORT).show();
            return;
        }

        // The failure toast appends the exception's own message after the fixed prefix.
        auth.signInWithEmailAndPassword(email, password)
                .addOnSuccessListener(result -> openRoleScreen())
                .addOnFailureListener(e ->
                        Toast.makeText(this,
                                "Login failed: " + e.getMessage(),
                                Toast.LENGTH_SHORT).show());
    }

    private void openRoleScreen() {

        // getUid is read only after sign-in succeeded, so it names the account just signed in.
        db.collection("users")
                .document(auth.getUid())
                .get()
                .addOnSuccessListener(doc -> {

                    // Any other role value, including a missing field or a missing document,
                    // reaches the else branch and shows a toast instead of navigating.
                    String role = doc.getString("role");
                    Intent intent;

                    if ("admin".equals(role)) {
                        intent = new Intent(this, AdminDashboardActivity.class);
                    } else if ("teacher".equals(role)) {
                        intent = new Intent(this, TeacherAttendanceActivity.class);
                    } else if ("student".equals(role)) {
                        intent = new Intent(this, StudentGenerateIDCardActivity.class);
                        // Student extras are copied from the profile, and a missing field becomes
                        // a null extra.
                        intent.putExtra("name", doc.getString("name"));
                        intent.putExtra("email", doc.getString("email"));
                        intent.putExtra("rollNo", doc.getString("rollNo"));
                        intent.putExtra("role", role);
                    } else {
                        Toast.makeText(this, "User profile not found", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    startActivity(intent);
                })
                .addOnFailureListener(e ->
                        Toast.makeText(this,
                                "Failed to load user profile",
                                Toast.LENGTH_SHORT).show());
    }
}
