/*
 * Callbacks for a connect with an optional Bundle and for a suspension with an int code.
 */
package gms.compat;

import android.os.Bundle;

public interface ConnectionCallbacks {
    void onConnected(Bundle bundle);
    void onConnectionSuspended(int i);
}
