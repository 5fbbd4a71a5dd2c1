// Stand-in for the push SDK's preferences store of a context, which app.push.token.TokenStore uses.
// One DataStore per file in a process, as DataStore requires.
package app.push.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

private val stores = HashMap<String, DataStore<Preferences>>()

fun Context.pushDataStore(): DataStore<Preferences> {
    val file = File(applicationContext.filesDir, "datastore/push.preferences_pb")
    return synchronized(stores) {
        stores.getOrPut(file.path) { PreferenceDataStoreFactory.create(produceFile = { file }) }
    }
}
