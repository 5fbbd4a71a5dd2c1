/*
 * Manages Bluetooth push-to-talk buttons over two transports: serial-port (SPP) devices read
 * through an RFCOMM socket, and BLE devices read through GATT notifications. Sessions live in one
 * table keyed by address, and the enabled ones are persisted as JSON in a string parameter. Each
 * refreshState pass drains the shared GATT operation queue, then calls every session's
 * updateConnection. That call moves a connection forward by one step and recomputes its runtime
 * flags. The pass then aggregates SCO, A2DP and BLE activity and lets updateScan start or stop a
 * time-limited BLE scan. Button codes either switch PTT in the core directly, when the state flags
 * are zero, or vibrate, track pttPressed and broadcast a bundle event.
 */
package com.sysaren.android.app.core;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import com.sysaren.android.app.common.MyApp;

import gatt.GattConnector;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class BtPttManager
{// device flags
/**
 * The low four bits (mask 0xf) are the device type and are the only bits saveDevices persists and
 * the DeviceSession constructor keeps. Bits from 1<<4 upward are runtime state: updateConnection
 * recomputes VISIBLE, CONNECTED, PTT, ERROR and UNSUPPORTED on every pass, while ENABLED and
 * SERVICES_LOGGED change only through updateFlags.
 */
private static final   int FLAG_SPP=1; // serial port
private static final   int FLAG_BLE=2; // bluetooth low energy
private static final   int FLAG_VISIBLE=1<<4;
private static final   int FLAG_CONNECTED=1<<5;
/**
 * Set when a BLE session reaches GATT_STATE_NOTIFICATIONS_SETUP or a connected SPP session has a
 * known model; isA2dpConnected reads this bit, so refreshState's a2dpActive follows it.
 */
private static final   int FLAG_PTT=1<<6;
private static final   int FLAG_ERROR=1<<7;
/**
 * Marks a device the user added; only enabled sessions are saved, listed as sessions and
 * connected, and a disabled one is dropped from the table once disconnected.
 */
private static final   int FLAG_ENABLED=1<<8;
private static final   int FLAG_UNSUPPORTED=1<<9;
/**
 * Loaded sessions get this bit at once, so logServices writes its service dump only for devices
 * added during the current run.
 */
private static final   int FLAG_SERVICES_LOGGED=1<<10;
// gatt setup states
private static final   int GATT_STATE_ERROR=-2;
/**
 * The states are ordered, so comparisons such as >=GATT_STATE_CONNECTED test progress along the
 * setup chain. The two negative values are failures that end up as FLAG_ERROR or FLAG_UNSUPPORTED,
 * and DISCONNECTING sits below CONNECTED so the connect steps treat it as not connected.
 */
private static final   int GATT_STATE_NOT_IMPLEMENTED=-1;
private static final   int GATT_STATE_NONE=0;
private static final   int GATT_STATE_DISCONNECTING=1;
private static final   int GATT_STATE_CONNECTED=2;
private static final   int GATT_STATE_DISCOVERING_SERVICES=3;
private static final   int GATT_STATE_SERVICES_DISCOVERED=4;
private static final   int GATT_STATE_SETTING_UP_NOTIFICATIONS=5;
private static final   int GATT_STATE_NOTIFICATIONS_SETUP=6;
// uuids
private static final   String BT_SPP_UUID="00001101-0000-1000-8000-00805f9b34fb";
/**
 * The HID, PTT and HM10 service UUIDs are the three scan filters; the PTT and HM10 pairs also
 * select which characteristic subscribeCharacteristic enables.
 */
private static final   String BT_BLE_HID_SERV_UUID="00001812-0000-1000-8000-00805f9b34fb";
private static final   String BT_BLE_PTT_SERV_UUID="89a8591d-bb19-485b-9f59-58492bc33e24";
private static final   String BT_BLE_PTT_CHAR_UUID="894c8042-e841-461c-a5c9-5a73d25db08e";
private static final   String BT_BLE_HM10_SERV_UUID="0000ffe0-0000-1000-8000-00805f9b34fb";
private static final   String BT_BLE_HM10_CHAR_UUID="0000ffe1-0000-1000-8000-00805f9b34fb";
/**
 * Client Characteristic Configuration descriptor: writing it turns on notifications or indications
 * on the peripheral, and a successful write of it completes BLE setup.
 */
private static final   String GATT_CCC_UUID="00002902-0000-1000-8000-00805f9b34fb";
// var
private ProfileListener profileListener=null;
/**
 * Proxies arrive asynchronously through ProfileListener and are null until the profile service
 * connects, in which case refreshBondedDevices sees no connected devices.
 */
private BluetoothHeadset headset=null;
private BluetoothA2dp a2dp=null;
/**
 * Non-null exactly while a scan is running; isScanning and stopScan rely on this.
 */
ScanListener scanListener=null;
/**
 * Start time of the current or last scan. resetScanTime sets it to 0, which makes the elapsed time
 * huge, so the next updateScan starts a scan at once if BLE is active.
 */
long lastScanTime=0;
/**
 * Shared by all BLE sessions: only the head runs, refreshState drains it, and refreshHoldState
 * pops the head from the GATT callbacks.
 */
final ConcurrentLinkedQueue<BleSession.GattOperation> gattQueue=new ConcurrentLinkedQueue<>();
HashSet<BluetoothDevice> bondedDevices=new HashSet<>();
/**
 * Created on the first scan result and cleared only by startScan(true), so devices found in
 * earlier scans stay listed.
 */
HashSet<BluetoothDevice> discoveredDevices=null;
final Hashtable<String,DeviceSession> sessions=new Hashtable<>();
boolean scoActive=false;
boolean a2dpActive=false;
boolean bleActive=false;
/**
 * Zero means button codes drive core.setPttActive directly; bit 0x10 set means codes are broadcast
 * as bundle events instead.
 */
int stateFlags=0;
long stateChangeTime=0;
boolean pttPressed=false;
/**
 * Shared by the BLE and SPP paths to skip vibration when presses come less than 80 ms apart.
 */
long lastButtonTime=0;
String debugInfo=null;
/**
 * Both proxy requests are asynchronous, so headset and a2dp stay null until onServiceConnected
 * runs. The headset proxy is requested only when SCO is available off call, and with no app
 * context nothing is set up and no devices are loaded.
 */
BtPttManager() 
{AudioManager audioManager;// local
BluetoothManager bluetoothManager;
BluetoothAdapter bluetoothAdapter;
boolean scoAvailable=false;// init
Context context=SttServiceCore.getAppContext();
if(context==null) return;
// get audio manager
audioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
if(audioManager!=null)
   scoAvailable=audioManager.isBluetoothScoAvailableOffCall();
// get bluetooth manager
bluetoothManager=(BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
if(bluetoothManager!=null)
   {// get bluetooth adapter
   bluetoothAdapter=bluetoothManager.getAdapter();
   if(bluetoothAdapter!=null)
      {// init service listener
      profileListener=new ProfileListener();
      // register for 'a2dp' proxy
      bluetoothAdapter.getProfileProxy(context.getApplicationContext(),profileListener,BluetoothProfile.A2DP);
      // register for 'headset' if 'audio manager' is available
      if(scoAvailable)
         bluetoothAdapter.getProfileProxy(context.getApplicationContext(),profileListener,BluetoothProfile.HEADSET);
      }
   }
loadDevices();// load persisted devices
}
/**
 * The loop relies on what execute returns: true means the head was started or is still waiting for
 * its callback, so the loop stops. False means it could not run or failed, so it is polled and the
 * next entry is tried. Example: with queue [A, B] where A's session has no gatt, A is dropped, B
 * starts, and the loop stops on B.
 */
void drainGattQueue()// helper methods
{BleSession.GattOperation entry;// local
while(true)
   {entry=gattQueue.peek();
   if(entry==null)
      break;
   if(entry.execute())
      break;
   gattQueue.poll();
   }
}
void resetProfiles()// public methods
{
// Clearing the references only affects what getHeadset and getA2dp return afterwards.
SttServiceCore.getAppContext();
// protect
synchronized(this)
   {headset=null;
   a2dp=null;
   profileListener=null;
   }
}
/**
 * Clears FLAG_ENABLED without removing the session; refreshState removes it from the table once
 * its connection is gone. It returns true only when the flag actually changed, and false for an
 * unknown address.
 */
boolean removeDevice(String address)// public methods
{boolean dirty=false;// local
DeviceSession session;
try {
    session=getSession(address);
    dirty=session!=null&&session.updateFlags(0,FLAG_ENABLED);
    if(dirty) {saveDevices();SttServiceCore.sendStateEvent(1);SttServiceCore.requestUpdate(0,7015);}
} catch(Throwable ex) {
    SttServiceCore.logError("SttBt",ex);
}
return dirty;
}
/**
 * Only enabled sessions are written, as objects with key a for the address, b for the name and c
 * for the type bits, so runtime bits never persist. The array is built under the lock and stored
 * outside it.
 */
void saveDevices()// helper methods
{JSONArray array;// local
JSONObject object;
SttServiceCore core;
DeviceSession session;
try
   {core=SttServiceCore.getInstance();if(core==null) return;
   // protect
   array=new JSONArray();
   synchronized(this)
      {for(String s:sessions.keySet())
         {session=(DeviceSession)sessions.get(s);if(session==null) continue;
         if(!session.isPttEnabled()) continue;
         object=new JSONObject();
         object.put("a",session.getAddress());
         object.put("b",session.getName());
         // Masking with 0xf keeps only FLAG_SPP and FLAG_BLE; loadDevices sets ENABLED again on
         // load.
         object.put("c",session.getFlags()&0xf);
         array.put(object);
         }
      }
   // store
   core.setStringParam("ParamBtPttDevices",array.toString());
   }
catch(Throwable ex)
   {SttServiceCore.logError("SttBt",ex);}
}
void setA2dp(BluetoothA2dp proxy)// setters, getters
{synchronized(this){a2dp=proxy;}}
void setHeadset(BluetoothHeadset proxy){synchronized(this){headset=proxy;}}
/**
 * stateChangeTime changes only when a nonzero state is reset, so pttPressed is cleared only if the
 * state stayed zero over 2000 ms. Example: reset at t=0, set at t=1500 keeps pttPressed; set at
 * t=2500 clears it.
 */
synchronized void setStateFlag(int flag)// a zero value resets the state, any other value sets bit 4
{long now=System.currentTimeMillis();// local
if(flag==0)
   {if(stateFlags!=0)
      {stateFlags=flag;
      stateChangeTime=now;
      }
   }
else if((stateFlags&0x10)==0)
   {if(now-stateChangeTime>2000) pttPressed=false;
   stateFlags|=0x10;
   }
}
    /**
     * A new session is created only when the address is unknown; createSession throws for flags
     * with neither type bit, which is logged and yields false. It returns true only when the
     * device was not already enabled, and only then saves and sends the state event.
     */
    boolean addDevice(String address,String name,int flags) {
        boolean dirty=false;
// protect
try {
    DeviceSession session=getSession(address);
    // ensure that session exists
    if(session==null) {
        session=createSession(address,name,flags);
        synchronized(this) {sessions.put(address,session);}
    }
    dirty=session.updateFlags(FLAG_ENABLED,0);
    if(dirty) {
        saveDevices();
        SttServiceCore.sendStateEvent(1);
        SttServiceCore.requestUpdate(0,7010);
    }
} catch(Throwable ex) {
    SttServiceCore.logError("SttBt",ex);
}
return dirty;
}
synchronized long getLastScanTime() {return lastScanTime;}
/**
 * Skipped while scanning so a running scan still ends on its 30 s limit.
 */
synchronized void resetScanTime() {if(!isScanning()) lastScanTime=0;}
synchronized boolean isScanning(){return scanListener!=null;}
/**
 * While scanning, the scan stops when Bluetooth is unavailable or 30 s have passed; otherwise a
 * recheck is scheduled 50 ms after the 30 s mark (elapsed 12000 gives 18050 ms). When idle, a scan
 * starts only if Bluetooth is available, some session needs BLE discovery, and the last scan began
 * over 10 minutes (600000 ms) ago.
 */
void updateScan() {// knows if 'bt' is available or not, and starts / stops the scan
    boolean btAvailable;
    long scanTimeElapsed;
    boolean isScanning;
    boolean start;// local
    boolean stop;
try {
    if(SttServiceCore.getInstance()==null) return;// safety check
    btAvailable=isBtAvailable();
    scanTimeElapsed=System.currentTimeMillis()-getLastScanTime();
    isScanning=isScanning();
    start=false;stop=false;
    if(isScanning) {
        if(!btAvailable||scanTimeElapsed>30000) stop=true;
        else SttServiceCore.scheduleUpdate(0,7020,30000-scanTimeElapsed+50);
    } else if(btAvailable&&isBleActive()&&scanTimeElapsed>600000) start=true;
    if(start) startScan(false);
    if(stop) stopScan();
} catch(Throwable ex) {
    MyApp.logError("SttBt",ex);
}
}
/**
 * A second call during a scan only refreshes lastScanTime and returns true, which extends the 30 s
 * window. The listener is stored only after the scanner accepted it, and the update scheduled at
 * 30050 ms lets updateScan stop the scan.
 */
boolean startScan(boolean refreshList) {
    boolean started=false;// local
    BluetoothAdapter bluetoothAdapter;
    BluetoothLeScanner bluetoothLeScanner;
    ScanListener scanListener;
    ScanSettings.Builder builder;
    List<ScanFilter> filters;
try {
    if(SttServiceCore.getInstance()==null) return false;// safety check
    // protect
    synchronized(this) {
        if(this.scanListener!=null) {
            this.lastScanTime=System.currentTimeMillis();
            return true;
        }
        if(refreshList&&discoveredDevices!=null)
            discoveredDevices.clear();
    }
    bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
    if(bluetoothAdapter==null) return false;
    if(!isBtAvailable()) return false;
    bluetoothLeScanner=bluetoothAdapter.getBluetoothLeScanner();
    if(bluetoothLeScanner==null) return false;
    // create listener
    scanListener=new ScanListener();
    // A zero report delay delivers each result at once, and the match settings report a device
    // after one advertisement.
    builder=new ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
        .setReportDelay(0);// if 0, notify as soon as found
    builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
        .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
    filters=new ArrayList<>();
    filters.add(new ScanFilter.Builder()
        .setServiceUuid(ParcelUuid.fromString(BT_BLE_PTT_SERV_UUID))
        .build());
    filters.add(new ScanFilter.Builder()
        .setServiceUuid(ParcelUuid.fromString(BT_BLE_HM10_SERV_UUID))
        .build());
    filters.add(new ScanFilter.Builder()
        .setServiceUuid(ParcelUuid.fromString(BT_BLE_HID_SERV_UUID))
        .build());
    // The filter list always holds the three service UUIDs, so only advertisers of one of them are
    // reported.
    bluetoothLeScanner.startScan(filters.isEmpty()?null:filters,builder.build(),scanListener);
    // protect
    synchronized(this) {
        this.scanListener=scanListener;
        this.lastScanTime=System.currentTimeMillis();
    }
    SttServiceCore.sendStateEvent(1);// 'device list change'
    SttServiceCore.scheduleUpdate(0,7025,30050);
    started=true;
} catch(Throwable ex) {
    MyApp.logError("SttBt",ex);
}
return started;
}
/**
 * The field is cleared under the lock first, so two concurrent calls stop the scanner only once.
 * Each early return, including a missing BLUETOOTH_SCAN permission, also skips the state event and
 * update at the end; those run only after stopScan was called or an exception was logged.
 */
void stopScan() {
    BluetoothAdapter bluetoothAdapter;// local
    BluetoothLeScanner bluetoothLeScanner;
    ScanListener scanListener;
    SttServiceCore core=SttServiceCore.getInstance();if(core==null) return;
try {
    // protect
    synchronized(this) {
        scanListener=this.scanListener;if(scanListener==null) return;
        this.scanListener=null;
    }
    if(!core.checkPermission("android.permission.BLUETOOTH_SCAN")) return;
    bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();if(bluetoothAdapter==null) return;
    bluetoothLeScanner=bluetoothAdapter.getBluetoothLeScanner();if(bluetoothLeScanner==null) return;
    bluetoothLeScanner.stopScan(scanListener);
} catch(Throwable ex) {
    MyApp.logError("SttBt",ex);
}
SttServiceCore.sendStateEvent(1);// 'device list change'
SttServiceCore.requestUpdate(0,7030);
}
/**
 * True only when the core exists, the buttons option is on, the adapter is enabled and the
 * permissions needed for this API level are held. Below API 31 that is fine location; from 31 on
 * it is both BLUETOOTH_CONNECT and BLUETOOTH_SCAN.
 */
boolean isBtAvailable() {
    BluetoothAdapter bluetoothAdapter;// local
    SttServiceCore core;
    boolean enabled;
try {
    bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
    core=SttServiceCore.getInstance();
    enabled=false;// init
    if(core!=null&&bluetoothAdapter!=null){
        if(core.getBoolParam("OptBluetoothButtonsEnabled")&&bluetoothAdapter.isEnabled()) {
            if(Build.VERSION.SDK_INT<31&&!core.checkPermission("android.permission.ACCESS_FINE_LOCATION")) return enabled;
            else if(Build.VERSION.SDK_INT>=31&&!core.checkPermission("android.permission.BLUETOOTH_CONNECT")) return enabled;
            else if(Build.VERSION.SDK_INT>=31&&!core.checkPermission("android.permission.BLUETOOTH_SCAN")) return enabled;
            enabled=true;
        }
    }
}catch(Throwable ex){MyApp.logError("SttBt",ex);return false;}
return enabled;
}
/**
 * FLAG_SPP is tested first, so flags carrying both type bits give an SppSession.
 */
DeviceSession createSession(String address,String name,int flags) {
    if((flags&FLAG_SPP)!=0) return new SppSession(address,name,flags);
    else if((flags&FLAG_BLE)!=0) return new BleSession(address,name,flags);
    throw new RuntimeException();// neither SPP nor BLE
}
String getDebugInfo() {
    StringBuilder buff;// local
    boolean connectGranted;
    buff=new StringBuilder();
    SttServiceCore core=SttServiceCore.getInstance();if(core==null) return null;
    connectGranted=core.checkPermission("android.permission.BLUETOOTH_CONNECT");
    // protect
    synchronized(this)
        {buff.append("\n--- BT --------------------\n");
        buff.append("\tisBtConnectGranted:    ").append(connectGranted).append("\n");
        if(debugInfo!=null)
            buff.append("\t-------\n").append(debugInfo);
        }
    return buff.toString();
}
/**
 * Compares by address string, and a device whose getAddress throws is skipped.
 */
synchronized BluetoothDevice findBondedDevice(String address)
{if(bondedDevices!=null)
   for(BluetoothDevice bd:bondedDevices)
      {try
         {if(address.equals(bd.getAddress()))
            return bd;
         }
      catch(Throwable ex){}
      }
return null;
}
BluetoothA2dp getA2dp(){synchronized(this){return a2dp;}}
/**
 * Merges three sources keyed by address. Enabled sessions come first with their own flags. Then,
 * if the buttons option is on, scanned and bonded devices add FLAG_VISIBLE, creating entries typed
 * BLE or SPP when missing. Example: an enabled session that is also bonded gives one entry with
 * the session's flags plus FLAG_VISIBLE. The session itself is untouched, since toParcelable
 * returns a new object.
 */
ArrayList getDeviceList() {
    Hashtable<String,SttParcelables.BtDevice> devicesH;// local
    DeviceSession session;
    SttParcelables.BtDevice deviceP;
    String address;
    devicesH=new Hashtable<>();
    SttServiceCore core=SttServiceCore.getInstance();if(core==null) return null;
    boolean scanAllowed=core.getBoolParam("OptBluetoothButtonsEnabled");
    // protect
synchronized(this) {
    // devices that were added with 'addDevice'
    for(String s:sessions.keySet()) {
        session=(DeviceSession)sessions.get(s);if(session==null) continue;
        if(!session.isPttEnabled()) continue;
        deviceP=(SttParcelables.BtDevice)devicesH.get(s);
        if(deviceP!=null) continue;
        devicesH.put(s,session.toParcelable());
    }
    if(scanAllowed) {
    if(discoveredDevices!=null) for(BluetoothDevice d:discoveredDevices) {
        address=d.getAddress();
        deviceP=(SttParcelables.BtDevice)devicesH.get(address);
        // if not [yet] there, create
        if(deviceP==null) {
            deviceP=new SttParcelables.BtDevice();
            deviceP.address=address;
            deviceP.name=d.getName();
            deviceP.flags|=FLAG_BLE;
            devicesH.put(address,deviceP);
        }
        deviceP.flags|=FLAG_VISIBLE;
    }
    }
    if(scanAllowed) {
    if(bondedDevices!=null) for(BluetoothDevice d:bondedDevices) {
        address=d.getAddress();
        deviceP=(SttParcelables.BtDevice)devicesH.get(address);
        // if not [yet] there, create
        if(deviceP==null) {
            deviceP=new SttParcelables.BtDevice();
            deviceP.address=address;
            deviceP.name=d.getName();
            deviceP.flags|=FLAG_SPP;
            devicesH.put(address,deviceP);
        }
        deviceP.flags|=FLAG_VISIBLE;
    }
    }// if(scanAllowed)
}// synchronized(this)
// return devices
return new ArrayList<>(devicesH.values());
}
BluetoothHeadset getHeadset(){synchronized(this){return headset;}}
synchronized DeviceSession getSession(String address){return (DeviceSession)sessions.get(address);}
synchronized Set<String> getSessionAddresses(){return new HashSet<>(sessions.keySet());}
/**
 * Returns 256 only while SCO is active and a button is held, otherwise 0.
 */
synchronized int getPttFlags(){return isScoActive()&&pttPressed?256:0;}
synchronized int getStateFlags(){return stateFlags;}
synchronized boolean isScoActive(){return scoActive;}
synchronized boolean isBleActive(){return bleActive;}
synchronized boolean isA2dpActive(){return a2dpActive;}
/**
 * Compares the string forms ignoring case; a null array gives false.
 */
boolean hasUuid(ParcelUuid[] uuids,String uuidS)
{if(uuids!=null)
   for(ParcelUuid pU:uuids) if(StringUtils.equalsIgnoreCase(pU.toString(),uuidS)) return true;
return false;
}
/**
 * The JSON keys match saveDevices. Every loaded session is enabled and marked as already logged,
 * and createSession keeps only the type bits of c.
 */
void loadDevices() {
    String paramS;// local
    JSONArray array;
    JSONObject object;
    SttServiceCore core;
try {
    core=SttServiceCore.getInstance();if(core==null) return;
    paramS=core.getStringParam("ParamBtPttDevices");
    if(paramS==null||paramS.isEmpty()) array=new JSONArray();// no devices stored yet
    else array=new JSONArray(paramS);
    // protect
    synchronized(this) {
        for(int i=0;i<array.length();i++) {
            object=array.getJSONObject(i);
            if(object==null) continue;
            String a=object.getString("a");
            String b=object.optString("b",null);
            int c=object.getInt("c");
            // Empty or duplicate addresses are skipped. A missing address or type key, or an entry
            // with neither type bit, throws and ends loading of the remaining entries.
            if(TextUtils.isEmpty(a)||sessions.containsKey(a)) continue;// safety check
            // create
            DeviceSession session=createSession(a,b,c);
            session.updateFlags(FLAG_ENABLED|FLAG_SERVICES_LOGGED,0);
            sessions.put(a,session);
        }
    }// synchronized(this)
} catch(Throwable ex) {
    SttServiceCore.logError("SttBt",ex);
}
}
/**
 * Keeps only bonded devices that have one of four audio device classes, advertise the SPP UUID and
 * are connected through the headset or A2DP proxy. Every device with a class is listed in
 * debugInfo whether kept or not. A state event is sent only when the kept set differs from the
 * previous one.
 */
void refreshBondedDevices() {
    StringBuilder buff;// local
    BluetoothHeadset headset;
    BluetoothA2dp a2dp;
    BluetoothManager bluetoothManager;
    BluetoothAdapter bluetoothAdapter;
    Set<BluetoothDevice> bondedDevices;
    HashSet<BluetoothDevice> newBondedDevices;
    boolean scoConnected;
    boolean a2dpConnected;
    boolean spp;
    BluetoothClass bluetoothClass;
    int deviceClass;
try {
    SttServiceCore.logStep(6005);
    // init local variables
    Context appContext=SttServiceCore.getAppContext();
    SttServiceCore core=SttServiceCore.getInstance();
    AudioEngine audioEngine=SttServiceCore.getAudioCore();
    if(core==null||appContext==null||audioEngine==null) return;// safety check (service going down)
    if(!core.checkPermission("android.permission.BLUETOOTH_CONNECT")) return;
    // init
    bluetoothManager=(BluetoothManager)appContext.getSystemService(Context.BLUETOOTH_SERVICE);
    if(bluetoothManager==null) throw new RuntimeException("__BT008");
    bluetoothAdapter=bluetoothManager.getAdapter();
    if(bluetoothAdapter==null) throw new RuntimeException("__BT008.1");
    buff=new StringBuilder();
    headset=getHeadset();// return 'null' if service is not connected
    a2dp=getA2dp();// return 'null' if service is not connected
    // An early return here, or at the permission check above, skips the update request at the end,
    // while an exception is logged and still reaches it.
    bondedDevices=bluetoothAdapter.getBondedDevices();if(bondedDevices==null) return;
    newBondedDevices=new HashSet<>();
    for(BluetoothDevice d:bondedDevices) {
        if(d==null) continue;
        try {
            scoConnected=headset!=null&&headset.getConnectionState(d)==BluetoothProfile.STATE_CONNECTED;
            a2dpConnected=a2dp!=null&&a2dp.getConnectionState(d)==BluetoothProfile.STATE_CONNECTED;
            spp=hasUuid(d.getUuids(),BT_SPP_UUID);
            // Devices without a class are left out of both the debug text and the kept set.
            if((bluetoothClass=d.getBluetoothClass())==null) continue;
            deviceClass=bluetoothClass.getDeviceClass();
            buff.append("\t[BT] ").append(d.getAddress()).append(" - ").append(d.getName())
                .append(" // class: 0x").append(Integer.toHexString(deviceClass))
                .append(", SCO: ").append(scoConnected)
                .append(", A2DP: ").append(a2dpConnected)
                .append(", SPP: ").append(spp)
                .append("\n");
            if((deviceClass==BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE||deviceClass==BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES
                ||deviceClass==BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET||deviceClass==BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER)
                &&spp&&(scoConnected||a2dpConnected))
                newBondedDevices.add(d);
        } catch(Throwable ex) {}
    }
    // set values
    synchronized(this) {// protect
        // Set equality compares devices, so a state event fires only on an actual change of
        // membership.
        if(!newBondedDevices.equals(this.bondedDevices))
            SttServiceCore.sendStateEvent(1);// 'device list change'
        this.bondedDevices=newBondedDevices;
        debugInfo=buff.length()>0?buff.toString():null;
    }
} catch(Throwable ex) {
    SttServiceCore.logError("SttBt",ex);
}// try
SttServiceCore.requestUpdate(0,7005);
}
/**
 * Events are ignored, returning false, when the queue is empty or the head belongs to another
 * connection. For the head's own connection, a successful and matching result pops it and returns
 * true. In every such case the head is marked done, so a failed operation stays queued and the
 * next drain runs it again, up to the attempt limit in execute.
 */
boolean refreshHoldState(BluetoothGatt gatt,int expectedStatus,int operationType) {
    boolean handled=false;// local
    BleSession.GattOperation head;
    // check if the event is relevant
    head=gattQueue.peek();// returns 'null' if queue empty
// A closed session's getGatt returns null, so its late callbacks never match.
if(head!=null) {
    if(!gatt.equals(head.getGatt())) return false;// event of another connection, ignore
    // pop the operation once it completed successfully
    if(expectedStatus==BluetoothGatt.GATT_SUCCESS&&head.matchesOp(operationType)) {gattQueue.poll();handled=true;}
    // mark ready to run the next command
    head.markDone();
}
return handled;
}
/**
 * The key set is a copy, so sessions can be removed during the loop. Draining first lets a queued
 * GATT operation start before the connections are updated. bleActive is true when an enabled
 * session has FLAG_BLE but an unknown device type; connectGatt refuses such devices, and the scan
 * started through updateScan is what lets the type become known.
 */
void refreshState() {
    boolean scoActive=false;// local
    boolean a2dpActive=false;
    boolean bleActive=false;
    DeviceSession session;
drainGattQueue();
for(String address:getSessionAddresses()) {
    session=getSession(address);if(session==null) continue;
    session.updateConnection();
    if(session.isPttEnabled()) {
        if(session.isHfpConnected()) scoActive=true;
        if(session.isA2dpConnected()) a2dpActive=true;
        if(session.isDiscovered()&&!session.isTypeKnown()) bleActive=true;
    } else if(session.isDisconnected()) synchronized(this) {sessions.remove(address);}
}
    // protect and set values
synchronized(this) {
    if(this.scoActive!=scoActive)
        this.scoActive=scoActive;
    if(this.a2dpActive!=a2dpActive)
        this.a2dpActive=a2dpActive;
    if(this.bleActive!=bleActive)
        this.bleActive=bleActive;
}// synchronized
// Runs last so the scan decision sees the bleActive just computed.
updateScan();
}
/**
 * Each connect or disconnect of either profile refreshes the bonded list, since that list depends
 * on the connection states the proxies report.
 */
class ProfileListener implements BluetoothProfile.ServiceListener
{@Override public void onServiceConnected(int profile,BluetoothProfile proxy)
   {if(profile==BluetoothProfile.HEADSET) setHeadset((BluetoothHeadset)proxy);
   else if(profile==BluetoothProfile.A2DP) setA2dp((BluetoothA2dp)proxy);
   refreshBondedDevices();
   }
@Override public void onServiceDisconnected(int profile)
   {if(profile==BluetoothProfile.HEADSET) setHeadset(null);
   else if(profile==BluetoothProfile.A2DP) setA2dp(null);
   refreshBondedDevices();
   }
}
/**
 * Each device is added once, since the set ignores duplicates, and a state event is sent only for
 * new ones. onScanFailed does nothing, so the listener stays set until updateScan stops the scan
 * after 30 s.
 */
class ScanListener extends ScanCallback
{@Override
   public void onScanResult(int callbackType,ScanResult result) {
       boolean added;// local
       BluetoothDevice device;
try {
    // init
    device=result.getDevice();if(device==null) return;
    // protect
    added=false;
    synchronized(BtPttManager.this) {
        if(discoveredDevices==null) discoveredDevices=new HashSet<>();
        if(!discoveredDevices.contains(device)) {discoveredDevices.add(device);added=true;}// if not already here
    }
    if(added) {
        SttServiceCore.sendStateEvent(1);// 'device list change'
        SttServiceCore.requestUpdate(0,7120);
    }
} catch(Throwable ex) {
    MyApp.logError("SttBt",ex);
}
   }
@Override
   public void onScanFailed(int errorCode)
   {}
}
/**
 * Shared base for SPP and BLE sessions; the flags word and the other fields are guarded by the
 * session's own monitor.
 */
abstract class DeviceSession
   {BluetoothDevice device=null;
   String address;
   String name;
   int flags=0;
   DeviceSession(String address,String name,int flags)// set and get values
      {this.address=address;
      this.name=name;
      // getRemoteDevice throws for a malformed address; that is logged and device stays null, so
      // isTypeKnown is false and no BLE connection is tried.
      this.flags=flags&0xf;// only the 4 type bits are loaded
      // init
      try
         {BluetoothAdapter bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
         if(bluetoothAdapter!=null)
            device=bluetoothAdapter.getRemoteDevice(address);
         }
      catch(Throwable ex)
         {MyApp.logError("SttBt",ex);}
      }
   synchronized String getAddress(){return address;}
   synchronized int getFlags(){return flags;}
   synchronized String getName(){return name;}
   synchronized BluetoothDevice getDevice(){return device;}
   synchronized SttParcelables.BtDevice toParcelable()
      {SttParcelables.BtDevice deviceP=new SttParcelables.BtDevice();
      deviceP.address=address;
      deviceP.name=name;
      deviceP.flags=flags;
      return deviceP;
      }
   synchronized boolean isDiscovered(){return (flags&FLAG_BLE)!=0;}
   synchronized boolean isTypeKnown(){return device!=null&&device.getType()!=BluetoothDevice.DEVICE_TYPE_UNKNOWN;}
   synchronized boolean isHfpConnected(){return (flags&FLAG_CONNECTED)!=0;}
   synchronized boolean isA2dpConnected(){return (flags&FLAG_PTT)!=0;}
   synchronized boolean isPttEnabled(){return (flags&FLAG_ENABLED)!=0;}
   /**
    * Removal is applied before addition, so a bit in both arguments ends set. Example: flags 0x101
    * with add 0x100 and remove 0 stays 0x101 and returns false.
    */
   synchronized boolean updateFlags(int flagsToAdd,int flagsToRemove)
      {int previousValue=flags;
      flags=(flags&(~flagsToRemove)|flagsToAdd);
      return previousValue!=flags;
      }
   abstract boolean isDisconnected();
   abstract void updateConnection(); // specific methods
}
/**
 * Setup advances one state per updateConnection pass, each pass prompted by a callback's update
 * request. connectGatt, then the connected callback, then startServiceDiscovery, then
 * onServicesDiscovered with logServices choosing serviceUuid. After that subscribeCharacteristic
 * queues ENABLE_NOTIFY, the queue runs it, and onDescriptorWrite reaches NOTIFICATIONS_SETUP.
 */
class BleSession extends DeviceSession
   {final GattCallback gattCallback=new GattCallback();
   int gattState=GATT_STATE_NONE; // bluetooth states
   long connectedTime=0;
   String serviceUuid=null;
   BluetoothGatt gatt=null;
   BleSession(String address,String name,int flags){super(address,name,flags);}
   @Override synchronized boolean isDisconnected()// specific methods
      {return gatt==null;}
   /**
    * The && chain stops at the first step still pending, and startServiceDiscovery returns true
    * only once services are already discovered, so subscribing happens on a later pass. When
    * inactive, a connected or later state is disconnected and left to the callback to close. NONE
    * or a negative state is closed at once, and DISCONNECTING is left alone.
    */
   @Override void updateConnection()// public methods
      {boolean running,updated=false;// local
      int oldValue;// init
      try
         {running=isBtAvailable();
         synchronized(this)
            {if(running&&isPttEnabled())
               {if(connectGatt()// connect
               &&startServiceDiscovery()) // start service discovery
               subscribeCharacteristic();
               }
            else
               {if(gattState>=GATT_STATE_CONNECTED){if(disconnectGatt()) updated=true;}
               else if(gattState!=GATT_STATE_DISCONNECTING) closeGatt();
               }
            // Any state other than NONE counts as visible and connected while running, including
            // error states. Example: GATT_STATE_ERROR gives VISIBLE, CONNECTED and ERROR.
            oldValue=flags; // update attributes
            flags=flags&~(FLAG_VISIBLE|FLAG_CONNECTED|FLAG_PTT|FLAG_ERROR|FLAG_UNSUPPORTED)|
               (running&&gattState!=GATT_STATE_NONE?FLAG_VISIBLE|FLAG_CONNECTED:0)|
               (gattState==GATT_STATE_NOTIFICATIONS_SETUP?FLAG_PTT:0)|
               (gattState==GATT_STATE_ERROR?FLAG_ERROR:0)|
               (gattState==GATT_STATE_NOT_IMPLEMENTED?FLAG_UNSUPPORTED:0); // if the flags have changed, trigger state event
            if(oldValue!=flags) updated=true;
            }// synchronized
         }
      catch(Throwable ex)
         {MyApp.logError("SttBt",ex);}
      if(updated)
         {SttServiceCore.sendStateEvent(1);
         SttServiceCore.requestUpdate(0,7075);
         }
      }
   /**
    * Returns every field to its initial value, so the next enabled pass reconnects from scratch.
    */
   synchronized void closeGatt()
      {if(gatt!=null)
         {gatt.close();
         gatt=null;
         connectedTime=0;
         gattState=GATT_STATE_NONE;
         serviceUuid=null;
         }
      }
   /**
    * Returns true as soon as a gatt handle exists, even before the connected callback. gattState
    * stays NONE until onConnectionStateChange sets CONNECTED.
    */
   boolean connectGatt()
      {Context context=SttServiceCore.getAppContext();if(context==null) return false;
      synchronized(this)
         {if(gatt!=null) return true;
         if(!isTypeKnown()) return false;
         gatt=new GattConnector(context).connect(device,true,gattCallback);
         return true;
         }
      }
   /**
    * Sets DISCONNECTING so later passes neither repeat the request nor close the handle;
    * onConnectionStateChange closes it when the disconnect arrives.
    */
   boolean disconnectGatt()
      {synchronized(this)
         {if(gattState<GATT_STATE_CONNECTED) return false;
         else if(gatt==null) return true;
         else
            {gatt.disconnect();
            gattState=GATT_STATE_DISCONNECTING;
            return true;
            }
         }
      }
   /**
    * The state and handle are copied under the lock and the platform calls are made outside it.
    * Every path that starts or postpones discovery returns false, so subscribing waits for the
    * callback and a later pass. A failed start sets GATT_STATE_ERROR.
    */
   boolean startServiceDiscovery()
      {long now=System.currentTimeMillis();// local
      int bondState;
      BluetoothGatt gatt;
      long connectedTime;
      synchronized(this)
         {if(gattState<GATT_STATE_CONNECTED) return false;
         else if(gattState>=GATT_STATE_SERVICES_DISCOVERED) return true;
         gatt=this.gatt;
         connectedTime=this.connectedTime;
         }
      bondState=getDevice().getBondState();
      if(bondState==BluetoothDevice.BOND_BONDING)
         SttServiceCore.scheduleUpdate(0,7060,1000); // delay the service discovery until bonding is complete
      else
         {
         // Example: connected at t=0, a pass at t=400 schedules a recheck in 1 s and returns, and
         // a pass at t=1200 starts discovery.
         if(bondState==BluetoothDevice.BOND_BONDED&&Build.VERSION.SDK_INT<=24&&now-connectedTime<1000)// on older versions wait a second after connecting
            {SttServiceCore.scheduleUpdate(0,7065,1000);return false;}
         if(!gatt.discoverServices())
            {synchronized(this) {gattState=GATT_STATE_ERROR;}
            SttServiceCore.requestUpdate(0,7070);
            return false;
            }
         synchronized(this)
            {gattState=GATT_STATE_DISCOVERING_SERVICES;// service discovery was started successfully
            }
         }
      return false;
      }
   /**
    * Runs under the session lock from onServicesDiscovered. If the device offers both supported
    * services, the one later in getServices order ends in serviceUuid. The text is built on every
    * call but logged only once per session.
    */
   synchronized void logServices()
      {StringBuilder buff=new StringBuilder();// local
      buff.append("[BT BLE] discovered (").append(getName()).append(")\n");
      for(BluetoothGattService gattService:gatt.getServices())
         {buff.append("\tservice: ").append(gattService.getUuid());
         buff.append(", type: ").append(gattService.getType()).append("\n");
         if(gattService.getUuid().equals(UUID.fromString(BT_BLE_PTT_SERV_UUID)))
            serviceUuid=BT_BLE_PTT_SERV_UUID;
         else if(gattService.getUuid().equals(UUID.fromString(BT_BLE_HM10_SERV_UUID)))
            serviceUuid=BT_BLE_HM10_SERV_UUID;
         for(BluetoothGattCharacteristic gattCharacteristic:gattService.getCharacteristics())
            {buff.append("\t\tch: ").append(gattCharacteristic.getUuid());
            buff.append(", props: 0x").append(Integer.toHexString(gattCharacteristic.getProperties())).append("\n");
            for(BluetoothGattDescriptor gattDescriptor:gattCharacteristic.getDescriptors())
               buff.append("\t\t\tdescr: ").append(gattDescriptor.getUuid()).append("\n");
            }
         }
      if((getFlags()&FLAG_SERVICES_LOGGED)==0)// log only once
         {MyApp.logDebug("SttBt",buff.toString());
         updateFlags(FLAG_SERVICES_LOGGED,0);
         }
      }
   /**
    * Only queued here; the next drainGattQueue in refreshState executes it.
    */
   void enqueueNotify(BluetoothGattCharacteristic characteristic,boolean enable)
      {GattOperation entry=new GattOperation();// local
      entry.type=enable?GattOperation.ENABLE_NOTIFY:GattOperation.DISABLE_NOTIFY;
      entry.characteristic=characteristic;
      gattQueue.add(entry);
      }
   /**
    * Acts only between SERVICES_DISCOVERED and NOTIFICATIONS_SETUP. The state moves to SETTING_UP
    * before the operation is queued, so later passes do not queue it again. A missing service or
    * characteristic gives ERROR, and no recognized service gives NOT_IMPLEMENTED, which shows as
    * FLAG_UNSUPPORTED.
    */
   void subscribeCharacteristic() {
       boolean updated;// local
       UUID gattServiceUUID;
       UUID gattCharUUID;
       BluetoothGattService gattService=null;
       BluetoothGattCharacteristic gattChar=null;
updated=false;// init
synchronized(this)
   {if(gattState<GATT_STATE_SERVICES_DISCOVERED) return;
   else if(gattState>=GATT_STATE_NOTIFICATIONS_SETUP)
      return; // already setup
   if(serviceUuid!=null)
      {switch(serviceUuid) // setup notifications
         {case BT_BLE_PTT_SERV_UUID:
             if(gattState!=GATT_STATE_SETTING_UP_NOTIFICATIONS)
                {gattState=GATT_STATE_SETTING_UP_NOTIFICATIONS;
                gattServiceUUID=UUID.fromString(BT_BLE_PTT_SERV_UUID);
                gattService=gatt.getService(gattServiceUUID);
                if(gattService!=null)
                   {gattCharUUID=UUID.fromString(BT_BLE_PTT_CHAR_UUID);
                   gattChar=gattService.getCharacteristic(gattCharUUID);
                   if(gattChar!=null)
                       {enqueueNotify(gattChar,true);// setup notifications for the characteristic
                       }
                   else gattState=GATT_STATE_ERROR;
                   }
                else gattState=GATT_STATE_ERROR;
                updated=true;
                }
             break;
         case BT_BLE_HM10_SERV_UUID:
             if(gattState!=GATT_STATE_SETTING_UP_NOTIFICATIONS)
                {gattState=GATT_STATE_SETTING_UP_NOTIFICATIONS;
                gattServiceUUID=UUID.fromString(BT_BLE_HM10_SERV_UUID);
                gattService=gatt.getService(gattServiceUUID);
                if(gattService!=null)
                   {gattCharUUID=UUID.fromString(BT_BLE_HM10_CHAR_UUID);
                   gattChar=gattService.getCharacteristic(gattCharUUID);
                   if(gattChar!=null)
                       {enqueueNotify(gattChar,true);// setup notifications for the characteristic
                       }
                   else gattState=GATT_STATE_ERROR;
                   }
                else gattState=GATT_STATE_ERROR;
                updated=true;
                }
             break;
         }
      }
   else
      {gattState=GATT_STATE_NOT_IMPLEMENTED;// device does not offer a supported service
      // A state event follows so device lists show the unsupported state.
      updated=true;
      }
   }
if(updated)
   {SttServiceCore.sendStateEvent(1);
   SttServiceCore.requestUpdate(0,7080);
   }
}
/**
 * Every callback requests an update, which is how refreshState learns to take the next setup step.
 */
class GattCallback extends BluetoothGattCallback
   {@Override public void onServicesDiscovered(BluetoothGatt gatt,int status)
      {try
          {synchronized(BleSession.this)
              {gattState=GATT_STATE_SERVICES_DISCOVERED;
             if(status==BluetoothGatt.GATT_SUCCESS) logServices();
             else gattState=GATT_STATE_ERROR;
              }
          }
      catch(Throwable ex)
          {MyApp.logError("SttBt",ex);}
      SttServiceCore.requestUpdate(0,7090);// update state
      }
    /**
     * The connect time feeds the one-second wait in startServiceDiscovery. A disconnect or any
     * non-success status closes the handle and returns to NONE, so the next enabled pass
     * reconnects.
     */
    @Override public void onConnectionStateChange(BluetoothGatt gatt,int status,int newState)
      {try
          {if(status==BluetoothGatt.GATT_SUCCESS)
              {if(newState==BluetoothProfile.STATE_CONNECTED)
                 {synchronized(BleSession.this)
                    {gattState=GATT_STATE_CONNECTED;
                    connectedTime=System.currentTimeMillis();
                    }
                 }
              else if(newState==BluetoothProfile.STATE_DISCONNECTED) closeGatt();
              }
          else closeGatt();
          }
      catch(Throwable ex)
          {MyApp.logError("SttBt",ex);}
      SttServiceCore.requestUpdate(0,7085);// update state
      }
    /**
     * The older callback forms forward to the byte-array forms, taking the value stored on the
     * characteristic or descriptor.
     */
    @Override public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic c,int status){try{onCharacteristicRead(gatt,c,c.getValue(),status);}catch(Throwable ex){}}
    @Override public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic c,byte[] data,int status)
      {try
          {refreshHoldState(gatt,status,GattOperation.READ);
          }
      catch(Throwable ex) { MyApp.logError("SttBt",ex); }
      SttServiceCore.requestUpdate(0,7095);// update state
      }
   @Override public void onDescriptorRead(BluetoothGatt gatt,BluetoothGattDescriptor d,int status){try {onDescriptorRead(gatt,d,status,d.getValue());}catch(Throwable ex){}}
   @Override public void onDescriptorRead(BluetoothGatt gatt,BluetoothGattDescriptor d,int status,byte[] data)
      {try
          {refreshHoldState(gatt,status,GattOperation.READ_DESCRIPTOR);
          }
      catch(Throwable ex) { MyApp.logError("SttBt",ex); }
      SttServiceCore.requestUpdate(0,7110);// update state
      }
    @Override public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic c,int status)
      {try
          {refreshHoldState(gatt,status,GattOperation.WRITE);
          }
      catch(Throwable ex) { MyApp.logError("SttBt",ex); }
      SttServiceCore.requestUpdate(0,7100);// update state
      }
   /**
    * The CCC write is the step that enables notifications, so it completes setup, but only when
    * refreshHoldState popped a matching successful operation.
    */
   @Override public void onDescriptorWrite(BluetoothGatt gatt,BluetoothGattDescriptor d,int status)
      {try
          {boolean ok=refreshHoldState(gatt,status,GattOperation.WRITE_DESCRIPTOR);
          if(ok)
              {switch(serviceUuid)
                        {case BT_BLE_PTT_SERV_UUID:
                        case BT_BLE_HM10_SERV_UUID:
                               // UUID.toString gives lowercase text, matching the lowercase
                               // constant.
                               if(d.getUuid().toString().equals(GATT_CCC_UUID))
                                  // check for successful CCC write
                                  synchronized(BleSession.this){gattState=GATT_STATE_NOTIFICATIONS_SETUP;}
                               break;
                        }
              }
          }
      catch(Throwable ex) { MyApp.logError("SttBt",ex); }
      SttServiceCore.requestUpdate(0,7105);// update state
      }
    @Override public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic c){try{onCharacteristicChanged(gatt,c,c.getValue());}catch(Throwable ex){}}
    /**
     * Only the PTT and HM10 characteristics with a non-empty value count. A zero first byte means
     * release (code 2), any other value press (code 1). lastButtonTime is updated in both
     * branches, so direct PTT presses also count for the 80 ms vibration gap.
     */
    @Override public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic c,byte[] data) {
        long now;// local
        int stateFlags,btnPress;
        SttServiceCore core;
        Vibrator vibrator;
try {
    core=SttServiceCore.getInstance();if(core==null) return;
    if((c.getUuid().toString().equals(BT_BLE_PTT_CHAR_UUID)
        ||c.getUuid().toString().equals(BT_BLE_HM10_CHAR_UUID))&&data.length>0) {
        now=System.currentTimeMillis();
        stateFlags=BtPttManager.this.getStateFlags();
        btnPress=(data[0]==0?2:1);
        // With state flags zero the press drives PTT in the core directly and is not broadcast.
        if(stateFlags==0) core.setPttActive(btnPress==1,6);
        else {
            // vibrate unless the last press was less than 80 ms ago
            if(now-lastButtonTime>80) {
                // Example: presses at t=0 and t=50 vibrate only once, since 50 is not over 80.
                vibrator=(Vibrator)MyApp.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
                if(vibrator!=null) vibrator.vibrate(45);
            }
            // protect
            synchronized(BtPttManager.this) {if(btnPress==1) pttPressed=true;if(btnPress==2) pttPressed=false;}
            // broadcast button code
            {Bundle b=new Bundle();b.putInt("com.sysaren.android.app.CODE",1);b.putInt("BTN_CODE",btnPress);SttServiceCore.addBundleEvent(1024,b);}
            SttServiceCore.requestUpdate(0,7115);
        }
        // protect
        synchronized(BtPttManager.this) {lastButtonTime=now;}
    }
} catch(Throwable ex) {
    MyApp.logError("SttBt",ex);
}
}
}
   // queued GATT operation, executed one at a time
