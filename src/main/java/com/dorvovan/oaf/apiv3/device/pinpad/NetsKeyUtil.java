/*
 * Builds tag-length-value command buffers for the pinpad and sends each through
 * Ddi.ddi_pinpad_deal_cmd under command mode NETS_MODE, with one operation code per job: writing a
 * key-encryption key, writing a work key under it, writing a GKM or base-seed key, and deriving a
 * session key. Each method opens the pinpad, sends its command and closes the device before
 * returning. Fixed codes mark early failures: -7010 when the device will not open, -7011 when the
 * algorithm setup fails, and -7001 when a referenced key is absent. writeKek and writeWKeyByKek
 * first send an algorithm-type command in its own open/close cycle and then reopen the device for
 * the key write. writeBseedKey, writeGkmKey and generateSessionKey also keep a DBUtils key table
 * in step with the device, adding a row for a key only after the device accepts the command.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;

/**
 * @use Nets 密钥下载及注入接口封装
 */
class NetsKeyUtil {

    /*Nets 密钥写入操作码*/
    private final static int NETS_WRITE_KEK = 0x03;
    /**
     * Passed as the third argument of ddi_pinpad_deal_cmd; 0x04 writes a work key that is
     * decrypted by a key-encryption key already on the device.
     */
    private final static int NETS_WRITE_TWK = 0x04;

    /**
     * Shared by writeBseedKey and writeGkmKey, whose commands differ only in the target index and
     * the key data they carry.
     */
    private final static int NETS_WRITE_GKM_BSEED = 0x05;
    /**
     * Used only by generateSessionKey.
     */
    private final static int NETS_WRITE_SESSION = 0x06;

    /*Nets 指令模式*/
    private final static int NETS_MODE = 3;

    /**
     * Operation code for the command that sets the key algorithm type; it is sent before writeKek
     * and writeWKeyByKek write their keys.
     */
    private static final int NETS_ALGORITHM_TYPE = 1;
    private static final int MODE = 0;


