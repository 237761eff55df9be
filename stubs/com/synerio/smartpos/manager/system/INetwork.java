/*
 * Stand-in for an interface of the terminal's system service (another program, reached over AIDL),
 * written as the Java the AIDL tool gives, with the called methods only. The service's network
 * manager (manager 8).
 * Stub.asInterface hands back the local object (the service runs in-process here:
 * com.synerio.smartpos.systemservice.SystemInterfaceService); there is no remote proxy.
 */
package com.synerio.smartpos.manager.system;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface INetwork extends IInterface {
    void setDataEnabled(boolean enabled) throws RemoteException;
    void setDataRoamingEnabled(boolean enabled) throws RemoteException;

    abstract class Stub extends Binder implements INetwork {
        private static final String DESCRIPTOR = "com.synerio.smartpos.manager.system.INetwork";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static INetwork asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof INetwork) ? (INetwork) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