class GattOperation
   {byte[] payload;// var
   // constants
   private static final int READ=1;
   private static final int WRITE=2;
   private static final int ENABLE_NOTIFY=3;
   private static final int DISABLE_NOTIFY=4;
   private static final int READ_DESCRIPTOR=5;
   private static final int WRITE_DESCRIPTOR=6;
   /**
    * type chooses the platform call, inFlight is true while awaiting its callback, and attempts
    * counts starts for the retry limit.
    */
   int type=READ;
   boolean inFlight=false;
   int attempts=0;
   BluetoothGattCharacteristic characteristic=null;
   BluetoothGattDescriptor descriptor=null;
   /**
    * Returns true when the operation started or is still in flight, which makes the queue wait.
    * Returns false when the session has no handle or services are not discovered yet, or when a
    * call fails or attempts run out; failures also set GATT_STATE_ERROR. Any false makes
    * drainGattQueue drop the entry.
    */
   boolean execute() // public methods
      {synchronized(BleSession.this)
         {if(gatt==null||gattState<GATT_STATE_SERVICES_DISCOVERED) return false;// it cannot run before the services are discovered
         if(inFlight) return true; // wait for response in callback
         // attempts grows once per start, so calls with attempts 0 to 3 run and the fifth call
         // fails: four tries at most.
         if(attempts>3) // fail on the attempt which is over the limit
            {gattState=GATT_STATE_ERROR;
            return false;
            }
         // execute the operation
         switch(type)
            {case READ:
               if(!gatt.readCharacteristic(characteristic))
                  {Log.e("SttBt",String.format("ERROR: readCharacteristic failed for characteristic: %s", characteristic.getUuid()));
                  gattState=GATT_STATE_ERROR;
                  return false;
                  }
               break;
            case ENABLE_NOTIFY:
            case DISABLE_NOTIFY:
               // first get the config descriptor, then set notifications, then write to descriptor
               BluetoothGattDescriptor config=characteristic.getDescriptor(UUID.fromString(GATT_CCC_UUID));
               if(config==null)
                  {Log.e("SttBt",String.format("ERROR: Could not get CCC descriptor for characteristic %s", characteristic.getUuid()));
                  gattState=GATT_STATE_ERROR;
                  return false;
                  }
               gatt.setCharacteristicNotification(characteristic,type==ENABLE_NOTIFY);
               payload=BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
               // Notify is preferred when the characteristic offers both; with neither property,
               // setup fails.
               if(type==ENABLE_NOTIFY)// use notifications, or indications if the characteristic only has those
                  {if((characteristic.getProperties()&BluetoothGattCharacteristic.PROPERTY_NOTIFY)!=0)
                     payload=BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                  else if((characteristic.getProperties()&BluetoothGattCharacteristic.PROPERTY_INDICATE)!=0)
                      payload=BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                  else
                     {Log.e("SttBt",String.format("ERROR: Characteristic %s does not have notify or indicate property",characteristic.getUuid()));
                     gattState=GATT_STATE_ERROR;
                     return false;
                     }
                  }
               config.setValue(payload);
               if(!gatt.writeDescriptor(config))
                   {Log.e("SttBt",String.format("ERROR: writeDescriptor failed for descriptor: %s",config.getUuid()));
                   gattState=GATT_STATE_ERROR;
                   return false;
                   }
               break;
            case READ_DESCRIPTOR:
               if(!gatt.readDescriptor(descriptor))
                  {Log.e("SttBt",String.format("ERROR: readDescriptor failed for descriptor: %s",descriptor.getUuid()));
                  gattState=GATT_STATE_ERROR;
                  return false;
                  }
               break;
            default:
               break;
            }
         inFlight=true;
         attempts++;
         return true;
         }
      }
   /**
    * Notify operations finish in the descriptor write callback, so a reported WRITE_DESCRIPTOR
    * also matches ENABLE_NOTIFY and DISABLE_NOTIFY.
    */
   boolean matchesOp(int reportedOp) // helper methods
      {synchronized(BleSession.this){return reportedOp==type||(reportedOp==WRITE_DESCRIPTOR&&(type==ENABLE_NOTIFY||type==DISABLE_NOTIFY));}}
   /**
    * Returns the session's current handle, which is null after closeGatt, so refreshHoldState
    * ignores callbacks from a closed connection.
    */
   BluetoothGatt getGatt(){synchronized(BleSession.this){return gatt;}}
   void markDone() // public methods
      {synchronized(BleSession.this){inFlight=false;}} // ready to run the next step
   }
   }
