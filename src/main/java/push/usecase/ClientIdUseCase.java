/*
 * A suspend-style pass-through that asks the client id source for the client id.
 */
package push.usecase;

import datasource.ClientIdSource;

import kotlin.coroutines.Continuation;

import kotlin.jvm.internal.Intrinsics;

public final class ClientIdUseCase {
    public final ClientIdSource clientIdSource;

    public ClientIdUseCase(ClientIdSource clientIdSource) {
        Intrinsics.checkNotNullParameter(clientIdSource, "clientIdDataSource");
        this.clientIdSource = clientIdSource;
    }

    public final Object getClientId(Continuation continuation) {
        // The result can be the coroutine-suspended marker rather than the id itself.
        return this.clientIdSource.getClientId(continuation);
    }
}
