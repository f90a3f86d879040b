// Stand-in for Realm's io.realm.RealmResults: a live list that runs its query again on every read.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private final String sortField;

    RealmResults(RealmQuery<E> query, String sortField) {
        this.query = query;
        this.sortField = sortField;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Ascending by the field, nulls first; the result stays live. */
    public RealmResults<E> sort(String fieldName) {
        return new RealmResults<>(query, fieldName);
    }

    /** A fixed copy of the current rows (the rows themselves stay managed). */
    public List<E> createSnapshot() {
        return new ArrayList<>(rows());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<E> rows() {
        List<E> rows = query.evaluate();
        if (sortField != null) {
            Collections.sort(rows, (a, b) -> {
                Comparable x = (Comparable) Realm.get(a, sortField);
                Comparable y = (Comparable) Realm.get(b, sortField);
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                return x.compareTo(y);
            });
        }
        return rows;
    }
}
