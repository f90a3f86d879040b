// Stand-in for Realm's io.realm.RealmConfiguration: the in-memory Realm needs no settings.
package io.realm;

public class RealmConfiguration {

    RealmConfiguration() {
    }

    public static class Builder {

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
