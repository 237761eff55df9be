/*
 * Wraps a bound remote face-recognition service behind the FaceDevice calls and converts the
 * service's return codes into this layer's codes. initModel stores the settings Bundle and
 * listener, then either binds the service or, when a controller is already held, initialises the
 * model at once. After binding, onServiceConnected obtains the controller and runs the same remote
 * initModel with the stored Bundle. Initialisation and detection results arrive on binder
 * callbacks, pass through resultConvert and reach the caller's OnFaceDetectListener.
 * startFaceDetect, stopFaceDetect and getVersion depend on mController, which stays null until
 * connection and is cleared by binder death, disconnection or stopFaceDetect.
 */
package com.dorvovan.oaf.apiv3.facedetect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.dorvovan.common.LogUtils;
import com.dorvovan.face.FaceController;
import com.dorvovan.face.OnDetectListener;
import com.dorvovan.face.OnInitListener;
import com.dorvovan.face.entity.ResultInfo;

/**
 * 人脸服务
 */
public class FaceDeviceImpl implements FaceDevice {

    //人脸服务返回码
    private static final int CALL_FREQUENTLY     = -6;
    private static final int FACE_SERVICE_UNBIND = -8;
    private static final int FAILURE             = -1;
    private static final int OTHER_ERROR         = -3;
    private static final int PARAM_ERROR         = -2;
    private static final int SDK_NOT_LOADED      = -7;
    private static final int SUCCESS             = 0;
    private static final int TIME_OUT            = -5;
    private static final int USER_EXIT           = -4;

    /**
     * Remote controller: null before onServiceConnected and again after binder death,
     * disconnection or stopFaceDetect, and each use here is guarded by a null check and a
     * RemoteException catch.
     */
    private FaceController mController;
    private Context        mContext;
    //服务绑定标志
    private boolean    mIsBindServiceSuccess;
    //配置信息
    private Bundle     mBundle;
    //检测监听者
    private OnFaceDetectListener mDetectListener;

    /**
     * 服务连接
     */
    private ServiceConnection connection = new ServiceConnection() {
        // The death recipient is linked before the controller is stored, so a later crash of the
        // service process nulls mController and the next initModel binds again. A failed
        // linkToDeath is only logged and setup continues. The remote initModel uses the Bundle
        // saved by the most recent initModel call. Its real outcome arrives asynchronously through
        // onInitListener. Only a RemoteException here reports FAILURE (-1) straight to the
        // listener, without conversion.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // 注册死亡监听
            IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
                // Clears only the controller; the bind flag and listener keep their values.
                @Override
                public void binderDied() {
                    LogUtils.error("set mCameraDecode = null");
                    mController = null;
                }
            };
            try {
                iBinder.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mController = FaceController.Stub.asInterface(iBinder);
            LogUtils.info("------------ 人脸服务绑定成功 ------------");
            mIsBindServiceSuccess = true;
            try {
                LogUtils.info("开始初始化模型");
                LogUtils.error("初始化模型：{}", mController.initModel(mBundle, onInitListener));
            } catch (RemoteException e) {
                e.printStackTrace();
                if (mDetectListener != null) {
                    mDetectListener.onInitResult(FAILURE);
                }
            }
        }
 
