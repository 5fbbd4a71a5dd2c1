// Stand-in for the pay SDK's connection to the store's pay-token service, which the pay.Token*
// handlers unbind. RemotePayTokenBinder, which makes it, is not in the build (see README).
package connection;

import android.content.ServiceConnection;

public abstract class RemotePayTokenConnection implements ServiceConnection {
}
