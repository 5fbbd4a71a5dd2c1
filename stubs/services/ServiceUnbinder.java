// Stand-in for the pay SDK's unbind helper, called by the pay.* handlers when they are done.
package services;

import android.content.Context;
import android.content.ServiceConnection;

public final class ServiceUnbinder {
    private ServiceUnbinder() {
    }

    public static void unbind(Context context, ServiceConnection connection) {
        if (connection != null) {
            context.unbindService(connection);
        }
    }
}
