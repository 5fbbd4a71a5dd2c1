package gms.compat;

/**
 * Groups a registration with its request id and target client. Nothing is null-checked.
 */
public final class RegistrationRequest {
    public final com.google.android.gms.common.api.internal.y_2 registration;
    public final int requestId;
    public final t2.d_2 client;

    public RegistrationRequest(com.google.android.gms.common.api.internal.y_2 registration, int requestId, t2.d_2 client) {
        this.registration = registration;
        this.requestId = requestId;
        this.client = client;
    }
}
