// Stand-in helper of the store SDK stand-ins (billing, review, app update): a ResultTask that has
// already ended, the way the store SDKs hand back their tasks.
package app.task;

public final class DoneTask {
    private DoneTask() {}

    public static ResultTask success(Object value) {
        ResultProvider provider = new ResultProvider();
        ResultTask task = new ResultTask(provider, null);
        provider.dispatchSuccess(value);
        return task;
    }

    /** The store app that would answer is not on this device. */
    public static ResultTask noStore() {
        ResultProvider provider = new ResultProvider();
        ResultTask task = new ResultTask(provider, null);
        provider.dispatchFailure(new IllegalStateException("no app store on this device"));
        return task;
    }
}
