// Stand-in for the VK push SDK's mode store (a suspend call), set by push.usecase.ClientSdkModeUseCase.
package datasource;

import kotlin.coroutines.Continuation;

public interface ClientSdkModeDataStore {
    Object setMode(boolean mode, Continuation continuation);
}
