// Stand-in for the head unit's DVR service interface (com.spd.dvr, a device): written from
// DvrServiceConnector's calls alone; transactions are numbered in declaration order.
package com.spd.dvr.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

public interface IDVRService extends IInterface {
    void registerDVRServiceCallback(String pkgName, IDVRServiceCallback cb) throws RemoteException;
    void registerDVRServiceRecordFilePathCallback(String pkgName, IDVRServiceFilePathCallback cb) throws RemoteException;
    void unRegisterDVRCallback(String pkgName) throws RemoteException;
    void unRegisterDVRFilePathCallback(String pkgName) throws RemoteException;
    void startPreviewByChannel(int channel, Surface surface) throws RemoteException;
    void dvrControlCmd(int cmd, int arg0, int arg1) throws RemoteException;

    abstract class Stub extends Binder implements IDVRService {
        static final String DESCRIPTOR = "com.spd.dvr.aidl.IDVRService";
        static final int T_REG = FIRST_CALL_TRANSACTION, T_REG_FILE = T_REG + 1, T_UNREG = T_REG + 2, T_UNREG_FILE = T_REG + 3, T_PREVIEW = T_REG + 4, T_CMD = T_REG + 5;

        public Stub() { attachInterface(this, DESCRIPTOR); }

        public static IDVRService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDVRService) return (IDVRService) local;
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() { return this; }

        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < T_REG || code > T_CMD) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case T_REG: registerDVRServiceCallback(data.readString(), IDVRServiceCallback.Stub.asInterface(data.readStrongBinder())); break;
                case T_REG_FILE: registerDVRServiceRecordFilePathCallback(data.readString(), IDVRServiceFilePathCallback.Stub.asInterface(data.readStrongBinder())); break;
                case T_UNREG: unRegisterDVRCallback(data.readString()); break;
                case T_UNREG_FILE: unRegisterDVRFilePathCallback(data.readString()); break;
                case T_PREVIEW: startPreviewByChannel(data.readInt(), data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null); break;
                default: dvrControlCmd(data.readInt(), data.readInt(), data.readInt());
            }
            if (reply != null) reply.writeNoException();
            return true;
        }

        static class Proxy implements IDVRService {
            private final IBinder remote;
            Proxy(IBinder remote) { this.remote = remote; }
            @Override public IBinder asBinder() { return remote; }

            private interface Writer { void write(Parcel p); }

            private void call(int code, Writer w) throws RemoteException {
                Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    w.write(data);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }

            @Override public void registerDVRServiceCallback(String pkgName, IDVRServiceCallback cb) throws RemoteException { call(T_REG, p -> { p.writeString(pkgName); p.writeStrongBinder(cb == null ? null : cb.asBinder()); }); }
            @Override public void registerDVRServiceRecordFilePathCallback(String pkgName, IDVRServiceFilePathCallback cb) throws RemoteException { call(T_REG_FILE, p -> { p.writeString(pkgName); p.writeStrongBinder(cb == null ? null : cb.asBinder()); }); }
            @Override public void unRegisterDVRCallback(String pkgName) throws RemoteException { call(T_UNREG, p -> p.writeString(pkgName)); }
            @Override public void unRegisterDVRFilePathCallback(String pkgName) throws RemoteException { call(T_UNREG_FILE, p -> p.writeString(pkgName)); }
            @Override public void startPreviewByChannel(int channel, Surface surface) throws RemoteException { call(T_PREVIEW, p -> { p.writeInt(channel); if (surface == null) p.writeInt(0); else { p.writeInt(1); surface.writeToParcel(p, 0); } }); }
            @Override public void dvrControlCmd(int cmd, int arg0, int arg1) throws RemoteException { call(T_CMD, p -> { p.writeInt(cmd); p.writeInt(arg0); p.writeInt(arg1); }); }
        }
    }
}
