// Stand-in for Firebase Realtime Database's Query: reads the in-memory tree; callbacks run on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {

    private static final List<Object[]> PENDING = new ArrayList<>();

    final List<String> path;
    private final String orderBy;
    private final boolean hasStart;
    private final Object start;

    Query(List<String> path, String orderBy, boolean hasStart, Object start) {
        this.path = path;
        this.orderBy = orderBy;
        this.hasStart = hasStart;
        this.start = start;
    }

    public Query orderByChild(String path) {
        return new Query(this.path, path, hasStart, start);
    }

    public Query startAt(String value) {
        return new Query(path, orderBy, true, value);
    }

    public void keepSynced(boolean keepSynced) {
        // The whole database is local, so it is always in sync.
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    /**
     * The snapshot is read when the posted callback runs, not at registration, and onCancelled is
     * never called, unlike Firebase, which calls it when a read is refused.
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        final Object[] registration = {listener, path};
        synchronized (PENDING) {
            PENDING.add(registration);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (PENDING) {
                if (!PENDING.remove(registration)) {
                    return;
                }
            }
            listener.onDataChange(snapshot());
        });
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (PENDING) {
            for (int i = PENDING.size() - 1; i >= 0; i--) {
                if (PENDING.get(i)[0] == listener && PENDING.get(i)[1].equals(path)) {
                    PENDING.remove(i);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private DataSnapshot snapshot() {
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        Object node = DataTree.read(path);
        // Without orderByChild, startAt is ignored here, whereas Firebase orders and filters by
        // priority.
        if (orderBy == null || !(node instanceof Map)) {
            return new DataSnapshot(key, node, null);
        }
        Map<String, Object> children = (Map<String, Object>) node;
        List<String> order = new ArrayList<>(children.keySet());
        Collections.sort(order, (a, b) -> {
            int c = DataTree.compareValues(childValue(children.get(a)), childValue(children.get(b)));
            return c != 0 ? c : DataTree.KEY_ORDER.compare(a, b);
        });
        TreeMap<String, Object> kept = new TreeMap<>(DataTree.KEY_ORDER);
        List<String> keptOrder = new ArrayList<>();
        for (String k : order) {
            if (!hasStart || DataTree.compareValues(childValue(children.get(k)), start) >= 0) {
                kept.put(k, children.get(k));
                keptOrder.add(k);
            }
        }
        return new DataSnapshot(key, kept.isEmpty() ? null : kept, keptOrder);
    }

    private Object childValue(Object child) {
        Object v = child;
        for (String part : DataTree.path(new ArrayList<String>(), orderBy)) {
            v = v instanceof Map ? ((Map<?, ?>) v).get(part) : null;
        }
        return v;
    }
}