        // Drops the binding and every per-session field, including the listener, so
        // startFaceDetect returns FAILURE until initModel is called again.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogUtils.info("------------ 人脸服务已断开 ------------");
            mContext.unbindService(connection);
            mIsBindServiceSuccess = false;
            mController = null;
            mDetectListener = null;
        }
    };
    /**
     * AIDL的initModel()方法回调监听者
     */
    private OnInitListener.Stub onInitListener = new OnInitListener.Stub() {
        // Runs on a binder thread. The remote code is converted before delivery, e.g. a remote -5
        // (TIME_OUT) reaches the listener as -3.
        @Override
        public void onInitResult(int retCode) throws RemoteException {
            LogUtils.error("人脸服务初始化结果回调：{}", retCode);
            if (mDetectListener != null) {
                mDetectListener.onInitResult(resultConvert(retCode));
            }
        }
    };

    /**
     * Keeps the application context rather than the given one, so bind and unbind always use the
     * same process-lifetime context.
     */
    public FaceDeviceImpl(Context context) {
        LogUtils.error("FaceDeviceImpl");
        mContext = context.getApplicationContext();
    }

    /**
     * 初始化模型
     *
     * @param setting 人脸服务配置参数
     */
    @Override
    public void initModel(Bundle setting,OnFaceDetectListener listener) {
        // If either argument is null the method returns with no callback at all, so the caller
        // receives no result in that case.
        if (setting == null || listener == null) {
            LogUtils.error("参数错误");
            return;
        }
        mBundle = setting;
        mDetectListener = listener;
        LogUtils.debug("绑定并初始化人脸服务");
        // With no controller the service must be bound first, and initialisation continues in
        // onServiceConnected. A false result from bindService reports FAILURE at once, because no
        // connection callback will follow.
        if (mController == null) {
            if (mContext == null) {
                mDetectListener.onInitResult(FAILURE);
                return;
            }
            Intent intent = new Intent();
            // 对服务端进行意图激活，
            intent.setClassName("com.dorvovan.face", "com.dorvovan.face.core.service.FaceDetectService");
            intent.setAction("com.dorvovan.face.core.service.face.recognition.service");
            mIsBindServiceSuccess = mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            LogUtils.error("绑定人脸服务：{}", mIsBindServiceSuccess);
            if (!mIsBindServiceSuccess) {
                mDetectListener.onInitResult(FAILURE);
            }
        } else {
            // Already connected: re-initialises directly with the new Bundle; the result still
            // arrives through onInitListener.
            try {
                LogUtils.info("开始初始化模型");
                LogUtils.info("初始化模型：{}", mController.initModel(mBundle, onInitListener));
            } catch (RemoteException e) {
                e.printStackTrace();
                mDetectListener.onInitResult(FAILURE);
            }
        }
    }

    /**
     * 人脸识别
     *
     * @param detectListener 识别结果回调
     * @return 开始识别时返回识别结果
     */
    @Override
    public int startFaceDetect(final OnFaceDetectListener detectListener) {
        // Returns the converted remote start code; each later detection result arrives through the
        // anonymous stub, also converted. With no controller (before connection or after stop) or
        // no listener it returns FAILURE without calling the service.
        try {
            if (mController != null && detectListener != null) {
                LogUtils.info("--------------- 开始调用人脸识别 ----------------");
                int retCode = mController.startDetect(new OnDetectListener.Stub() {
                    @Override
                    public void onDetectResult(int retCode, ResultInfo resultInfo) throws RemoteException {
                        LogUtils.error("人脸识别返回结果码：{}", retCode);
                        if (detectListener != null) {
                            detectListener.onDetectResult(resultConvert(retCode), resultInfo);
                        }
                    }
                });
                LogUtils.error("开始启动人脸识别：{}", retCode);
                return resultConvert(retCode);
            }
            return FAILURE;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return FAILURE;
    }

    /**
     * 停止人脸识别
     */
    @Override
    public void stopFaceDetect() {
        try {
            if (mController != null) {
                mController.stopDetect();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // State is cleared even when stopDetect failed. Unbinding happens only while a binding is
        // recorded, so a second stop does not unbind again.
        mController = null;
        mDetectListener = null;
        if (mIsBindServiceSuccess) {
            mContext.unbindService(connection);
            mIsBindServiceSuccess = false;
        }
    }

    /**
     * 获取人脸SDK版本
     *
     * @return 版本号
     */
    @Override
    public String getVersion() {
        // null covers both "not connected" and "remote call failed"; callers cannot tell the two
        // apart.
        if (mController == null) {
            return null;
        } else {
            try {
                return mController.getVersionName();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 转换返回值
     *
     * @param result 人脸服务返回码
     * @return 转换后的结果码
     */
    private int resultConvert(int result) {
        // Maps service codes to caller codes, e.g. TIME_OUT -5 → -3, OTHER_ERROR -3 → -3999,
        // SDK_NOT_LOADED -7 → -3003. Any code not listed, including FAILURE -1 and any positive
        // value, falls through to default and becomes -1.
        int retCode;
        switch (result) {
            case OTHER_ERROR:
                retCode = -3999;
                break;
            case USER_EXIT:
                retCode = -3001;
                break;
            case TIME_OUT:
                retCode = -3;
                break;
            case SUCCESS:
                retCode = 0;
                break;
            case CALL_FREQUENTLY:
                retCode = -3002;
                break;
            case SDK_NOT_LOADED:
                retCode = -3003;
                break;
            case FACE_SERVICE_UNBIND:
                retCode = -3004;
                break;
            case PARAM_ERROR:
                retCode = -2;
                break;
            default:
                retCode = -1;
                break;
        }

        return retCode;
    }
 
 
}
