/*
 * Answers device capability questions from the model name, Android system properties and a native
 * display probe. System properties are read reflectively through android.os.SystemProperties.get,
 * and the baseband version and beeper property are fetched once, when the class initializes.
 * getModel normalizes the model name, preferring a vendor property over Build.MODEL, and
 * isPhysicalPinPad builds on it. Each boolean check catches its exceptions and answers false.
 */
package com.dorvovan.oaf.apiv3;

import android.os.Build;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Model {
    public static final String G870 = "G870";

    public static final String N3 = "N3";

    public static final String N5 = "N5";

    private static final String MODEL_CT20 = "CT20";

    private static final String MODEL_CT20P = "CT20P";

    private static final String MODEL_N6 = "N6";

    private static final String MODEL_N6S = "N6S";

    private static final String MODEL_N62 = "N62";

    private static final String MODEL_N80 = "N80";

    private static final String MODEL_N82 = "N82";

    private static final String MODEL_N89 = "N89";

    private static final String MODEL_N92 = "N92";

    private static final String MODEL_N92B = "N92B";

    private static final String MODEL_N96 = "N96";

    private static final String MODEL_P100 = "P100";

    private static final String MODEL_UN20 = "UN20";

    /**
     * @return true:虚拟密码盘 false:G870
     */
    public static boolean isVirtualPinPad() {
        // Any model other than exactly G870, compared case-sensitively, counts as virtual.
        return !Build.MODEL.equals(G870);
    }

    /**
     * Both values are captured once at class initialization; property changes after that are not
     * seen.
     */
    private static String sBasebandVer = getBasebandVer();
    private static String mIsExistBeeper = getBeeperProperty();


    /**
     * 是否没有蜂鸣器 优先使用系统属性，否则按型号和基带判断
     */
    public static boolean isWithoutBeeper() {
        // A non-empty beeper property decides alone: "true" in any case means a beeper exists, so
        // false is returned, and any other value such as "0" returns true. Otherwise an exact N3
        // model or a baseband containing EC25 in any case means no beeper.
        if (mIsExistBeeper != null && !mIsExistBeeper.isEmpty()){
            LogUtils.info("mIsExistBeeper is {}", mIsExistBeeper);
            return !"true".equals(mIsExistBeeper.toLowerCase());
        }else {
            return Build.MODEL.equals(N3) || (sBasebandVer != null && sBasebandVer.toUpperCase().contains("EC25"));
        }
    }

    /**
     * 获取基带版本
     */
    private static String getBasebandVer() {
        String basebandVer = getProperty("gsm.version.baseband");
        LogUtils.debug("基带版本 {}", basebandVer);
        return basebandVer;
    }

    /**
     * 获取蜂鸣器是否存在的系统属性
     */
    private static String getBeeperProperty() {
        try {
            String ver = getProperty("ro.xgd.beep.exist");
            LogUtils.debug("蜂鸣器是否存在 {}", ver);
            return ver;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取系统属性
     *
     * @param shellProp shellProp
     * @return 属性值
     */
    private static String getProperty(String shellProp) {
        // Calls the static SystemProperties.get(String, String) with a null default; the receiver
        // argument is ignored for a static method. Reflection failures are printed and give null.
        String value = null;
        try {
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            Class[] typeArgs = new Class[]{String.class, String.class};
            Object[] valueArgs = new Object[]{shellProp, null};
            Method get = SystemProperties.getMethod("get", typeArgs);
            value = (String) get.invoke(SystemProperties, valueArgs);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * @return true:是有真正物理键盘的密码键盘(CT20\CT20P\N80) false:
     */
    public static boolean isPhysicalPinPad() {
        boolean bResult = false;
        try {
            // getModel has already folded N6S into N6; CT20, CT20P and N80 match in any case. An
            // exception, such as a null model, gives false.
            String model = getModel();
            if (model.equalsIgnoreCase(MODEL_CT20) || model.equalsIgnoreCase(MODEL_CT20P) || model.equalsIgnoreCase(MODEL_N80)) {
                bResult = true;
            } else {
                bResult = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            bResult = false;
        }
        return bResult;
    }

    /**
     * @return true:检测到扩展屏
     */
    public static boolean isSecondDisplay() {
        LogUtils.debug("isExtendLcdExist");
        boolean bResult = false;
        try {
            // Only the first byte of the 32-byte reply is examined, with 0x01 meaning a display
            // was detected; ret is logged but not checked, and catching Error as well as Exception
            // makes any failure in the probe answer false.
            byte[] outData = new byte[32];
            int ret = Ddi.ddi_cop_lcdex_detect(outData);
            LogUtils.debug("ddi_cop_lcdex_detect ret:{} outData:{}", ret, ByteUtils.byteArray2HexString(outData));

            if (outData[0] == 0x01) {
                bResult = true;
            }
        } catch (Exception | Error e) {
            bResult = false;
            LogUtils.error("isExtendLcdExist error: {}", e.toString());
        }
        return bResult;
    }

    /**
     * 是否N92B
     */
    public static boolean isN92B() {
        boolean bResult = false;

        try {
            // A null property value throws on equalsIgnoreCase and is caught, giving false.
            String model = Utils.getProperty("ro.xgd.ckd");
            if (model.equalsIgnoreCase(MODEL_N92B)) {
                LogUtils.debug("==============N92B==================");
                bResult = true;
            } else {
                bResult = false;
            }
        } catch (Exception e) {
            bResult = false;
            e.printStackTrace();
        }
        return bResult;
    }

    public static String getModel() {
        // The vendor property wins; a null or empty value falls back to Build.MODEL. Any name
        // containing N5 in any case becomes "N5", so "n50" gives "N5"; N6 and N6S become "N6";
        // other names return unchanged.
        String model = getProperty("ro.xgd.type");
        LogUtils.debug("getModel model = {}", model);
        if (TextUtils.isEmpty(model)) {
            model = Build.MODEL;
            LogUtils.debug("getModel ro.xgd.type == null");
        }
        if (model.toUpperCase().contains(N5)) {
            model = "N5";
        }

        if (model.equalsIgnoreCase(MODEL_N6) || model.equalsIgnoreCase(MODEL_N6S)) {
            model = "N6";
        }

        LogUtils.debug("getModel model = {}", model);
        return model;
    }
}