    /**
     * 注入明文主密钥并加密到底层
     * @param  mkeyIdx 待加密存入到底层的主密钥索引，值范围为0~255。
     * @param  mkeyData 待加密存入到底层的主密钥明文数据。
     * @param  mkeyDatdaLen 主密钥数据实际长度
     * @param  decMKeyIdx 用于加解密写入主密钥的实际为密钥索引，值范围为0~255。
     * @param algorithmEnum 加解密算法类型
     * @return 0：成功；负数：失败
     */
    static int writeKek(int mkeyIdx, byte[] mkeyData, int mkeyDatdaLen, int decMKeyIdx, DecryptKeyAlgorithmEnum algorithmEnum) {
        // ddi_pinpad_opendevice fills the handle, and only devHandle[0] is passed on to the
        // command calls.
        int[] devHandle = new int[10];

        int ret = Ddi.ddi_pinpad_opendevice(0, devHandle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);

        // Nothing has been sent yet, so the device is not closed here.
        if (ret != 0) {
            return -7010;
        }

        {
            //修改密钥的加密模式，算法类型固定写0
            byte[] dataParam = new byte[100];
            int datalen = 0;
            // Four-byte TLV: tag 0x01, two-byte length 0x00 0x01, then a single value byte.
            dataParam[0] = 0x01;
            dataParam[1] = 0x00;
            dataParam[2] = 0x01;
            algorithmEnum.ordinal();
            dataParam[3] = 0x00;
            datalen = 4;
            // Only datalen (4) bytes of the 100-byte buffer are sent; the two empty arrays take
            // the reply length and reply data, which are not read.
            ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], NETS_MODE, NETS_ALGORITHM_TYPE, datalen, dataParam, new int[0], new byte[0]);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
        }

        // Closing before ret is checked releases the handle whether the setup succeeded or failed.
        Ddi.ddi_pinpad_closedevice(0, devHandle);

        if (ret != 0) {
            return -7011;
        }

        // The same handle array is reused for a second, separate open/close cycle for the key
        // write.
        ret = Ddi.ddi_pinpad_opendevice(0, devHandle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);

        if (ret != 0) {
            return -7010;
        }
        //对密钥数据加密后写入底层
        byte[] data = new byte[512];
        int indexTemp = 0;
        data[indexTemp++] = 0x02;
        data[indexTemp++] = 0x00;
        data[indexTemp++] = 0x01;
        // Tag 0x02 (length 1) names the key that decrypts the incoming data; the (byte) cast keeps
        // only the low 8 bits, so an index of 256 would be sent as 0.
        data[indexTemp++] = (byte) decMKeyIdx;
        //把原始主密钥的数据写入底层前需要使用 data[3] 指定的主密钥解密
        data[indexTemp++] = 0x04;
        data[indexTemp++] = 0x00;
        data[indexTemp++] = 0x01;
        // Tag 0x04 (length 1) gives the slot the new key is written to.
        data[indexTemp++] = (byte) mkeyIdx;
        //需要加密的主密钥数据data [8] 开始
        data[indexTemp++] = 0x05;
        // Tag 0x05 takes a two-byte length from mkeyDatdaLen. The fixed header is 4 + 4 + 3 = 11
        // bytes, so a 16-byte key gives a command of 27 bytes.
        byte[] lenBytes = ByteUtils.short2ByteArrayHigh((short)mkeyDatdaLen);
        data[indexTemp++] = lenBytes[0];
        data[indexTemp++] = lenBytes[1];
        // mkeyData must hold at least mkeyDatdaLen bytes, and mkeyDatdaLen may be at most 501 (512
        // minus the 11-byte header); otherwise arraycopy throws, and this method does not catch
        // the exception.
        System.arraycopy(mkeyData, 0, data, indexTemp, mkeyDatdaLen);
        indexTemp += mkeyDatdaLen;

        LogUtils.debug("kekLen:{}", indexTemp);

        ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], NETS_MODE, NETS_WRITE_KEK, indexTemp, data, new int[0], new byte[0]);
        LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
        // The close result is only logged and does not change the value returned.
        LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, devHandle));

        // The raw deal_cmd result is returned, so a failed write reports the device's own code
        // instead of one of the fixed codes above.
        return ret;
    }

    /**
     * 根据指定主密钥注入工作密钥
     * @param mkeyIdx 用于加密工作密钥的主密钥，值范围为 0~255。
     * @param workKeyData 待加密存入到底层的工作密钥明文数据。
     * @param workKeyDataLen 工作密钥数据实际长度
     * @param workKeyIdx 待加密存入底层的工作密钥索引，值范围为 0~255。
     * @param algorithmEnum 加解密算法类型
     * @return 返回值0:成功，小于0失败
     */
    static int writeWKeyByKek(int mkeyIdx, byte[] workKeyData,int workKeyDataLen, int workKeyIdx,DecryptKeyAlgorithmEnum algorithmEnum) {
        int[] devHandle = new int[10];

        int ret = Ddi.ddi_pinpad_opendevice(0, devHandle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);

        if (ret != 0) {
            return -7010;
        }
        {
            //修改密钥的加密模式，算法类型固定写0
            byte[] dataParam = new byte[100];
            int datalen = 0;
            dataParam[0] = 0x01;
            dataParam[1] = 0x00;
            dataParam[2] = 0x01;
            algorithmEnum.ordinal();
            dataParam[3] = 0x00;
            datalen = 4;
            ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], NETS_MODE, NETS_ALGORITHM_TYPE, datalen, dataParam, new int[0], new byte[0]);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
            // Unlike writeKek, a failed algorithm command closes the device here and returns -7011
            // at once.
            if (ret != 0) {
                Ddi.ddi_pinpad_closedevice(0, devHandle);
                return -7011;
            }

        }

        LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, devHandle));

        int payloadLen = 0;
        ret = Ddi.ddi_pinpad_opendevice(0, devHandle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);

        if (ret != 0) {
            return -7010;
        }
        byte[] payload = new byte[512];
        int indexTemp = 0;
        payload[indexTemp++] = 0x04;
        payload[indexTemp++] = 0x00;
        payload[indexTemp++] = 0x01;
        // Tag 0x04 here names the key-encryption key that decrypts the work key, while writeKek
        // uses the same tag for its destination slot.
        payload[indexTemp++] = (byte) mkeyIdx;
        //把工作密钥的数据写入底层前需要使用payload[3]指定的主密钥解密
        payload[indexTemp++] = 0x06;
        payload[indexTemp++] = 0x00;
        payload[indexTemp++] = 0x01;
        // Tag 0x06 (length 1) is the destination work-key slot.
        payload[indexTemp++] = (byte) workKeyIdx;
        //需要加密的工作密钥数据payload[8] 开始
        payload[indexTemp++] = 0x07;
        // Tag 0x07 takes a two-byte length from workKeyDataLen. With a 16-byte work key,
        // payloadLen is 11 + 16 = 27.
        byte[] bytes = ByteUtils.short2ByteArrayHigh((short) workKeyDataLen);
        payload[indexTemp++] = bytes[0];
        payload[indexTemp++] = bytes[1];
        System.arraycopy(workKeyData, 0, payload, indexTemp, workKeyDataLen);
        // indexTemp is not advanced past the key data; payloadLen alone holds the number of bytes
        // to send.
        payloadLen = indexTemp + workKeyDataLen;

        LogUtils.debug("kekLen:{}", payloadLen);

        ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], NETS_MODE, NETS_WRITE_TWK, payloadLen, payload, new int[0], new byte[0]);
        LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, devHandle));

        return ret;
    }

    /**
     * 下载基础密钥
     * @param mkeyIndex 用于加密基础密钥的主密钥索引
     * @param baseKeyIndex 写入底层的基础密钥索引
     * @param baseKeyData 待加密存入到底层的基础密钥明文数据
     * @param iv 初始化向量。
     * @return 返回值：0=成功；负数=失败
     */
    static int writeBseedKey(int mkeyIndex, int baseKeyIndex, byte[] baseKeyData, byte[] iv) throws Exception {
        // Declared outside the try so the catch block can close it.
        DBUtils dbUtils = null;
        try {
            // A null or short IV becomes eight zero bytes. A longer IV is kept, but only its first
            // 8 bytes are sent.
            if (iv == null || iv.length < 8) {
                iv = new byte[8];
                Arrays.fill(iv, (byte) 0x00);
            }

            dbUtils = new DBUtils();
            // The stored row's real index, not mkeyIndex itself, goes into tag 0x08 below.
            KeyBean info = dbUtils.queryBymKeyIndex(mkeyIndex);
            if (info == null) {
                Ddi.ddi_innerkey_open();
                // When the table has no row, the inner-key check decides: a non-zero result
                // returns -7001, and zero means the device holds the key, so a row for that index
                // is added before continuing.
                int check = Ddi.ddi_innerkey_ioctl_key_check(0, mkeyIndex);
                Ddi.ddi_innerkey_close();
                if (check != 0) {
                    dbUtils.close();
                    return -7001;
                } else {
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mkeyIndex);
                    info = new KeyBean(mkeyIndex, mkeyIndex, 0);
                    dbUtils.addKey(info);
                }

            }
            int[] devHandle = new int[10];

            int ret = Ddi.ddi_pinpad_opendevice(0, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);

            // Key rows added above stay in the table even when this open fails.
            if (ret != 0) {
                dbUtils.close();
                return -7010;
            }
            // Tags in order are 0x08 (encrypting key's real index), 0x09 (target index), 0x0A
            // (8-byte IV) and 0x0B (two-byte length, then the key). The fixed part is 4 + 4 + 11 +
            // 3 = 22 bytes, so a 16-byte key gives 38.
            byte[] lpDataYIn = new byte[128];
            int indexTemp = 0;
            lpDataYIn[indexTemp++] = 0x08;
            lpDataYIn[indexTemp++] = 0x00;
            lpDataYIn[indexTemp++] = 0x01;
            lpDataYIn[indexTemp++] = (byte) info.getmKeyRealIndex();
            lpDataYIn[indexTemp++] = 0x09;
            lpDataYIn[indexTemp++] = 0x00;
            lpDataYIn[indexTemp++] = 0x01;
            lpDataYIn[indexTemp++] = (byte) baseKeyIndex;
            lpDataYIn[indexTemp++] = 0x0A;
            lpDataYIn[indexTemp++] = 0x00;
            lpDataYIn[indexTemp++] = 0x08;
            System.arraycopy(iv, 0, lpDataYIn, indexTemp, 8);
            indexTemp += 8;
            // The whole array is sent. More than 106 bytes of key data overruns the 128-byte
            // buffer, and a null array throws; the catch below turns either case into -1.
            int baseKKeyLen = baseKeyData.length;
            lpDataYIn[indexTemp++] = 0x0B;
            byte[] bytes = ByteUtils.short2ByteArrayHigh((short)baseKKeyLen);
            lpDataYIn[indexTemp++] = bytes[0];
            lpDataYIn[indexTemp++] = bytes[1];
            System.arraycopy(baseKeyData, 0, lpDataYIn, indexTemp, baseKKeyLen);
            indexTemp += baseKKeyLen;
            LogUtils.debug("writeBseedKey Len:{}", indexTemp);

            ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], NETS_MODE, NETS_WRITE_GKM_BSEED, indexTemp, lpDataYIn, new int[0], new byte[0]);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);

            int val = Ddi.ddi_pinpad_closedevice(0, devHandle);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", val);

            // A row for baseKeyIndex is added only after the device accepts the key, and any
            // non-zero device result becomes -1.
            if (ret == 0) {
                info = new KeyBean(baseKeyIndex, baseKeyIndex, 0);
                dbUtils.addKey(info);
                dbUtils.close();
            } else {
                dbUtils.close();
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            // dbUtils is still null only if the failure came before or inside the DBUtils
            // constructor.
            if (dbUtils != null) {
                dbUtils.close();
            }
            return -1;
        }

        return 0;
    }

    /**
     * 下载GKM密钥
     * @param mkeyIndex 用于加密GKM密钥的主密钥索引
     * @param gkmKeyIndex 写入底层的GKM密钥索引
     * @param gkmKeyData 待加密存入到底层的GKM密钥明文数据
     * @param iv 初始化向量。
     * @return 返回值：0=成功；负数=失败
     */
    static int writeGkmKey(int mkeyIndex, int gkmKeyIndex, byte[] gkmKeyData, byte[] iv) throws Exception {
        // The steps match writeBseedKey, including opcode 0x05 and the same tag layout; only the
        // target index in tag 0x09 and the key bytes differ.
        DBUtils dbUtils = null;
        try {
            if (iv == null || iv.length < 8) {
                iv = new byte[8];
                Arrays.fill(iv, (byte) 0x00);
            }
            dbUtils = new DBUtils();

            KeyBean info = dbUtils.queryBymKeyIndex(mkeyIndex);
            if (info == null) {
                //查找底层对应索引的主密钥，若存在，插入数据库；若不存在，返回失败
                Ddi.ddi_innerkey_open();
                int check = Ddi.ddi_innerkey_ioctl_key_check(0, mkeyIndex);
                Ddi.ddi_innerkey_close();
                if (check != 0) {
                    dbUtils.close();
                    return -7001;
                } else {
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mkeyIndex);
                    info = new KeyBean(mkeyIndex, mkeyIndex, 0);
                    dbUtils.addKey(info);
                }
            }


            int[] devHandle = new int[10];

            int ret = Ddi.ddi_pinpad_opendevice(0, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);

            if (ret != 0) {
                dbUtils.close();
                return -7010;
            }
            byte[] lpDataYIn = new byte[128];
            int indexTemp = 0;
            lpDataYIn[indexTemp++] = 0x08;
            lpDataYIn[indexTemp++] = 0x00;
            lpDataYIn[indexTemp++] = 0x01;
            //指定的主密钥解密 底层的 realIndex
            lpDataYIn[indexTemp++] = (byte) info.getmKeyRealIndex();

            //把 GKM 密钥的数据写入底层前 需要使用 data[3] 指定的主密钥解密

            lpDataYIn[indexTemp++] = 0x09;
            lpDataYIn[indexTemp++] = 0x00;
            lpDataYIn[indexTemp++] = 0x01;
            lpDataYIn[indexTemp++] = (byte) gkmKeyIndex;

            lpDataYIn[indexTemp++] = 0x0A;
            lpDataYIn[indexTemp++] = 0x00;
            lpDataYIn[indexTemp++] = 0x08;
            System.arraycopy(iv, 0, lpDataYIn, indexTemp, 8);
            indexTemp += 8;

            // As in writeBseedKey, key data longer than 106 bytes or a null array ends in the
            // catch and returns -1.
            int gkmKeyLen = gkmKeyData.length;
            lpDataYIn[indexTemp++] = 0x0B;
            byte[] bytes = ByteUtils.short2ByteArrayHigh((short)gkmKeyLen);
            lpDataYIn[indexTemp++] = bytes[0];
            lpDataYIn[indexTemp++] = bytes[1];
            System.arraycopy(gkmKeyData, 0, lpDataYIn, indexTemp, gkmKeyLen);
            indexTemp += gkmKeyLen;

            LogUtils.debug("writeGkmKey Len:{}", indexTemp);

            ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], NETS_MODE, NETS_WRITE_GKM_BSEED, indexTemp, lpDataYIn, new int[0], new byte[0]);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);

            int val = Ddi.ddi_pinpad_closedevice(0, devHandle);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", val);

            // The GKM slot is added to the table only once the device has accepted the key.
            if (ret == 0) {
                info = new KeyBean(gkmKeyIndex, gkmKeyIndex, 0);
                dbUtils.addKey(info);
                dbUtils.close();
            } else {
                dbUtils.close();
                return -1;
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            if (dbUtils != null) {
                dbUtils.close();
            }
            return -1;
        }

        return 0;
    }

    /**
     * Asks the device to derive a session key from a GKM key and a base-seed key, and stores the
     * resulting slot on the target index's table row. Returns 0 on success, -7001 if either source
     * key is absent, -7010 if the pinpad will not open, and -1 otherwise.
     */
    static int generateSessionKey(int gkmKeyIndex, int bseedKeyIndex, byte[] csn, byte[] can, byte[] trnCrn, byte[] iv, WorkKeyTypeEnum keyType, int targetSessionKeyIdx,CipherModeEnum cipherModeEnum,CalcModeEnum calcModeEnum) {
        DBUtils dbUtils = null;
        try {
            // Same IV rule as the write methods: null or shorter than 8 bytes becomes eight zero
            // bytes.
            if (iv == null || iv.length < 8) {
                iv = new byte[8];
                Arrays.fill(iv,(byte)0);
            }
            dbUtils = new DBUtils();

            //校验GKM密钥
            KeyBean gkmKeyKeyBean = dbUtils.queryBymKeyIndex(gkmKeyIndex);
            //查找底层对应索引的主密钥，若存在，插入数据库；若不存在，返回失败
            if (gkmKeyKeyBean == null) {
                // Same lookup-then-device check as the write methods; a GKM key that is absent
                // from both the table and the device returns -7001.
                Ddi.ddi_innerkey_open();
                int check = Ddi.ddi_innerkey_ioctl_key_check(0, gkmKeyIndex);
                Ddi.ddi_innerkey_close();
                if (check != 0) {
                    dbUtils.close();
                    return -7001;
                } else {
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", gkmKeyIndex);
                    gkmKeyKeyBean = new KeyBean(gkmKeyIndex, gkmKeyIndex, 0);
                    dbUtils.addKey(gkmKeyKeyBean);
                }
            }
            LogUtils.debug("generateSessionKey gkmKeyIndex {} realmKeyIdx {}", gkmKeyIndex,gkmKeyKeyBean.getmKeyRealIndex());

            //校验基础密钥
            KeyBean bsedKeyKeyBean = dbUtils.queryBymKeyIndex(bseedKeyIndex);
            // The base-seed key gets the same check, with the same -7001 result.
            if (bsedKeyKeyBean == null) {
                Ddi.ddi_innerkey_open();
                int check = Ddi.ddi_innerkey_ioctl_key_check(0, bseedKeyIndex);
                Ddi.ddi_innerkey_close();
                if (check != 0) {
                    dbUtils.close();
                    return -7001;
                } else {
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", bseedKeyIndex);
                    bsedKeyKeyBean = new KeyBean(bseedKeyIndex, bseedKeyIndex, 0);
                    dbUtils.addKey(bsedKeyKeyBean);
                }
            }
            LogUtils.debug("generateSessionKey bseedKeyIndex {} realmKeyIdx {}", bseedKeyIndex,bsedKeyKeyBean.getmKeyRealIndex());
            //判断目标密钥是否存在
            KeyBean sessionKeyBean = dbUtils.queryBymKeyIndex(targetSessionKeyIdx);
            // A row for the target index is created on first use, before the device command runs.
            if (sessionKeyBean == null) {
                sessionKeyBean = new KeyBean(targetSessionKeyIdx, targetSessionKeyIdx, 0);
                dbUtils.addKey(sessionKeyBean);
            }
            LogUtils.debug("generateSessionKey sessionKeyIndex {} realmKeyIdx {}", targetSessionKeyIdx,sessionKeyBean.getmKeyRealIndex());

            // Each session index owns four consecutive device slots: MACKEY at +0, PINKEY at +1,
            // TDKEY at +2, and any other type at +3. For example, target 5 with PINKEY gives slot
            // 21. The slot is sent as one byte in tag 0x0E, so targets above 63 wrap past 255.
            int index = targetSessionKeyIdx * 4;
            if (keyType == WorkKeyTypeEnum.MACKEY) {
                index += 0;
                // The chosen slot is stored on the bean's matching field, and the bean is written
                // back by addKey only after the device succeeds.
                sessionKeyBean.setTakRealIndex(index);
                LogUtils.debug("wKey is tak,idx {}", index);
            } else if (keyType == WorkKeyTypeEnum.PINKEY) {
                index += 1;
                sessionKeyBean.setTpkRealIndex(index);
                LogUtils.debug("wKey is tpk,idx {}", index);
            } else if (keyType == WorkKeyTypeEnum.TDKEY) {
                index += 2;
                sessionKeyBean.setTdkRealIndex(index);
                LogUtils.debug("wKey is tdk,idx {}", index);
            } else {
                index += 3;
                sessionKeyBean.setTekRealIndex(index);
                LogUtils.debug("wKey is tek,idx {}", index);
            }

            int cipherModeCode = 0;
            // Device codes are ECB 0, CBC 1 and OWF2 2, and any other constant keeps 0. A null
            // enum throws in the switch and ends as -1 through the catch.
            switch (cipherModeEnum){
                case ECB:
                    cipherModeCode = 0;
                    break;
                case CBC:
                    cipherModeCode = 1;
                    break;
                case OWF2:
                    cipherModeCode = 2;
                    break;
            }

            int calcModeCode = 0;
            // DECRYPT maps to 0, ENCRYPT to 1, and anything else to 0.
            switch (calcModeEnum){
                case DECRYPT:
                    calcModeCode = 0;
                    break;
                case ENCRYPT:
                    calcModeCode = 1;
                    break;
                default:
                    break;
            }

            int[] devHandle = new int[10];

            int ret = Ddi.ddi_pinpad_opendevice(0, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);

            if (ret != 0) {
                dbUtils.close();
                return -7010;
            }
            // Each command here is exactly 69 bytes: three one-byte TLVs (12), the IV TLV (11),
            // two 16-byte TLVs (19 each) and two one-byte mode TLVs (8).
            byte[] lpDataYIn = new byte[128];
            int indexTemp = 0;
            lpDataYIn[indexTemp++] = 0x0C;
            lpDataYIn[indexTemp++] = 0x00;
            lpDataYIn[indexTemp++] = 0x01;
            lpDataYIn[indexTemp++] = (byte) gkmKeyIndex; //这里为 非 realindex
            lpDataYIn[indexTemp++] = 0x0D;
            lpDataYIn[indexTemp++] = 0x00;
            lpDataYIn[indexTemp++] = 0x01;
            lpDataYIn[indexTemp++] = (byte) bseedKeyIndex; //这里为 非 realindex

            lpDataYIn[indexTemp++] = 0x0E;
            lpDataYIn[indexTemp++] = 0x00;
            lpDataYIn[indexTemp++] = 0x01;
            lpDataYIn[indexTemp++] = (byte) index;

            lpDataYIn[indexTemp++] = 0x0A;
            lpDataYIn[indexTemp++] = 0x00;
            lpDataYIn[indexTemp++] = 0x08;
            System.arraycopy(iv, 0, lpDataYIn, indexTemp, 8);
            indexTemp += 8;

            // The bytes 0x0F, 0x00, 0x10 form tag 0x0F with a 16-byte length, and its value is csn
            // followed by can.
            lpDataYIn[indexTemp++] = 0x0F;
            lpDataYIn[indexTemp++] = 0x00;

            lpDataYIn[indexTemp++] = 0x10;
            // csn and can must each have at least 8 bytes and trnCrn at least 16. Longer arrays
            // are cut, and shorter or null ones throw and return -1.
            System.arraycopy(csn, 0, lpDataYIn, indexTemp, 8);
            System.arraycopy(can, 0, lpDataYIn, indexTemp + 8, 8);

            indexTemp += 16;
            lpDataYIn[indexTemp++] = 0x10;
            lpDataYIn[indexTemp++] = 0x00;
            lpDataYIn[indexTemp++] = 0x10;
            // Tag 0x10, which has a 16-byte length, carries trnCrn.
            System.arraycopy(trnCrn, 0, lpDataYIn, indexTemp, 16);
            indexTemp += 16;
            lpDataYIn[indexTemp++] = 0x11;
            lpDataYIn[indexTemp++] = 0x00;
            lpDataYIn[indexTemp++] = 0x01;
            // Tag 0x11 carries the cipher-mode code, and tag 0x12 below carries the
            // calculation-mode code.
            lpDataYIn[indexTemp++] = (byte) cipherModeCode;

            lpDataYIn[indexTemp++] = 0x12;
            lpDataYIn[indexTemp++] = 0x00;
            lpDataYIn[indexTemp++] = 0x01;
            lpDataYIn[indexTemp++] = (byte) calcModeCode;
            LogUtils.debug("generateSessionKey Len:{} data:{}", indexTemp, ByteUtils.byteArray2HexString(Arrays.copyOf(lpDataYIn, indexTemp)));

            ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], NETS_MODE, NETS_WRITE_SESSION, indexTemp, lpDataYIn, new int[0], new byte[0]);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, devHandle));

            // addKey is called again with the bean, which now carries the slot set above.
            if (ret == 0) {
                dbUtils.addKey(sessionKeyBean);
                dbUtils.close();
            } else {
                dbUtils.close();
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            if (dbUtils != null) {
                dbUtils.close();
            }
            return -1;
        }

        return 0;
    }

}
