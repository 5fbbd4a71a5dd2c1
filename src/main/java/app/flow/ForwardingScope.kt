package app.flow

import app.flow.a_2
import app.flow.d_2
import kotlinx.coroutines.flow.Flow
import z.f_2

/**
 * Wraps [delegate] so that every value produced by an update transform is frozen before it is stored.
 */
class ForwardingScope(private val delegate: f_2<d_2>) : f_2<d_2> {

    /** Runs [transform] through the underlying store and freezes the value it returns. */
    override suspend fun a(transform: suspend (d_2) -> d_2): d_2 {
        // g() is called inside the delegate's transform, so it runs before the delegate stores the
        // value. The cast throws ClassCastException if transform returns something that is not an
        // a_2.
        return delegate.a { value ->
            val transformed = transform(value)
            (transformed as a_2).g()
            // The same instance g() was called on is returned, not a new one.
            transformed
        }
    }

    /** Returns the underlying store's flow unchanged. */
    override fun b(): Flow<d_2> {
        return delegate.b()
    }
}
