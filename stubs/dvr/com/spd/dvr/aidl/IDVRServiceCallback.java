// Stand-in for the head unit's DVR state callback interface (com.spd.dvr, a device): written from
// DvrServiceConnector's overrides alone; one-way calls in declaration order.
package com.spd.dvr.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDVRServiceCallback extends IInterface {
    void onDvrStateChanged(int msgId, int args) throws RemoteException;
    void onFileInfoChanged(int eventId, int status) throws RemoteException;

    abstract class Stub extends Binder implements IDVRServiceCallback {
        static final String DESCRIPTOR = "com.spd.dvr.aidl.IDVRServiceCallback";
        static final int T_STATE = FIRST_CALL_TRANSACTION, T_FILE = T_STATE + 1;

        public Stub() { attachInterface(this, DESCRIPTOR); }

        public static IDVRServiceCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDVRServiceCallback) return (IDVRServiceCallback) local;
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() { return this; }

        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != T_STATE && code != T_FILE) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            int a = data.readInt(), b = data.readInt();
            if (code == T_STATE) onDvrStateChanged(a, b); else onFileInfoChanged(a, b);
            return true;
        }

        static class Proxy implements IDVRServiceCallback {
            private final IBinder remote;
            Proxy(IBinder remote) { this.remote = remote; }
            @Override public IBinder asBinder() { return remote; }

            private void call(int code, int a, int b) throws RemoteException {
                Parcel data = Parcel.obtain();
                try { data.writeInterfaceToken(DESCRIPTOR); data.writeInt(a); data.writeInt(b); remote.transact(code, data, null, FLAG_ONEWAY); }
                finally { data.recycle(); }
            }

            @Override public void onDvrStateChanged(int msgId, int args) throws RemoteException { call(T_STATE, msgId, args); }
            @Override public void onFileInfoChanged(int eventId, int status) throws RemoteException { call(T_FILE, eventId, status); }
        }
    }
}
