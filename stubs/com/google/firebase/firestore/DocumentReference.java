/* Stand-in for Cloud Firestore's document reference (see FirebaseFirestore). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {

    final FirebaseFirestore db;
    final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(db, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(getId(), db.read(path)));
    }

    public Task<Void> set(Map<String, Object> data) {
        db.write(path, data);
        return Tasks.forResult(null);
    }

    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        Map<String, Object> existing = db.read(path);
        if (!options.merge || existing == null) return set(data);
        // Only top-level fields merge here; Firestore's merge also merges nested maps field by
        // field.
        existing.putAll(data);
        return set(existing);
    }

    /** Unlike set, update fails when the document does not exist. */
    public Task<Void> update(Map<String, Object> data) {
        Map<String, Object> existing = db.read(path);
        if (existing == null) {
            return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
        }
        // A dotted key stays one literal field here, while Firestore's update reads it as a nested
        // field path.
        existing.putAll(data);
        return set(existing);
    }

    public Task<Void> delete() {
        db.write(path, null);
        return Tasks.forResult(null);
    }
}
