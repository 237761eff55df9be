/*
 * Stand-in for an interface of the terminal's system service (another program, reached over AIDL),
 * written as the Java the AIDL tool gives, with the called methods only. The service's app manager
 * (manager 1).
 * Stub.asInterface hands back the local object (the service runs in-process here:
 * com.synerio.smartpos.systemservice.SystemInterfaceService); there is no remote proxy.
 */
package com.synerio.smartpos.manager.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAppManager extends IInterface {
    void installApp(String apkPath, IAppInstallObserver observer, String callerPackageName) throws RemoteException;
    void uninstallApp(String packageName, IAppDeleteObserver observer) throws RemoteException;

    abstract class Stub extends Binder implements IAppManager {
        private static final String DESCRIPTOR = "com.synerio.smartpos.manager.app.IAppManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof IAppManager) ? (IAppManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
