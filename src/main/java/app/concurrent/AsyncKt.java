/*
 * Runs a block on a TaskSubmitter and exposes its outcome through a ResultTask backed by a fresh
 * ResultProvider. launchResultAsync reports the block's return value as success, or anything it
 * throws as failure. launchAsync instead hands the provider to the block, which must dispatch its
 * own outcome; only throws are reported here. Both share one order: build the cancel action,
 * create the task, attach the optional callback, then submit and store the Future so cancelling
 * the task can interrupt the running block. The $default variants treat bit 0 of the mask as the
 * optional callback being omitted.
 */
package app.concurrent;

import app.task.ResultListener;
import app.task.ResultProvider;
import app.task.ResultTask;

import java.util.concurrent.Future;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public abstract class AsyncKt {
    /**
     * Example: mask 1 forces callback to null, while mask 0 passes the given callback through
     * unchanged.
     */
    public static ResultTask launchResultAsync$default(TaskSubmitter taskSubmitter, Function1 callback, Function0 block, int mask, Object marker) {
        if ((mask & 1) != 0) {
            callback = null;
        }
        return launchResultAsync(taskSubmitter, callback, block);
    }

    public static final ResultTask launchResultAsync(TaskSubmitter $this$launchResultAsync, Function1 onCancelled, Function0 block) {
        Intrinsics.checkNotNullParameter($this$launchResultAsync, "<this>");
        Intrinsics.checkNotNullParameter(block, "block");
        ResultProvider provider = new ResultProvider();
        // The box lets CancelAction, created before submission, read the Future later; while it is
        // still empty, cancel does nothing.
        Ref.ObjectRef future = new Ref.ObjectRef();
        final class CancelAction extends Lambda implements Function0 {
            CancelAction() {
                super(0);
            }

            @Override
            public Object invoke() {
                cancel();
                return Unit.INSTANCE;
            }

            public final void cancel() {
                Future obj = (Future) future.element;
                if (obj != null) {
                    // Passing true interrupts the worker thread if the block is already running,
                    // not just prevents a pending start.
                    obj.cancel(true);
                }
            }
        }
        ResultTask resultTask = new ResultTask(provider, new CancelAction());
        // The callback is attached before the block is submitted, so it is registered before any
        // outcome can be dispatched.
        if (onCancelled != null) {
            AsyncKt.bindCancellation(onCancelled, resultTask);
        }
        final class LaunchAction extends Lambda implements Function0 {
            LaunchAction() {
                super(0);
            }

            @Override
            public Object invoke() {
                launch();
                return Unit.INSTANCE;
            }

            public final void launch() {
                Object result = null;
                try {
                    // Any Throwable is reported, including Errors; if dispatchSuccess itself
                    // throws, that error is also sent to dispatchFailure.
                    result = block.invoke();
                    provider.dispatchSuccess(result);
                }
                catch (Throwable tr) {
                    provider.dispatchFailure(tr);
                }
            }
        }
        // The box is filled only after submit returns, so a cancel that arrives during submission
        // finds no Future and cannot stop the block.
        future.element = $this$launchResultAsync.submit(new LaunchAction());
        return resultTask;
    }

    public static ResultTask launchAsync$default(TaskSubmitter taskSubmitter, Function1 callback, Function1 block, int mask, Object marker) {
        if ((mask & 1) != 0) {
            callback = null;
        }
        return launchAsync(taskSubmitter, callback, block);
    }

    /**
     * Unlike launchResultAsync, a block that returns without calling dispatchSuccess or
     * dispatchFailure leaves the task with no outcome from this code.
     */
    public static final ResultTask launchAsync(TaskSubmitter $this$launchAsync, Function1 onCancelled, Function1 block) {
        Intrinsics.checkNotNullParameter($this$launchAsync, "<this>");
        Intrinsics.checkNotNullParameter(block, "block");
        ResultProvider provider = new ResultProvider();
        Ref.ObjectRef future = new Ref.ObjectRef();
        final class CancelAction extends Lambda implements Function0 {
            CancelAction() {
                super(0);
            }

            @Override
            public Object invoke() {
                cancel();
                return Unit.INSTANCE;
            }

            public final void cancel() {
                Future obj = (Future) future.element;
                if (obj != null) {
                    obj.cancel(true);
                }
            }
        }
        ResultTask resultTask = new ResultTask(provider, new CancelAction());
        if (onCancelled != null) {
            AsyncKt.bindCancellation(onCancelled, resultTask);
        }
        final class LaunchAction extends Lambda implements Function0 {
            LaunchAction() {
                super(0);
            }

            @Override
            public Object invoke() {
                launch();
                return Unit.INSTANCE;
            }

            public final void launch() {
                try {
                    // The block's return value is discarded; success reaches the provider only
                    // through the block's own dispatch call.
                    block.invoke(provider);
                }
                catch (Throwable tr) {
                    provider.dispatchFailure(tr);
                }
            }
        }
        future.element = $this$launchAsync.submit(new LaunchAction());
        return resultTask;
    }

    // Reports the task's outcome to the callback: null on success, the error on failure.
    private static final void bindCancellation(Function1 onCancelled, ResultTask resultTask) {
        resultTask.addListener(new ResultListener() {
            @Override
            public void onSuccess(Object result) {
                onCancelled.invoke(null);
            }

            @Override // app.task.ResultListener
            public void onFailure(Throwable throwable) {
                Intrinsics.checkNotNullParameter(throwable, "throwable");
                onCancelled.invoke(throwable);
            }
        });
    }
}
