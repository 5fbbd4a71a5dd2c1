package app.flow

import app.flow.a_2
import app.flow.d_2
import z.f_2

object Scopes {

    /**
     * Updates [scope] by running [block] on a mutable copy of the current value; that copy becomes the new value
     * and is returned.
     */
    @JvmStatic
    suspend fun runScoped(scope: f_2<d_2>, block: suspend (a_2) -> Unit): d_2 {
        return scope.a { value ->
            val mutable = value.c()
            block(mutable)
            // The object block changed, not the incoming value, is what scope.a stores and
            // returns.
            mutable
        }
    }
}