// Bluetooth SPP (serial port) device session
class SppSession extends DeviceSession
{class SppReadThread extends SttServiceCore.NamedThread // reads button codes from the socket
   {BluetoothSocket socket=null;
   SppReadThread(){super("SttBtSpp-"+getAddress());}
   BluetoothSocket getSocket(){synchronized(SppSession.this){return socket;}}
   /**
    * Closing the socket makes a blocked read throw, so the thread can leave runBody.
    */
   @Override public void interrupt()
      {try
         {BluetoothSocket socket=getSocket();if(socket!=null){socket.close();}}// unblocks a pending read
      catch(Throwable ex)
         {SttServiceCore.logError("SttBt",ex);}
      super.interrupt();
      }
   /**
    * Each loop pass does one thing: idles 5 s while the transport is inactive, connects a socket
    * if there is none, or performs one blocking read and handles its codes. An IOException or
    * interruption ends the thread; updateConnection later starts a new one if the device is still
    * wanted.
    */
   @Override void runBody()
      {byte[] buffer=new byte[256];// local
      InputStream in=null;
      BluetoothSocket socket;
      SttServiceCore core;
      String hex,token;
      Integer code;
      Vibrator vibrator;
      int len,pos,btnCode,tokenLen;
      long timeStampA;
      try
         {while(!isInterrupted()&&SttServiceCore.isRunning2())
            {SttServiceCore.logStep(6070);
            touch();updateBlocked();resetOnStatsChange();
            core=SttServiceCore.getInstance();if(core==null) break;
            // No socket is opened while the transport is inactive; the loop rechecks after 5 s.
            if(!core.isTransportActive())
               {checkAndReset();beginSleep();Thread.sleep(5000);endSleep();// nothing to do here, wait for the next iteration
               continue;
               }
            socket=getSocket();
            // A connect failure closes the new socket and rethrows, which ends the thread. The
            // socket is published only after the input stream is obtained.
            if(socket==null)
               {socket=getDevice().createRfcommSocketToServiceRecord(UUID.fromString(BT_SPP_UUID));
               if(socket==null) continue;
               try{checkAndReset();beginSleep();socket.connect();endSleep();touch();
               in=socket.getInputStream();}
               catch(IOException ex){try{socket.close();}catch(IOException ex2){}throw ex;}
               synchronized(SppSession.this){this.socket=socket;}
               SttServiceCore.sendStateEvent(1);// 'device list change'
               SttServiceCore.requestUpdate(0,7040);
               continue;
               }
            // The input stream exists only in this thread, so reads happen only on a socket this
            // thread connected.
            if(!socket.isConnected()||in==null) continue;
            // Reads at most 256 bytes; len is -1 at end of stream, which skips parsing.
            checkAndReset();beginSleep();len=in.read(buffer);// blocking call
            endSleep();touch();
            pos=0;
            // a read may hold several button codes, handle them one after another
            while(len>0)
               {timeStampA=System.currentTimeMillis();
               // Tokens are matched against the start of the hex text, two hex characters per
               // byte.
               hex=ByteUtils.toHexRange(buffer,pos,len);
               token=findToken(hex);
               // A read with no matching token becomes code 90, which is handled once and then
               // stops parsing this read.
               if(token!=null&&(code=buttonCodes.get(token))!=null) btnCode=code;
               else btnCode=90;
               // With state flags zero only codes 1, 2, 4 and 5 act: PTT on, PTT off, group up and
               // group down. Other codes are ignored there, but broadcast in the other branch.
               if(getStateFlags()==0)
                  {if(btnCode==1) core.setPttActive(true,6);
                  else if(btnCode==2) core.setPttActive(false,6);
                  else if(btnCode==4) core.switchPrimaryGroup(1,6);
                  else if(btnCode==5) core.switchPrimaryGroup(-1,6);
                  }
               else
                  {MyApp.logDebug("SttBt","[BT SPP] ("+SppSession.this.getName()+"), buff: "+hex+" / btn: "+btnCode+"\n");
                  // vibrate on the first code of a read, unless the last press was less than 80 ms ago
                  if(timeStampA-lastButtonTime>80&&pos==0)
                     {vibrator=(Vibrator)MyApp.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
                     if(vibrator!=null) vibrator.vibrate(45);
                     }
                  // protect
                  synchronized(BtPttManager.this){if(btnCode==1) pttPressed=true;if(btnCode==2) pttPressed=false;}
                  // broadcast button code
                  {Bundle b=new Bundle();b.putInt("com.sysaren.android.app.CODE",1);b.putInt("BTN_CODE",btnCode);SttServiceCore.addBundleEvent(1024,b);}
                  SttServiceCore.requestUpdate(0,7045);
                  }
               // protect
               synchronized(BtPttManager.this){lastButtonTime=timeStampA;}
               // A token of 12 hex characters covers 6 bytes, so a 12-byte read holding two such
               // codes is handled in two passes, with pos 0 and then 6.
               if(token==null) break;
               tokenLen=token.length()/2;
               len-=tokenLen;
               pos+=tokenLen;
               }
            }// while(!isInterrupted()&&SttServiceCore.isRunning2())
         }
      catch(IOException|InterruptedException ex)// error reading / connecting socket, the thread ends and is replaced on the next update
         {try
            {synchronized(SppSession.this){if(this.socket!=null&&this.socket.isConnected()) this.socket.close();}
            // Socket errors end up here; the finally part below then clears the thread and socket
            // references.
            SttServiceCore.sendStateEvent(1);// 'device list change'
            SttServiceCore.requestUpdate(0,7050);
            }
         catch(Throwable ex2)
            {SttServiceCore.logError("SttBt",ex2);}
         }
      catch(Throwable ex)
         {SttServiceCore.logError("SttBt",ex);}
      // The reference is cleared only if it still points to this thread, so a replacement started
      // by updateConnection is kept.
      resetOnStatsChange();
      synchronized(SppSession.this)
         {if(readThread==this) readThread=null;
         if(this.socket!=null) try{this.socket.close();}catch(IOException ex){}
         this.socket=null;
         }
      SttServiceCore.sendStateEvent(1);// 'device list change'
      SttServiceCore.requestUpdate(0,7055);
      }
   }
/**
 * Maps a hex token to a button code: 1 press, 2 release, 4 and 5 group switch, 3 otherwise unused
 * here. An unknown model name leaves the map empty, so every read becomes code 90.
 */
final Map<String,Integer> buttonCodes=new HashMap<>();
/**
 * Decides whether a connected device shows FLAG_PTT or FLAG_UNSUPPORTED; both kinds are still read
 * and parsed.
 */
boolean knownModel=false;
SppReadThread readThread=null;
/**
 * The device name must match one of the case labels exactly to load a code table.
 */
SppSession(String address,String name,int flags){super(address,name,flags);
int btnDown=1, btnUp=2;
switch(name)
	{case "B02PTT-0C36":
	case "B02PTT-1084":
	case "BTH-PTT":
      // The models in each group share one table, so their codes behave the same.
      knownModel=true;
      buttonCodes.put("2B5054543D50",btnDown);
      buttonCodes.put("2B5054543D52",btnUp);
	   break;
	case "Herdt-HB680D+":
	case "Herdt-HB980D+":
      knownModel=true;
      buttonCodes.put("01010101010101011010",btnDown);
      buttonCodes.put("01010101010101011011",btnUp);
	   break;
	case "B01":
	   knownModel=true;
      buttonCodes.put("2B5054543D5000",btnDown);
      buttonCodes.put("2B5054543D5200",btnUp);
      buttonCodes.put("433A564D2A",4);
      buttonCodes.put("433A56502A",5);
      buttonCodes.put("433A534F532A00",3);
      buttonCodes.put("3100",btnDown);
      buttonCodes.put("3000",btnUp);
	   break;
	default:
	   break;
	}
}// public methods
@Override synchronized boolean isDisconnected(){return readThread==null;}
/**
 * A reader thread runs only while Bluetooth is available, the device is enabled and it is bonded;
 * otherwise an existing thread is interrupted, which closes its socket. Flags: VISIBLE when
 * running and bonded, CONNECTED once the thread has a socket, and then PTT or UNSUPPORTED by
 * model. Example: a connected unknown model gives VISIBLE, CONNECTED and UNSUPPORTED. FLAG_ERROR
 * is never set here.
 */
@Override void updateConnection() {
    boolean updated=false;// local
    boolean running,paired,connected;
try {
    running=isBtAvailable();
    paired=findBondedDevice(getAddress())!=null;
    synchronized(this) {
        if(running&&isPttEnabled()&&paired) {
            if(this.readThread==null) {
                this.readThread=new SppReadThread();
                this.readThread.start();
                updated=true;
            }
        } else {
            if(this.readThread!=null) {
                this.readThread.interrupt();
                this.readThread=null;
                updated=true;
            }
        }
        connected=readThread!=null&&readThread.getSocket()!=null;
        int flagsOld=flags;// set and reset flags
        int flagsNew=flags= flags&~(FLAG_VISIBLE|FLAG_CONNECTED|FLAG_PTT|FLAG_UNSUPPORTED)|
            (running&&paired?FLAG_VISIBLE:0)|
            (connected?FLAG_CONNECTED:0)|
            (connected&&knownModel?FLAG_PTT:0)|
            (connected&&!knownModel?FLAG_UNSUPPORTED:0);
        if(flagsOld!=flagsNew) updated=true;
    }// synchronized
} catch(Throwable ex) {
    MyApp.logError("SttBt",ex);
}
if(updated) {// trigger state event if some of the flags is changed
    SttServiceCore.sendStateEvent(1);
    SttServiceCore.requestUpdate(0,7035);
}
}
// helper methods
String findToken(String buffS)
   {for(String s:buttonCodes.keySet())// first token the buffer starts with
      if(buffS.indexOf(s)==0)
         return s;
   // Keys are tried in hash order, and the first one that prefixes the text wins; null means none
   // does.
   return null;
   }
}}
