// Stand-in for the RuStore push client's result callback (renamed ci.a_2; the SDK is not served).
package ci;

public interface a_2 {
    void onSuccess(Object result);

    void onFailure(Throwable throwable);
}
