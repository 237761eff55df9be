/*
 * Stand-in for an interface of the terminal's system service (another program, reached over AIDL),
 * written as the Java the AIDL tool gives, with the called methods only. The service's system
 * manager (manager 2).
 * Stub.asInterface hands back the local object (the service runs in-process here:
 * com.synerio.smartpos.systemservice.SystemInterfaceService); there is no remote proxy.
 */
package com.synerio.smartpos.manager.system;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISystemManager extends IInterface {
    void updateSystem(String path, int type) throws RemoteException;
    int updateTms(String path) throws RemoteException;
    boolean executeCmd(String cmd) throws RemoteException;
    void reboot() throws RemoteException;
    void SetUsbCdcEnable(boolean enable) throws RemoteException;
    void setAirPlaneModeOn(boolean on) throws RemoteException;
    void setTeleListener(ITeleListener listener) throws RemoteException;
    void stopTeleListener() throws RemoteException;
    int switchDataNetwork(int slot) throws RemoteException;
    boolean setSysTime(String dateTime) throws RemoteException;

    abstract class Stub extends Binder implements ISystemManager {
        private static final String DESCRIPTOR = "com.synerio.smartpos.manager.system.ISystemManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISystemManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof ISystemManager) ? (ISystemManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
