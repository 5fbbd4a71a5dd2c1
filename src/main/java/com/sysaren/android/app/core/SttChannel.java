/*
 * Declares a cross-process channel interface together with its Binder plumbing. A caller turns an
 * IBinder into an SttChannel with Stub.asInterface: in the same process that yields the Stub
 * subclass itself, otherwise a Proxy. The Proxy writes each call into a pooled Parcel headed by
 * the interface token, sends it under a numbered TRANSACTION_ code and decodes the reply.
 * Stub.onTransact checks the token, reads the arguments in the same order, calls the subclass's
 * implementation and writes a no-exception header followed by the result. Proxy and Stub share the
 * transaction codes, the descriptor string and the ParcelableUtil presence-flag format, so any
 * change to argument order, width or numbering has to be made on both sides together.
 */
package com.sysaren.android.app.core;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface for a channel object, with the Stub and Proxy below. getId, setup,
 * clearCache, getTimestamp, isRunning and indexOf declare no RemoteException. Over a proxy, a
 * failed transaction in those six surfaces as an unchecked RuntimeException wrapping it, so
 * callers get no checked exception to catch.
 */
public interface SttChannel extends IInterface {
    /**
     * The reply carries a presence flag before the object, so a remote implementation that returns
     * null yields null here rather than a decoding error.
     */
    SttParcelables.ChannelData0 getChannelInfo() throws RemoteException;

    /**
     * Uses the same null-preserving reply encoding as getChannelInfo, but the body is read with
     * ChannelData1.CREATOR, which must match what the implementation wrote.
     */
    SttParcelables.ChannelData1 getChannelSettings() throws RemoteException;

    /**
     * The user comes back as a live binder reference, not as a copy: the Stub writes it with
     * writeStrongInterface and the Proxy rebuilds it through SttUser.UserStub.asInterface, so
     * calls on it go back to the implementing process.
     */
    SttUser getUserById(int i) throws RemoteException;

    /**
     * Returns an SttRecord binder decoded the same way as in getUserById; startTalk hands back the
     * same type by the same route.
     */
    SttRecord openSubChannel(int i) throws RemoteException;

    /**
     * Int arrays travel with their length first, so a null array from the implementation arrives
     * as null and an empty one as a zero-length array.
     */
    int[] getAllIds() throws RemoteException;

    /**
     * The argument goes on the wire as a 64-bit long, and the Stub reads it with readLong. Writing
     * it with writeInt on one side would shift every read that follows.
     */
    int[] getIndices(long j) throws RemoteException;

    /**
     * String arrays use the same length-prefixed encoding as getAllIds, so null and empty stay
     * distinct across the call.
     */
    String[] getNames() throws RemoteException;

    /**
     * addHomeNet, declineHomeNet and removeHomeNet have an identical wire shape: one string in,
     * only the status header out. They differ solely in transaction code, so swapping two of the
     * constants would silently route one action to another.
     */
    void addHomeNet(String ssid) throws RemoteException;

    void declineHomeNet(String ssid) throws RemoteException;

    void removeHomeNet(String ssid) throws RemoteException;

    /**
     * Returned as a nullable Bundle. The Stub writes it through ParcelableUtil with the
     * return-value flag, and the Proxy reads it back with Bundle.CREATOR.
     */
    Bundle getExtras() throws RemoteException;

    /**
     * This is the only method whose request holds a parcelable. Its int result is copied back
     * unchanged, with no mapping to a boolean.
     */
    int setup(Bundle bundle);

    /**
     * start, pause and stop take nothing and return nothing, yet the Proxy still waits for the
     * reply and calls readException, so an exception raised remotely reaches the caller as a
     * RemoteException subclass or a runtime exception.
     */
    void start() throws RemoteException;

    void pause() throws RemoteException;

    void stop() throws RemoteException;

    void undoAutoplayFix() throws RemoteException;

    void clearCache();

    /**
     * The key is written before the int. The Stub reads them in that order, and the boolean result
     * comes back as 1 or 0.
     */
    boolean setInt(String str, int i) throws RemoteException;

    /**
     * The int read back is whatever the implementation returned, with no interpretation by either
     * side.
     */
    int getInt(String str) throws RemoteException;

    /**
     * A string followed by a 64-bit long. The order and widths must agree with the reads in the
     * Stub's refreshEntry case.
     */
    boolean refreshEntry(String str, long j) throws RemoteException;

    /**
     * The reply holds a raw long. Over a Proxy a transport failure becomes an unchecked exception
     * rather than a default value.
     */
    long getTimestamp(String str);

