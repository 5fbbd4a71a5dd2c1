// Stand-in for the VK push SDK's client id source (a suspend call), read by push.usecase.ClientIdUseCase.
package datasource;

import kotlin.coroutines.Continuation;

public interface ClientIdSource {
    Object getClientId(Continuation continuation);
}
