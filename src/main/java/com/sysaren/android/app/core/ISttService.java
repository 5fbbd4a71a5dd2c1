/*
 * Defines a Binder IPC contract for a service, together with the two classes that carry each call
 * between processes. Stub is the server side: a service subclasses it, and its onTransact decodes
 * each numbered transaction and calls the matching method. Proxy is the client side, returned by
 * Stub.asInterface for a binder in another process. It encodes each call into a Parcel, sends it
 * to the remote binder and decodes the reply, which begins with an exception header. The Proxy's
 * write order must match the order in which the matching case reads, and results travel back the
 * same way. ParcelHelper supplies the presence-flag encoding that both sides use for nullable
 * Parcelable values.
 */
package com.sysaren.android.app.core;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

/**
 * Each declared method has its own transaction code between 1 and 51 in Stub.onTransact and a
 * marshalling body in Stub.Proxy. Adding or reordering a method means picking an unused code and
 * changing both sides together, because a peer built against a different code table would send the
 * code to the wrong method. The methods declared without throws RemoteException are the ones whose
 * Proxy bodies catch failures instead of propagating them.
 */
public interface ISttService extends IInterface {
    /**
     * Code 17. Sends three strings, a long and an int, and gets back a boolean encoded as an int,
     * where any non-zero value reads as true.
     */
    public boolean addPurchaseToken(String recordId, String title, String path, long duration, int flags) throws RemoteException;

    /**
     * Code 49. extras may be null: it is sent behind a presence flag, so the service sees null
     * rather than an empty Bundle. There is no result, but the call still waits for the reply, so
     * a remote exception is rethrown here.
     */
    public void putExtras(String recordId, Bundle extras) throws RemoteException;

    /**
     * Code 9. Returns null when the service returned null, because in that case the reply carries
     * a 0 presence flag.
     */
    public Bundle getTransportInfo() throws RemoteException;

    /**
     * Code 1. The boolean comes back as an int, and 0 means false.
     */
    public boolean isTransportActive() throws RemoteException;

    /**
     * Code 12, no arguments, boolean result.
     */
    public boolean isAudioActive() throws RemoteException;

    /**
     * Code 7, no arguments, boolean result.
     */
    public boolean isConnected() throws RemoteException;

    /**
     * Code 2. Declared without throws RemoteException, because the Proxy turns every failure into
     * a return value.
     */
    public boolean isAudioIdle();

    /**
     * Code 40. Sends the one string argument and reads back a boolean.
     */
    public boolean getBoolParam(String address) throws RemoteException;

    /**
     * Code 11, no arguments, boolean result.
     */
    public boolean isAudioPlaying() throws RemoteException;

    /**
     * Code 6, no arguments, boolean result.
     */
    public boolean isReady() throws RemoteException;

    /**
     * As with isAudioIdle, a failed call surfaces as false rather than an exception.
     */
    public boolean requestSubsCancel();

    /**
     * Code 20, no arguments, boolean result.
     */
    public boolean hasNearbyGroups() throws RemoteException;

    /**
     * Code 8, no arguments, boolean result.
     */
    public boolean isForeground() throws RemoteException;

    /**
     * Code 16. The int goes out, and the reply string is null if the service returned null.
     */
    public String getPurchaseJson(int channel) throws RemoteException;

    /**
     * Code 46. One string goes in and one string comes out, and either may be null.
     */
    public String getStringParam(String recordId) throws RemoteException;

    /**
     * Code 23. The boolean is sent as 1 or 0.
     */
    public void setAudioEnabled(boolean enabled) throws RemoteException;

    /**
     * Code 15. Returns the int the service wrote, unchanged.
     */
    public int getPvFlags() throws RemoteException;

    /**
     * Code 14, no arguments, int result.
     */
    public int getPv() throws RemoteException;

    /**
     * Code 5, no arguments, int result.
     */
    public int getTransportStatus() throws RemoteException;

    /**
     * Code 3, no arguments, int result.
     */
    public int getState() throws RemoteException;

    /**
     * Code 48. Sends mode and waits for the reply without reading any result.
     */
    public void requestRefresh(int mode) throws RemoteException;

    /**
     * Code 10. Carries no arguments and no result, but still blocks until the service has
     * answered.
     */
    public void refreshNetwork() throws RemoteException;

    /**
     * Code 37. The boolean is sent as an int, and a boolean comes back.
     */
    public boolean setBtScanning(boolean enabled) throws RemoteException;

