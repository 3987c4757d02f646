/*
 * Exposes a preferences DataStore named app_manager on Context, and builds String keys as
 * "provider:" plus a name.
 */
package unnamed

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

val Context.appManagerDataStore by preferencesDataStore(name = "app_manager")

fun providerPreferenceKey(name: String): androidx.datastore.preferences.core.b.a<String> =
    androidx.datastore.preferences.core.e.f("provider:$name")
