/*
 * Forwards a request to set the SDK mode flag to its data store.
 */
package push.usecase;

import datasource.ClientSdkModeDataStore;

import kotlin.coroutines.Continuation;

import kotlin.jvm.internal.Intrinsics;

public final class ClientSdkModeUseCase {
    public final ClientSdkModeDataStore modeDataStore;

    public ClientSdkModeUseCase(ClientSdkModeDataStore clientSdkModeDataStore) {
        Intrinsics.checkNotNullParameter(clientSdkModeDataStore, "clientSdkModeDataStore");
        this.modeDataStore = clientSdkModeDataStore;
    }

    public final Object setMode(boolean z, Continuation continuation) {
        // The flag and the continuation go through as given, and the store's return value,
        // possibly the suspended marker, comes back unchanged.
        return this.modeDataStore.setMode(z, continuation);
    }
}
