// Stand-in for Firebase Realtime Database's DataSnapshot: an immutable copy of a node of the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object node;
    private final List<String> order;

    DataSnapshot(String key, Object node, List<String> order) {
        this.key = key;
        this.node = node;
        this.order = order;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return node != null;
    }

    public boolean hasChildren() {
        return node instanceof Map && !((Map<?, ?>) node).isEmpty();
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public DataSnapshot child(String path) {
        List<String> parts = DataTree.path(Collections.<String>emptyList(), path);
        Object v = node;
        for (String part : parts) {
            v = v instanceof Map ? ((Map<?, ?>) v).get(part) : null;
        }
        return new DataSnapshot(parts.isEmpty() ? key : parts.get(parts.size() - 1), v, null);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) node;
            for (Object k : order != null ? order : new ArrayList<>(map.keySet())) {
                children.add(new DataSnapshot((String) k, map.get(k), null));
            }
        }
        return children;
    }

    /** Maps become HashMaps; whole numbers are Long. */
    public Object getValue() {
        // A node with keys 0, 1 and 2 comes back here as a HashMap, where Firebase returns a List.
        return DataTree.fromTree(node, Object.class);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) DataTree.fromTree(node, valueType);
    }
}
