// Stand-in for the VK push SDK's storage source (suspend calls), used by push.usecase.StorageUseCase.
package datasource;

import kotlin.coroutines.Continuation;

public interface StorageDataSource {
    Object load(Continuation continuation);

    Object clear(Continuation continuation);
}
