/*
 * Stand-in for the face-detection service's AIDL callback of startDetect (another program): the
 * interface and a Stub (a Binder) the SDK subclasses. Only the called member.
 */
package com.dorvovan.face;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.dorvovan.face.entity.ResultInfo;

public interface OnDetectListener extends IInterface {

    /** @param resultInfo where the face is; null when none was found */
    void onDetectResult(int retCode, ResultInfo resultInfo) throws RemoteException;

    abstract class Stub extends Binder implements OnDetectListener {
        public Stub() {
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
