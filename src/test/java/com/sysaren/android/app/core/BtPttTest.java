/*
 * Drives Bluetooth push-to-talk buttons end to end through a started core. Robolectric shadows
 * play the adapter, LE scanner, headset proxy, RFCOMM socket and GATT connection. setUp grants the
 * Bluetooth permissions, enables the adapter and installs the fake microphone. Each test arranges
 * its shadow device before start(), so the core finds it when it launches. start() creates one
 * group, waits until it is primary and turns the Bluetooth buttons option on, so a press lands in
 * that group. awaitTalk is the shared check that a press opens a talk in that group and a release
 * closes it with the record kept, while flags() reads the stored state of the one test address.
 */
package com.sysaren.android.app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.media.AudioManager;
import android.os.Parcel;
import android.os.ParcelUuid;

import com.sysaren.android.app.AppHost;
import com.sysaren.android.app.common.MyApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

/**
 * Bluetooth PTT buttons in the running core; Robolectric's Bluetooth shadows stand for the
 * adapter and the devices.
 */
@RunWith(RobolectricTestRunner.class)
public class BtPttTest {
	private static final String SPP = "00001101-0000-1000-8000-00805f9b34fb";
	private static final String PTT_SERVICE = "89a8591d-bb19-485b-9f59-58492bc33e24";
	private static final String PTT_BUTTON = "894c8042-e841-461c-a5c9-5a73d25db08e";
	private static final String CCC = "00002902-0000-1000-8000-00805f9b34fb";
	private static final String ADDRESS = "00:11:22:33:44:55";

	/**
	 * Under Robolectric this default adapter is the shadowed one, so shadowOf(adapter) configures
	 * what the core sees.
	 */
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private SttServiceCore core;
	private SttChannel2 group;

	@Before
	public void setUp() {
		shadowOf(AppHost.app()).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
		shadowOf(adapter).setEnabled(true);
		Mic.install();
	}

	@After
	public void tearDown() {
		AppHost.stop();
		Mic.uninstall();
	}

	private void start() throws Exception {
		core = AppHost.start();
		group = core.findGroupById(GroupJobTest.createGroup("Team", "", 0));
		// The group becomes primary asynchronously, so the test polls for it instead of asserting
		// once.
		AppHost.await(() -> core.getPrimaryGroupId() == group.getId());
		core.setBoolParam("OptBluetoothButtonsEnabled", true);
	}

	// a talk starts in the primary group and ends; its record stays in the group
	private void awaitTalk(Runnable press, Runnable release) {
		press.run();
		AppHost.await(() -> Mic.talk() != null);
		SttAudioRecord talk = Mic.talk();
		assertEquals(group.getId(), talk.getChannelId());
		// Waiting for a stored id and more than two captured blocks makes sure the record exists
		// and has content before the release is sent.
		AppHost.await(() -> talk.getId() > 0 && talk.getRecordedCount() > 2);
		release.run();
		AppHost.await(() -> Mic.talk() == null);
		// The group's count equalling the record's id ties the finished talk to this group.
		assertEquals(talk.getId(), group.getCount());
	}

