/*
 * Defines a user-data interface callable across processes through Android Binder, built like
 * SttRecord: UserStub decodes transactions 1 to 3 into getUser, getUserSettings and
 * getRecordService, UserProxy packs calls on the client side, and UserParcelHelper frames nullable
 * Parcelables. getRecordService returns an SttRecord binder from the stub side, while the proxy
 * answers it locally with null, so only getUser and getUserSettings travel over IPC from a proxy.
 */
package com.sysaren.android.app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface SttUser extends IInterface
{
    SttParcelables.UserData0 getUser() throws RemoteException;
    SttParcelables.UserData1 getUserSettings() throws RemoteException;
    SttRecord getRecordService();

    abstract class UserStub extends Binder implements SttUser
    {
        /**
         * Must match on both ends; because it differs from the SttRecord descriptor,
         * enforceInterface rejects calls whose token was written for the other interface.
         */
        private static final String DESCRIPTOR = "com.sysaren.android.app.core.ISttUser";
        public UserStub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Same three outcomes as SttRecord.RecordStub.asInterface: null, the local object, or a
         * UserProxy.
         */
        public static SttUser asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            else
            {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin != null && iin instanceof SttUser)
                {
                    return (SttUser)iin;
                }
                else
                {
                    return new UserProxy(obj);
                }
            }
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            boolean result = true;

            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION)
            {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    break;
                }
                case 1:
                {
                    SttParcelables.UserData0 _result = this.getUser();
                    reply.writeNoException();
                    // UserData0 and UserData1 both go through the same null-marker framing, so a
                    // null result comes back as null in the proxy.
                    UserParcelHelper.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case 2:
                {
                    SttParcelables.UserData1 _result = this.getUserSettings();
                    reply.writeNoException();
                    UserParcelHelper.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case 3:
                {
                    SttRecord _result = this.getRecordService();
                    reply.writeNoException();
                    // Sends the record interface as a binder reference, or null when there is
                    // none; a receiver would turn it back into an SttRecord with
                    // RecordStub.asInterface.
                    reply.writeStrongInterface(_result);
                    break;
                }
                default:
                {
                    // Other codes fall through to Binder's own handling.
                    result = super.onTransact(code, data, reply, flags);
                    break;
                }
            }
            return result;
        }

        /**
         * Blocking client calls: flags 0 on transact waits for the reply, and readException
         * rethrows any exception the stub reported.
         */
        private static class UserProxy implements SttUser
        {
            private IBinder remote;

            UserProxy(IBinder obj)
            {
                remote = obj;
            }

            @Override
            public IBinder asBinder()
            {
                return remote;
            }

            public SttParcelables.UserData0 getUser() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    // Null when the stub wrote a 0 marker.
                    return (SttParcelables.UserData0)UserParcelHelper.readParcelable(_reply, SttParcelables.UserData0.CREATOR);
                }
                finally
                {
                    // Recycled in finally so a thrown RemoteException does not leak the Parcels.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public SttParcelables.UserData1 getUserSettings() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    return (SttParcelables.UserData1)UserParcelHelper.readParcelable(_reply, SttParcelables.UserData1.CREATOR);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Answered locally with null; code 3 is never sent from this proxy, so remote callers
             * get no SttRecord.
             */
            public SttRecord getRecordService() {return null;}
        }
    }

    /**
     * Same null-marker framing as SttRecord.RecordParcelHelper: an int 1 followed by the object,
     * or an int 0 alone.
     */
    abstract class UserParcelHelper
    {
        /**
         * Reads the marker first; 0 returns null without calling the Creator.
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
         * Must stay in step with readParcelable: changing the marker value or order here breaks
         * every proxy read.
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
