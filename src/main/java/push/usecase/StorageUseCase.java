/*
 * Loads or clears stored data through a single data source, in suspend style.
 */
package push.usecase;

import datasource.StorageDataSource;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.internal.Intrinsics;

public final class StorageUseCase {
    public final StorageDataSource dataSource;

    public StorageUseCase(StorageDataSource storageDataSource) {
        Intrinsics.checkNotNullParameter(storageDataSource, "dataSource");
        this.dataSource = storageDataSource;
    }

    public final Object load(Continuation continuation) {
        // Whatever load returns, including a suspended marker, goes back to the caller as is.
        return this.dataSource.load(continuation);
    }

    public final Object clear(Continuation continuation) {
        Object obj = this.dataSource.clear(continuation);
        // If clear suspends, its marker must pass through so the coroutine can resume. Any other
        // result is replaced with Unit.
        return obj == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? obj : Unit.INSTANCE;
    }
}
