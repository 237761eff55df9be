/*
 * Drives the pinpad's secure key entry mode through the Ddi driver. Each step method opens the
 * pinpad device, sends one or more tag-length-value blocks with ddi_pinpad_deal_cmd in mode
 * MODE_SECURE_KEY_ENTRY, and closes the device before returning. Each block is a one-byte tag, a
 * two-byte length and the value. initPinpadSecureKeyEntry saves the key index, component count and
 * key type in static fields, and setPinpadSecureKeyEntryMode later reads them, so values from the
 * most recent init call, or the field defaults, go to the device. injectTR31WK also maps a master
 * key index to a work key slot and records that slot in the key database.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;

/**
 * Every method is package-private and static, and none keeps a device handle between calls, so
 * each call to the device stands alone apart from the three static key fields.
 */
public class SecureKeyEntryUtil {

    private static final String TAG = "SecureKeyEntryUtil";

    // 设置参数标签
    private static final byte TAG_PARAMETER_INPUT_MODE = (byte) 0x01;   // 密码输入模式标签
    private static final byte TAG_SET_NEED_MANAGER_PWD = (byte) 0x02;   // 设置是否需要管理员密码输入标签
    private static final byte TAG_GET_NEED_MANAGER_PWD = (byte) 0x03;   // 获取是否需要管理员密码输入的状态标签
    private static final byte TAG_GET_STATUS = (byte) 0x04;             // 获取管理员密码的状态标签
    private static final byte TAG_MANAGER_NUM = (byte) 0x05;            // 设置管理员个数标签
    private static final byte TAG_MANAGER_INPUT_MODE = (byte) 0x06;     // 设置管理员输入模式标签
    private static final byte TAG_KEY_INDEX = (byte) 0x07;              // 设置密钥索引标签
    private static final byte TAG_KEY_COMPONENT_NUM = (byte) 0x08;      // 设置密钥成分个数标签
    private static final byte TAG_KEY_TYPE = (byte) 0x09;               // 设置密钥类型标签
    private static final byte TAG_KEY_COMPONENT_KCV = (byte) 0x0A;      // 获取密钥成分KCV标签
    private static final byte TAG_INPUT_FINISH = (byte) 0x0B;           // 密钥成分输入完成标签

    // 设置安全键盘模式
    private static final int MODE = 0x0;    // 安全键盘模式
    /**
     * CMD_ values are passed as the cmd argument of ddi_pinpad_deal_cmd, and the TAG_ constants
     * name the first byte of the block sent with them.
     */
    private static final int CMD_SET_INPUT_MODE = 1;              // 设置输入模式命令
    private static final int CMD_SET_NEED_MANAGER_PWD = 2;       // 设置是否需要管理员密码
    private static final int CMD_GET_STATUS = 3;                 // 获取当前状态命令
    private static final int CMD_SET_MANAGER_PARAMETER = 4;      // 设置管理员密码个数
    private static final int CMD_MANAGER_PWD = 5;                // 管理员密码输入处理
    private static final int CMD_SET_KEY_PARAMETER = 6;           // 安全键盘下设置密钥相关参数
    private static final int CMD_GET_KCV = 7;           // 获取安全键盘密钥明文kcv
    private static final int CMD_CANCEL_INPUT = 8;           // 取消输入，返回上一步
    private static final int CMD_INJECT_TR31_KEY = 9;           // 注入TR31格式密钥

    // 安全键盘模式密码输入模式
    private static final int MODE_SECURE_KEY_ENTRY = 16;          // 安全键盘加密模式
    // 安全键盘模式下输入模式
    private static final int MODE_INPUT_PWD = 0;         // 密码输入模式
    private static final int MODE_INPUT_KEY = 1;         // 密钥输入模式

    // 管理员密码变量
    private static final int PWD_MANAGER_A_FIRST_INPUT = 1;  // 第一次管理员A密码输入标志
    private static final int PWD_MANAGER_A_SECOND_INPUT = 2; // 第二次管理员A密码输入标志

    private static final int PWD_MANAGER_B_FIRST_INPUT = 4;  // 第一次管理员B密码输入标志
    private static final int PWD_MANAGER_B_SECOND_INPUT = 5; // 第二次管理员B密码输入标志

    private static final int PWD_MANAGER_C_FIRST_INPUT = 7;  // 第一次管理员C密码输入标志
    private static final int PWD_MANAGER_C_SECOND_INPUT = 8; // 第二次管理员C密码输入标志