    /**
     * Code 4. The six ints travel in parameter order and are read back in that order. Swapping two
     * parameters of the same type would not be detected, since a Parcel carries no field names.
     */
    public void updateUiState(int width, int height, int cellW, int cellH, int padX, int padY) throws RemoteException;

    /**
     * Code 38. Sends two strings, then an int.
     */
    public boolean connectBtDevice(String address, String alias, int slot) throws RemoteException;

    /**
     * Code 41. Sends a string, then the boolean as an int.
     */
    public boolean setBoolParam(String key, boolean value) throws RemoteException;

    /**
     * Code 45. Sends a string, then a long.
     */
    public boolean setLongParam(String key, long value) throws RemoteException;

    /**
     * Code 43. Sends a string, then an int.
     */
    public boolean setIntParam(String groupId, int role) throws RemoteException;

    /**
     * Code 34. Declared without throws RemoteException; the Proxy returns an int even when the
     * call fails.
     */
    public int getBannerState(int id);

    /**
     * Code 50. The int is written before the string.
     */
    public void setPushToken(int channel, String name) throws RemoteException;

    /**
     * Code 51. A null bundle is sent as a lone 0 flag.
     */
    public void onPushBundle(Bundle extras) throws RemoteException;

    /**
     * Code 28. The bundle is flagged in the same way as for onPushBundle, and the int the service
     * writes is returned as is.
     */
    public int createGroup(Bundle extras) throws RemoteException;

    /**
     * Code 29. Returns null when the reply's presence flag is 0.
     */
    public Bundle getGroupInfo(String recordId) throws RemoteException;

    /**
     * Code 30, no arguments, int result.
     */
    public int getMessagesTotal() throws RemoteException;

    /**
     * Code 31. start is written before end.
     */
    public void sendAudioCommand(int start, int end) throws RemoteException;

    /**
     * Code 32. A null array from the service comes back as null, because a null int array is
     * encoded with length -1.
     */
    public int[] getPendingTokenKeys() throws RemoteException;

    /**
     * Code 33. Sends two ints and reads no result.
     */
    public void setBannerState(int priority, int level) throws RemoteException;

    /**
     * Code 42. One string in, one int out.
     */
    public int getIntParam(String recordId) throws RemoteException;

    /**
     * Code 39. One string in, boolean out.
     */
    public boolean removeBtDevice(String address) throws RemoteException;

    /**
     * Code 44. The reply is a full 64-bit long, read with readLong.
     */
    public long getLongParam(String recordId) throws RemoteException;

    /**
     * Code 18. Declared without throws RemoteException; the Proxy returns null when the call
     * fails, which a caller cannot tell apart from a null sent by the service.
     */
    public String getTokensString();

    /**
     * Code 22. The boolean is sent as 1 or 0.
     */
    public void setTalking(boolean enabled) throws RemoteException;

    /**
     * Code 47. Declared without throws RemoteException; a failed call yields false.
     */
    public boolean setStringParam(String query, String recordId);

    /**
     * A failed remote call returns null. getTalkingUser, on the other hand, lets failures throw.
     */
    public SttRecord getPlayingUser();

    /**
     * Code 21. account passes through ParcelHelper with a presence flag, so null can be sent.
     */
    public void setLinkedAcc(SttParcelables.LinkedAcc account) throws RemoteException;

    /**
     * Code 27. The result is rebuilt from a binder in the reply by
     * SttRecord.RecordStub.asInterface.
     */
    public SttRecord getTalkingUser() throws RemoteException;

    /**
     * Code 24. The result travels as a binder object rather than as copied data.
     */
    public SttChannel getGroup(int channel) throws RemoteException;

    /**
     * Code 19. Sends the int, then the long.
     */
    public boolean removeOldTokens(int channel, long time) throws RemoteException;

    /**
     * Code 36. The array travels as a typed array, so the result may be null and individual
     * elements may be null.
     */
    public SttParcelables.BtDevice[] getBtDevices() throws RemoteException;

    /**
     * Code 35. Encoded in the same way as getBtDevices.
     */
    public SttParcelables.FoundGroup[] getFoundGroups() throws RemoteException;

    /**
     * Code 25. An int array, possibly null.
     */
    public int[] getGroupIds() throws RemoteException;

    /**
     * Server half. A service extends Stub and implements the ISttService methods, and the Binder
     * framework then calls onTransact with the incoming data Parcel and a reply Parcel to fill.
     */
    public abstract class Stub extends Binder implements ISttService {

