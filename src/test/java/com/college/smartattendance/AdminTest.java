/*
 * Robolectric tests of the admin dashboard and details screens. Each test calls TestData helpers
 * such as user, put and signIn before starting a screen. It then checks the visible text, the
 * intents started and the stored preferences. text and qr are reused by IdCardTest. qr turns the
 * QR image in an ImageView back into its text. clockStopsAtDestroy checks that a destroyed
 * screen's txtDateTime no longer changes.
 */
package com.college.smartattendance;

import static com.college.smartattendance.TestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {

    @Before
    public void emptyStandIns() throws Exception {
        reset();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Once the screen is destroyed, its clock stops writing the date line. */
    static void clockStopsAtDestroy(Class<? extends Activity> screen) {
        // The screen is driven through the whole lifecycle to destroyed before its text is
        // overwritten. If a clock update were still scheduled on the main looper, idling would run
        // it and replace "gone".
        TextView clock = Robolectric.buildActivity(screen).setup().pause().stop().destroy().get()
                .findViewById(R.id.txtDateTime);
        clock.setText("gone");
        // idleFor advances the main looper's clock and runs whatever comes due within those two
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("gone", clock.getText().toString());
    }

    /** The text that the QR code in the image view holds. */
    static String qr(ImageView view) throws Exception {
        // Expects the image view to hold a BitmapDrawable; the cast throws otherwise.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, row by row, with a stride equal to the width.
        // RGBLuminanceSource turns these into brightness values for the ZXing reader.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // decode throws when no QR code is found, which fails the calling test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void dashboardGreetsAndShowsTheDeviceLocation() throws Exception {
        user("dash@college.example", "admin", "Asha");
        signIn("dash@college.example");
        grantLocation();
        fix(28.6139, 77.209);
        Address address = new Address(Locale.getDefault());
        address.setLocality("New Delhi");
        address.setAdminArea("Delhi");
        PlaceGeocoder.places.add(address);

        AdminDashboardActivity activity = start(AdminDashboardActivity.class);
        // The place line is filled asynchronously, so the test waits for its prefix before
        // asserting.
        waitFor(() -> text(activity, R.id.txtAdminPlace).startsWith("Place: "));

        assertEquals("Hi Asha \ud83d\udc4b", text(activity, R.id.txtGreeting));
        assertEquals("\ud83d\udccd Location: \u2705 Granted", text(activity, R.id.txtPermLocation));
        // The expected 77.209 rather than 77.2090 shows the screen prints the value as given,
        // without padding to fixed decimals.
        assertEquals("Lat: 28.6139 , Lng: 77.209", text(activity, R.id.txtAdminLatLng));
        assertEquals("Place: New Delhi, Delhi", text(activity, R.id.txtAdminPlace));
        // The main looper's thread must not appear among PlaceGeocoder.callers, so the address
        // lookup has to run off the main thread.
        assertFalse(PlaceGeocoder.callers.contains(Looper.getMainLooper().getThread()));
        String clock = text(activity, R.id.txtDateTime);
        assertFalse(clock.isEmpty());
        clockStopsAtDestroy(AdminDashboardActivity.class);
    }

    @Test
    public void dashboardWithoutPermissionWarns() {
        // No user is signed in and location is not granted, so the screen shows the permission
        // toast and its fallback greeting.
        FirebaseAuth.getInstance().signOut();
        AdminDashboardActivity activity = start(AdminDashboardActivity.class);
        assertEquals("\u26a0 Location permission required", toast());
        assertEquals("Hi Admin \ud83d\udc4b", text(activity, R.id.txtGreeting));
        assertEquals("\ud83d\udccd Location: \u274c Not Granted", text(activity, R.id.txtPermLocation));
    }

    @Test
    public void pickedPhotoShowsOnDashboardAndDetails() throws Exception {
        user("photo@college.example", "admin", "Asha");
        signIn("photo@college.example");
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 13 by 11 PNG is served for the content URI. Its width differs from the default
        // drawable's, which is how the test tells the picked photo apart.
        Bitmap.createBitmap(13, 11, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));

        AdminDashboardActivity dashboard = start(AdminDashboardActivity.class);
        ImageView photo = dashboard.findViewById(R.id.imgAdminProfile);
        int logoWidth = photo.getDrawable().getIntrinsicWidth();
        dashboard.findViewById(R.id.btnUploadAdminImage).performClick();
        // The upload button must start a picker for a result with ACTION_OPEN_DOCUMENT. The result
        // below returns the URI with read and persistable grants, and the screen must persist that
        // permission.
        ShadowActivity.IntentForResult picker = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(dashboard).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        idle();
        assertEquals(uri, dashboard.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        // The URI string is stored under admin_profile_image in admin_prefs. AdminDetailsActivity
        // must then show the same image, which is checked by comparing widths.
        assertEquals(uri.toString(), dashboard.getSharedPreferences("admin_prefs", 0)
                .getString("admin_profile_image", null));
        assertNotEquals(logoWidth, photo.getDrawable().getIntrinsicWidth());
        AdminDetailsActivity details = start(AdminDetailsActivity.class);
        assertEquals(photo.getDrawable().getIntrinsicWidth(),
                ((ImageView) details.findViewById(R.id.imgAdminProfile)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void logoutBackAndUpOpenWelcomeOnAClearedTask() {
        user("out@college.example", "admin", "Asha");
        // way 0 uses the logout menu item, way 1 the back button and way 2 the Up arrow. Each must
        // start WelcomeActivity with exactly NEW_TASK and CLEAR_TASK and finish the dashboard.
        for (int way = 0; way < 3; way++) {
            signIn("out@college.example");
            AdminDashboardActivity activity = start(AdminDashboardActivity.class);
            if (way == 0) shadowOf(activity).clickMenuItem(R.id.action_logout);
            if (way == 1) activity.getOnBackPressedDispatcher().onBackPressed();
            if (way == 2) shadowOf(activity).clickMenuItem(android.R.id.home);

            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
            assertTrue(activity.isFinishing());
            // Only logout signs the user out; back and Up leave the session signed in. Each round
            // signs in again before starting.
            assertEquals(way == 0, FirebaseAuth.getInstance().getCurrentUser() == null);
        }
    }

    @Test
    public void detailsShowTheProfileAndOpenTheAdminIdCard() throws Exception {
        user("det@college.example", "admin", "Asha");
        signIn("det@college.example");
        AdminDetailsActivity details = start(AdminDetailsActivity.class);

        assertEquals("Name: Asha", text(details, R.id.txtAdminName));
        assertEquals("Email: det@college.example", text(details, R.id.txtAdminEmail));
        assertTrue(text(details, R.id.txtAdminDevice).startsWith("Device ID: "));
        assertEquals("Location: Enabled", text(details, R.id.txtAdminLocation));
        assertTrue(text(details, R.id.txtAdminCreated).startsWith("Created At: 01 Jan 2026"));
        assertFalse(text(details, R.id.txtDateTime).isEmpty());

        // The card intent must carry role admin. Started with it, GenerateIDCardActivity shows the
        // name, the email, and a QR code whose uid parameter is the account the test signed in
        // with.
        details.findViewById(R.id.btnGenerateAdminCard).performClick();
        Intent card = shadowOf(details).getNextStartedActivity();
        assertEquals(GenerateIDCardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("admin", card.getStringExtra("role"));
        GenerateIDCardActivity activity = start(GenerateIDCardActivity.class, card);
        assertEquals("Asha", text(activity, R.id.txtName));
        assertEquals("det@college.example", text(activity, R.id.txtEmail));
        assertEquals("https://idcard.example/smart-attendance/profile.html?uid=det@college.example",
                qr(activity.findViewById(R.id.imgQr)));
    }

    @Test
    public void detailsWithoutCreatedTime() {
        // This profile has name and role but no createdAt field, so the details screen falls back
        // to Not available.
        put("users/nocreated@college.example", "name", "Asha", "role", "admin");
        signIn("nocreated@college.example");
        AdminDetailsActivity details = start(AdminDetailsActivity.class);
        assertEquals("Created At: Not available", text(details, R.id.txtAdminCreated));
        clockStopsAtDestroy(AdminDetailsActivity.class);
    }
}