    private static final int PWD_CHECK_MANAGER_A = 0;    // 管理员A密码验证标志
    private static final int PWD_CHECK_MANAGER_B = 3;    // 管理员B密码验证标志
    private static final int PWD_CHECK_MANAGER_C = 6;    // 管理员C密码验证标志

    /**
     * These three fields are written only by initPinpadSecureKeyEntry and read by
     * setPinpadSecureKeyEntryMode. Because they are static and unsynchronized, all callers share
     * them. If setPinpadSecureKeyEntryMode runs before any init, it uses index 0, two components
     * and DES.
     */
    private static int mKeyIndex = 0x00;
    private static int mKeyComponentNum = 0x02;
    private static SecureEntryKeyTypeEnum mKeyTypeEnum = SecureEntryKeyTypeEnum.SECURE_ENTRY_KEY_TYPE_ENUM_DES;

    /**
     * 功  能：设置密码键盘布局
     * 参  数：type        密码键盘类型
     * key_layout  密码键盘坐标
     * 返回值：integer     返回码
     */
    static int setPinpadLayout(int type, int[] key_layout) {
        // The driver's return code is passed back unchanged and only logged, so callers must
        // interpret it themselves.
        int ret = Ddi.ddi_enter_pinMode(type, key_layout);
        LogUtils.debug("ddi_enter_pinMode ret:{}", ret);
        return ret;
    }

    /**
     * 获取密码键盘随机布局
     *
     * @param random 返回的布局数据
     * @return 返回码
     */
    static int getPinpadLayoutRandom(byte[] random) {
        // The driver fills the caller's array; its required size is not checked here.
        int ret = Ddi.ddi_pin_getPinRandom(random);
        LogUtils.debug("ddi_pin_getPinRandom ret:{}", ret);
        return ret;
    }

    /**
     * 设置密码键盘为随机输入密码和非随机输入密码模式
     *
     * @param mode 随机模式
     */
    static void setRandomMode(int mode) {
        // The driver's result is discarded, so a rejected mode gives the caller no signal.
        Ddi.ddi_pin_set_random_mode(mode);
    }

    /**
     * 初始化键盘，确定输入模式，密钥类型，密钥成分个数
     */
    static int initPinpadSecureKeyEntry(boolean isCheckPassword, int keyIndex, SecureEntryKeyTypeEnum keyTypeEnum, int keyComponentNum) {
        int result;
        // Only devhandle[0] is read afterwards; the array is handed to open and close as an out
        // and in parameter.
        int[] devhandle = new int[10];

        // The fields are updated before the device is opened, so they hold the new values even
        // when this method then returns -7999.
        mKeyComponentNum = keyComponentNum;
        mKeyIndex = keyIndex;
        mKeyTypeEnum = keyTypeEnum;

        LogUtils.debug(TAG + "initPinpadSecureKeyEntry isCheckPassword:{}", isCheckPassword);
        LogUtils.debug(TAG + "initPinpadSecureKeyEntry keyIndex:{}", keyIndex);
        LogUtils.debug(TAG + "initPinpadSecureKeyEntry keyTypeEnum:{}", keyTypeEnum);
        LogUtils.debug(TAG + "initPinpadSecureKeyEntry keyComponentNum:{}", keyComponentNum);

        // If opening fails, nothing is open yet, so the method returns without a close call. Any
        // non-zero driver result becomes -7999.
        result = Ddi.ddi_pinpad_opendevice(0, devhandle);
        LogUtils.debug(TAG + "ddi_pinpad_opendevice ret:{}", result);
        if (result != 0) {
            return -7999;
        }
        LogUtils.debug(TAG + "ddi_pinpad_opendevice devhandle:{}", devhandle[0]);

        int mode = MODE_SECURE_KEY_ENTRY; // 模式

        int cmd = CMD_SET_NEED_MANAGER_PWD; // 命令

        byte[] data = new byte[512]; // 发送数据缓冲区

        byte[] tmpResult = new byte[128]; // 返回数据缓冲区

        int[] len = new int[1]; // 返回数据缓冲区长度

        int cnt = 0;
        // 设置是否需要管理员密码
        data[cnt++] = TAG_SET_NEED_MANAGER_PWD;
        data[cnt++] = 0x00;
        data[cnt++] = 0x01;
        if (isCheckPassword) {
            data[cnt++] = 0x00;
        } else {
            data[cnt++] = 0x01;
        }

        LogUtils.debug(TAG + "set need password data:{}", ByteUtils.byteArray2HexString(data));

        result = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, cnt, data, len, tmpResult);
        LogUtils.debug(TAG + "set need password result:{}", result);
        // From here on, each failure closes the handle before it returns -7999.
        if (result != 0) {
            Ddi.ddi_pinpad_closedevice(MODE, devhandle);
            return -7999;
        }

