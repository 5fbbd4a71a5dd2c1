/*
 * Forwards lifecycle subscriptions to the lifecycle data source. There are seven optional
 * callbacks: created, started, resumed, paused, stopped, save-instance-state and destroyed. The
 * defaults helper turns the callbacks marked as left out into nulls before it forwards them.
 */
package push.usecase;

import datasource.ActivityLifecycleDataSource;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function2;

public final class ActivityLifecycleUseCase {
    public final ActivityLifecycleDataSource activityLifecycleDataSource;

    public ActivityLifecycleUseCase(ActivityLifecycleDataSource activityLifecycleDataSource) {
        Intrinsics.checkNotNullParameter(activityLifecycleDataSource, "activityLifecycleDataSource");
        this.activityLifecycleDataSource = activityLifecycleDataSource;
    }

    public static void subscribe$default(ActivityLifecycleUseCase useCase, Function2 onCreated, Function1 onStarted, Function1 onResumed, Function1 onPaused, Function1 onStopped, Function2 onSaveInstanceState, Function1 onDestroyed, int i, Object obj) {
        // The mask bits 1, 2, 4, 8, 0x10, 0x20 and 0x40 match the seven callbacks in order, and a
        // set bit means null. For example, 0x41 nulls onCreated and onDestroyed.
        useCase.subscribe((i & 1) != 0 ? null : onCreated, (i & 2) != 0 ? null : onStarted, (i & 4) != 0 ? null : onResumed, (i & 8) != 0 ? null : onPaused,
                (i & 0x10) != 0 ? null : onStopped, (i & 0x20) != 0 ? null : onSaveInstanceState, (i & 0x40) != 0 ? null : onDestroyed);
    }

    public final void subscribe(Function2 onCreated, Function1 onStarted, Function1 onResumed, Function1 onPaused, Function1 onStopped, Function2 onSaveInstanceState, Function1 onDestroyed) {
        // All seven are passed on as they are, nulls included.
        this.activityLifecycleDataSource.subscribe(onCreated, onStarted, onResumed, onPaused, onStopped, onSaveInstanceState, onDestroyed);
    }
}
