/*
 * Receives a failed ResultTask's Throwable, posted to an executor or the main thread.
 */
package app.task;

public interface FailureListener {
    void onFailure(Throwable exception);
}
