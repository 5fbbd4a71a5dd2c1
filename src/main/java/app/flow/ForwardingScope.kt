@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.flow

import androidx.datastore.preferences.core.MutablePreferences as a_2
import androidx.datastore.preferences.core.Preferences as d_2
import kotlinx.coroutines.flow.Flow
import androidx.datastore.core.DataStore as f_2

/**
 * Wraps [delegate] so that every value produced by an update transform is frozen before it is stored.
 */
class ForwardingScope(private val delegate: f_2<d_2>) : f_2<d_2> {

    /** Runs [transform] through the underlying store and freezes the value it returns. */
    override suspend fun updateData(transform: suspend (d_2) -> d_2): d_2 {
        // freeze() is called inside the delegate's transform, so it runs before the delegate stores the
        // value. The cast throws ClassCastException if transform returns something that is not an
        // a_2.
        return delegate.updateData { value ->
            val transformed = transform(value)
            (transformed as a_2).freeze()
            // The same instance freeze() was called on is returned, not a new one.
            transformed
        }
    }

    /** Returns the underlying store's flow unchanged. */
    override val data: Flow<d_2>
        get() = delegate.data
}
