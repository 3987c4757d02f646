package dev.melvetix.repika

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import dev.melvetix.repika.data.local.RepikaDatabase
import dev.melvetix.repika.data.preferences.profileDataStore
import kotlinx.coroutines.runBlocking

/**
 * The app as just installed: WorkManager on its test driver (Robolectric runs no androidx.startup),
 * and the database and the local_profile store, both process singletons, empty again.
 */
fun freshInstall(context: Context) {
    WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    forgetDatabase()
    context.deleteDatabase("repika.db")
    runBlocking { context.profileDataStore.edit { it.clear() } }
}

/** Closes the process's database, so the next getInstance opens it again from its file. */
fun forgetDatabase() {
    RepikaDatabase::class.java.getDeclaredField("instance").run {
        isAccessible = true
        (get(null) as RepikaDatabase?)?.close()
        set(null, null)
    }
}
