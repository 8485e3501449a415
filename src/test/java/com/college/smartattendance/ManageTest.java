/*
 * Drives the admin's teacher-management screens: approving and removing teachers, searching the
 * teacher list and opening one teacher's details, and the attendance report with its manual absent
 * marking. Every test starts from TeacherTest's fixture, so admin Asha and her approved teacher
 * Tara already exist. The fixture here then adds an unapproved teacher and one approved by a
 * different admin, and signs the admin back in. The helpers cell, count and follow read rows of a
 * RecyclerView and move from one screen to the next the way a click would, and TeacherTest reuses
 * cell and follow.
 */
package com.college.smartattendance;

import static com.college.smartattendance.AdminTest.text;
import static com.college.smartattendance.TestData.*;
import static com.college.smartattendance.TeacherTest.ADMIN;
import static com.college.smartattendance.TeacherTest.TEACHER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ManageTest {

    /**
     * OTHER is an admin other than ADMIN, so teachers approved by OTHER and sessions owned by
     * OTHER must stay out of ADMIN's lists and report.
     */
    static final String OTHER = "other@college.example", NEW = "neel@college.example";

    @Before
    public void adminWithTeachers() throws Exception {
        // Reuses TeacherTest's fixture, which resets the store, seeds ADMIN and TEACHER approved
        // by ADMIN, grants location and enables the biometric shadow; it leaves TEACHER signed in,
        // which the last step replaces.
        new TeacherTest().approvedTeacherWithFingerprint();
        // Neel is seeded with no approvedByAdminId, so he is the one row expected in the pending
        // list.
        user(NEW, "teacher", "Neel");
        // Ravi is approved by OTHER, so he belongs in neither of ADMIN's lists and the approved
        // list starts with Tara alone.
        user("ravi@college.example", "teacher", "Ravi", "approvedByAdminId", OTHER);
        signIn(ADMIN);
    }

    /**
     * Returns the view with the given id inside the row at position;
     * findViewHolderForAdapterPosition returns null for a row that has not been laid out, so a
     * position past the bound rows throws NullPointerException here.
     */
    static TextView cell(Activity activity, int list, int position, int id) {
        RecyclerView recycler = activity.findViewById(list);
        return recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * Counts the adapter's items rather than the visible rows, and expects the list to have an
     * adapter set.
     */
    static int count(Activity activity, int list) {
        return ((RecyclerView) activity.findViewById(list)).getAdapter().getItemCount();
    }

    /** Opens the screen that the button of the given screen starts. */
    static <T extends Activity> T follow(Activity from, int button, Class<T> type) {
        from.findViewById(button).performClick();
        // Robolectric records started intents instead of launching them; this takes the oldest
        // recorded one, so a click that started nothing gives null and the next check fails.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The captured intent is handed to the new screen, so extras the source put in reach it as
        // they would on a device.
        return start(type, next);
    }

    @Test
    public void approveLetsTheTeacherMarkAndRemoveRefusesTheNextTry() {
        // At first the pending list holds only Neel, because Ravi belongs to OTHER, and the
        // approved list only Tara, whose button reads Remove.
        AddTeacherActivity approvals = follow(start(AdminDashboardActivity.class), R.id.btnAddTeacher, AddTeacherActivity.class);
        assertEquals(1, count(approvals, R.id.recyclerAllTeachers));
        assertEquals("Neel", cell(approvals, R.id.recyclerAllTeachers, 0, R.id.txtName).getText().toString());
        assertEquals(1, count(approvals, R.id.recyclerApprovedTeachers));
        assertEquals("Remove", cell(approvals, R.id.recyclerApprovedTeachers, 0, R.id.btnAction).getText().toString());

        // Approving Neel must write both the approver field on his profile and an entry under
        // ADMIN's approved_teachers, and move him between the lists: pending 1 to 0, approved 1 to
        // 2.
        cell(approvals, R.id.recyclerAllTeachers, 0, R.id.btnAction).performClick();
        idle();
        assertEquals(ADMIN, read("users/" + NEW).getString("approvedByAdminId"));
        assertTrue(read("admins/" + ADMIN + "/approved_teachers/" + NEW).exists());
        assertEquals(0, count(approvals, R.id.recyclerAllTeachers));
        assertEquals(2, count(approvals, R.id.recyclerApprovedTeachers));

        // Neel now marks with a fingerprint at the session's own coordinates, showing that
        // approval alone lets a new teacher mark.
        signIn(NEW);
        TeacherAttendanceActivity teacher = start(TeacherAttendanceActivity.class);
        TeacherTest.activeSession("s-approve");
        fix(TeacherTest.LAT, TeacherTest.LNG);
        TeacherTest.mark(teacher, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        assertEquals("PRESENT", read("admin_attendance_records/s-approve/teachers/" + NEW).getString("status"));

        signIn(ADMIN);
        approvals = start(AddTeacherActivity.class);
        // The order of the two approved rows is not asserted, so the loop finds Neel by name
        // instead of assuming a position.
        for (int i = 0; i < 2; i++) {
            if (cell(approvals, R.id.recyclerApprovedTeachers, i, R.id.txtName).getText().toString().equals("Neel")) {
                cell(approvals, R.id.recyclerApprovedTeachers, i, R.id.btnAction).performClick();
                break;
            }
        }
        idle();
        // Removal clears the approver field and deletes the approved_teachers entry, and Neel
        // returns to the pending list.
        assertNull(read("users/" + NEW).getString("approvedByAdminId"));
        assertFalse(read("admins/" + ADMIN + "/approved_teachers/" + NEW).exists());
        assertEquals(1, count(approvals, R.id.recyclerAllTeachers));

        // The teacher screen built earlier is reused; the new session reaches it, marking is
        // refused as not approved, and no personal record is written for that session.
        signIn(NEW);
        TeacherTest.activeSession("s-removed");
        TeacherTest.mark(teacher, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        assertEquals("\u274c Not approved by admin", text(teacher, R.id.txtStatus));
        assertFalse(read("teacher_attendance_records/" + NEW + "/sessions/s-removed").exists());
    }

    @Test
    public void teacherListFiltersAndOpensDetails() {
        // Meera is a second teacher approved by ADMIN, so the list starts with two rows, Tara and
        // Meera.
        user("meera@college.example", "teacher", "Meera", "approvedByAdminId", ADMIN);
        AdminTeacherListActivity list = follow(start(AdminDetailsActivity.class), R.id.btnViewTeacherList,
                AdminTeacherListActivity.class);
        assertEquals(2, count(list, R.id.recyclerTeachers));

        ((EditText) list.findViewById(R.id.edtSearch)).setText("MEE");
        idle();
        // The upper-case search text still keeps Meera's row, so the filter does not depend on
        // case, and Tara's row is dropped.
        assertEquals(1, count(list, R.id.recyclerTeachers));
        assertEquals("meera@college.example", cell(list, R.id.recyclerTeachers, 0, R.id.txtEmail).getText().toString());

        // The row's button passes the teacher's id as the uid extra; here that id is the email
        // itself.
        cell(list, R.id.recyclerTeachers, 0, R.id.btnAction).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals("meera@college.example", next.getStringExtra("uid"));
        TeacherFullDetailsActivity details = start(TeacherFullDetailsActivity.class, next);
        assertEquals("Name: Meera", text(details, R.id.txtName));
        assertEquals("Email: meera@college.example", text(details, R.id.txtEmail));
        assertEquals("UID: meera@college.example", text(details, R.id.txtUid));
        // Only the day is compared, so the time part of the formatted creation stamp is free to
        // vary.
        assertTrue(text(details, R.id.txtCreated).startsWith("Created At: 01 Jan 2026"));
    }

    @Test
    public void reportListsTheSessionsTeachersAndMarksAbsent() {
        // Two completed sessions of ADMIN and one active session of OTHER; the spinner must show
        // only ADMIN's two, labelled with date, start clock and status.
        put("admin_attendance_sessions/s-a", "adminId", ADMIN, "date", "2026-12-01", "startClock", "09:00:00", "status", "COMPLETED");
        put("admin_attendance_sessions/s-b", "adminId", ADMIN, "date", "2026-12-02", "startClock", "09:00:00", "status", "COMPLETED");
        put("admin_attendance_sessions/s-other", "adminId", OTHER, "date", "2026-12-02", "startClock", "10:00:00", "status", "ACTIVE");
        // Tara is PRESENT for s-b in both places, the admin's session record and her own record,
        // because marking absent must change both.
        put("admin_attendance_records/s-b/teachers/" + TEACHER, "teacherName", "Tara", "status", "PRESENT",
                "time", "09:05:00", "deviceId", "dev-1", "authType", "BIOMETRIC");
        put("teacher_attendance_records/" + TEACHER + "/sessions/s-b", "status", "PRESENT", "authType", "BIOMETRIC");

        AdminReportActivity report = follow(start(AdminDashboardActivity.class), R.id.btnViewReport, AdminReportActivity.class);
        Spinner sessions = report.findViewById(R.id.spinnerSessions);
        // Position 0 is s-a, which has no records, so the attendance list stays empty until s-b at
        // position 1 is picked.
        assertEquals(2, sessions.getCount());
        assertEquals("2026-12-02 09:00:00 (COMPLETED)", sessions.getItemAtPosition(1));
        assertEquals(0, count(report, R.id.recyclerAttendance));
        sessions.setSelection(1);
        idle();

        assertEquals("Tara (PRESENT)", cell(report, R.id.recyclerAttendance, 0, android.R.id.text1).getText().toString());
        TextView details = cell(report, R.id.recyclerAttendance, 0, android.R.id.text2);
        // A biometric record's details join time, device and auth type with no selfie part.
        assertEquals("Time: 09:05:00 | Device: dev-1 | Auth: BIOMETRIC", details.getText().toString());
        // With no selfie to open, tapping the details shows a toast instead of starting a screen.
        details.performClick();
        assertEquals("No selfie for biometric attendance", toast());

        ((RecyclerView) report.findViewById(R.id.recyclerAttendance)).findViewHolderForAdapterPosition(0)
                .itemView.performLongClick();
        // The long press asks for confirmation first; pressing the positive button marks the
        // teacher absent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Both copies, the admin's and the teacher's own, must record the removal with the same
        // status, entry type and reason.
        for (String path : new String[] {"admin_attendance_records/s-b/teachers/" + TEACHER,
                "teacher_attendance_records/" + TEACHER + "/sessions/s-b"}) {
            assertEquals("ABSENT", read(path).getString("status"));
            assertEquals("MANUAL_REMOVED", read(path).getString("entryType"));
            assertEquals("Removed by Admin", read(path).getString("reason"));
        }
        // The row stays in the list and is redrawn with the new status.
        assertEquals("Tara (ABSENT)", cell(report, R.id.recyclerAttendance, 0, android.R.id.text1).getText().toString());
    }
}
