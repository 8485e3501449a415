/*
 * Checks signing in from the launcher screen: each role's profile leads to its own screen, a
 * student's details travel as extras, and an empty password or an email with no profile leaves the
 * user on the sign-in screen with a toast. signIn opens the screen the launcher would, types the
 * credentials, clicks login and returns the next started intent, or null when none was started.
 */
package com.college.smartattendance;

import static com.college.smartattendance.TestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void emptyStandIns() throws Exception {
        reset();
    }

    private Intent signIn(String email, String password) {
        // Started as the launcher starts it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.college.smartattendance");
        // Fails if the manifest's launcher entry points anywhere other than WelcomeActivity.
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        ((EditText) activity.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.edtPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        idle();
        // Null means the click started no screen, which is how the refusal tests detect staying
        // put.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachRoleOpensItsScreen() {
        user("admin1@college.example", "admin", "Asha");
        user("teacher1@college.example", "teacher", "Tara");
        user("student1@college.example", "student", "Sam", "rollNo", "R-17");

        assertEquals(AdminDashboardActivity.class.getName(),
                signIn("admin1@college.example", "pw").getComponent().getClassName());
        assertEquals(TeacherAttendanceActivity.class.getName(),
                signIn("teacher1@college.example", "pw").getComponent().getClassName());

        // A student goes to the ID-card screen with name, email, roll number and role taken from
        // the profile as extras.
        Intent student = signIn("student1@college.example", "pw");
        assertEquals(StudentGenerateIDCardActivity.class.getName(), student.getComponent().getClassName());
        assertEquals("Sam", student.getStringExtra("name"));
        assertEquals("student1@college.example", student.getStringExtra("email"));
        assertEquals("R-17", student.getStringExtra("rollNo"));
        assertEquals("student", student.getStringExtra("role"));
    }

    @Test
    public void emptyPasswordDoesNotSignIn() {
        // Signing out first means the null current user below comes from the refusal, not from an
        // earlier sign-in.
        FirebaseAuth.getInstance().signOut();
        assertNull(signIn("admin1@college.example", ""));
        assertEquals("Enter email and password", toast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void userWithoutProfileStays() {
        // No user call seeds this email, so there is no profile and no screen opens.
        assertNull(signIn("nobody@college.example", "pw"));
        assertEquals("User profile not found", toast());
    }
}
