/*
 * Stand-in for an interface of the terminal's system service (another program, reached over AIDL),
 * written as the Java the AIDL tool gives, with the called methods only. The system service's
 * entry: hands out its managers by number and runs general commands.
 * Stub.asInterface hands back the local object (the service runs in-process here:
 * com.synerio.smartpos.systemservice.SystemInterfaceService); there is no remote proxy.
 */
package com.synerio.smartpos.manager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICloudService extends IInterface {
    android.os.IBinder getManager(int type) throws RemoteException;
    int generalMethod(int cmd, byte[] in, byte[] out, byte[] extra) throws RemoteException;
    int generalMethodWithCallback(int cmd, byte[] in, byte[] out, byte[] extra, IGeneralCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements ICloudService {
        private static final String DESCRIPTOR = "com.synerio.smartpos.manager.ICloudService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICloudService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof ICloudService) ? (ICloudService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
