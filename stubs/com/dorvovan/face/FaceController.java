/*
 * Stand-in for the face-detection service's AIDL interface (another program, reached by binding
 * com.dorvovan.face/.core.service.FaceDetectService). Written by hand in the shape AIDL gives:
 * the interface, and a Stub (a Binder) whose asInterface returns the local object. Only the
 * members the SDK calls. The service is FaceDetectService.
 */
package com.dorvovan.face;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface FaceController extends IInterface {

    /** Loads the model; the result goes to listener.onInitResult. @return 0, or -2 for bad arguments */
    int initModel(Bundle setting, OnInitListener listener) throws RemoteException;

    /** Starts detection; the result goes to listener.onDetectResult. @return 0 started, negative code otherwise */
    int startDetect(OnDetectListener listener) throws RemoteException;

    void stopDetect() throws RemoteException;

    String getVersionName() throws RemoteException;

    abstract class Stub extends Binder implements FaceController {
        private static final String DESCRIPTOR = "com.dorvovan.face.FaceController";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static FaceController asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (FaceController) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
