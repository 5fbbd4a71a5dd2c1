package app.flow

import androidx.datastore.core.DataStore as f_2
import androidx.datastore.preferences.core.MutablePreferences as a_2
import androidx.datastore.preferences.core.Preferences as d_2

object Scopes {

    /**
     * Updates [scope] by running [block] on a mutable copy of the current value; that copy becomes the new value
     * and is returned.
     */
    @JvmStatic
    suspend fun runScoped(scope: f_2<d_2>, block: suspend (a_2) -> Unit): d_2 {
        return scope.updateData { value ->
            val mutable = value.toMutablePreferences()
            block(mutable)
            // The object block changed, not the incoming value, is what scope.updateData stores and
            // returns.
            mutable
        }
    }
}
