/*
 * Fetches a token for the given string through a Kotlin continuation.
 */
package notification;

import kotlin.coroutines.Continuation;

public interface TokenProvider {
    Object fetchToken(String str, Continuation continuation);
}
