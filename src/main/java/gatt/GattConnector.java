/*
 * Picks between the two connectGatt overloads by API level and returns whatever the platform
 * returns.
 */
package gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Build;

/**
 * Opens a GATT connection to a BLE device, over the LE transport where the release can choose it.
 */
public class GattConnector {
	private final Context context;

	public GattConnector(Context context) {
		this.context = context;
	}

	public BluetoothGatt connect(BluetoothDevice device, boolean autoConnect, BluetoothGattCallback callback) {
		// The overload taking a transport, and TRANSPORT_LE, exist from API 23; before that the
		// platform chooses the transport itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE);
		}
		return device.connectGatt(context, autoConnect, callback);
	}
}
