/*
 * Stand-in for the face-detection service's AIDL callback of initModel (another program): the
 * interface and a Stub (a Binder) the SDK subclasses. Only the called member.
 */
package com.dorvovan.face;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface OnInitListener extends IInterface {

    void onInitResult(int retCode) throws RemoteException;

    abstract class Stub extends Binder implements OnInitListener {
        public Stub() {
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
