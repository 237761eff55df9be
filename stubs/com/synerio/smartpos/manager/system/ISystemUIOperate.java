/*
 * Stand-in for an interface of the terminal's system service (another program, reached over AIDL),
 * written as the Java the AIDL tool gives, with the called methods only. The service's system UI
 * manager (manager 5). In each call true means disable.
 * Stub.asInterface hands back the local object (the service runs in-process here:
 * com.synerio.smartpos.systemservice.SystemInterfaceService); there is no remote proxy.
 */
package com.synerio.smartpos.manager.system;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISystemUIOperate extends IInterface {
    boolean enableHome(boolean disable) throws RemoteException;
    boolean enableRecv(boolean disable) throws RemoteException;
    boolean enablePowerKey(boolean disable) throws RemoteException;
    boolean enableControlBar(boolean disable) throws RemoteException;

    abstract class Stub extends Binder implements ISystemUIOperate {
        private static final String DESCRIPTOR = "com.synerio.smartpos.manager.system.ISystemUIOperate";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISystemUIOperate asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof ISystemUIOperate) ? (ISystemUIOperate) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
