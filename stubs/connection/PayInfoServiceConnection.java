// Stand-in for the pay SDK's connection to the store's pay-info service, which the pay.PayInfo*
// handlers unbind. PayInfoServiceBinder, which makes it, is not in the build (see README).
package connection;

import android.content.ServiceConnection;

public abstract class PayInfoServiceConnection implements ServiceConnection {
}
