/*
 * Holds the eventual outcome of one asynchronous operation and fans it out to listeners. The
 * constructor wires SuccessAdapter and FailureAdapter into the ResultProvider, so dispatchSuccess
 * lands in setResult and dispatchFailure in setException. Each of those stores the outcome and
 * posts a notify action for every record. addListener goes through enqueue, which replays any
 * stored outcome and then records the listener. The listener list and result are guarded by this
 * instance's monitor.
 */
package app.task;

import kotlin.Result;
import kotlin.ResultKt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ResultTask {
    /**
     * Records are never removed, so every later setResult or setException notifies all of them
     * again.
     */
    private final List<ListenerRecord> listeners;
    /**
     * Null until an outcome arrives; otherwise the success value itself or a Result.Failure
     * wrapping the exception. A null success value looks the same as no result yet.
     */
    private volatile Object result;
    /**
     * Optional; cancel runs it when present.
     */
    private final Function0 cancelAction;

    public ResultTask(ResultProvider resultProvider, Function0 cancelAction) {
        Intrinsics.checkNotNullParameter(resultProvider, "resultProvider");
        this.cancelAction = cancelAction;
        // The task registers itself on the provider; setting another callback on the same provider
        // later would replace this link.
        resultProvider.setSuccessCallback(new SuccessAdapter(this));
        resultProvider.setFailureCallback(new FailureAdapter(this));
        listeners = new ArrayList<>();
    }

    public static final void deliverSuccess(ResultTask resultTask, Object obj) {
        resultTask.setResult(obj);
    }

    public static final void deliverFailure(ResultTask resultTask, Throwable th) {
        resultTask.setException(th);
    }

    /**
     * Kotlin default-argument bridge: bit value 2 in the mask marks cancelAction as omitted. For
     * example, i = 2 gives null, and i = 0 keeps the passed action.
     */
    public ResultTask(ResultProvider resultProvider, Function0 cancelAction, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this(resultProvider, (i & 2) != 0 ? null : cancelAction);
    }

    // Delivers an already available outcome right away, then keeps the listeners for later results.
    private final synchronized ResultTask enqueue(SuccessListener successListener, FailureListener failureListener, Executor executor) {
        Object current = this.result;
        // Example: result "ok" gives value "ok" and exception null; Failure(e) gives value null
        // and exception e; null gives both null, so nothing is replayed.
        Object value = (current == null || current instanceof Result.Failure) ? null : current;
        Throwable exception = current instanceof Result.Failure ? ((Result.Failure) current).exception : null;
        if (value != null && successListener != null) {
            post2(executor, new SuccessDispatch(successListener, value));
        }
        if (exception != null && failureListener != null) {
            post2(executor, new FailureDispatch(failureListener, exception));
        }
        // Added even after a replay, so the listener also hears any later outcome.
        this.listeners.add(new ListenerRecord(successListener, failureListener, executor));
        return this;
    }

    // Runs the action on the given executor, or on the main thread when there is none.
    private final void post2(Executor executor, Function0 action) {
        // A null executor means the main thread; addListener always passes null, so its listeners
        // run through the main Handler.
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    ResultTask.invokeOnExecutor(action);
                }
            });
        } else {
            // Handler.post queues the Runnable on the main Looper, so it runs after the current
            // main-thread work, not inline.
            MainExecutor.INSTANCE.getMainHandler().post(new Runnable() {
                @Override
                public final void run() {
                    ResultTask.invokeOnMainThread(action);
                }
            });
        }
    }

    private static final void invokeOnExecutor(Function0 action) {
        Intrinsics.checkNotNullParameter(action, "$tmp0");
        action.invoke();
    }

    private static final void invokeOnMainThread(Function0 action) {
        Intrinsics.checkNotNullParameter(action, "$tmp0");
        action.invoke();
    }

    /**
     * Synchronized like enqueue, so a listener added concurrently is notified exactly once: either
     * by enqueue's replay or by this loop.
     */
    private final synchronized void setResult(Object obj) {
        this.result = obj;
        // Records without a success listener are skipped; their failure listener is not called.
        for (final ListenerRecord listenerRecord : this.listeners) {
            final SuccessListener successListener = listenerRecord.getSuccessListener();
            if (successListener != null) {
                post2(listenerRecord.getExecutor(), new SuccessNotify(successListener, obj));
            }
        }
    }

    private final synchronized void setException(Throwable th) {
        // Wrapping in Result.Failure is how enqueue later tells a stored failure from a success
        // value.
        this.result = ResultKt.createFailure(th);
        for (final ListenerRecord listenerRecord : this.listeners) {
            final FailureListener failureListener = listenerRecord.getFailureListener();
            if (failureListener != null) {
                post2(listenerRecord.getExecutor(), new FailureNotify(failureListener, th));
            }
        }
    }

    public final ResultTask addListener(ResultListener resultListener) {
        Intrinsics.checkNotNullParameter(resultListener, "listener");
        // The same object is passed as both success and failure listener, and this is returned for
        // chaining.
        return enqueue(resultListener, resultListener, null);
    }

    public final void cancel() {
        // Leaves result and listeners untouched; the effect of cancelling depends entirely on the
        // supplied action.
        Function0 action = this.cancelAction;
        if (action != null) {
            action.invoke();
        }
    }

    /**
     * One registration; either listener may be null, and a null executor means the main thread.
     */
    private static final class ListenerRecord {
        private final Executor executor;
        private final FailureListener failureListener;
        private final SuccessListener successListener;

        public ListenerRecord(SuccessListener successListener, FailureListener failureListener, Executor executor) {
            this.successListener = successListener;
            this.failureListener = failureListener;
            this.executor = executor;
        }

        public final Executor getExecutor() {
            return this.executor;
        }

        public final FailureListener getFailureListener() {
            return this.failureListener;
        }

        public final SuccessListener getSuccessListener() {
            return this.successListener;
        }
    }
}
