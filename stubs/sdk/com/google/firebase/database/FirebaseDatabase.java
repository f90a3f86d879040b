// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory tree in the app's process.
package com.google.firebase.database;

import java.util.ArrayList;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<String>());
    }
}
