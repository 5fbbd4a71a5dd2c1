/*
 * Producer side of a ResultTask: the task installs its success and failure callbacks here, and the
 * code producing the outcome calls dispatchSuccess or dispatchFailure to forward it.
 */
package app.task;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

public final class ResultProvider {
    private Function1 failureCallback;
    private Function1 successCallback;

    public final void setSuccessCallback(Function1 callback) {
        this.successCallback = callback;
    }

    public final void setFailureCallback(Function1 callback) {
        this.failureCallback = callback;
    }

    public final void dispatchSuccess(Object obj) {
        Function1 callback = this.successCallback;
        // An outcome dispatched before a callback is set is dropped, not buffered.
        if (callback != null) {
            callback.invoke(obj);
        }
    }

    public final void dispatchFailure(Throwable th) {
        // A null error throws here before any callback runs.
        Intrinsics.checkNotNullParameter(th, "error");
        Function1 callback = this.failureCallback;
        if (callback != null) {
            callback.invoke(th);
        }
    }
}
