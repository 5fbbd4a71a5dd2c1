/*
 * An immutable holder that ties a registration to a request id and the GoogleApi client it belongs
 * to.
 */
package gms.compat;

public final class RegistrationRequest {
    public final com.google.android.gms.common.api.internal.zai registration;
    public final int requestId;
    public final com.google.android.gms.common.api.GoogleApi client;

    public RegistrationRequest(com.google.android.gms.common.api.internal.zai registration, int requestId, com.google.android.gms.common.api.GoogleApi client) {
        this.registration = registration;
        this.requestId = requestId;
        this.client = client;
    }
}
