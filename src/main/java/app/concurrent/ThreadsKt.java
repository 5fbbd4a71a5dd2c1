package app.concurrent;

/**
 * Cooperative cancellation check: if the current thread has been interrupted,
 * throws [InterruptedException]; otherwise yields so other threads can run.
 */
public abstract class ThreadsKt {
    public static final void checkInterruptAndYield() {
        // isInterrupted() does not clear the flag, so the thread stays marked as interrupted after
        // this throws.
        if (Thread.currentThread().isInterrupted()) {
            // The checked exception escapes callers that do not declare it.
            throw sneakyThrow(new InterruptedException());
        }
        Thread.yield();
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
