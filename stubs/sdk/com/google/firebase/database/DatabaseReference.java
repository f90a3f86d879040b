// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path, null, false, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(DataTree.path(path, pathString));
    }

    public Task<Void> setValue(Object value) {
        // The write is applied at once and the Task is already complete, whereas Firebase
        // completes it after the server accepts the write.
        DataTree.write(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        DataTree.update(path, update);
        return Tasks.forResult(null);
    }
}
