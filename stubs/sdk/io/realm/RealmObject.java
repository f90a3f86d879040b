// Stand-in for Realm's io.realm.RealmObject: base class of stored models (no instance fields, so Gson sees none).
package io.realm;

public abstract class RealmObject implements RealmModel {

    public final void deleteFromRealm() {
        Realm.deleteManaged(this);
    }
}
