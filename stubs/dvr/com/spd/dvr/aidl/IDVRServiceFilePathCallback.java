// Stand-in for the head unit's DVR file-path callback interface (com.spd.dvr, a device): written
// from DvrServiceConnector's overrides alone; one-way calls in declaration order.
package com.spd.dvr.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDVRServiceFilePathCallback extends IInterface {
    void onRecordVieoFileChanged(String path) throws RemoteException;
    void onTakePictureChanged(String path) throws RemoteException;

    abstract class Stub extends Binder implements IDVRServiceFilePathCallback {
        static final String DESCRIPTOR = "com.spd.dvr.aidl.IDVRServiceFilePathCallback";
        static final int T_VIDEO = FIRST_CALL_TRANSACTION, T_PICTURE = T_VIDEO + 1;

        public Stub() { attachInterface(this, DESCRIPTOR); }

        public static IDVRServiceFilePathCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDVRServiceFilePathCallback) return (IDVRServiceFilePathCallback) local;
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() { return this; }

        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != T_VIDEO && code != T_PICTURE) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            String path = data.readString();
            if (code == T_VIDEO) onRecordVieoFileChanged(path); else onTakePictureChanged(path);
            return true;
        }

        static class Proxy implements IDVRServiceFilePathCallback {
            private final IBinder remote;
            Proxy(IBinder remote) { this.remote = remote; }
            @Override public IBinder asBinder() { return remote; }

            private void call(int code, String path) throws RemoteException {
                Parcel data = Parcel.obtain();
                try { data.writeInterfaceToken(DESCRIPTOR); data.writeString(path); remote.transact(code, data, null, FLAG_ONEWAY); }
                finally { data.recycle(); }
            }

            @Override public void onRecordVieoFileChanged(String path) throws RemoteException { call(T_VIDEO, path); }
            @Override public void onTakePictureChanged(String path) throws RemoteException { call(T_PICTURE, path); }
        }
    }
}
