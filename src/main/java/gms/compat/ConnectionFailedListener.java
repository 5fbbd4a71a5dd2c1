/*
 * A listener that receives the ConnectionResult of a failed connection.
 */
package gms.compat;

import com.google.android.gms.common.ConnectionResult;

public interface ConnectionFailedListener {
    void onConnectionFailed(ConnectionResult connectionResult);
}
