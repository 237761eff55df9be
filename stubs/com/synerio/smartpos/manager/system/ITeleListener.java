/*
 * Stand-in for an interface of the terminal's system service (another program, reached over AIDL),
 * written as the Java the AIDL tool gives, with the called methods only. Mobile network reports of
 * the service: data state, signal strength, service state.
 * Stub.asInterface hands back the local object (the service runs in-process here:
 * com.synerio.smartpos.systemservice.SystemInterfaceService); there is no remote proxy.
 */
package com.synerio.smartpos.manager.system;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITeleListener extends IInterface {
    void onStateChanged(java.util.Map stateInfo) throws RemoteException;
    void onStrengthChanged(java.util.Map signalStrengthInfo) throws RemoteException;
    void onServiceStateChanged(int state, String operatorName) throws RemoteException;

    abstract class Stub extends Binder implements ITeleListener {
        private static final String DESCRIPTOR = "com.synerio.smartpos.manager.system.ITeleListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITeleListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof ITeleListener) ? (ITeleListener) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
