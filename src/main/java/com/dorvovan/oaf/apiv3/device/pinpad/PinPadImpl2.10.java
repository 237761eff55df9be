package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import java.util.Arrays;

/**
 * Pinpad implementation for DUKPT work. Every method takes a logical key index from 0 to 100,
 * split into a group and a slot for the native calls. AES DUKPT goes through N5SDukptUtils or
 * DukptUtils; other modes go to Ddi directly.
 */
class PinPadImpl2 implements PinPad {
    /**
     * While this stays false, every DUKPT method here except dukptDeleteKey returns -1 or null, or
     * does nothing.
     */
    private boolean mIsSupportNewInterface = false;
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    /**
     * Null here means no IV was set. Injection then writes a zeroed IV of the block size into this
     * field.
     */
    private byte[] mIv;
    @Override
    public int dukptCipherKeyInject(int mKeyIdx, int to, WorkKeyTypeEnum kcvMode, DukptKeyTypeEnum type, CalcModeEnum cryp, byte[] key, byte[] ksn) {
        int result;
        if (mKeyIdx < 0 || type == null || to < 0 || key == null || ksn == null || cryp == null) {
            return -2;
        }
        try {
            LogUtils.debug("dukptKeyIdx:{} decKeyIdx:{} DukptKeyTypeEnum:{} keyLen:{}", mKeyIdx, to, type, key.length);
            LogUtils.debug("WorkKeyTypeEnum:{} CalcModeEnum:{} KSN:{}", kcvMode, cryp, ByteUtils.byteArray2HexString(ksn));
            // Only double-length (16) and triple-length (24) keys are accepted. The length byte in
            // tlv04 relies on this limit.
            if (key.length != 16 && key.length != 24) {
                LogUtils.debug("Key length error");
                return -2;
            }
            if (!mIsSupportNewInterface) {
                return -1;
            }
            if (mKeyIdx > 100) {
                return -7002;
            }
            byte[] tlv01 = new byte[4];
            Arrays.fill(tlv01, (byte) 0);
            if (mAlgMode == AlgorithmModeEnum.AES) {
                tlv01[3] = 0x04;
            } else if (mAlgMode == AlgorithmModeEnum.SM4) {
                tlv01[3] = 0x03;
            } else {
                tlv01[3] = 0x00;
            }
            if (mCipherMode == CipherModeEnum.ECB) {
                if (cryp == CalcModeEnum.DECRYPT) {
                    tlv01[0] = (byte) 0x80;
                }
            } else if (mCipherMode == CipherModeEnum.CBC) {
                if (cryp == CalcModeEnum.ENCRYPT) {
                    tlv01[0] = 0x40;
                } else {
                    tlv01[0] = (byte) 0xC0;
                }
            } else {
                LogUtils.debug("CipherModeEnum " + cryp + " is not support");
                return -7999;
            }
            // With kcvMode null, 'to' is passed through unchanged and tlv01[2] stays 0.
            int realIdx = to;
            if (kcvMode != null) {
                tlv01[2] = 1;
                // Maps the logical index to the hardware slot of the chosen work key type. Any
                // type other than MAC, TD or PIN resolves to the TEK slot.
                DBUtils dbUtils = new DBUtils();
                KeyBean keyBean = dbUtils.queryBymKeyIndex(to);
                dbUtils.close();
                if (keyBean == null) {
                    return -7001;
                }
                if (kcvMode == WorkKeyTypeEnum.MACKEY) {
                    realIdx = keyBean.getTakRealIndex();
                } else if (kcvMode == WorkKeyTypeEnum.TDKEY) {
                    realIdx = keyBean.getTdkRealIndex();
                } else if (kcvMode == WorkKeyTypeEnum.PINKEY) {
                    realIdx = keyBean.getTpkRealIndex();
                } else {
                    realIdx = keyBean.getTekRealIndex();
                }
                LogUtils.debug("realIdx {}", realIdx);
                // A stored index of -1 means no key of that type exists under 'to'.
                if (realIdx == -1) {
                    return -7001;
                }
            }
            byte[] tlv02 = ByteUtils.intToBytes2(realIdx);
            // ECB ignores any IV the caller set and overwrites the field with zeros. CBC keeps the
            // IV, but its length must match the block size: 16 for AES and SM4, 8 for DES.
            if (mIv == null || mCipherMode == CipherModeEnum.ECB) {
                if (mAlgMode == AlgorithmModeEnum.AES || mAlgMode == AlgorithmModeEnum.SM4) {
                    mIv = new byte[16];
                } else {
                    mIv = new byte[8];
                }
            } else {
                LogUtils.debug("mIv:{} mIv.length:{}", ByteUtils.byteArray2HexString(mIv), mIv.length);
                if ((mAlgMode == AlgorithmModeEnum.AES || mAlgMode == AlgorithmModeEnum.SM4)&& mIv.length != 16) {
                    return -2;
                } else if (mAlgMode == AlgorithmModeEnum.DES && mIv.length != 8) {
                    return -2;
                }
            }
            // indexes below 10 belong to group 0, the rest to group 1
            int groupIdx, keyIdx;
            // For example, 12 maps to group 1, slot 2, and 100 maps to group 1, slot 90.
            if (mKeyIdx < 10) {
                groupIdx = 0;
                keyIdx = mKeyIdx;
            } else {
                groupIdx = 1;
                keyIdx = mKeyIdx - 10;
            }
            // KSN is cut or left-padded with 0xFF to 10 bytes
            byte[] ksnTemp = new byte[10];
            // For example, an 8-byte KSN becomes FF FF followed by the 8 bytes, and a 12-byte KSN
            // keeps only its first 10 bytes.
            if (ksn.length >= 10) {
                System.arraycopy(ksn, 0, ksnTemp, 0, 10);
            } else {
                Arrays.fill(ksnTemp, (byte) 0xFF);
                System.arraycopy(ksn, 0, ksnTemp, 10 - ksn.length, ksn.length);
            }
            // Layout: type, group, slot, key length, key, KSN length, KSN. That is 31 bytes for a
            // 16-byte key and 39 for a 24-byte key.
            byte[] tlv04 = new byte[1 + 1 + 1 + 1 + key.length + 1 + ksnTemp.length];
            int pos = 0;
            tlv04[pos++] = type == DukptKeyTypeEnum.BDK ? (byte) 0 : (byte) 1;//BDK or IPEK
            tlv04[pos++] = (byte) groupIdx;//group
            tlv04[pos++] = (byte) keyIdx;//index
            tlv04[pos++] = (byte) key.length;
            System.arraycopy(key, 0, tlv04, pos, key.length);
            pos += key.length;
            tlv04[pos++] = (byte) ksnTemp.length;
            System.arraycopy(ksnTemp, 0, tlv04, pos, ksnTemp.length);

            int[] devhandle = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(0, devhandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);
            if (ret != 0) {
                LogUtils.debug("pinpad open device fail");
                return -7999;
            }
            // TLVs: 01 mode flags, 02 decryption key index, 03 IV, 04 DUKPT key block
            byte[] data = new byte[512];
            int i = 0;
            data[i++] = 1;
            data[i++] = 0;
            data[i++] = (byte) tlv01.length;
            System.arraycopy(tlv01, 0, data, i, tlv01.length);
            i += tlv01.length;
            data[i++] = 2;
            data[i++] = 0;
            data[i++] = (byte) tlv02.length;
            System.arraycopy(tlv02, 0, data, i, tlv02.length);
            i += tlv02.length;
            data[i++] = 3;
            data[i++] = 0;
            data[i++] = (byte) mIv.length;
            System.arraycopy(mIv, 0, data, i, mIv.length);
            i += mIv.length;
            data[i++] = 4;
            data[i++] = 0;
            data[i++] = (byte) tlv04.length;
            System.arraycopy(tlv04, 0, data, i, tlv04.length);
            i += tlv04.length;

            LogUtils.debug("DataLen:{} data:{}", i, ByteUtils.byteArray2HexString(data));

            int len[] = new int[1];
            int offset = 1;
            byte[] outData = new byte[128];
            // Only the first i bytes of data are sent. outData and len are not read, so success
            // depends only on ret.
            ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], 15, offset, i, data, len, outData);
            LogUtils.debug("deal cmd ret:{}", ret);

