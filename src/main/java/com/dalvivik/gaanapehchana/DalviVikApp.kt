package com.dalvivik.gaanapehchana

import android.app.Application
import com.google.firebase.FirebaseApp
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.twitter.sdk.android.core.Twitter
import io.realm.Realm
import io.realm.RealmConfiguration

class DalviVikApp : Application() {

    companion object {
        lateinit var sMixPanel: MixpanelAPI
    }

    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
        // The local store is only a cache of server data, so a schema change simply starts it anew.
        Realm.setDefaultConfiguration(RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build())
        FirebaseApp.initializeApp(this)
        Twitter.initialize(this)
        sMixPanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token))
    }
}
