/*
 * A callback for a connection error result and for granted permissions with an account accessor.
 */
package gms.compat;

import com.google.android.gms.common.ConnectionResult;

import java.util.Set;

public interface ConnectionCallbackHandler {
    void onConnectionError(ConnectionResult connectionResult);
    void onPermissionsGranted(com.google.android.gms.common.internal.IAccountAccessor accessor, Set set);
}