    /**
     * The two strings are written in parameter order and read back as name and then query, so
     * swapping the writes or the reads swaps their meaning without any error.
     */
    boolean matchesName(String str, String str2) throws RemoteException;

    /**
     * writeString and readString carry null as well, so a null value returned by the
     * implementation reaches the caller as null.
     */
    String getValue(String str) throws RemoteException;

    /**
     * The boolean argument is sent as an int, 1 for true and 0 for false, and the Stub treats any
     * nonzero int as true.
     */
    boolean setFlag(String str, boolean z) throws RemoteException;

    /**
     * Two ints, written start first and then step, and read back in that order; the result is an
     * SttRecord binder like the one from openSubChannel.
     */
    SttRecord startTalk(int i, int i2) throws RemoteException;

    /**
     * Over a Proxy this returns the decoded reply int, where nonzero means true, and a failed
     * transaction surfaces as an unchecked exception.
     */
    boolean isRunning();

    /**
     * The int goes first and then the string; the Stub reads perm and then userId in that order.
     */
    boolean setUserLabel(int i, String str) throws RemoteException;

    boolean isSelected(int i) throws RemoteException;

    /**
     * A null array is sent as a negative length and reaches the implementation as null, so
     * containsAll must accept a null argument when called remotely.
     */
    boolean containsAll(int[] iArr) throws RemoteException;

    boolean resetNotifications() throws RemoteException;

    boolean isConnected() throws RemoteException;

    boolean deleteGroup() throws RemoteException;

    /**
     * The flag is encoded as 1 or 0. The returned string, which may be null, comes back through
     * writeString and readString.
     */
    String describe(boolean z) throws RemoteException;

    int getCount() throws RemoteException;

    /**
     * isEnabled, isAvailable, isLocked and isVisible share one shape: one int in, one boolean (as
     * 1 or 0) out. Only the transaction code tells them apart.
     */
    boolean isEnabled(int i) throws RemoteException;

    boolean isAvailable(int i) throws RemoteException;

    boolean isLocked(int i) throws RemoteException;

    boolean isVisible(int i) throws RemoteException;

    /**
     * The name is written with writeString, so null is allowed on the wire. The int result is
     * passed back unchanged.
     */
    int indexOf(String str);

    /**
     * Uses the lowest code, FIRST_CALL_TRANSACTION; the reply is a bare int after the status
     * header.
     */
    int getId();

    // Nullable parcelables are preceded by a presence flag (1 = present, 0 = null)
    static abstract class ParcelableUtil {
        /**
         * flags goes unchanged to writeToParcel. Replies pass 1
         * (Parcelable.PARCELABLE_WRITE_RETURN_VALUE); the one request argument, in setup, passes
         * 0.
         */
        private static void writeParcelable(Parcel out, Parcelable p, int flags) {
            // Writing the flag before the body is what lets readParcelable tell null from an
            // object; both helpers depend on this one-int header.
            if (p != null) {
                out.writeInt(1);
                p.writeToParcel(out, flags);
            } else {
                // For null, only the 0 is written and writeToParcel is never called, so the reader
                // must not try to read a body after a 0 flag.
                out.writeInt(0);
            }
        }

        /**
         * Returns Object, and each caller casts it to the type its creator builds. The creator
         * must match the type written at this position, because it reads the body in place.
         */
        private static Object readParcelable(Parcel in, Parcelable.Creator creator) {
            // Any nonzero flag counts as present, for example the 1 from writeParcelable. A 0
            // returns null and leaves the parcel positioned just past the flag.
            if (in.readInt() != 0) {
                return creator.createFromParcel(in);
            }
            return null;
        }
    }

    /**
     * Server-side base. A concrete channel extends Stub and implements every interface method, and
     * the Binder framework delivers incoming calls to onTransact, which unpacks them into calls on
     * those methods.
     */
    public static abstract class Stub extends Binder implements SttChannel {

        /**
         * Client-side implementation that forwards each call to mRemote as a blocking transaction.
         * It keeps no state other than that binder.
         */
        private static class Proxy implements SttChannel {
            /**
             * The remote binder every call is sent through. It is fixed at construction and never
             * reassigned.
             */
            private IBinder mRemote;

            /**
             * Created only by Stub.asInterface, and only when queryLocalInterface finds no
             * SttChannel in this process.
             */
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, so passing this Proxy back over Binder sends
                // the peer's own binder rather than a new object.
                return mRemote;
            }