	// what the OptBluetoothButtons screen calls: scan, the nearby list (0x10), add, the selected
	// list (0x100), remove
	@Test
	public void bleScanAddsAndRemovesAButtonKeptAcrossRestarts() throws Exception {
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("PTT-Z");
		// it advertises the HID service
		ScanRecord ad = ScanRecord.parseFromBytes(new byte[]{3, 3, 0x12, 0x18});
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ad, -50, 0));
		start();

		// Before any scan the address is not in the core's list, so flags() falls through to its 0
		// return.
		assertEquals(0, flags());
		assertTrue(MyApp.getService().setBtScanning(false));
		assertTrue(MyApp.getService().getBoolParam("ParamPttBtIsScanning"));
		// 0x12 is the nearby bit 0x10 plus 2, the same 2 that is passed to connectBtDevice for the
		// LE button further down.
		AppHost.await(() -> flags() == 0x12);
		// The flags the scan reported are handed back unchanged, as the screen would hand them
		// back.
		assertTrue(MyApp.getService().connectBtDevice(ADDRESS, "PTT-Z", flags()));
		// The mask 0x10f keeps the selected bit, the nearby bit and the low four bits; 0x102 means
		// selected, low bits 2, nearby bit cleared.
		assertEquals(0x102, flags() & 0x10f);

		// The restart checks that the selection was persisted, not only held in memory.
		AppHost.restart();
		assertEquals(0x102, flags() & 0x10f);
		assertTrue(MyApp.getService().removeBtDevice(ADDRESS));
		// Only the selected bit has to clear; the other bits are not checked.
		assertEquals(0, flags() & 0x100);

		AppHost.restart();
		assertEquals(0, flags() & 0x100);
	}

	// a device that reported no name is stored without one; loading it keeps it (and those after it)
	@Test
	public void aNamelessButtonIsKeptAcrossRestarts() throws Exception {
		start();
		// flags() is not used in this test because it asserts the name PTT-Z, which a nameless
		// entry would fail.
		assertTrue(MyApp.getService().connectBtDevice(ADDRESS, null, 2));
		AppHost.restart();
		// Exactly one entry after the reload shows the nameless record was read back, not skipped.
		assertEquals(1, SttServiceCore.getInstance().getBtDevices().length);
	}

	/**
	 * Returns the flags of the entry at ADDRESS, or 0 when there is none; any such entry must be
	 * named PTT-Z, so only tests that store that name can use it.
	 */
	private static int flags() {
		for (SttParcelables.BtDevice d : SttServiceCore.getInstance().getBtDevices()) {
			if (d.address.equals(ADDRESS)) {
				assertEquals("PTT-Z", d.name);
				return d.flags;
			}
		}
		return 0;
	}

	@Test
	public void sppButtonPressesAndReleasesTalk() throws Exception {
		// a bonded hands-free headset with a serial port, connected through the headset profile
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("BTH-PTT");
		shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString(SPP)});
		// BluetoothClass has no public constructor, so a parcel holding the class value is
		// written, rewound and read back through CREATOR.
		Parcel p = Parcel.obtain();
		p.writeInt(BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE);
		p.setDataPosition(0);
		shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(p));
		// The device is bonded and is listed as connected on the headset proxy that the adapter
		// returns for the HEADSET profile.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(headset).addConnectedDevice(device);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
		// The audio manager reports Bluetooth SCO as usable outside a call.
		shadowOf((AudioManager) AppHost.app().getSystemService("audio")).setIsBluetoothScoAvailableOffCall(true);
		start();

		// Flags 1 are used here, against 2 for the LE button; ParamPttBtReady then shows the
		// connection is up.
		assertTrue(MyApp.getService().connectBtDevice(ADDRESS, "BTH-PTT", 1));
		AppHost.await(() -> core.getBoolParam("ParamPttBtReady"));
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP));
		// Bytes written to this feeder are what the socket's input stream returns; the variable is
		// named for that reading side.
		OutputStream in = shadowOf(socket).getInputStreamFeeder();

		// the OptBluetoothButtons screen is open: the codes of a read are shown there one by one
		// (press, release; data without a known code is 90), and nothing talks
		ButtonReports reported = new ButtonReports();
		// Scan mode 16 holds the core in the reporting mode described above; it is set back to 0
		// before the talk part.
		core.setIntParam("ParamPttBtScanMode", 16);
		// Two commands in one write must yield two codes, so a single read is split into commands.
		write(in, "+PTT=P+PTT=R");
		AppHost.await(() -> reported.get().equals("[1, 2]"));
		write(in, "+PTT=P");
		AppHost.await(() -> reported.get().equals("[1, 2, 1]"));
		// After a press with no release the scan flags read 256; the built-in buttons test shows
		// them back at 0 after a release.
		assertEquals(256, core.getIntParam("ParamPttBtScanFlags"));
		write(in, "AT+CIND?+PTT=R");
		// The expected list gains a single 90 for this read.
		AppHost.await(() -> reported.get().equals("[1, 2, 1, 90]"));
		// No talk was opened by any of these presses while scan mode was set.
		assertNull(Mic.talk());
		core.setIntParam("ParamPttBtScanMode", 0);

		awaitTalk(() -> write(in, "+PTT=P"), () -> write(in, "+PTT=R"));
	}

	@Test
	public void bleButtonNotificationsPressAndReleaseTalk() throws Exception {
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		// With the LE type set, connecting appears as a GATT client on the shadow device, which
		// the next wait polls for.
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
		start();
		assertTrue(MyApp.getService().connectBtDevice(ADDRESS, "PTT-Z", 2));
		AppHost.await(() -> !shadowOf(device).getBluetoothGatts().isEmpty());

		// the button's PTT service: one characteristic that notifies, with its CCC descriptor
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(PTT_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic button = new BluetoothGattCharacteristic(UUID.fromString(PTT_BUTTON),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		button.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CCC), BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(button);
		shadowOf(gatt).addDiscoverableService(service);
		// The core's own callback is captured so that service and notification events can be
		// delivered to it directly.
		BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
		// Reporting the connection as up lets the core go on to service discovery.
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		// the shadow answers the discovery inside discoverServices; a device answers afterwards
		AppHost.await(() -> gatt.getServices().size() == 1);
		callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
		AppHost.await(() -> core.getBoolParam("ParamPttBtReady"));
		// The last GATT write is the standard enable-notifications value, so the core subscribed
		// by writing the CCC descriptor.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

		// Notification payload 1 is a press and 0 a release.
		awaitTalk(() -> callback.onCharacteristicChanged(gatt, button, new byte[]{1}),
				() -> callback.onCharacteristicChanged(gatt, button, new byte[]{0}));
	}

	/**
	 * Checked IO errors are rethrown as AssertionError, so this helper can run inside the Runnable
	 * lambdas given to awaitTalk.
	 */
	private static void write(OutputStream out, String s) {
		try {
			out.write(s.getBytes("US-ASCII"));
			out.flush();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