            // The device is closed whether the command succeeded or not.
            Ddi.ddi_pinpad_closedevice(0, devhandle);
            result = ret == 0 ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            result = -1;
        }
        return result ;
    }

    @Override
    public void dukptKsnIncrease(int mKeyIdx) {
        if (mKeyIdx < 0) {
            return;
        }
        try {
            if (!mIsSupportNewInterface) {
                return;
            }
            if (mKeyIdx > 100) {
                return;
            }
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                if (isN5SModel()){
                    N5SDukptUtils.dukptKsnIncrease(mKeyIdx);
                } else {
                    DukptUtils.dukptKsnIncrease(mKeyIdx, dukptAESGenerateKeyTypeEnum);
                }
            }else{
                int groupIdx, keyIdx;
                if (mKeyIdx < 10) {
                    groupIdx = 0;
                    keyIdx = mKeyIdx;
                } else {
                    groupIdx = 1;
                    keyIdx = mKeyIdx - 10;
                }
                Ddi.ddi_dukpt_open();
                Ddi.ddi_dukpt_add_ksncnt(groupIdx, keyIdx, (byte) 1);
                Ddi.ddi_dukpt_close();
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 while the counter is under its limit, -7016 at or past it, and -7001 when no KSN
     * can be read.
     */
    private int checkKsnExceedLimit(int mKeyIdx) {
        byte[] currentKsn = dukptCurrentKsn(mKeyIdx);
        if (currentKsn == null) {
            return -7001;
        }
        LogUtils.debug("checkKsnExceedLimit currentKsn:{}", ByteUtils.byteArray2HexString(currentKsn));
        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
            // The AES counter is KSN bytes 8 to 11, so the KSN needs at least 12 bytes. The DES
            // branch reads bytes 7 to 9 and needs at least 10.
            byte[] transactionCounter = new byte[4];
            System.arraycopy(currentKsn, 8, transactionCounter, 0, 4);
            LogUtils.debug("checkKsnExceedLimit transactionCounter:{}", ByteUtils.byteArray2HexString(transactionCounter));
            // The limit is compared as hex text, which follows numeric order only while both
            // strings have the same length and letter case.
            if (ByteUtils.byteArray2HexString(transactionCounter).compareTo("FFFF0000") >= 0) {
                return -7016;
            }
        } else {
            byte[] transactionCounter = new byte[3];
            System.arraycopy(currentKsn, 7, transactionCounter, 0, 3);
            LogUtils.debug("checkKsnExceedLimit transactionCounter:{}", ByteUtils.byteArray2HexString(transactionCounter));
            if (ByteUtils.byteArray2HexString(transactionCounter).compareTo("1FF800") >= 0) {
                return -7016;
            }
        }
        return 0;
    }

    @Override
    public int dukptKsnIncreaseV2(int mKeyIdx) {
        int result = -1;
        if (mKeyIdx < 0) {
            return -2;
        }
        if (mKeyIdx > 100) {
            return -2;
        }
        try {
            if (!mIsSupportNewInterface) {
                return -1;
            }
            // The limit is checked before advancing, so a KSN already at its limit is never
            // incremented again.
            result = checkKsnExceedLimit(mKeyIdx);
            if (result != 0) {
                return result;
            }
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                if (isN5SModel()) {
                    result = N5SDukptUtils.dukptKsnIncrease(mKeyIdx);
                } else {
                    result = DukptUtils.dukptKsnIncrease(mKeyIdx, dukptAESGenerateKeyTypeEnum);
                }
            } else {
                int groupIdx, keyIdx;
                if (mKeyIdx < 10) {
                    groupIdx = 0;
                    keyIdx = mKeyIdx;
                } else {
                    groupIdx = 1;
                    keyIdx = mKeyIdx - 10;
                }
                Ddi.ddi_dukpt_open();
                result = Ddi.ddi_dukpt_add_ksncnt(groupIdx, keyIdx, (byte) 1);
                Ddi.ddi_dukpt_close();
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            // An exception keeps the last assigned result. That is -1 if it was thrown before any
            // assignment, such as a KSN too short in checkKsnExceedLimit.
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public byte[] dukptCurrentKsn(int mKeyIdx) {
        try {
            LogUtils.debug("dukptCurrentKsn mKeyIdx:{}", mKeyIdx);
            if (mKeyIdx < 0) {
                return null;
            }
            if (!mIsSupportNewInterface) {
                return null;
            }
            if (mKeyIdx > 100) {
                return null;
            }
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                if (isN5SModel()){
                    return N5SDukptUtils.dukptCurrentKsn(mKeyIdx);
                } else {
                    return DukptUtils.dukptCurrentKsn(mKeyIdx, dukptAESGenerateKeyTypeEnum);
                }
            }else{
                int groupIdx, keyIdx;
                if (mKeyIdx < 10) {
                    groupIdx = 0;
                    keyIdx = mKeyIdx;
                } else {
                    groupIdx = 1;
                    keyIdx = mKeyIdx - 10;
                }

                // 24 bytes is the room given to the native call. Only the first ksnLen bytes are
                // returned.
                byte[] ksn = new byte[24];
                int[] ksnLen = new int[1];
                Ddi.ddi_dukpt_open();
                LogUtils.debug("dukptCurrentKsn groupIdx:{} keyIdx:{}", groupIdx, keyIdx);
                int result = Ddi.ddi_dukpt_getksn(groupIdx, keyIdx, ksnLen, ksn);
                LogUtils.debug("dukptCurrentKsn result:{} ksnLen:{}", result, ksnLen[0]);
                Ddi.ddi_dukpt_close();
                if (result == 0) {
                    byte[] data = new byte[ksnLen[0]];
                    System.arraycopy(ksn, 0, data, 0, ksnLen[0]);
                    LogUtils.debug("dukptCurrentKsn ksn:{}", ByteUtils.byteArray2HexString(data));
                    return data;
                } else {
                    return null;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public byte[] dukptEncrypt(int mKeyIdx, DukptKeyModeEnum keyType, byte[] calcData, int calcDataLen) {
        // Defaults to ECB with no IV.
        return dukptEncrypt(mKeyIdx, keyType, calcData, calcDataLen, DesAlgorithmModeEnum.ECB, null);
    }

    @Override
    public byte[] dukptEncrypt(int mKeyIdx, DukptKeyModeEnum keyType, byte[] calcData, int calcDataLen, DesAlgorithmModeEnum desAlgorithmModeEnum, byte[] IV) {
        try {
            if (mKeyIdx < 0 || mKeyIdx > 100) {
                return null;
            }
            if (calcData == null || calcData.length == 0 || calcData.length < calcDataLen) {
                return null;
            }
            if (keyType == null) {
                return null;
            }
            if (desAlgorithmModeEnum == null) {
                return null;
            }
            if (!mIsSupportNewInterface) {
                return null;
            }
            LogUtils.debug("dukptAlgorithmModeEnum:{} dukptAESGenerateKeyTypeEnum:{}", dukptAlgorithmModeEnum, dukptAESGenerateKeyTypeEnum);
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                // AES DUKPT cannot derive keys until the key-generation type has been set, so null
                // is returned without calling native code.
                if (dukptAESGenerateKeyTypeEnum != null) {
                    if (isN5SModel()){
                        return  N5SDukptUtils.dukptEncrypt(mKeyIdx, keyType, calcData, calcDataLen, desAlgorithmModeEnum, IV, dukptAESGenerateKeyTypeEnum);
                    } else {
                        return  DukptUtils.dukptEncrypt(mKeyIdx, keyType, calcData, calcDataLen, desAlgorithmModeEnum, IV, dukptAESGenerateKeyTypeEnum);
                    }
                } else {
                    LogUtils.error("DukptAESGenerateKeyTypeEnum is null");
                    return null;
                }
            }else{
                int groupIdx, keyIdx;
                if (mKeyIdx < 10) {
                    groupIdx = 0;
                    keyIdx = mKeyIdx;
                } else {
                    groupIdx = 1;
                    keyIdx = mKeyIdx - 10;
                }

                // Input is zero-padded to whole 8-byte blocks, and the output has the padded
                // length. For example, 13 bytes become 16.
                byte[] data = new byte[(calcDataLen + 7) / 8 * 8];
                byte[] calcData1 = new byte[(calcDataLen + 7) / 8 * 8];
                System.arraycopy(calcData, 0, calcData1, 0, calcDataLen);

                Ddi.ddi_dukpt_open();
                // ECB sends 0 and any other mode sends 1. REQUEST keys send 0 and any other key
                // mode sends 1.
                byte desFlag = (byte) ((DesAlgorithmModeEnum.ECB.equals(desAlgorithmModeEnum)) ? 0 : 1);//des加密算法
                int keyFlag = (keyType.equals(DukptKeyModeEnum.REQUEST)) ? 0 : 1;//密钥类型
                int result = Ddi.ddi_dukpt_encrypt(groupIdx, keyIdx, desFlag, IV, keyFlag, calcData1, calcData1.length, data);
                LogUtils.debug("ddi_dukpt_encrypt result:{}", result);
                Ddi.ddi_dukpt_close();
                if (result == 0) {
                    return data;
                } else {
                    return null;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int dukptDeleteKey(boolean isAll, int mKeyIdx) {
        try {
            LogUtils.debug("dukptDeleteKey isDeleteAllKey:{} mKeyIdx:{}", isAll, mKeyIdx);
            if (mKeyIdx < 0 || mKeyIdx > 100) {
                return -2;
            }
            int result = DukptUtils.dukptDeleteKey(isAll, mKeyIdx);
            LogUtils.debug("dukptDeleteKey result:{}", result);
            if (result == 0) {
                return 0;
            } else {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("dukptDeleteKey error", e);
            return -1;
        }
    }

    @Override
    public byte[] accountEncrypt(int mKeyIdx, DukptKeyModeEnum keyType, byte[] calcData, int calcDataLen, DesAlgorithmModeEnum desAlgorithmModeEnum, byte[] IV) {
        try {
            if (mKeyIdx < 0 || mKeyIdx > 100) {
                return null;
            }
            if (calcData == null || calcData.length == 0 || calcData.length < calcDataLen) {
                return null;
            }
            if (keyType == null) {
                return null;
            }
            if (desAlgorithmModeEnum == null) {
                return null;
            }
            if (!mIsSupportNewInterface) {
                return null;
            }

            int groupIdx, keyIdx;
            if (mKeyIdx < 10) {
                groupIdx = 0;
                keyIdx = mKeyIdx;
            } else {
                groupIdx = 1;
                keyIdx = mKeyIdx - 10;
            }

            // REQUEST leaves 0x10 clear and ECB leaves 0x01 clear. For example, a non-REQUEST key
            // in a non-ECB mode gives 0x11.
            int mode = 0;
            if (DukptKeyModeEnum.REQUEST.equals(keyType)) {
                mode = mode | 0x00;
            } else {
                mode = mode | 0x10;
            }

            if (DesAlgorithmModeEnum.ECB.equals(desAlgorithmModeEnum)) {
                mode = mode | 0x00;
            } else {
                mode = mode | 0x01;
            }

            // The input is padded to 8-byte blocks, but the output buffer holds only calcDataLen
            // bytes. Only that many come back.
            byte[] data = new byte[calcDataLen];
            byte[] calcData1 = new byte[(calcDataLen + 7) / 8 * 8];
            System.arraycopy(calcData, 0, calcData1, 0, calcDataLen);

            Ddi.ddi_dukpt_open();
            int result = Ddi.ddi_innerkey_account_encrypt(mode, groupIdx, keyIdx, calcData1, calcData1.length, IV, data);
            Ddi.ddi_dukpt_close();

            if (result == 0) {
                return data;
            } else {
                return null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }
}
