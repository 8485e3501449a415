/*
 * Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), which no registry here
 * serves: a small in-memory document store. Documents are kept by path ("users/u1",
 * "admins/a1/approved_teachers/t1"); values are copied on write, with Integer stored as Long and
 * Float as Double, as Firestore does. Snapshot listeners get the current result at once and again
 * after each write to their collection, on the main thread. Every call answers with a completed
 * com.google.android.gms.tasks.Task.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    private final Map<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Query.Registration> registrations = new ArrayList<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : copyMap(data);
    }

    /** Stores data at path (null deletes it) and tells the listeners of its collection. */
    void write(String path, Map<String, Object> data) {
        List<Query.Registration> listeners;
        synchronized (this) {
            if (data == null) documents.remove(path);
            else documents.put(path, copyMap(data));
            listeners = new ArrayList<>(registrations);
        }
        String collectionPath = path.substring(0, path.lastIndexOf('/'));
        for (Query.Registration registration : listeners) {
            // In this stub every write to the collection re-delivers to its listeners even when
            // the result is unchanged; Firestore sends only changes.
            if (registration.query.path.equals(collectionPath)) post(registration);
        }
    }

    /** The documents directly inside the collection at collectionPath, in id order. */
    synchronized List<DocumentSnapshot> list(String collectionPath) {
        List<DocumentSnapshot> result = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> e : documents.entrySet()) {
            String rest = e.getKey().startsWith(prefix) ? e.getKey().substring(prefix.length()) : null;
            if (rest != null && !rest.contains("/")) {
                result.add(new DocumentSnapshot(rest, copyMap(e.getValue())));
            }
        }
        return result;
    }

    synchronized void register(Query.Registration registration, boolean add) {
        if (add) registrations.add(registration);
        else registrations.remove(registration);
    }

    void post(Query.Registration registration) {
        new Handler(Looper.getMainLooper()).post(registration::deliver);
    }

    static Map<String, Object> copyMap(Map<String, ?> data) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, ?> e : data.entrySet()) copy.put(e.getKey(), copyValue(e.getValue()));
        return copy;
    }

    @SuppressWarnings("unchecked")
    static Object copyValue(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Map) return copyMap((Map<String, ?>) value);
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<Object>) value) copy.add(copyValue(item));
            return copy;
        }
        return value;
    }
}
