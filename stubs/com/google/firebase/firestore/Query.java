/* Stand-in for Cloud Firestore's query: equality filters over one collection (see FirebaseFirestore). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Query {

    final FirebaseFirestore db;
    final String path;
    private final List<String> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    Query(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public Query whereEqualTo(String field, Object value) {
        Query query = new Query(db, path);
        query.fields.addAll(fields);
        query.values.addAll(values);
        query.fields.add(field);
        query.values.add(FirebaseFirestore.copyValue(value));
        return query;
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(run());
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Registration registration = new Registration(this, listener);
        db.register(registration, true);
        db.post(registration);
        return registration;
    }

    private QuerySnapshot run() {
        List<DocumentSnapshot> matches = new ArrayList<>();
        for (DocumentSnapshot doc : db.list(path)) {
            boolean match = true;
            for (int i = 0; i < fields.size(); i++) {
                // Objects.equals keeps 1L and 1.0 apart, while Firestore's equality filter matches
                // them as the same number.
                match &= Objects.equals(doc.get(fields.get(i)), values.get(i));
            }
            if (match) matches.add(doc);
        }
        return new QuerySnapshot(matches);
    }

    static class Registration implements ListenerRegistration {
        final Query query;
        private final EventListener<QuerySnapshot> listener;
        private boolean removed;

        Registration(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        void deliver() {
            // Runs after every write to the collection, even to a document the filters exclude,
            // for which Firestore sends no event.
            if (!removed) listener.onEvent(query.run(), null);
        }

        @Override
        public void remove() {
            removed = true;
            query.db.register(this, false);
        }
    }
}
