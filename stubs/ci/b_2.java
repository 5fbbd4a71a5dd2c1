// Stand-in for the RuStore push client's pending result (the SDK is not served): f() hands the
// result, or the failure, to the callback.
package ci;

public final class b_2 {
    private final Object result;
    private final Throwable failure;

    private b_2(Object result, Throwable failure) {
        this.result = result;
        this.failure = failure;
    }

    public static b_2 success(Object result) {
        return new b_2(result, null);
    }

    public static b_2 failure(Throwable failure) {
        return new b_2(null, failure);
    }

    public void f(a_2 callback) {
        if (failure != null) callback.onFailure(failure);
        else callback.onSuccess(result);
    }
}
