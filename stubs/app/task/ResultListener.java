// Stand-in for the store SDK's task listener (app.task), missing beside ResultTask: one object that
// takes both outcomes, as ResultTask.addListener and AsyncKt use it.
package app.task;

public interface ResultListener extends SuccessListener, FailureListener {
}