            @Override
            public int getId() {
                // Two pooled parcels per call: _data for the request and _reply for the answer.
                // Both go back to the pool in finally, so no reference to either may outlive the
                // method.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int res;
                try {
                    // The token must be written first: the Stub's enforceInterface reads it before
                    // any argument and rejects the call if it differs from DESCRIPTOR.
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    // Flags 0 makes this a two-way call: transact returns only after the
                    // implementation has run and filled _reply.
                    mRemote.transact(Stub.TRANSACTION_getId, _data, _reply, 0);
                    // Reads the status header the Stub writes with writeNoException. If the remote
                    // side recorded an exception instead, it is rethrown here before any result is
                    // read.
                    _reply.readException();
                    // The result follows the header. For getId it is the single int that the
                    // Stub's getId case wrote.
                    res = _reply.readInt();
                } catch (RemoteException e) {
                    // this interface method declares no RemoteException
                    throw new RuntimeException(e);
                } finally {
                    // Runs on the normal and the thrown path alike. By then the result is already
                    // copied into res, so nothing reads _reply after recycling.
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public SttParcelables.ChannelData0 getChannelInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                SttParcelables.ChannelData0 res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    mRemote.transact(Stub.TRANSACTION_getChannelInfo, _data, _reply, 0);
                    _reply.readException();
                    // A 0 flag gives null and a nonzero flag gives a ChannelData0 built from the
                    // following bytes; the cast matches the creator used.
                    res = (SttParcelables.ChannelData0) ParcelableUtil.readParcelable(_reply, SttParcelables.ChannelData0.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public SttParcelables.ChannelData1 getChannelSettings() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                SttParcelables.ChannelData1 res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    mRemote.transact(Stub.TRANSACTION_getChannelSettings, _data, _reply, 0);
                    _reply.readException();
                    // Decodes with ChannelData1.CREATOR, the counterpart of the writeParcelable
                    // call in the Stub's getChannelSettings case.
                    res = (SttParcelables.ChannelData1) ParcelableUtil.readParcelable(_reply, SttParcelables.ChannelData1.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public SttUser getUserById(int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                SttUser res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    // The id follows the token and is read by data.readInt in the Stub before
                    // getUserById is called.
                    _data.writeInt(id);
                    mRemote.transact(Stub.TRANSACTION_getUserById, _data, _reply, 0);
                    _reply.readException();
                    // readStrongBinder returns the binder the Stub wrote with
                    // writeStrongInterface. The user object itself stays in the implementing
                    // process.
                    res = SttUser.UserStub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public SttRecord openSubChannel(int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                SttRecord stub;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    _data.writeInt(id);
                    mRemote.transact(Stub.TRANSACTION_openSubChannel, _data, _reply, 0);
                    _reply.readException();
                    // Same decoding as getUserById but through SttRecord.RecordStub, so the result
                    // is a handle to a remote record, not a copy.
                    stub = SttRecord.RecordStub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return stub;
            }

            @Override
            public int[] getAllIds() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int[] res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    mRemote.transact(Stub.TRANSACTION_getAllIds, _data, _reply, 0);
                    _reply.readException();
                    // createIntArray allocates a new array from the length prefix and returns null
                    // when the Stub wrote a null array.
                    res = _reply.createIntArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public int[] getIndices(long id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int[] res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    // Written as eight bytes to match the readLong in the Stub's getIndices case.
                    _data.writeLong(id);
                    mRemote.transact(Stub.TRANSACTION_getIndices, _data, _reply, 0);
                    _reply.readException();
                    res = _reply.createIntArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public String[] getNames() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String[] res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    mRemote.transact(Stub.TRANSACTION_getNames, _data, _reply, 0);
                    _reply.readException();
                    // Builds a new String[] from the length prefix; a null array written by the
                    // Stub comes back as null.
                    res = _reply.createStringArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public void addHomeNet(String ssid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    // The ssid may be null; writeString records that and the Stub's readString
                    // returns null.
                    _data.writeString(ssid);
                    mRemote.transact(Stub.TRANSACTION_addHomeNet, _data, _reply, 0);
                    // There is no result to read, but readException is still needed so that a
                    // failure in the remote addHomeNet reaches the caller.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void declineHomeNet(String ssid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    _data.writeString(ssid);
                    // Same request as addHomeNet; only this transaction code selects the decline
                    // action on the server.
                    mRemote.transact(Stub.TRANSACTION_declineHomeNet, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeHomeNet(String ssid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    _data.writeString(ssid);
                    // Same request as addHomeNet; this code makes the Stub call removeHomeNet
                    // instead.
                    mRemote.transact(Stub.TRANSACTION_removeHomeNet, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Bundle getExtras() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    mRemote.transact(Stub.TRANSACTION_getExtras, _data, _reply, 0);
                    _reply.readException();
                    // A 0 flag yields null and a nonzero flag yields a Bundle read with
                    // Bundle.CREATOR, mirroring the Stub's getExtras case.
                    res = (Bundle) ParcelableUtil.readParcelable(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public int setup(Bundle data) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    // Flag 0 because this is an argument, not a return value. A null Bundle is
                    // sent as the absent flag and reaches setup as null.
                    ParcelableUtil.writeParcelable(_data, data, 0);
                    mRemote.transact(Stub.TRANSACTION_setup, _data, _reply, 0);
                    _reply.readException();
                    // The int written by the Stub after setup returns; for example, an
                    // implementation that returns 3 gives 3 here.
                    res = _reply.readInt();
                } catch (RemoteException e) {
                    // this interface method declares no RemoteException
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public void start() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    // Only the token is sent. The Stub's start case reads nothing more before
                    // calling start().
                    mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void pause() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    // The request is identical to start's; only TRANSACTION_pause distinguishes
                    // the call.
                    mRemote.transact(Stub.TRANSACTION_pause, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    // The request is identical to start's; TRANSACTION_stop selects stop() on the
                    // server.
                    mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void undoAutoplayFix() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    mRemote.transact(Stub.TRANSACTION_undoAutoplayFix, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void clearCache() {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    // Token only, and no result after the header; a transport failure goes through
                    // the RuntimeException path below.
                    mRemote.transact(Stub.TRANSACTION_clearCache, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException e) {
                    // this interface method declares no RemoteException
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setInt(String key, int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    // The key must precede the int, because the Stub's setInt case reads
                    // readString before readInt.
                    _data.writeString(key);
                    _data.writeInt(mode);
                    mRemote.transact(Stub.TRANSACTION_setInt, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int decodes as true. The Stub writes 1 for true and 0 for false,
                    // so a reply of 1 gives true.
                    res = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public int getInt(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    _data.writeString(key);
                    mRemote.transact(Stub.TRANSACTION_getInt, _data, _reply, 0);
                    _reply.readException();
                    // The int is returned unchanged; the Stub's getInt case writes the
                    // implementation's value directly.
                    res = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public boolean refreshEntry(String key, long id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    _data.writeString(key);
                    // The long comes after the string, matching the readString then readLong
                    // sequence in the Stub.
                    _data.writeLong(id);
                    mRemote.transact(Stub.TRANSACTION_refreshEntry, _data, _reply, 0);
                    _reply.readException();
                    res = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public long getTimestamp(String key) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    _data.writeString(key);
                    mRemote.transact(Stub.TRANSACTION_getTimestamp, _data, _reply, 0);
                    _reply.readException();
                    // Reads the eight-byte value the Stub wrote with writeLong after getTimestamp
                    // returned.
                    res = _reply.readLong();
                } catch (RemoteException e) {
                    // this interface method declares no RemoteException
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public boolean matchesName(String name, String query) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    // name first, query second; the Stub's matchesName case reads them in that
                    // order.
                    _data.writeString(name);
                    _data.writeString(query);
                    mRemote.transact(Stub.TRANSACTION_matchesName, _data, _reply, 0);
                    _reply.readException();
                    res = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public String getValue(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    _data.writeString(key);
                    mRemote.transact(Stub.TRANSACTION_getValue, _data, _reply, 0);
                    _reply.readException();
                    // readString can return null when the implementation returned null.
                    res = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public boolean setFlag(String key, boolean flag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    _data.writeString(key);
                    // true is sent as 1 and false as 0; the Stub maps any nonzero value back to
                    // true.
                    _data.writeInt(flag ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setFlag, _data, _reply, 0);
                    _reply.readException();
                    res = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public SttRecord startTalk(int start, int step) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                SttRecord res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    // start is written before step; swapping these two lines would swap the values
                    // the implementation sees.
                    _data.writeInt(start);
                    _data.writeInt(step);
                    mRemote.transact(Stub.TRANSACTION_startTalk, _data, _reply, 0);
                    _reply.readException();
                    // Turns the returned binder into an SttRecord through RecordStub, as
                    // openSubChannel does.
                    res = SttRecord.RecordStub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public boolean isRunning() {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    mRemote.transact(Stub.TRANSACTION_isRunning, _data, _reply, 0);
                    _reply.readException();
                    res = _reply.readInt() != 0;
                } catch (RemoteException e) {
                    // this interface method declares no RemoteException
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public boolean setUserLabel(int perm, String userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    // The int precedes the string, matching the readInt then readString sequence
                    // in the Stub's setUserLabel case.
                    _data.writeInt(perm);
                    _data.writeString(userId);
                    mRemote.transact(Stub.TRANSACTION_setUserLabel, _data, _reply, 0);
                    _reply.readException();
                    res = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public boolean isSelected(int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    _data.writeInt(id);
                    mRemote.transact(Stub.TRANSACTION_isSelected, _data, _reply, 0);
                    _reply.readException();
                    res = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public boolean containsAll(int[] ids) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    // A null ids array is written as a negative length and rebuilt by
                    // createIntArray on the server as null.
                    _data.writeIntArray(ids);
                    mRemote.transact(Stub.TRANSACTION_containsAll, _data, _reply, 0);
                    _reply.readException();
                    res = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public boolean resetNotifications() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    // Token only; the boolean result follows the header as 1 or 0.
                    mRemote.transact(Stub.TRANSACTION_resetNotifications, _data, _reply, 0);
                    _reply.readException();
                    res = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public boolean isConnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    // No arguments; isConnected's boolean comes back as an int where nonzero means
                    // true.
                    mRemote.transact(Stub.TRANSACTION_isConnected, _data, _reply, 0);
                    _reply.readException();
                    res = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public boolean deleteGroup() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    // No arguments; the Stub writes deleteGroup's boolean as 1 or 0.
                    mRemote.transact(Stub.TRANSACTION_deleteGroup, _data, _reply, 0);
                    _reply.readException();
                    res = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public String describe(boolean verbose) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    // The flag goes as 1 or 0 and is read back with readInt() != 0 in the Stub's
                    // describe case.
                    _data.writeInt(verbose ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_describe, _data, _reply, 0);
                    _reply.readException();
                    res = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public int getCount() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    mRemote.transact(Stub.TRANSACTION_getCount, _data, _reply, 0);
                    _reply.readException();
                    // Bare int after the header, written by the Stub's getCount case.
                    res = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public boolean isEnabled(int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    // The id is the only argument. isAvailable, isLocked and isVisible below
                    // differ only in their transaction code.
                    _data.writeInt(id);
                    mRemote.transact(Stub.TRANSACTION_isEnabled, _data, _reply, 0);
                    _reply.readException();
                    res = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public boolean isAvailable(int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    _data.writeInt(id);
                    mRemote.transact(Stub.TRANSACTION_isAvailable, _data, _reply, 0);
                    _reply.readException();
                    res = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public boolean isLocked(int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    _data.writeInt(id);
                    mRemote.transact(Stub.TRANSACTION_isLocked, _data, _reply, 0);
                    _reply.readException();
                    res = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public boolean isVisible(int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    _data.writeInt(id);
                    mRemote.transact(Stub.TRANSACTION_isVisible, _data, _reply, 0);
                    _reply.readException();
                    res = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }

            @Override
            public int indexOf(String name) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int res;
                try {
                    _data.writeInterfaceToken("com.sysaren.android.app.core.ISttChannel");
                    _data.writeString(name);
                    mRemote.transact(Stub.TRANSACTION_indexOf, _data, _reply, 0);
                    _reply.readException();
                    // The int written by the Stub after indexOf returns; a transport failure takes
                    // the RuntimeException path below instead.
                    res = _reply.readInt();
                } catch (RemoteException e) {
                    // this interface method declares no RemoteException
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return res;
            }
        }

        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION (value 1) in declaration order, so
         * getId is 1 and indexOf is 40. Proxy and Stub read the same constants, and both ends of a
         * connection must agree on them, or a call would run a different method.
         */
        static final int TRANSACTION_getId = Binder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getChannelInfo = (Binder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getChannelSettings = (Binder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getUserById = (Binder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_openSubChannel = (Binder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getAllIds = (Binder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getIndices = (Binder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getNames = (Binder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_addHomeNet = (Binder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_declineHomeNet = (Binder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_removeHomeNet = (Binder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_getExtras = (Binder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_setup = (Binder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_start = (Binder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_pause = (Binder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_stop = (Binder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_undoAutoplayFix = (Binder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_clearCache = (Binder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_setInt = (Binder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_getInt = (Binder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_refreshEntry = (Binder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_getTimestamp = (Binder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_matchesName = (Binder.FIRST_CALL_TRANSACTION + 22);
        static final int TRANSACTION_getValue = (Binder.FIRST_CALL_TRANSACTION + 23);
        static final int TRANSACTION_setFlag = (Binder.FIRST_CALL_TRANSACTION + 24);
        static final int TRANSACTION_startTalk = (Binder.FIRST_CALL_TRANSACTION + 25);
        static final int TRANSACTION_isRunning = (Binder.FIRST_CALL_TRANSACTION + 26);
        static final int TRANSACTION_setUserLabel = (Binder.FIRST_CALL_TRANSACTION + 27);
        static final int TRANSACTION_isSelected = (Binder.FIRST_CALL_TRANSACTION + 28);
        static final int TRANSACTION_containsAll = (Binder.FIRST_CALL_TRANSACTION + 29);
        static final int TRANSACTION_resetNotifications = (Binder.FIRST_CALL_TRANSACTION + 30);
        static final int TRANSACTION_isConnected = (Binder.FIRST_CALL_TRANSACTION + 31);
        static final int TRANSACTION_deleteGroup = (Binder.FIRST_CALL_TRANSACTION + 32);
        static final int TRANSACTION_describe = (Binder.FIRST_CALL_TRANSACTION + 33);
        static final int TRANSACTION_getCount = (Binder.FIRST_CALL_TRANSACTION + 34);
        static final int TRANSACTION_isEnabled = (Binder.FIRST_CALL_TRANSACTION + 35);
        static final int TRANSACTION_isAvailable = (Binder.FIRST_CALL_TRANSACTION + 36);
        static final int TRANSACTION_isLocked = (Binder.FIRST_CALL_TRANSACTION + 37);
        static final int TRANSACTION_isVisible = (Binder.FIRST_CALL_TRANSACTION + 38);
        /**
         * The highest code in use, FIRST_CALL_TRANSACTION + 39. All 40 codes lie below
         * LAST_CALL_TRANSACTION, so onTransact enforces the interface token for every one of them.
         */
        static final int TRANSACTION_indexOf = (Binder.FIRST_CALL_TRANSACTION + 39);

        /**
         * Must equal the token literal written by each Proxy method. attachInterface,
         * queryLocalInterface, enforceInterface and the INTERFACE_TRANSACTION reply all use this
         * value.
         */
        private static final String DESCRIPTOR = "com.sysaren.android.app.core.ISttChannel";

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on it returns this
            // object and asInterface in the same process can skip the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static SttChannel asInterface(IBinder binder) {
            // A null binder gives a null channel rather than a Proxy around null.
            if (binder == null) return null;
            // Returns the interface registered by attachInterface when the binder lives in this
            // process, and null for a remote binder.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            // In-process case: calls go straight to the Stub subclass with no parceling, so
            // arguments are not copied and the Proxy's RuntimeException wrapping does not happen.
            if (iin instanceof SttChannel)
                return (SttChannel) iin;
            // A new Proxy on every call, with no caching: two asInterface calls on the same remote
            // binder return two distinct Proxy objects.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            // A Stub is its own binder, so handing it to another process exposes this object
            // directly.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token check runs only for application call codes. A token that differs from
            // DESCRIPTOR makes enforceInterface throw SecurityException before any argument is
            // read.
            String descriptor = DESCRIPTOR;
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            // INTERFACE_TRANSACTION lies outside the call range, so it gets no token check. It
            // answers with the descriptor, which lets a remote caller ask which interface this
            // binder implements.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                default:
                    // Codes that are not handled below go to Binder.onTransact, which deals with
                    // the framework's own codes and returns false for unknown ones.
                    return super.onTransact(code, data, reply, flags);

                // Each case reads arguments in the Proxy's write order, calls the subclass method,
                // writes the no-exception header and then the result, and returns true to mark the
                // code as handled.
                case TRANSACTION_getId: {
                    int id = getId();
                    reply.writeNoException();
                    reply.writeInt(id);
                }
                return true;

                case TRANSACTION_getChannelInfo: {
                    SttParcelables.ChannelData0 cinfo = getChannelInfo();
                    reply.writeNoException();
                    // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE; a null result is written as the 0
                    // presence flag alone.
                    ParcelableUtil.writeParcelable(reply, cinfo, 1);
                }
                return true;

                case TRANSACTION_getChannelSettings: {
                    SttParcelables.ChannelData1 csett = getChannelSettings();
                    reply.writeNoException();
                    ParcelableUtil.writeParcelable(reply, csett, 1);
                }
                return true;

                case TRANSACTION_getUserById: {
                    int id = data.readInt();
                    SttUser user = getUserById(id);
                    reply.writeNoException();
                    // Writes the user's binder, or a null binder for a null user. The client
                    // receives a reference, so the object stays here.
                    reply.writeStrongInterface(user);
                }
                return true;

                case TRANSACTION_openSubChannel: {
                    int id = data.readInt();
                    SttRecord sub = openSubChannel(id);
                    reply.writeNoException();
                    // Same as getUserById: the record is returned by binder reference, and null
                    // becomes a null binder.
                    reply.writeStrongInterface(sub);
                }
                return true;

                case TRANSACTION_getAllIds: {
                    int[] res = getAllIds();
                    reply.writeNoException();
                    // writeIntArray writes the length before the elements, so a null result
                    // reaches the client as null.
                    reply.writeIntArray(res);
                }
                return true;

                case TRANSACTION_getIndices: {
                    // Pairs with writeLong in the Proxy; reading an int here would leave four
                    // bytes unread.
                    long id = data.readLong();
                    int[] res = getIndices(id);
                    reply.writeNoException();
                    reply.writeIntArray(res);
                }
                return true;

                case TRANSACTION_getNames: {
                    String[] res = getNames();
                    reply.writeNoException();
                    // The length is written first, so null and empty arrays stay distinct for the
                    // client.
                    reply.writeStringArray(res);
                }
                return true;

                case TRANSACTION_addHomeNet: {
                    String ssid = data.readString();
                    // A void call writes only the header, which the Proxy's readException
                    // consumes.
                    addHomeNet(ssid);
                    reply.writeNoException();
                }
                return true;

                case TRANSACTION_declineHomeNet: {
                    String ssid = data.readString();
                    declineHomeNet(ssid);
                    reply.writeNoException();
                }
                return true;

                case TRANSACTION_removeHomeNet: {
                    String ssid = data.readString();
                    removeHomeNet(ssid);
                    reply.writeNoException();
                }
                return true;

                case TRANSACTION_getExtras: {
                    Bundle extras = getExtras();
                    reply.writeNoException();
                    // Same nullable encoding as getChannelInfo, with the return-value flag.
                    ParcelableUtil.writeParcelable(reply, extras, 1);
                }
                return true;

                case TRANSACTION_setup: {
                    // The presence flag is read first; a null Bundle from the client reaches
                    // setup as null.
                    Bundle extras = (Bundle) ParcelableUtil.readParcelable(data, Bundle.CREATOR);
                    int idx = setup(extras);
                    reply.writeNoException();
                    // The implementation's int goes back unchanged after the header.
                    reply.writeInt(idx);
                }
                return true;

                case TRANSACTION_start: {
                    // No arguments are read; the header alone tells the client the call finished
                    // without an exception.
                    start();
                    reply.writeNoException();
                }
                return true;

                case TRANSACTION_pause: {
                    pause();
                    reply.writeNoException();
                }
                return true;

                case TRANSACTION_stop: {
                    stop();
                    reply.writeNoException();
                }
                return true;

                case TRANSACTION_undoAutoplayFix: {
                    undoAutoplayFix();
                    reply.writeNoException();
                }
                return true;

                case TRANSACTION_clearCache: {
                    clearCache();
                    reply.writeNoException();
                }
                return true;

                case TRANSACTION_setInt: {
                    String key = data.readString();
                    int mode = data.readInt();
                    // Arguments are read key first and then mode, the order the Proxy's setInt
                    // wrote them.
                    boolean res = setInt(key, mode);
                    reply.writeNoException();
                    // Booleans go back as 1 or 0, which the Proxy decodes with readInt() != 0.
                    reply.writeInt(res ? 1 : 0);
                }
                return true;

                case TRANSACTION_getInt: {
                    String key = data.readString();
                    int count = getInt(key);
                    reply.writeNoException();
                    reply.writeInt(count);
                }
                return true;

                case TRANSACTION_refreshEntry: {
                    String key = data.readString();
                    long id = data.readLong();
                    // refreshEntry runs only after both the string and the long have been read.
                    boolean res = refreshEntry(key, id);
                    reply.writeNoException();
                    reply.writeInt(res ? 1 : 0);
                }
                return true;

                case TRANSACTION_getTimestamp: {
                    String key = data.readString();
                    // The long result is written with writeLong, eight bytes that the Proxy reads
                    // with readLong.
                    long time = getTimestamp(key);
                    reply.writeNoException();
                    reply.writeLong(time);
                }
                return true;

                case TRANSACTION_matchesName: {
                    String name = data.readString();
                    String query = data.readString();
                    // name and query are read in write order, so each reaches the implementation
                    // in its own parameter.
                    boolean res = matchesName(name, query);
                    reply.writeNoException();
                    reply.writeInt(res ? 1 : 0);
                }
                return true;

                case TRANSACTION_getValue: {
                    String key = data.readString();
                    String value = getValue(key);
                    reply.writeNoException();
                    // A null value is written as null, and the Proxy's readString returns null.
                    reply.writeString(value);
                }
                return true;

                case TRANSACTION_setFlag: {
                    String key = data.readString();
                    // Any nonzero int counts as true, so a client that wrote 1 or 2 gets true
                    // here.
                    boolean flag = data.readInt() != 0;
                    boolean res = setFlag(key, flag);
                    reply.writeNoException();
                    reply.writeInt(res ? 1 : 0);
                }
                return true;

                case TRANSACTION_startTalk: {
                    int start = data.readInt();
                    int step = data.readInt();
                    // start and step are passed in the order read. The returned record goes back
                    // by binder reference, or as a null binder when it is null.
                    SttRecord sub = startTalk(start, step);
                    reply.writeNoException();
                    reply.writeStrongInterface(sub);
                }
                return true;

                case TRANSACTION_isRunning: {
                    boolean res = isRunning();
                    reply.writeNoException();
                    // The running state goes back as 1 or 0.
                    reply.writeInt(res ? 1 : 0);
                }
                return true;

                case TRANSACTION_setUserLabel: {
                    int perm = data.readInt();
                    String userId = data.readString();
                    // perm is read before userId, matching the Proxy's writeInt then writeString.
                    boolean res = setUserLabel(perm, userId);
                    reply.writeNoException();
                    reply.writeInt(res ? 1 : 0);
                }
                return true;

                case TRANSACTION_isSelected: {
                    int id = data.readInt();
                    boolean res = isSelected(id);
                    reply.writeNoException();
                    reply.writeInt(res ? 1 : 0);
                }
                return true;

                case TRANSACTION_containsAll: {
                    // createIntArray returns null when the client passed a null array, and
                    // containsAll receives that null as it is.
                    int[] ids = data.createIntArray();
                    boolean res = containsAll(ids);
                    reply.writeNoException();
                    reply.writeInt(res ? 1 : 0);
                }
                return true;

                case TRANSACTION_resetNotifications: {
                    // No arguments; the boolean result is sent as 1 or 0.
                    boolean res = resetNotifications();
                    reply.writeNoException();
                    reply.writeInt(res ? 1 : 0);
                }
                return true;

                case TRANSACTION_isConnected: {
                    boolean res = isConnected();
                    reply.writeNoException();
                    reply.writeInt(res ? 1 : 0);
                }
                return true;

                case TRANSACTION_deleteGroup: {
                    boolean res = deleteGroup();
                    reply.writeNoException();
                    reply.writeInt(res ? 1 : 0);
                }
                return true;

                case TRANSACTION_describe: {
                    // The flag arrives as an int, and any nonzero value selects the verbose form.
                    boolean verbose = data.readInt() != 0;
                    String result = describe(verbose);
                    reply.writeNoException();
                    reply.writeString(result);
                }
                return true;

                case TRANSACTION_getCount: {
                    // The count goes back unchanged as an int.
                    int count = getCount();
                    reply.writeNoException();
                    reply.writeInt(count);
                }
                return true;

                case TRANSACTION_isEnabled: {
                    int id = data.readInt();
                    // The same one-int request and 1-or-0 reply as the isAvailable, isLocked and
                    // isVisible cases below.
                    boolean res = isEnabled(id);
                    reply.writeNoException();
                    reply.writeInt(res ? 1 : 0);
                }
                return true;

                case TRANSACTION_isAvailable: {
                    int id = data.readInt();
                    boolean res = isAvailable(id);
                    reply.writeNoException();
                    reply.writeInt(res ? 1 : 0);
                }
                return true;

                case TRANSACTION_isLocked: {
                    int id = data.readInt();
                    boolean res = isLocked(id);
                    reply.writeNoException();
                    reply.writeInt(res ? 1 : 0);
                }
                return true;

                case TRANSACTION_isVisible: {
                    int id = data.readInt();
                    boolean res = isVisible(id);
                    reply.writeNoException();
                    reply.writeInt(res ? 1 : 0);
                }
                return true;

                case TRANSACTION_indexOf: {
                    // The name may be null if the client sent null; indexOf is called with it as
                    // is.
                    String name = data.readString();
                    int res = indexOf(name);
                    reply.writeNoException();
                    // The int index is written unchanged, so a negative value returned by indexOf
                    // reaches the client as that same negative value.
                    reply.writeInt(res);
                }
                return true;
            }
        }
    }
}
