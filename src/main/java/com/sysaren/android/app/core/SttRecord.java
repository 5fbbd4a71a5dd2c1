package com.sysaren.android.app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Defines a record-control interface that can be called across processes through Android Binder.
 * RecordStub is the server side: an implementation extends it, and its onTransact decodes each
 * numbered transaction, calls the matching method and writes the result to the reply. RecordProxy
 * is the client side, packing each call into a Parcel and sending it over the remote binder;
 * asInterface picks between the local object and a proxy. RecordParcelHelper frames nullable
 * Parcelable values for both sides, so transaction codes, argument order and the descriptor string
 * have to match on both ends.
 */
public interface SttRecord extends IInterface
{
    int getId();
    SttParcelables.RecordData0 getRecord() throws RemoteException;
    boolean isSaving() throws RemoteException;
    boolean isPaused() throws RemoteException;
    boolean isRecording() throws RemoteException;
    long getDuration() throws RemoteException;
    boolean isEnabled(int id) throws RemoteException;
    boolean startPlayback(int id) throws RemoteException;
    int getState();
    void toggleFlagged() throws RemoteException;
    void release() throws RemoteException;

    abstract class RecordStub extends Binder implements SttRecord
    {
        /**
         * Both ends must use this exact string: the proxy writes it as the interface token and the
         * stub checks it, so changing it breaks calls between builds that disagree.
         */
        private static final String DESCRIPTOR = "com.sysaren.android.app.core.ISttRecord";
        public RecordStub()
        {
            // Registering this object under the descriptor lets queryLocalInterface find it, so
            // callers in the same process skip Parcel marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when the binder lives in this process
         * and implements SttRecord, and otherwise a RecordProxy that forwards calls over IPC.
         */
        public static SttRecord asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            else
            {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin != null && iin instanceof SttRecord)
                {
                    return (SttRecord)iin;
                }
                else
                {
                    return new RecordProxy(obj);
                }
            }
        }

        /**
         * The stub is itself the binder, so it returns this; the proxy instead returns the remote
         * binder it wraps.
         */
        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            boolean result = true;

            // Only user call codes carry an interface token; system codes such as
            // INTERFACE_TRANSACTION do not, so checking them would fail.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION)
            {
                data.enforceInterface(DESCRIPTOR);
            }

            // Codes 1 to 11 map to getId, getRecord, getDuration, getState, isPaused, isSaving,
            // startPlayback, isRecording, isEnabled, toggleFlagged and release; each proxy method
            // that transacts sends the number listed here for it.
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    break;
                }
                case 1:
                {
                    int _result = this.getId();
                    // writeNoException goes first so the proxy's readException finds a clean
                    // status before reading the value.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case 2:
                {
                    SttParcelables.RecordData0 _result = this.getRecord();
                    reply.writeNoException();
                    // The return-value flag tells the Parcelable it is being written as a method
                    // result.
                    RecordParcelHelper.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case 3:
                {
                    long _result = this.getDuration();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    break;
                }
                case 4:
                {
                    int _result = this.getState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case 5:
                {
                    boolean _result = this.isPaused();
                    reply.writeNoException();
                    // Booleans travel as int 1 or 0; the proxy treats any nonzero value as true.
                    reply.writeInt(_result ? 1 : 0);
                    break;
                }
                case 6:
                {
                    boolean _result = this.isSaving();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    break;
                }
                case 7:
                {
                    // Arguments are read in the order the proxy wrote them after the interface
                    // token.
                    int id = data.readInt();
                    boolean _result = this.startPlayback(id);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    break;
                }
                case 8:
                {
                    boolean _result = this.isRecording();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    break;
                }
                case 9:
                {
                    int id = data.readInt();
                    boolean _result = this.isEnabled(id);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    break;
                }
                case 10:
                {
                    this.toggleFlagged();
                    reply.writeNoException();
                    break;
                }
                case 11:
                {
                    this.release();
                    reply.writeNoException();
                    break;
                }
                default:
                {
                    // Unknown codes go to Binder.onTransact, which handles the remaining system
                    // codes and returns false for the rest.
                    result = super.onTransact(code, data, reply, flags);
                    break;
                }
            }
            return result;
        }

        /**
         * Forwards calls to a binder in another process. Every method that transacts follows the
         * same steps: obtain two Parcels, write the token and arguments, call transact with flags
         * 0 so the call blocks until the reply arrives, rethrow any remote exception with
         * readException, then read the result.
         */
        private static class RecordProxy implements SttRecord
        {
            private IBinder remote;

            RecordProxy(IBinder obj)
            {
                this.remote = obj;
            }

            @Override
            public IBinder asBinder()
            {
                return remote;
            }

            /**
             * Answers 0 locally without a transaction, so code 1 is never sent from this proxy.
             */
            public int getId() {return 0;}
            public SttParcelables.RecordData0 getRecord() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    // Returns null when the stub wrote a null record.
                    return (SttParcelables.RecordData0)RecordParcelHelper.readParcelable(_reply, SttParcelables.RecordData0.CREATOR);
                }
                finally
                {
                    // Recycling in finally returns both Parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
            public boolean isSaving() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(6, _data, _reply, 0);
                    _reply.readException();
                    return (0 != _reply.readInt());
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }

            }
            public boolean isPaused() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                    return (0 != _reply.readInt());
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            public boolean isRecording() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(8, _data, _reply, 0);
                    _reply.readException();
                    return (0 != _reply.readInt());
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            public long getDuration() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readLong();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            public boolean isEnabled(int id) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The argument follows the token, matching the stub's readInt after
                    // enforceInterface.
                    _data.writeInt(id);
                    this.remote.transact(9, _data, _reply, 0);
                    _reply.readException();
                    return (0 != _reply.readInt());
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            public boolean startPlayback(int id) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    this.remote.transact(7, _data, _reply, 0);
                    _reply.readException();
                    return (0 != _reply.readInt());
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            /**
             * Like getId, answered locally with 0; code 4 is never sent.
             */
            public int getState() {return 0;}
            public void toggleFlagged() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A void call still waits for the reply so a remote exception can be rethrown
                    // here.
                    this.remote.transact(10, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            public void release() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(11, _data, _reply, 0);
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Nested in the interface, so it is implicitly static; its private methods stay reachable from
     * RecordStub and RecordProxy because they share this top-level type.
     */
    abstract class RecordParcelHelper
    {
        /**
         * Reads the presence marker first: 0 yields null without touching the Creator, nonzero
         * builds the object from the bytes that follow.
         */
        private static Object readParcelable(Parcel _reply, Parcelable.Creator tor)
        {
            Object res = null;
            if (0 != _reply.readInt())
            {
                res = tor.createFromParcel(_reply);
            }
            return res;
        }
        /**
         * Writes 1 and then the object's contents, or only 0 for null; readParcelable must read in
         * the same order. Example: a null record costs a single 4-byte int in the reply.
         */
        private static void writeParcelable(Parcel _reply, Parcelable value, int writeFlag)
        {
            if (null != value)
            {
                _reply.writeInt(1);
                value.writeToParcel(_reply, writeFlag);
            }
            else
            {
                _reply.writeInt(0);
            }
        }
    }
}
