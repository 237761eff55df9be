package com.dorvovan.oaf.apiv3.facedetect;

import com.dorvovan.face.entity.ResultInfo;

/**
 * Results of {@link FaceDevice}: 0 success, negative codes otherwise (-3 timeout, -3001 user exit,
 * -3002 called too often, -3003 model not loaded, -3004 service unbound, -3999 other error).
 */
public interface OnFaceDetectListener {

    void onInitResult(int retCode);

    /** @param resultInfo where the face is; null when there is none */
    void onDetectResult(int retCode, ResultInfo resultInfo);
}
