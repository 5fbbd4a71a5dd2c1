package app.task;

/**
 * Receives a ResultTask's success value, posted to an executor or the main thread.
 */
public interface SuccessListener {
    void onSuccess(Object result);
}
