/*
 * Stand-in for an interface of the terminal's system service (another program, reached over AIDL),
 * written as the Java the AIDL tool gives, with the called methods only. Uninstall result: 1
 * success, negative codes as PackageManager's DELETE_FAILED_*.
 * Stub.asInterface hands back the local object (the service runs in-process here:
 * com.synerio.smartpos.systemservice.SystemInterfaceService); there is no remote proxy.
 */
package com.synerio.smartpos.manager.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAppDeleteObserver extends IInterface {
    void onDeleteFinished(String packageName, int returnCode, String msg) throws RemoteException;

    abstract class Stub extends Binder implements IAppDeleteObserver {
        private static final String DESCRIPTOR = "com.synerio.smartpos.manager.app.IAppDeleteObserver";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppDeleteObserver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof IAppDeleteObserver) ? (IAppDeleteObserver) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
