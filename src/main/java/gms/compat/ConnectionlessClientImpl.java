/*
 * Adapts a connectionless client to a wrapped api client. Its two call methods and its looper
 * getter each forward to a method of the wrapped client and return that method's result unchanged.
 */
package gms.compat;

import android.os.Looper;

public final class ConnectionlessClientImpl extends ConnectionlessClient {
    private final t2.d_2 apiClient;

    public ConnectionlessClientImpl(t2.d_2 apiClient) {
        super("Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.");
        this.apiClient = apiClient;
    }

    @Override
    public final com.google.android.gms.common.api.internal.b_2 a(com.google.android.gms.common.api.internal.b_2 apiCall) {
        // a forwards to e and b forwards to f, so the pairing matters if either side changes.
        return apiClient.e(apiCall);
    }

    @Override
    public final com.google.android.gms.common.api.internal.b_2 b(com.google.android.gms.common.api.internal.b_2 apiCall) {
        return apiClient.f(apiCall);
    }

    @Override
    public final Looper d() {
        return apiClient.k();
    }
}
