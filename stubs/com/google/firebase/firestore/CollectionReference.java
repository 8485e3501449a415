/* Stand-in for Cloud Firestore's collection reference (see FirebaseFirestore). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.UUID;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(db, path + "/" + documentPath);
    }

    public Task<DocumentReference> add(Map<String, Object> data) {
        // Twenty hex digits, unlike Firestore's auto-IDs of letters and digits.
        DocumentReference ref = document(UUID.randomUUID().toString().replace("-", "").substring(0, 20));
        db.write(ref.path, data);
        return Tasks.forResult(ref);
    }
}
