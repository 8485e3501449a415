/*
 * Covers the teacher's attendance screen: showing the admin and the session, following location
 * while resumed, and marking by fingerprint or by device PIN plus selfie, within the session's
 * radius and only when approved. The fixture resets the store, seeds admin Asha and teacher Tara
 * approved both on her profile and under the admin's approved_teachers, signs Tara in, grants
 * location and lets the biometric shadow accept strong biometrics and the device credential.
 * activeSession, mark and takeSelfie script what happens outside the screen: the admin's session,
 * the prompt's result and the camera app. ManageTest reuses them along with this fixture and the
 * constants.
 */
package com.college.smartattendance;

import static com.college.smartattendance.AdminTest.text;
import static com.college.smartattendance.TestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricResults;

import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class TeacherTest {

    static final String ADMIN = "boss@college.example", TEACHER = "tara@college.example";
    /**
     * The session's centre; tests move the fix north by 0.001 degree to stay inside the radius or
     * by 0.01 degree to land outside it.
     */
    static final double LAT = 28.6139, LNG = 77.209;

    @Before
    public void approvedTeacherWithFingerprint() throws Exception {
        reset();
        put("admins/" + ADMIN, "name", "Asha", "email", ADMIN);
        // Asha exists both as an admins document and as a users profile with the admin role.
        user(ADMIN, "admin", "Asha");
        user(TEACHER, "teacher", "Tara", "approvedByAdminId", ADMIN);
        // The approved_teachers entry is what the refusal test deletes, while her profile keeps
        // the approvedByAdminId field.
        put("admins/" + ADMIN + "/approved_teachers/" + TEACHER, "name", "Tara");
        signIn(TEACHER);
        grantLocation();
        ShadowBiometricManager biometrics = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // Allowing both strong biometrics and the device credential lets a prompt end with either
        // result type.
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
    }

    static void activeSession(String id) {
        // The radius is in metres, as the outside-area message shows, and startClock is what the
        // status line prints as the start time.
        put("admin_attendance_sessions/" + id, "sessionId", id, "adminId", ADMIN, "status", "ACTIVE",
                "startClock", "10:00:00", "adminLat", LAT, "adminLng", LNG, "radius", 400);
        // Lets the screen pick up the new session before the caller continues.
        idle();
    }

    /** Mark attendance, then the prompt's result: a fingerprint or the device PIN. */
    static void mark(Activity activity, int authenticationType) {
        // The first idle lets the click's checks run and the prompt appear; the prompt is then
        // ended as a success of the given type, and the second idle runs the marking that follows.
        activity.findViewById(R.id.btnMarkAttendance).performClick();
        idle();
        // BiometricResults needs a FragmentActivity, so mark throws ClassCastException on any
        // other screen.
        BiometricResults.succeed((androidx.fragment.app.FragmentActivity) activity, authenticationType);
        idle();
    }

    @Test
    public void screenShowsAdminLocationAndTheSessionWhenItStarts() {
        // The controller is kept so the test can pause and resume the screen later.
        ActivityController<TeacherAttendanceActivity> controller =
                Robolectric.buildActivity(TeacherAttendanceActivity.class).setup();
        TeacherAttendanceActivity activity = controller.get();
        idle();
        assertEquals("\ud83d\udc64 Asha\n\ud83d\udce7 " + ADMIN, text(activity, R.id.txtAdminInfo));
        assertEquals("\u274c Attendance NOT ACTIVE", text(activity, R.id.txtStatus));
        // With no session yet, marking is disabled.
        assertFalse(activity.findViewById(R.id.btnMarkAttendance).isEnabled());

        fix(LAT, LNG);
        assertEquals("Latitude: 28.6139\nLongitude: 77.209\n\n\u2714 Auto Updated", text(activity, R.id.txtLocationName));

        activeSession("s-start");
        assertEquals("\ud83d\udfe2 Session ACTIVE\nStarted At: 10:00:00", text(activity, R.id.txtStatus));
        assertTrue(activity.findViewById(R.id.btnMarkAttendance).isEnabled());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // A session becoming active posts exactly one notification.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // Paused, the screen stops its updates; resuming or Refresh starts them again.
        controller.pause();
        // While paused, a new fix must not change the text.
        fix(LAT + 1, LNG);
        assertTrue(text(activity, R.id.txtLocationName).startsWith("Latitude: 28.6139\n"));
        controller.resume();
        fix(LAT + 1, LNG);
        // After resuming, the fix at 28.6139 + 1 shows as 29.6139.
        assertTrue(text(activity, R.id.txtLocationName).startsWith("Latitude: 29.6139\n"));
        controller.pause();
        // Refresh starts updates again even while paused; the fix at 28.6139 + 2 is checked only
        // by its leading digits.
        activity.findViewById(R.id.btnRefresh).performClick();
        fix(LAT + 2, LNG);
        assertTrue(text(activity, R.id.txtLocationName).startsWith("Latitude: 30.61"));
    }

    @Test
    public void locationStartsOnceThePromptGrantsIt() {
        // With the permission denied the screen asks for it; the test grants it and feeds the
        // grant back, after which fixes reach the screen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TeacherAttendanceActivity activity = start(TeacherAttendanceActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        grantLocation();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        fix(LAT, LNG);
        assertTrue(text(activity, R.id.txtLocationName).startsWith("Latitude: 28.6139\n"));
    }

    @Test
    public void markingNeedsASessionAndALocation() {
        TeacherAttendanceActivity activity = start(TeacherAttendanceActivity.class);
        // With neither a session nor a fix, the missing session is reported first.
        activity.findViewById(R.id.btnMarkAttendance).performClick();
        assertEquals("No active attendance session", toast());
        activeSession("s-need");
        activity.findViewById(R.id.btnMarkAttendance).performClick();
        // The session now exists but no fix was given, so the location check refuses.
        assertEquals("Please refresh location first", toast());
    }

    @Test
    public void fingerprintInsideTheRadiusMarksOnceAndShowsInTheOwnRecord() {
        TeacherAttendanceActivity activity = start(TeacherAttendanceActivity.class);
        activeSession("s-fp");
        // 0.001 degree of latitude is about 111 m, inside the 400 m radius.
        fix(LAT + 0.001, LNG);

        mark(activity, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);

        assertEquals("\u2705 Attendance Marked Successfully", text(activity, R.id.txtStatus));
        // One mark writes two documents: the teacher's own record under her sessions and the
        // admin's record under the session.
        DocumentSnapshot own = read("teacher_attendance_records/" + TEACHER + "/sessions/s-fp");
        assertEquals("PRESENT", own.getString("status"));
        assertEquals("BIOMETRIC", own.getString("authType"));
        assertEquals(ADMIN, own.getString("adminId"));
        DocumentSnapshot admins = read("admin_attendance_records/s-fp/teachers/" + TEACHER);
        assertEquals("PRESENT", admins.getString("status"));
        assertEquals("Tara", admins.getString("teacherName"));

        // A second try on the same session is refused by the already-marked check.
        mark(activity, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        assertEquals("\u26a0 Attendance Already Marked", text(activity, R.id.txtStatus));

        // Her record screen lists one row, with status, auth type, and the date and time stored in
        // her own record.
        ViewTeacherAttendanceActivity record =
                ManageTest.follow(activity, R.id.btnViewAttendance, ViewTeacherAttendanceActivity.class);
        LinearLayout rows = record.findViewById(R.id.layoutResult);
        assertEquals(1, rows.getChildCount());
        String row = ((TextView) rows.getChildAt(0)).getText().toString();
        assertTrue(row, row.contains("Status: PRESENT") && row.contains("Auth: BIOMETRIC")
                && row.contains("Date: " + own.getString("date")) && row.contains("Time: " + own.getString("time")));
    }

    @Test
    public void fingerprintOutsideTheRadiusOrUnapprovedIsRefused() {
        TeacherAttendanceActivity activity = start(TeacherAttendanceActivity.class);
        activeSession("s-out");
        // 0.01 degree of latitude gives the 1108 m shown, beyond the 400 m allowed.
        fix(LAT + 0.01, LNG);
        mark(activity, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        assertEquals("\u274c Outside Allowed Area\nDistance: 1108m\nAllowed: 400m", text(activity, R.id.txtStatus));

        // Removing only the approved_teachers entry is enough to refuse her, even though her
        // profile still names ADMIN.
        doc("admins/" + ADMIN + "/approved_teachers/" + TEACHER).delete();
        fix(LAT, LNG);
        mark(activity, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        assertEquals("\u274c Not approved by admin", text(activity, R.id.txtStatus));
        // Neither refusal wrote her record for the session.
        assertFalse(read("teacher_attendance_records/" + TEACHER + "/sessions/s-out").exists());
    }

    /** The camera app: writes a photo where the intent asks and answers RESULT_OK. */
    static void takeSelfie(Activity activity) throws Exception {
        // The camera intent waits in the shadow's list of activities started for a result.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The screen creates the photo file in its external files folder with the attendance_
        // prefix before starting the camera; a 640 x 480 JPEG is written into the first such file.
        File[] photos = activity.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("attendance_"));
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photos[0]);
        // The result carries no data, so the screen has to read the photo from the file it chose.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    @Test
    @Config(shadows = CameraPhotoDecoder.class)
    public void pinAndSelfieInsideTheRadiusSavesTheSelfieUrl() throws Exception {
        sheets();
        TeacherAttendanceActivity activity = start(TeacherAttendanceActivity.class);
        activeSession("s-pin");
        fix(LAT, LNG);

        // The PIN result leads to the camera after the location check; the upload that follows the
        // photo is polled for rather than idled.
        mark(activity, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL);
        takeSelfie(activity);
        waitFor(() -> read("admin_attendance_records/s-pin/teachers/" + TEACHER).exists());

        DocumentSnapshot own = read("teacher_attendance_records/" + TEACHER + "/sessions/s-pin");
        assertEquals("PIN_OR_FACE", own.getString("authType"));
        String selfieUrl = own.getString("selfieUrl");
        // The URL points into the files folder served by the test's local web app.
        assertTrue(selfieUrl, selfieUrl.startsWith("http://127.0.0.1:47315/files/attendance_"));
        // The 640 x 480 photo keeps its shape.
        BufferedImage selfie = ImageIO.read(new URL(selfieUrl));
        // The stored image is 800 x 600: both sides of 640 x 480 scaled by 1.25.
        assertEquals(800, selfie.getWidth());
        assertEquals(600, selfie.getHeight());
        // The admin's record carries the same selfie URL.
        assertEquals(selfieUrl, read("admin_attendance_records/s-pin/teachers/" + TEACHER).getString("selfieUrl"));

        // The admin's report opens it.
        signIn(ADMIN);
        AdminReportActivity report = start(AdminReportActivity.class);
        // s-pin is the only session, so the report shows its records without a selection.
        TextView details = ManageTest.cell(report, R.id.recyclerAttendance, 0, android.R.id.text2);
        assertTrue(details.getText().toString().endsWith(" | Auth: PIN_OR_FACE | Selfie: View"));
        // With a selfie present, tapping the details opens its URL with ACTION_VIEW.
        details.performClick();
        Intent view = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(selfieUrl, view.getDataString());
    }

    @Test
    @Config(shadows = CameraPhotoDecoder.class)
    public void uploadWithoutSelfieUrlSavesNothing() throws Exception {
        File selfies = new File(sheets(), "files");
        TeacherAttendanceActivity activity = start(TeacherAttendanceActivity.class);
        activeSession("s-fail");
        fix(LAT, LNG);
        mark(activity, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL);
        // The web app can't store the selfie where a file stands in the way of its folder.
        File moved = new File(selfies.getPath() + ".away");
        // The real folder is moved aside and a plain file takes its name so the upload fails; the
        // finally block puts the folder back for other tests.
        selfies.renameTo(moved);
        assertTrue(selfies.createNewFile());
        try {
            takeSelfie(activity);
            // The failure shows a toast starting with Upload failed, and no personal record is
            // written.
            waitFor(() -> toast().startsWith("Upload failed"));
            assertTrue(toast(), toast().startsWith("Upload failed"));
            assertFalse(read("teacher_attendance_records/" + TEACHER + "/sessions/s-fail").exists());
        } finally {
            selfies.delete();
            moved.renameTo(selfies);
        }
    }

    @Test
    public void pinOutsideTheRadiusOpensNoCamera() {
        TeacherAttendanceActivity activity = start(TeacherAttendanceActivity.class);
        activeSession("s-pin-out");
        fix(LAT + 0.01, LNG);
        // On the PIN path an outside fix is refused before the camera, with a status that shows no
        // distance lines and no intent started for a result.
        mark(activity, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL);
        assertEquals("\u274c Outside Allowed Area", text(activity, R.id.txtStatus));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