        // 检查模式，读取最新状态
        if (isCheckPassword) {
            mode = MODE_SECURE_KEY_ENTRY; // 模式

            cmd = CMD_GET_STATUS; // 命令

            cnt = 0;
            data = new byte[512]; // 发送数据缓冲区
            data[cnt++] = TAG_GET_STATUS; // 标签 获取状态数据
            data[cnt++] = 0x00;
            data[cnt++] = 0x01;
            data[cnt++] = 0x00;

            tmpResult = new byte[128]; // 返回数据缓冲区

            len = new int[1]; // 返回数据缓冲区长度

            LogUtils.debug(TAG + "get status data:{}", ByteUtils.byteArray2HexString(data));

            result = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, cnt, data, len, tmpResult);
            LogUtils.debug(TAG + "get status result:{}", result);
            if (result != 0) {
                Ddi.ddi_pinpad_closedevice(MODE, devhandle);
                return -7999;
            }
            LogUtils.debug(TAG + "get status tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
            // Only byte 3 of the reply is examined. A value of 0x00 sets isFirstRun, which selects
            // -7012 (manager passwords needed); any other value selects -7013 (key entry can
            // proceed).
            boolean isFirstRun = (tmpResult[3] == 0x00);
            LogUtils.debug(TAG + "get status isFirstRun:{}", isFirstRun);

            result = Ddi.ddi_pinpad_closedevice(MODE, devhandle);
            LogUtils.debug(TAG + "ddi_pinpad_closedevice ret:{}", result);

            if (isCheckPassword) {
                if (isFirstRun) {
                    // 需要输入管理员密码
                    return -7012;
                } else {
                    // 需要输入密钥密码
                    return -7013;
                }
            }
        }

