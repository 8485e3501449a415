/*
 * Robolectric tests of the teacher and student ID card screens, reusing text and qr from
 * AdminTest. The teacher test opens the same intent under two signed-in accounts. This shows that
 * the Approved By line follows the signed-in user's approvedByAdminId rather than the intent
 * extras. Both tests end in assertExported, which clicks Export and checks the written file and
 * the share chooser.
 */
package com.college.smartattendance;

import static com.college.smartattendance.AdminTest.qr;
import static com.college.smartattendance.AdminTest.text;
import static com.college.smartattendance.TestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class IdCardTest {

    @Before
    public void emptyStandIns() throws Exception {
        reset();
    }

    /** Export writes the card to the file and offers it to other apps through the FileProvider. */
    private static void assertExported(Activity activity, String fileName) {
        // The file is checked immediately with no idling, so the export must complete within the
        // click.
        activity.findViewById(R.id.btnExport).performClick();
        File file = new File(activity.getExternalFilesDir(null), fileName);
        // length is 0 for a missing file as well as an empty one, so both fail here.
        assertTrue(file.length() > 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT. The stream must be a content URI
        // under the FileProvider authority and its files path, not a raw file path.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.parse("content://com.college.smartattendance.provider/files/" + fileName),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void teacherCardShowsTheApprovingAdminAndExports() throws Exception {
        put("admins/card-admin@college.example", "name", "Asha", "email", "card-admin@college.example");
        user("card-t@college.example", "teacher", "Tara", "approvedByAdminId", "card-admin@college.example");
        user("card-t2@college.example", "teacher", "Tom");
        Intent intent = new Intent().putExtra("name", "Tara").putExtra("email", "card-t@college.example")
                .putExtra("role", "teacher").putExtra("deviceId", "dev-1");

        // The second teacher account has no approvedByAdminId, so the same intent shows Not
        // Assigned.
        signIn("card-t2@college.example");
        GenerateIDCardActivity unassigned = start(GenerateIDCardActivity.class, intent);
        assertEquals("Approved By: Not Assigned", text(unassigned, R.id.txtApprovedBy));

        // Signed in as the approved teacher, the line shows the name stored on the approving
        // admin's admins document, not that admin's id.
        signIn("card-t@college.example");
        GenerateIDCardActivity activity = start(GenerateIDCardActivity.class, intent);
        assertEquals("Approved By: Asha", text(activity, R.id.txtApprovedBy));
        assertEquals("Tara", text(activity, R.id.txtName));
        assertEquals("https://idcard.example/smart-attendance/profile.html?uid=card-t@college.example",
                qr(activity.findViewById(R.id.imgQr)));
        assertExported(activity, "Teacher_ID.png");
    }

    @Test
    public void studentCardFallsBackAndExports() throws Exception {
        // No profile is seeded for this account and the intent has no email, so the email line
        // falls back to a dash.
        signIn("card-s@college.example");
        StudentGenerateIDCardActivity activity = start(StudentGenerateIDCardActivity.class,
                new Intent().putExtra("name", "Sam").putExtra("rollNo", "R-17"));

        assertEquals("Sam", text(activity, R.id.txtName));
        assertEquals("Email: -", text(activity, R.id.txtEmail));
        assertEquals("R-17", text(activity, R.id.txtRollNo));
        assertEquals("Role: Student", text(activity, R.id.txtRole));
        // The expected device line reads ANDROID_ID through the same content resolver, so it
        // matches whatever value Robolectric reports.
        assertEquals("Device ID: " + Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID), text(activity, R.id.txtDeviceId));
        // The QR uid comes from the signed-in account, since the intent carries no email or id.
        assertEquals("https://idcard.example/smart-attendance/profile.html?uid=card-s@college.example",
                qr(activity.findViewById(R.id.imgQr)));
        assertExported(activity, "Student_ID.png");
    }
}