        /**
         * Registers this object under the descriptor so that queryLocalInterface returns it.
         * asInterface relies on this to detect a caller in the same process.
         */
        public Stub() {
            this.attachInterface(this, "com.sysaren.android.app.core.ISttService");
        }

        /**
         * Returns null for a null binder, the Stub itself when the binder lives in this process,
         * and a new Proxy otherwise. In the local case the methods are plain Java calls: no Parcel
         * is written, and the Proxy's catch-and-log handling does not apply, so exceptions from
         * the implementation reach the caller directly.
         */
        public static ISttService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                // queryLocalInterface yields null for a binder from another process, and for a
                // local binder it yields the object registered under this descriptor.
                IInterface iinterface = binder.queryLocalInterface("com.sysaren.android.app.core.ISttService");
                // The instanceof test covers a local object registered under the same descriptor
                // but of another type. Such a binder is wrapped in a Proxy instead of being cast.
                return (ISttService) ((iinterface == null || !(iinterface instanceof ISttService)) ? new ISttService.Stub.Proxy(binder) : iinterface);
            }
        }

        /**
         * i is the transaction code, parcel holds the caller's arguments, parcel1 receives the
         * reply and j carries the call flags. Returning true tells Binder the code was handled,
         * and every listed case returns true after writing its reply.
         */
        public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j) throws RemoteException {
            // Codes 1 through 16777215 must start with the interface token that the Proxy writes
            // first. enforceInterface consumes that token before any argument is read and throws
            // on a mismatch. For example, code 17 is in range, so the token is consumed before the
            // first readString.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface("com.sysaren.android.app.core.ISttService");
            }
            // Scratch locals shared by the cases: k holds int results, flag2 holds boolean results
            // or decoded boolean arguments, and bundle holds the Bundle results of cases 9 and 29.
            Bundle bundle = null;
            int k;
            boolean flag2;
            switch (i) {
                case 1:
                    // Each case follows one pattern: call the implementation, write the
                    // no-exception header, then write the result. If the implementation throws a
                    // RuntimeException, the lines after the call are skipped, Binder's dispatch
                    // writes the exception into the reply, and the Proxy's readException rethrows
                    // it.
                    flag2 = this.isTransportActive() ? true : false;
                    // writeNoException must come before the result, because the Proxy calls
                    // readException before reading the value. If the value were written first, the
                    // Proxy would read it as the exception header.
                    parcel1.writeNoException();
                    parcel1.writeInt(flag2 ? 1 : 0);
                    return true;
                case 2:
                    flag2 = this.isAudioIdle();
                    parcel1.writeNoException();
                    parcel1.writeInt(flag2 ? 1 : 0);
                    return true;
                case 3:
                    k = this.getState();
                    parcel1.writeNoException();
                    parcel1.writeInt(k);
                    return true;
                case 4:
                    // Java evaluates arguments left to right, so the six readInt calls consume
                    // width, height, cellW, cellH, padX and padY in the order the Proxy wrote
                    // them.
                    this.updateUiState(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt());
                    parcel1.writeNoException();
                    return true;
                case 5:
                    k = this.getTransportStatus();
                    parcel1.writeNoException();
                    parcel1.writeInt(k);
                    return true;
                case 6:
                    flag2 = this.isReady();
                    parcel1.writeNoException();
                    parcel1.writeInt(flag2 ? 1 : 0);
                    return true;
                case 7:
                    flag2 = this.isConnected();
                    parcel1.writeNoException();
                    parcel1.writeInt(flag2 ? 1 : 0);
                    return true;
                case 8:
                    flag2 = this.isForeground();
                    parcel1.writeNoException();
                    parcel1.writeInt(flag2 ? 1 : 0);
                    return true;
                case 9:
                    bundle = this.getTransportInfo();
                    parcel1.writeNoException();
                    // A null Bundle becomes a single 0 int. Otherwise 1 is written, followed by
                    // the bundle body, with flag value 1 passed on to writeToParcel.
                    ISttService.ParcelHelper.writeParcelable(parcel1, bundle, 1);
                    return true;
                case 10:
                    this.refreshNetwork();
                    parcel1.writeNoException();
                    return true;
                case 11:
                    flag2 = this.isAudioPlaying();
                    parcel1.writeNoException();
                    parcel1.writeInt(flag2 ? 1 : 0);
                    return true;
                case 12:
                    flag2 = this.isAudioActive();
                    parcel1.writeNoException();
                    parcel1.writeInt(flag2 ? 1 : 0);
                    return true;
                case 13:
                    flag2 = this.requestSubsCancel();
                    parcel1.writeNoException();
                    parcel1.writeInt(flag2 ? 1 : 0);
                    return true;
                case 14:
                    k = this.getPv();
                    parcel1.writeNoException();
                    parcel1.writeInt(k);
                    return true;
                case 15:
                    k = this.getPvFlags();
                    parcel1.writeNoException();
                    parcel1.writeInt(k);
                    return true;
                case 16:
                    // The channel int is the only argument. A null string from the implementation
                    // is written as null and read back as null.
                    String s = this.getPurchaseJson(parcel.readInt());
                    parcel1.writeNoException();
                    parcel1.writeString(s);
                    return true;
                case 17:
                    // Reads three strings, a long, then an int, matching addPurchaseToken's write order. A
                    // type mismatch here misreads everything after it.
                    flag2 = this.addPurchaseToken(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readLong(), parcel.readInt());
                    parcel1.writeNoException();
                    parcel1.writeInt(flag2 ? 1 : 0);
                    return true;
                case 18:
                    String name = this.getTokensString();
                    parcel1.writeNoException();
                    parcel1.writeString(name);
                    return true;
                case 19:
                    // Reads the int first and then the long, matching removeOldTokens' parameter
                    // order.
                    flag2 = this.removeOldTokens(parcel.readInt(), parcel.readLong());
                    parcel1.writeNoException();
                    parcel1.writeInt(flag2 ? 1 : 0);
                    return true;
                case 20:
                    flag2 = this.hasNearbyGroups();
                    parcel1.writeNoException();
                    parcel1.writeInt(flag2 ? 1 : 0);
                    return true;
                case 21:
                    // A leading 0 flag means the caller passed null, and setLinkedAcc then receives
                    // null.
                    this.setLinkedAcc((SttParcelables.LinkedAcc) ISttService.ParcelHelper.readParcelable(parcel, SttParcelables.LinkedAcc.CREATOR));
                    parcel1.writeNoException();
                    return true;
                case 22:
                    // Booleans arrive as ints and any non-zero value counts as true, so a caller
                    // that writes 2 still makes setTalking receive true.
                    flag2 = parcel.readInt() != 0;
                    this.setTalking(flag2);
                    parcel1.writeNoException();
                    return true;
                case 23:
                    flag2 = parcel.readInt() != 0;
                    this.setAudioEnabled(flag2);
                    parcel1.writeNoException();
                    return true;
                case 24:
                    SttChannel ch = this.getGroup(parcel.readInt());
                    parcel1.writeNoException();
                    // writeStrongInterface writes the binder behind ch, or a null binder when ch
                    // is null, so the caller receives an object reference rather than a copy.
                    parcel1.writeStrongInterface(ch);
                    return true;
                case 25:
                    int[] slots = this.getGroupIds();
                    parcel1.writeNoException();
                    // A null array is written with length -1, which createIntArray on the Proxy
                    // side turns back into null.
                    parcel1.writeIntArray(slots);
                    return true;
                case 26:
                    SttRecord handle = this.getPlayingUser();
                    parcel1.writeNoException();
                    parcel1.writeStrongInterface(handle);
                    return true;
                case 27:
                    SttRecord rec = this.getTalkingUser();
                    parcel1.writeNoException();
                    parcel1.writeStrongInterface(rec);
                    return true;
                case 28:
                    // The argument bundle is read through the presence flag, so createGroup may
                    // receive null.
                    k = this.createGroup((Bundle) ISttService.ParcelHelper.readParcelable(parcel, Bundle.CREATOR));
                    parcel1.writeNoException();
                    parcel1.writeInt(k);
                    return true;
                case 29:
                    bundle = this.getGroupInfo(parcel.readString());
                    parcel1.writeNoException();
                    ISttService.ParcelHelper.writeParcelable(parcel1, bundle, 1);
                    return true;
                case 30:
                    k = this.getMessagesTotal();
                    parcel1.writeNoException();
                    parcel1.writeInt(k);
                    return true;
                case 31:
                    this.sendAudioCommand(parcel.readInt(), parcel.readInt());
                    parcel1.writeNoException();
                    return true;
                case 32:
                    int[] ids = this.getPendingTokenKeys();
                    parcel1.writeNoException();
                    parcel1.writeIntArray(ids);
                    return true;
                case 33:
                    this.setBannerState(parcel.readInt(), parcel.readInt());
                    parcel1.writeNoException();
                    return true;
                case 34:
                    k = this.getBannerState(parcel.readInt());
                    parcel1.writeNoException();
                    parcel1.writeInt(k);
                    return true;
                case 35:
                    SttParcelables.FoundGroup[] groups = this.getFoundGroups();
                    parcel1.writeNoException();
                    // writeTypedArray writes the length, or -1 for a null array, then a presence
                    // flag and a body for each element. Flag value 1 is passed to each element's
                    // writeToParcel.
                    parcel1.writeTypedArray(groups, 1);
                    return true;
                case 36:
                    SttParcelables.BtDevice[] devices = this.getBtDevices();
                    parcel1.writeNoException();
                    parcel1.writeTypedArray(devices, 1);
                    return true;
                case 37:
                    flag2 = parcel.readInt() != 0;
                    boolean setEnabledResult = this.setBtScanning(flag2);
                    parcel1.writeNoException();
                    parcel1.writeInt(setEnabledResult ? 1 : 0);
                    return true;
                case 38:
                    // The two strings and the int are read in the order they were written: first
                    // string, second string, then the int.
                    boolean bindResult = this.connectBtDevice(parcel.readString(), parcel.readString(), parcel.readInt());
                    parcel1.writeNoException();
                    parcel1.writeInt(bindResult ? 1 : 0);
                    return true;
                case 39:
                    boolean hasDeviceResult = this.removeBtDevice(parcel.readString());
                    parcel1.writeNoException();
                    parcel1.writeInt(hasDeviceResult ? 1 : 0);
                    return true;
                case 40:
                    boolean isPairedResult = this.getBoolParam(parcel.readString());
                    parcel1.writeNoException();
                    parcel1.writeInt(isPairedResult ? 1 : 0);
                    return true;
                case 41:
                    // Key string first, then the boolean as an int, matching setBoolParam's write
                    // order.
                    boolean setOptionResult = this.setBoolParam(parcel.readString(), parcel.readInt() != 0);
                    parcel1.writeNoException();
                    parcel1.writeInt(setOptionResult ? 1 : 0);
                    return true;
                case 42:
                    int priority = this.getIntParam(parcel.readString());
                    parcel1.writeNoException();
                    parcel1.writeInt(priority);
                    return true;
                case 43:
                    // Reads the key string first, then the int.
                    boolean joinGroupResult = this.setIntParam(parcel.readString(), parcel.readInt());
                    parcel1.writeNoException();
                    parcel1.writeInt(joinGroupResult ? 1 : 0);
                    return true;
                case 44:
                    long duration = this.getLongParam(parcel.readString());
                    parcel1.writeNoException();
                    parcel1.writeLong(duration);
                    return true;
                case 45:
                    // Reads the long with readLong to match the Proxy's writeLong. Reading it as
                    // an int would leave half of its bytes unread.
                    boolean setDeadlineResult = this.setLongParam(parcel.readString(), parcel.readLong());
                    parcel1.writeNoException();
                    parcel1.writeInt(setDeadlineResult ? 1 : 0);
                    return true;
                case 46:
                    String path = this.getStringParam(parcel.readString());
                    parcel1.writeNoException();
                    parcel1.writeString(path);
                    return true;
                case 47:
                    // Both strings are read in order. No presence flag is needed, because
                    // readString itself returns null for a string written as null.
                    boolean matchResult = this.setStringParam(parcel.readString(), parcel.readString());
                    parcel1.writeNoException();
                    parcel1.writeInt(matchResult ? 1 : 0);
                    return true;
                case 48:
                    this.requestRefresh(parcel.readInt());
                    parcel1.writeNoException();
                    return true;
                case 49:
                    // Reads the string before the flagged bundle, matching the Proxy's write
                    // order. A 0 flag passes null to putExtras.
                    this.putExtras(parcel.readString(), (Bundle) ISttService.ParcelHelper.readParcelable(parcel, Bundle.CREATOR));
                    parcel1.writeNoException();
                    return true;
                case 50:
                    // Reads the int before the string, in setPushToken's parameter order.
                    this.setPushToken(parcel.readInt(), parcel.readString());
                    parcel1.writeNoException();
                    return true;
                case 51:
                    // The flagged bundle is the only argument, and a 0 flag delivers null.
                    this.onPushBundle((Bundle) ISttService.ParcelHelper.readParcelable(parcel, Bundle.CREATOR));
                    parcel1.writeNoException();
                    return true;
                // Reached without enforceInterface, because this code lies above 16777215. Only
                // the descriptor string is written, with no exception header in front of it.
                case 1598968902:
                    // Interface descriptor query
                    parcel1.writeString("com.sysaren.android.app.core.ISttService");
                    return true;
                default:
                    // Codes without a case go to Binder.onTransact, which returns false for codes
                    // it does not handle.
                    return super.onTransact(i, parcel, parcel1, j);
            }
        }

        /**
         * The Stub is itself the binder that is handed to other processes.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Client half, used when the service lives in another process. Each method obtains a data
         * Parcel and a reply Parcel, writes the interface token and its arguments, and calls
         * transact with its code. It then reads the exception header and the result, and recycles
         * both Parcels in finally.
         */
        private static class Proxy implements ISttService {
            /**
             * The binder passed to asInterface. Every call goes through its transact, and asBinder
             * returns it so the Proxy can itself be passed across Binder.
             */
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Parcels come from a shared pool, so the finally block returns both of them even when
             * transact or readException throws. A Parcel must not be used after recycle.
             */
            public boolean addPurchaseToken(String recordId, String title, String path, long value, int count) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;

                try {
                    // Written first because case 17 runs enforceInterface, which expects this
                    // token before the arguments.
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    data.writeString(recordId);
                    data.writeString(title);
                    data.writeString(path);
                    data.writeLong(value);
                    data.writeInt(count);
                    // Flag 0 makes the call synchronous: transact blocks until the service has
                    // filled reply, so the reads below see the complete response.
                    this.remote.transact(17, data, reply, 0);
                    // Reads the header written by writeNoException. If the service side recorded
                    // an exception, it is rethrown here and the result read is skipped.
                    reply.readException();
                    // The result is copied out before the finally block recycles reply, since the
                    // Parcel cannot be read after that.
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public Bundle getTransportInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                Bundle bundle;
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    // Code 9 takes no arguments, so only the token is written before transact.
                    this.remote.transact(9, data, reply, 0);
                    reply.readException();
                    // Reads the presence flag first: 0 gives null, and otherwise Bundle.CREATOR
                    // builds the bundle from the bytes that follow.
                    bundle = (Bundle) ISttService.ParcelHelper.readParcelable(reply, Bundle.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return bundle;
            }

            public boolean isTransportActive() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;

                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    // Code 1 uses the int-to-boolean rule found throughout this class: 0 is false
                    // and anything else is true.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public boolean isAudioActive() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;

                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    this.remote.transact(12, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public boolean isConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;

                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    this.remote.transact(7, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Failures do not propagate here. The catch covers Exception, so a RemoteException
             * from transact and any runtime exception rethrown by readException all end in the
             * catch block.
             */
            public boolean isAudioIdle() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;

                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } catch (Exception ex) {
                    Log.d("ISttService", "Exception in isAudioIdle", ex);
                    // false is also a legitimate reply, so a caller cannot tell a failed call from
                    // a service that answered false.
                    result = false;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public boolean getBoolParam(String address) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;

                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    // The single string is the only argument of code 40.
                    data.writeString(address);
                    this.remote.transact(40, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public boolean isAudioPlaying() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;

                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    this.remote.transact(11, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public boolean isReady() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;

                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Code 13. Failures are handled like isAudioIdle: logged at debug level, then false is
             * returned.
             */
            public boolean requestSubsCancel() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;

                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    this.remote.transact(13, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } catch (Exception ex) {
                    Log.d("ISttService", "Exception in requestSubsCancel", ex);
                    result = false;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public boolean hasNearbyGroups() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;

                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    this.remote.transact(20, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public boolean isForeground() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;

                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    this.remote.transact(8, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * channel is written as an int after the token, and the reply string is returned as
             * is, null included.
             */
            public String getPurchaseJson(int channel) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String name;

                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    data.writeInt(channel);
                    this.remote.transact(16, data, reply, 0);
                    reply.readException();
                    name = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return name;
            }

            public String getStringParam(String recordId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String path;

                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    data.writeString(recordId);
                    this.remote.transact(46, data, reply, 0);
                    reply.readException();
                    path = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return path;
            }

            public void setAudioEnabled(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    // Booleans are sent as 1 or 0, and case 23 treats any non-zero int as true.
                    data.writeInt(enabled ? 1 : 0);
                    this.remote.transact(23, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int getPvFlags() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int count;

                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    this.remote.transact(15, data, reply, 0);
                    reply.readException();
                    count = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return count;
            }

            public int getPv() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int error;

                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    this.remote.transact(14, data, reply, 0);
                    reply.readException();
                    error = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return error;
            }

            public int getTransportStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int mode;

                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                    mode = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return mode;
            }

            public int getState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int state;

                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    state = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return state;
            }

            public void requestRefresh(int mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    data.writeInt(mode);
                    // No result is read, but readException still runs, so a failure on the service
                    // side is rethrown to the caller.
                    this.remote.transact(48, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void refreshNetwork() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    this.remote.transact(10, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean setBtScanning(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    data.writeInt(enabled ? 1 : 0);
                    this.remote.transact(37, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public void putExtras(String recordId, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    data.writeString(recordId);
                    // Passes write flag 0, whereas the Stub passes 1 when it writes reply values.
                    // A null extras writes only the 0 presence flag.
                    ISttService.ParcelHelper.writeParcelable(data, extras, 0);
                    this.remote.transact(49, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void updateUiState(int width, int height, int cellW, int cellH, int padX, int padY) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    data.writeInt(width);
                    data.writeInt(height);
                    data.writeInt(cellW);
                    data.writeInt(cellH);
                    data.writeInt(padX);
                    data.writeInt(padY);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 38. Wire order is string, string, int, and case 38 passes them to connectBtDevice in
             * the same positions.
             */
            public boolean connectBtDevice(String deviceId, String tag, int role) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    data.writeString(deviceId);
                    data.writeString(tag);
                    data.writeInt(role);
                    this.remote.transact(38, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public boolean setBoolParam(String key, boolean value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    data.writeString(key);
                    data.writeInt(value ? 1 : 0);
                    this.remote.transact(41, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public boolean setLongParam(String key, long value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    data.writeString(key);
                    data.writeLong(value);
                    this.remote.transact(45, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public boolean setIntParam(String groupId, int role) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    data.writeString(groupId);
                    data.writeInt(role);
                    this.remote.transact(43, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public int getBannerState(int id) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    // id is the only argument of code 34.
                    data.writeInt(id);
                    this.remote.transact(34, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } catch (Exception ex) {
                    Log.d("ISttService", "Exception in getBannerState", ex);
                    // 0 is returned for any failure, which is indistinguishable from a stored
                    // value of 0.
                    result = 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public void setPushToken(int channel, String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    data.writeInt(channel);
                    data.writeString(name);
                    this.remote.transact(50, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onPushBundle(Bundle config) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    // A null config is sent as a lone 0 flag, and case 51 then passes null to
                    // onPushBundle.
                    ISttService.ParcelHelper.writeParcelable(data, config, 0);
                    this.remote.transact(51, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int createGroup(Bundle state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    // The bundle is the only argument; case 28 reads it back through
                    // ParcelHelper.readParcelable.
                    ISttService.ParcelHelper.writeParcelable(data, state, 0);
                    this.remote.transact(28, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public Bundle getGroupInfo(String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Bundle result;
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    // The key string is written as is, and a null key is read back as null by case
                    // 29.
                    data.writeString(key);
                    this.remote.transact(29, data, reply, 0);
                    reply.readException();
                    result = (Bundle) ISttService.ParcelHelper.readParcelable(reply, Bundle.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public int getMessagesTotal() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    this.remote.transact(30, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public void sendAudioCommand(int min, int max) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    // min is written before max, and case 31 passes them to sendAudioCommand in
                    // that order.
                    data.writeInt(min);
                    data.writeInt(max);
                    this.remote.transact(31, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int[] getPendingTokenKeys() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int[] result;
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    this.remote.transact(32, data, reply, 0);
                    reply.readException();
                    // createIntArray reads the length and returns null for -1, so a null array
                    // from the service stays null.
                    result = reply.createIntArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public void setBannerState(int slot, int level) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    // slot is written before level, matching case 33's two readInt calls.
                    data.writeInt(slot);
                    data.writeInt(level);
                    this.remote.transact(33, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int getIntParam(String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    data.writeString(key);
                    this.remote.transact(42, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public boolean removeBtDevice(String deviceId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    data.writeString(deviceId);
                    this.remote.transact(39, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public long getLongParam(String recordId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result;
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    data.writeString(recordId);
                    this.remote.transact(44, data, reply, 0);
                    reply.readException();
                    result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public String getTokensString() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // Pre-set to null because the catch block does not assign result, so a failed call
                // returns null.
                String result = null;
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    this.remote.transact(18, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } catch (Exception ex) {
                    Log.d("ISttService", "Exception in getTokensString", ex);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Code 22. enabled is sent as 1 or 0, and no result is read back.
             */
            @Override
            public void setTalking(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    data.writeInt(enabled ? 1 : 0);
                    this.remote.transact(22, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 47. Both strings are written in parameter order.
             */
            public boolean setStringParam(String query, String recordId) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    data.writeString(query);
                    data.writeString(recordId);
                    this.remote.transact(47, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } catch (Exception ex) {
                    Log.d("ISttService", "Exception in setStringParam", ex);
                    // A failed call yields false, the same value as a false reply.
                    result = false;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Code 26. The catch only logs, so when the call fails the pre-set null is returned.
             */
            @Override
            public SttRecord getPlayingUser() {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                SttRecord result = null;
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    this.remote.transact(26, data, reply, 0);
                    reply.readException();
                    // The reply holds a binder, not a copy of the record, and
                    // SttRecord.RecordStub.asInterface wraps it for the caller.
                    result = SttRecord.RecordStub.asInterface(reply.readStrongBinder());
                } catch (Exception ex) {
                    Log.d("ISttService", "Exception in getPlayingUser", ex);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public void setLinkedAcc(SttParcelables.LinkedAcc account) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    // account goes through the presence flag with write flag 0, so null is sent as
                    // a single 0 int.
                    ISttService.ParcelHelper.writeParcelable(data, account, 0);
                    this.remote.transact(21, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same reply shape as getPlayingUser, with code 27 instead of 26.
             */
            public SttRecord getTalkingUser() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                SttRecord result;
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    this.remote.transact(27, data, reply, 0);
                    reply.readException();
                    result = SttRecord.RecordStub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Code 24. The int argument selects the session, and the reply binder is wrapped by
             * SttChannel.Stub.asInterface.
             */
            public SttChannel getGroup(int slot) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                SttChannel result;
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    data.writeInt(slot);
                    this.remote.transact(24, data, reply, 0);
                    reply.readException();
                    result = SttChannel.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * The int is written before the long, and case 19 reads them in that order.
             */
            public boolean removeOldTokens(int id, long time) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    data.writeInt(id);
                    data.writeLong(time);
                    this.remote.transact(19, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public SttParcelables.BtDevice[] getBtDevices() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                SttParcelables.BtDevice[] result;
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    this.remote.transact(36, data, reply, 0);
                    reply.readException();
                    // createTypedArray reads the length and returns null for -1. Otherwise it
                    // builds each element with BtDevice.CREATOR, leaving null wherever an
                    // element's presence flag is 0.
                    result = (SttParcelables.BtDevice[]) reply.createTypedArray(SttParcelables.BtDevice.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public SttParcelables.FoundGroup[] getFoundGroups() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                SttParcelables.FoundGroup[] result;
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    this.remote.transact(35, data, reply, 0);
                    reply.readException();
                    // Decoded in the same way as getBtDevices, using FoundGroup.CREATOR.
                    result = (SttParcelables.FoundGroup[]) reply.createTypedArray(SttParcelables.FoundGroup.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public int[] getGroupIds() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int[] result;
                try {
                    data.writeInterfaceToken("com.sysaren.android.app.core.ISttService");
                    this.remote.transact(25, data, reply, 0);
                    reply.readException();
                    // A null array survives the round trip as null, through the -1 length marker.
                    result = reply.createIntArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }

    // Nullable parcelables are prefixed with a presence flag.
    abstract class ParcelHelper {
        /**
         * Writes 1 followed by the object's body, or just 0 for null. For example, a null Bundle
         * costs one 4-byte int, and a non-null one costs that int plus whatever writeToParcel
         * appends. i is the flags value handed to writeToParcel.
         */
        private static void writeParcelable(Parcel parcel, Parcelable parcelable, int i) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, i);
            } else {
                parcel.writeInt(0);
            }

        }

        /**
         * Reads the flag and calls creator.createFromParcel only when the flag is non-zero, so a 0
         * flag returns null without consuming any further bytes. Callers cast the Object to the
         * expected type, and a creator for the wrong class would surface as a ClassCastException
         * at that cast.
         */
        private static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }
    }
}