        // This point is reached only when isCheckPassword is false, so 0 means the no-password
        // setting was accepted.
        result = Ddi.ddi_pinpad_closedevice(MODE, devhandle);
        LogUtils.debug(TAG + "ddi_pinpad_closedevice ret:{}", result);
        return 0;
    }

    /**
     * 设置安全键盘输入模式（密码输入或密钥输入）
     */
    static int setPinpadSecureKeyEntryMode(SecureKeyEntryModeEnum secureKeyEntryMode) {
        int result;
        int[] devhandle = new int[10];

        LogUtils.debug(TAG + "setPinpadSecureKeyEntryMode secureKeyEntryMode:{}", secureKeyEntryMode);

        result = Ddi.ddi_pinpad_opendevice(0, devhandle);
        LogUtils.debug(TAG + "ddi_pinpad_opendevice ret:{}", result);
        if (result != 0) {
            return -7999;
        }
        LogUtils.debug(TAG + "ddi_pinpad_opendevice devhandle:{}", devhandle[0]);

        int mode = MODE_SECURE_KEY_ENTRY; // 模式

        int cmd = CMD_SET_KEY_PARAMETER; // 命令

        int cnt = 0;

        byte[] data = new byte[512]; // 发送数据缓冲区

        byte[] tmpResult = new byte[128]; // 返回数据缓冲区

        int[] len = new int[1]; // 返回数据缓冲区长度

        // The first command depends on the mode. For password entry, the number of manager
        // passwords is sent as tag 0x05, and that number reuses mKeyComponentNum. For key entry,
        // the key parameters are sent instead. The input mode command below is sent only if this
        // first command succeeds.
        if (secureKeyEntryMode == SecureKeyEntryModeEnum.ENTRY_MODE_ENUM_PASSWORD) {

            // 设置管理员密码个数
            mode = MODE_SECURE_KEY_ENTRY; // 模式

            cmd = CMD_SET_MANAGER_PARAMETER; // 命令

            data[cnt++] = TAG_MANAGER_NUM; // 标签 设置管理员密码个数
            data[cnt++] = 0x00;
            data[cnt++] = 0x01;
            data[cnt++] = (byte) mKeyComponentNum;

            LogUtils.debug(TAG + "set MANAGER:{}", ByteUtils.byteArray2HexString(data));

            result = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, cnt, data, len, tmpResult);
            LogUtils.debug(TAG + "MANAGER result:{}", result);
            if (result != 0) {
                Ddi.ddi_pinpad_closedevice(MODE, devhandle);
                return -7999;
            }
        } else {
            // 设置密钥参数
            mode = MODE_SECURE_KEY_ENTRY; // 模式

            cmd = CMD_SET_KEY_PARAMETER; // 命令

            cnt = 0;

            // Three blocks share one buffer: index (tag 0x07, length 2), component count (0x08,
            // length 1) and key type (0x09, length 1), so cnt reaches 13. The index high byte is
            // fixed at 0 and the low byte is (byte) mKeyIndex. For example, index 260 is sent as
            // 0x00 0x04.
            data[cnt++] = TAG_KEY_INDEX; // 标签 密钥索引标签
            data[cnt++] = 0x00;
            data[cnt++] = 0x02;
            data[cnt++] = 0x00; // 密钥索引高字节
            data[cnt++] = (byte) mKeyIndex; // 密钥索引低字节

            data[cnt++] = TAG_KEY_COMPONENT_NUM; // 标签 密钥分量数量标签
            data[cnt++] = 0x00;
            data[cnt++] = 0x01;
            data[cnt++] = (byte) mKeyComponentNum; // 密钥分量数量

            data[cnt++] = TAG_KEY_TYPE; // 标签 密钥类型标签
            data[cnt++] = 0x00;
            data[cnt++] = 0x01;
            // Only AES maps to 0x04. Every other enum value, not just DES, is sent as 0x00.
            if (mKeyTypeEnum == SecureEntryKeyTypeEnum.SECURE_ENTRY_KEY_TYPE_ENUM_AES) {
                data[cnt++] = 0x04; // 密钥类型 0x04:AES
            } else {
                data[cnt++] = 0x00; // 密钥类型 0x00:DES
            }
            LogUtils.debug(TAG + "set key:{}", ByteUtils.byteArray2HexString(data));

            result = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, cnt, data, len, tmpResult);
            LogUtils.debug(TAG + "set key result:{}", result);
            if (result != 0) {
                Ddi.ddi_pinpad_closedevice(MODE, devhandle);
                return -7999;
            }
        }

        // 设置当前的安全键盘模式
        mode = MODE_SECURE_KEY_ENTRY; // 模式

        cmd = CMD_SET_INPUT_MODE; // 命令

        cnt = 0;
        data = new byte[512]; // 发送数据缓冲区
        data[cnt++] = TAG_PARAMETER_INPUT_MODE; // 标签 设置获取当前输入模式标签
        data[cnt++] = 0x00;
        data[cnt++] = 0x01;
        if (secureKeyEntryMode == SecureKeyEntryModeEnum.ENTRY_MODE_ENUM_PASSWORD) {
            data[cnt++] = MODE_INPUT_PWD; // 密码输入模式
        } else {
            data[cnt++] = MODE_INPUT_KEY; // 密钥输入模式
        }


        tmpResult = new byte[128]; // 返回数据缓冲区

        len = new int[1]; // 返回数据缓冲区长度

        LogUtils.debug(TAG + "set input mode data:{}", ByteUtils.byteArray2HexString(data));

        result = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, cnt, data, len, tmpResult);
        LogUtils.debug(TAG + "setPinpadSecureKeyEntryMode result:{}", result);
        if (result != 0) {
            Ddi.ddi_pinpad_closedevice(MODE, devhandle);
            return -7999;
        }

        // The close result is logged but does not affect the return value, so a failed close still
        // reports 0.
        result = Ddi.ddi_pinpad_closedevice(MODE, devhandle);
        LogUtils.debug(TAG + "ddi_pinpad_closedevice ret:{}", result);
        return 0;
    }

    /**
     * 管理员密码输入处理
     */
    static int processManagerPassword(ManagerPwdInputMode managerPwdInputMode) {
        int result;
        int[] devhandle = new int[10];

        result = Ddi.ddi_pinpad_opendevice(0, devhandle);
        LogUtils.debug(TAG + "ddi_pinpad_opendevice ret:{}", result);
        if (result != 0) {
            return -7999;
        }
        LogUtils.debug(TAG + "ddi_pinpad_opendevice devhandle:{}", devhandle[0]);
        int mode = MODE_SECURE_KEY_ENTRY; // 模式

        int cmd = CMD_MANAGER_PWD; // 命令

        int cnt = 0;

        byte[] data = new byte[512]; // 发送数据缓冲区

        byte[] tmpResult = new byte[128]; // 返回数据缓冲区

        int[] len = new int[1]; // 返回数据缓冲区长度

        data[cnt++] = TAG_MANAGER_INPUT_MODE;
        data[cnt++] = 0x00;
        data[cnt++] = 0x01;
        // The value byte is the enum's ordinal, so the device's mode numbers follow the
        // declaration order of ManagerPwdInputMode. Reordering or inserting constants changes what
        // is sent.
        data[cnt++] = (byte) managerPwdInputMode.ordinal();

        LogUtils.debug(TAG + "processManagerPassword data:{}", ByteUtils.byteArray2HexString(data));

        result = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, cnt, data, len, tmpResult);
        LogUtils.debug(TAG + "processManagerPassword result:{}", result);
        // On failure, the device is closed before the result is mapped. Any verify mode gives
        // -7014 (wrong password), any second-entry mode gives -7015 (the two entries differ), and
        // every other mode gives -7999.
        if (result != 0) {
            Ddi.ddi_pinpad_closedevice(MODE, devhandle);
            switch (managerPwdInputMode) {
                case MODE_INPUT_VERIFY_PWD_A:
                case MODE_INPUT_VERIFY_PWD_B:
                case MODE_INPUT_VERIFY_PWD_C:
                    // 密码校验错误
                    return -7014;
                case MODE_INPUT_PWD_A_SECOND:
                case MODE_INPUT_PWD_B_SECOND:
                case MODE_INPUT_PWD_C_SECOND:
                    // 设置密码1和密码2不一致
                    return -7015;
                default:
                    return -7999;
            }
        }

        result = Ddi.ddi_pinpad_closedevice(MODE, devhandle);
        LogUtils.debug(TAG + "ddi_pinpad_closedevice ret:{}", result);
        return 0;
    }

    /**
     * 密钥分量成分处理
     */
    static byte[] processKeyComponent(int keyComponentInputMode) {
        int result;
        int[] devhandle = new int[10];

        result = Ddi.ddi_pinpad_opendevice(0, devhandle);
        LogUtils.debug(TAG + "ddi_pinpad_opendevice ret:{}", result);
        if (result != 0) {
            return null;
        }
        LogUtils.debug(TAG + "ddi_pinpad_opendevice devhandle:{}", devhandle[0]);
        int mode = MODE_SECURE_KEY_ENTRY; // 模式

        int cmd = CMD_GET_KCV; // 命令

        int cnt = 0;

        byte[] data = new byte[512]; // 发送数据缓冲区

        byte[] tmpResult = new byte[128]; // 返回数据缓冲区

        int[] len = new int[1]; // 返回数据缓冲区长度

        data[cnt++] = TAG_KEY_COMPONENT_KCV;
        data[cnt++] = 0x00;
        data[cnt++] = 0x01;
        // The input mode is cast to one byte, so only its low eight bits reach the device.
        data[cnt++] = (byte) keyComponentInputMode;

        LogUtils.debug(TAG + "processKeyComponent data:{}", ByteUtils.byteArray2HexString(data));

        result = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, cnt, data, len, tmpResult);
        LogUtils.debug(TAG + "get kcv result:{}", result);
        if (result != 0) {
            Ddi.ddi_pinpad_closedevice(MODE, devhandle);
            return null;
        }
        // Four bytes are always copied from offset 3 of the reply, whatever len[0] reports. A
        // shorter reply leaves zeros from the fresh buffer in the result.
        byte[] kcv = new byte[4];
        System.arraycopy(tmpResult, 3, kcv, 0, 4);
        LogUtils.debug(TAG + "processKeyComponent tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
        result = Ddi.ddi_pinpad_closedevice(MODE, devhandle);
        LogUtils.debug(TAG + "ddi_pinpad_closedevice ret:{}", result);
        return kcv;
    }

    /**
     * 退出安全输入键盘
     */
    static int exitSecureKeyEntry() {
        int result;
        int[] devhandle = new int[10];

        result = Ddi.ddi_pinpad_opendevice(0, devhandle);
        LogUtils.debug(TAG + "ddi_pinpad_opendevice ret:{}", result);
        if (result != 0) {
            return -7999;
        }
        LogUtils.debug(TAG + "ddi_pinpad_opendevice devhandle:{}", devhandle[0]);
        int mode = MODE_SECURE_KEY_ENTRY; // 模式

        // Leaving entry uses the cancel command (8) with the finish tag 0x0B and value 0.
        int cmd = CMD_CANCEL_INPUT; // 命令

        int cnt = 0;

        byte[] data = new byte[512]; // 发送数据缓冲区

        byte[] tmpResult = new byte[128]; // 返回数据缓冲区

        int[] len = new int[1]; // 返回数据缓冲区长度

        data[cnt++] = TAG_INPUT_FINISH;
        data[cnt++] = 0x00;
        data[cnt++] = 0x01;
        data[cnt++] = 0x00;

        LogUtils.debug(TAG + "exitSecureKeyEntry data:{}", ByteUtils.byteArray2HexString(data));

        result = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, cnt, data, len, tmpResult);
        LogUtils.debug(TAG + "exitSecureKeyEntry result:{}", result);
        if (result != 0) {
            Ddi.ddi_pinpad_closedevice(MODE, devhandle);
            return -7999;
        }
        result = Ddi.ddi_pinpad_closedevice(MODE, devhandle);
        LogUtils.debug(TAG + "ddi_pinpad_closedevice ret:{}", result);
        return 0;
    }

    /**
     * 注入TR31格式的工作密钥
     *
     * @param mKeyIdx  主密钥索引
     * @param tr31Data TR31格式的数据
     * @param outData  返回数据
     * @return 返回数据长度，或错误码
     */
    static int injectTR31WK(int mKeyIdx, byte[] tr31Data, byte[] outData) {
        // Valid master indexes are 0 to MKEY_EXTERNAL_MAX_INDEX - 1; anything else gives -7002
        // before any device or database access.
        if (mKeyIdx < 0 || mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
            return -7002;
        }
        // At least 8 bytes are required because bytes 5 and 6 of the header are read below.
        // outData needs 8 bytes for the same minimum, which covers a copied reply of up to 8
        // bytes.
        if (tr31Data == null || tr31Data.length < 8) {
            return -2;
        }
        if (outData == null || outData.length < 8) {
            return -2;
        }
        DBUtils dbUtils = new DBUtils();
        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
        // A missing database row is accepted only if the inner key store confirms a key at that
        // index. The new row then uses the same value for the index and the real index. If the
        // check fails, the method returns -7001, and no row is added.
        if (keyBean == null) {
            // 如果该主密钥索引没有插入到数据库当中，说明是外部工具注入的主密钥
            Ddi.ddi_innerkey_open();
            int result = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
            Ddi.ddi_innerkey_close();
            if (result != 0) {
                dbUtils.close();
                return -7001;
            }
            LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
            keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
            dbUtils.addKey(keyBean);
        }
        LogUtils.debug("injectTR31WK mKeyIdx {} realmKeyIdx {}", mKeyIdx, keyBean.getmKeyRealIndex());
        // The device slot is computed as mKeyIdx * EACH_WKEY_BLOCK_OF_MKEY plus a per-type offset.
        // For master index 2, a MAC key lands at 2 * EACH_WKEY_BLOCK_OF_MKEY + TAK_INDEX_OFFSET.
        int realIdx = mKeyIdx * PinPadUtils.EACH_WKEY_BLOCK_OF_MKEY;
        WorkKeyTypeEnum wKeyType;
        // Bytes 5 and 6 of a TR-31 header are the ASCII key usage. "P0" gives a PIN key, "D0" a
        // data key, and "M0" to "M8" a MAC key. Any other usage returns -2 after closing the
        // database.
        if (tr31Data[5] == 0x50 && tr31Data[6] == 0x30) { // P0 pin key
            wKeyType = WorkKeyTypeEnum.PINKEY;
        } else if (tr31Data[5] == 0x44 && tr31Data[6] == 0x30) { // D0 des key
            wKeyType = WorkKeyTypeEnum.TDKEY;
        } else if (tr31Data[5] == 0x4D && (tr31Data[6] >= 0x30 && tr31Data[6] <= 0x38)) { // M0 - M8 mac
            wKeyType = WorkKeyTypeEnum.MACKEY;
        } else {
            LogUtils.error("parse work key type error");
            dbUtils.close();
            return -2;
        }
        LogUtils.debug("work key type：{}", wKeyType);
        // The slot is set on keyBean here but saved only after the device accepts the key, so a
        // failed injection leaves the stored row unchanged.
        if (wKeyType == WorkKeyTypeEnum.MACKEY) {
            realIdx += PinPadUtils.TAK_INDEX_OFFSET;
            keyBean.setTakRealIndex(realIdx);
            LogUtils.debug("wKey is tak,idx {}", realIdx);
        } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
            realIdx += PinPadUtils.TPK_INDEX_OFFSET;
            keyBean.setTpkRealIndex(realIdx);
            LogUtils.debug("wKey is tpk,idx {}", realIdx);
        } else {
            realIdx += PinPadUtils.TDK_INDEX_OFFSET;
            keyBean.setTdkRealIndex(realIdx);
            LogUtils.debug("wKey is tdk,idx {}", realIdx);
        }

        LogUtils.debug("realIdx:{}", realIdx);

        int[] devhandle = new int[10];

        // Database access already started, so each early return from here on closes dbUtils first.
        int result = Ddi.ddi_pinpad_opendevice(0, devhandle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", result);
        if (result != 0) {
            dbUtils.close();
            return -7999;
        }

        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);

        int mode = MODE_SECURE_KEY_ENTRY; // 模式

        int cmd = CMD_INJECT_TR31_KEY; // 命令

        byte[] data = new byte[512]; // 发送数据缓冲区

        byte[] tmpResult = new byte[128]; // 返回数据缓冲区

        int[] len = new int[1]; // 返回数据缓冲区长度

        // 拼接数据
        int cnt = 0;

        // The master index is sent as two bytes from a short cast, unlike
        // setPinpadSecureKeyEntryMode, which sends only one low byte.
        byte[] keyIndex = ByteUtils.short2ByteArrayHigh((short) mKeyIdx);

        data[cnt++] = TAG_KEY_INDEX;
        data[cnt++] = 0x00;
        data[cnt++] = 0x02;
        data[cnt++] = keyIndex[0]; // 密钥索引高字节
        data[cnt++] = keyIndex[1]; // 密钥索引低字节


        // Tag 0x0C carries the whole TR-31 block with a two-byte length. With 13 header bytes in
        // total, the 512-byte buffer fits tr31Data of at most 499 bytes. Longer data makes the
        // copy or the writes below throw an index exception.
        int dLen = tr31Data.length;
        byte[] dLenByte = ByteUtils.short2ByteArrayHigh((short) dLen);
        data[cnt++] = 0x0C;
        data[cnt++] = dLenByte[0]; // TR31 密钥数据长度高字节
        data[cnt++] = dLenByte[1]; // TR31 密钥数据长度低字节
        System.arraycopy(tr31Data, 0, data, cnt, dLen);
        cnt += dLen; // 拷贝数据


        // 拼接数据
        byte[] indexByte = ByteUtils.short2ByteArrayHigh((short) realIdx);
        // Tag 0x0D tells the device the target slot, realIdx, computed above.
        data[cnt++] = 0x0D;
        data[cnt++] = 0x00;
        data[cnt++] = 0x02;
        data[cnt++] = indexByte[0]; // 密钥索引高字节
        data[cnt++] = indexByte[1]; // 密钥索引低字节

        LogUtils.debug("the end data:{}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, 0, cnt)));

        // 调用下发命令
        result = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, cnt, data, len, tmpResult);
        LogUtils.debug("ddi_pinpad_deal_cmd result:{}", result);
        // 关闭设备
        Ddi.ddi_pinpad_closedevice(0, devhandle);

        // Injection failure returns -1, not -7999, so callers see a different code than for an
        // open failure.
        if (result != 0) {
            dbUtils.close();
            LogUtils.error("ddi_pinpad_deal_cmd return error");
            return -1;
        }
        dbUtils.addKey(keyBean);
        dbUtils.close();
        LogUtils.debug("KCV len:{}", len[0]);


        // Replies shorter than 7 bytes are copied whole from offset 0. Longer replies have their
        // first 3 bytes skipped. For example, len 7 copies tmpResult[3..6] and returns 4. The
        // return value is always the number of bytes written to outData.
        if (len[0] < 7) {
            System.arraycopy(tmpResult, 0, outData, 0, len[0]);
            return len[0];
        } else {
            System.arraycopy(tmpResult, 3, outData, 0, len[0] - 3);
            return len[0] - 3;
        }
    }


}
