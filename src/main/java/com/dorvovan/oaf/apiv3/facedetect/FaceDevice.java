package com.dorvovan.oaf.apiv3.facedetect;

import android.os.Bundle;

/**
 * Face detection through the terminal's face service.
 */
public interface FaceDevice {

    /**
     * Binds the face service and loads its model; the result comes through
     * {@link OnFaceDetectListener#onInitResult(int)}.
     */
    void initModel(Bundle setting, OnFaceDetectListener listener);

    /**
     * Starts detection; each result comes through
     * {@link OnFaceDetectListener#onDetectResult(int, com.dorvovan.face.entity.ResultInfo)}.
     *
     * @return 0 when detection started, a negative code otherwise
     */
    int startFaceDetect(OnFaceDetectListener detectListener);

    /** Stops detection and unbinds the service. */
    void stopFaceDetect();

    /** @return the face service's version, null when it is not bound */
    String getVersion();
}
