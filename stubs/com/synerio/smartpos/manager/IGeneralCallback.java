/*
 * Stand-in for an interface of the terminal's system service (another program, reached over AIDL),
 * written as the Java the AIDL tool gives, with the called methods only. Callback the caller hands
 * to generalMethodWithCallback; the service reports data through it.
 * Stub.asInterface hands back the local object (the service runs in-process here:
 * com.synerio.smartpos.systemservice.SystemInterfaceService); there is no remote proxy.
 */
package com.synerio.smartpos.manager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IGeneralCallback extends IInterface {
    int callbackMethod(byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements IGeneralCallback {
        private static final String DESCRIPTOR = "com.synerio.smartpos.manager.IGeneralCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IGeneralCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof IGeneralCallback) ? (IGeneralCallback) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
