package com.college.smartattendance;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.AppsScriptWebApp;

/** Puts data into the stand-ins the way an admin would in the console, and drives the main looper. */
final class TestData {

    private TestData() {}

    /** Starts each test with empty stand-ins: no documents, nobody signed in, no place. */
    static void reset() throws ReflectiveOperationException {
        // FirebaseAuth and FirebaseFirestore hold their singleton in a static field named
        // instance. Nulling it makes the next getInstance() build a fresh one, so no documents or
        // signed-in user carry over between tests.
        for (Class<?> type : new Class<?>[] {FirebaseAuth.class, FirebaseFirestore.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        PlaceGeocoder.places.clear();
        PlaceGeocoder.callers.clear();
    }

    /**
     * Segments alternate collection and document id. "users/u1" is document u1 of users, and
     * "admins/a1/approved_teachers/t1" adds one collection/document pair for each two extra
     * segments. An odd segment count throws ArrayIndexOutOfBoundsException.
     */
    static DocumentReference doc(String path) {
        String[] parts = path.split("/");
        CollectionReference collection = FirebaseFirestore.getInstance().collection(parts[0]);
        DocumentReference ref = collection.document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) ref = ref.collection(parts[i]).document(parts[i + 1]);
        return ref;
    }

    static DocumentSnapshot read(String path) {
        // getResult is called without waiting, so this relies on get() handing back an already
        // completed task.
        return doc(path).get().getResult();
    }

    /** Writes path with the given field, value pairs. */
    static void put(String path, Object... fieldsAndValues) {
        Map<String, Object> data = new HashMap<>();
        // Field names and values alternate. An odd count throws ArrayIndexOutOfBoundsException,
        // and a non-String name throws ClassCastException. set replaces any existing document
        // rather than merging into it.
        for (int i = 0; i < fieldsAndValues.length; i += 2) data.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        doc(path).set(data);
    }

    /** A users document whose uid is its email, as the sign-in stand-in makes it. */
    static void user(String uid, String role, String name, Object... more) {
        // createdAt is fixed so stored documents do not depend on the clock. Pairs in more are put
        // after these, so a repeated field such as "role" overrides the default.
        Object[] fields = {"name", name, "email", uid, "role", role, "createdAt", 1767225600000L};
        Object[] all = new Object[fields.length + more.length];
        System.arraycopy(fields, 0, all, 0, fields.length);
        System.arraycopy(more, 0, all, fields.length, more.length);
        put("users/" + uid, all);
    }

    static void signIn(String uid) {
        // The uid doubles as the email, matching the users document that user() writes. The
        // returned task is not checked.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(uid, "secret");
    }

    static <T extends Activity> T start(Class<T> type) {
        return start(type, null);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Each test has its own files folder, while FileProvider keeps the first one it saw.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // setup() takes the activity through create, start and resume. idle() then runs work
        // posted to the main looper meanwhile, such as snapshot listener deliveries.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Gives the device's GPS a fix, as a moving device would. */
    static void fix(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The provider must be enabled for getProviders(true) to list it, and the location
        // client's getLastLocation reads only that list.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Stamped with the current time so it is the newest fix, since getLastLocation keeps the
        // one with the greatest time.
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    /** Runs the main looper until the condition holds, for work that a background thread hands back. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 200 rounds of 25 ms, about 5 s, without failing, so the caller must
        // assert the condition afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    private static File sheets;

    /** Starts the Apps Script stand-in on the port that the smartattendance.scriptUrl setting names; its folder. */
    static File sheets() throws Exception {
        // Created once per test JVM and shared by all tests; reset() leaves it and its files in
        // place. The property must name an explicit port, since URI.getPort() gives -1 otherwise.
        if (sheets == null) {
            sheets = Files.createTempDirectory("sheets").toFile();
            AppsScriptWebApp.start(URI.create(System.getProperty("smartattendance.scriptUrl")).getPort(), sheets);
        }
        return sheets;
    }

    /** The row of the stand-in's sheet for collection whose sessionId and status are those given, or null. */
    static JSONObject row(String collection, String sessionId, String status) throws Exception {
        // This calls sheets(), so it starts the server if no test has yet. It gives the first
        // matching line in write order.
        File sheet = new File(sheets(), collection + ".jsonl");
        if (!sheet.exists()) return null;
        for (String line : Files.readAllLines(sheet.toPath())) {
            JSONObject row = new JSONObject(line);
            if (sessionId.equals(row.optString("sessionId")) && status.equals(row.optString("status"))) return row;
        }
        return null;
    }
}
