/*
 * Stand-in for an interface of the terminal's system service (another program, reached over AIDL),
 * written as the Java the AIDL tool gives, with the called methods only. Install result (1
 * success, negative codes as android.content.pm.PackageManager's INSTALL_FAILED_*) and progress.
 * Stub.asInterface hands back the local object (the service runs in-process here:
 * com.synerio.smartpos.systemservice.SystemInterfaceService); there is no remote proxy.
 */
package com.synerio.smartpos.manager.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAppInstallObserver extends IInterface {
    void onInstallFinished(String packageName, int returnCode, String msg) throws RemoteException;
    void onProgressChanged(int id, float progress) throws RemoteException;

    abstract class Stub extends Binder implements IAppInstallObserver {
        private static final String DESCRIPTOR = "com.synerio.smartpos.manager.app.IAppInstallObserver";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppInstallObserver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof IAppInstallObserver) ? (IAppInstallObserver) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
