package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import java.util.Arrays;

/**
 * PinPad backed by the Ddi inner-key device, with a database mapping master key indexes to real
 * device indexes and work key indexes.
 */
class PinPadImpl2 implements PinPad {

    private ExternalPinPad mExternalPinPad;
    /**
     * Selects the mode-aware Ddi calls (des_encrypt, SM4, key check and delete) over the legacy
     * ddi_innerkey_encrypt.
     */
    private boolean mIsSupportNewInterface = false;

    /**
     * ECB is the default; CBC additionally needs mIv.
     */
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    private PinPadTypeEnum mPinPadTypeEnum;
    /**
     * Initial CBC vector, used only for the first chunk.
     */
    private byte[] mIv;

    private byte[] desByMKey(int mKeyIdx, byte[] src, int len) {
        try {
            if (src == null) {
                return null;
            }
            if (src.length == 0) {
                return null;
            }
            if (len > src.length) {
                return null;
            }
            int flag = 0;
            // Zero-pads the input up to the next multiple of 8 bytes, the DES block size. For
            // example, len 13 gives a 16-byte buffer whose last 3 bytes are 0, and the returned
            // array is that padded length, not len.
            byte[] pSrcTemp = new byte[(len + 7) / 8 * 8];
            System.arraycopy(src, 0, pSrcTemp, 0, len);
            LogUtils.debug("encryptByMKey mKeyIdx {}", mKeyIdx);
            DBUtils db = new DBUtils();
            KeyBean mainKeyBean = db.queryBymKeyIndex(mKeyIdx);
            if (mainKeyBean == null) {
                if (!mIsSupportNewInterface) {
                    db.close();
                    return null;
                } else {
                    // The database has no record but the device may still hold the key. If the
                    // check succeeds, a record with real index equal to mKeyIdx and flag 0 is
                    // inserted, so later lookups find it in the database.
                    Ddi.ddi_innerkey_open();
                    int result = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                    Ddi.ddi_innerkey_close();
                    if (result == 0) {
                        LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                        mainKeyBean = new KeyBean(mKeyIdx, mKeyIdx, flag);
                        db.addKey(mainKeyBean);
                        db.close();
                    } else {
                        return null;
                    }
                }
            }
            // This flag is passed to the device call as its first argument for every chunk.
            boolean isTmsKey = (mainKeyBean.getIsTmsKey() == 1);
            LogUtils.debug("encryptByMKey mKeyRealIdx {}", mainKeyBean.getmKeyRealIndex());

            // data is encrypted in chunks of at most 512 bytes
            byte[] pDest = new byte[pSrcTemp.length];
            int result = -1;
            if (mIsSupportNewInterface) {
                Ddi.ddi_innerkey_open();
                switch (mCipherMode) {
                    case CBC: {
                        byte[] iv = mIv;
                        for (int i = 0; i < (pSrcTemp.length + 511) / 512; i++) {
                            // Every chunk is 512 bytes except the last, which takes the remainder.
                            // For example, 1040 padded bytes give chunks of 512, 512 and 16, so
                            // each chunk stays a multiple of 8.
                            int byteLen = (i * 512 + 512) > pSrcTemp.length ? (pSrcTemp.length - i * 512) : 512;

                            byte[] pSrcData = Arrays.copyOfRange(pSrcTemp, i * 512, i * 512 + byteLen);
                            byte pDestTmp[] = new byte[byteLen];
                            int isTmsKeyFlag = isTmsKey ? 1 : 0;
                            result = Ddi.ddi_innerkey_des_encrypt(isTmsKeyFlag, mainKeyBean.getmKeyRealIndex(), 1, iv, pSrcData, byteLen, pDestTmp);
                            if (result != 0) {
                                // This break leaves only the for loop; the non-zero result then
                                // makes the method return null instead of partial output.
                                break;
                            }
                            System.arraycopy(pDestTmp, 0, pDest, i * 512, byteLen);
                            // The last 8 cipher bytes of this chunk become the IV for the next
                            // one, so the 512-byte split still forms one continuous CBC chain.
                            iv = Arrays.copyOfRange(pDestTmp, byteLen - 8, byteLen);
                        }
                        break;
                    }
                    case ECB:
                    default: {
                        for (int i = 0; i < (pSrcTemp.length + 511) / 512; i++) {
                            int byteLen =
                                    (i * 512 + 512) > pSrcTemp.length ?
                                            (pSrcTemp.length - i * 512)
                                            : 512;
                            byte[] pSrcData = Arrays.copyOfRange(pSrcTemp, i * 512, i * 512 + byteLen);
                            byte pDestTmp[] = new byte[byteLen];
                            int isTmsKeyFlag = isTmsKey ? 1 : 0;
                            result = Ddi.ddi_innerkey_des_encrypt(isTmsKeyFlag, mainKeyBean.getmKeyRealIndex(), 0, null, pSrcData, byteLen, pDestTmp);
                            if (result != 0) {
                                break;
                            }
                            System.arraycopy(pDestTmp, 0, pDest, i * 512, byteLen);
                        }
                        break;
                    }
                }
                Ddi.ddi_innerkey_close();
            } else {
                Ddi.ddi_innerkey_open();
                for (int i = 0; i < (pSrcTemp.length + 511) / 512; i++) {
                    int byteLen = (i * 512 + 512) > pSrcTemp.length ? pSrcTemp.length - i * 512
                            : 512;
                    byte[] pSrcData = Arrays.copyOfRange(pSrcTemp, i * 512, i * 512 + byteLen);
                    byte pDestTmp[] = new byte[byteLen];
                    result = Ddi.ddi_innerkey_encrypt(isTmsKey ? 1 : 0, mainKeyBean.getmKeyRealIndex(), byteLen, pSrcData, pDestTmp);
                    if (result != 0) {
                        break;
                    }
                    System.arraycopy(pDestTmp, 0, pDest, i * 512, byteLen);
                }
                Ddi.ddi_innerkey_close();
            }
            if (result == 0) {
                return pDest;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e1) {
            e1.printStackTrace();
        }
        return null;
    }

    private byte[] sm4ByMKey(int mKeyIdx, byte[] src, int len) {
        try {
            // SM4 is only available through the new interface; without it this always returns
            // null.
            if (!mIsSupportNewInterface) {
                return null;
            }
            if (src == null) {
                return null;
            }
            if (src.length == 0) {
                return null;
            }
            if (len > src.length) {
                return null;
            }
            int flag = 0;
            // SM4 works on 16-byte blocks, so the input is zero-padded to a multiple of 16. For
            // example, len 20 gives 32 bytes.
            byte[] pSrcTemp = new byte[(len + 15) / 16 * 16];
            System.arraycopy(src, 0, pSrcTemp, 0, len);
            LogUtils.debug("encryptByMKey mKeyIdx {}", mKeyIdx);
            DBUtils db = new DBUtils();
            KeyBean mainKeyBean = db.queryBymKeyIndex(mKeyIdx);
            if (mainKeyBean == null) {
                if (!mIsSupportNewInterface) {
                    db.close();
                    return null;
                } else {
                    Ddi.ddi_innerkey_open();
                    int result = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                    LogUtils.debug("ddi_innerkey_ioctl_key_check {}", result);
                    Ddi.ddi_innerkey_close();
                    if (result == 0) {
                        LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                        mainKeyBean = new KeyBean(mKeyIdx, mKeyIdx, flag);
                        db.addKey(mainKeyBean);
                        db.close();
                    } else {
                        return null;
                    }
                }
            }
            LogUtils.debug("encryptByMKey mKeyRealIdx {}", mainKeyBean.getmKeyRealIndex());

            // data is encrypted in chunks of at most 512 bytes
            byte[] pDest = new byte[pSrcTemp.length];
            int result = -1;
            Ddi.ddi_innerkey_open();
            switch (mCipherMode) {
                case CBC: {
                    byte[] iv = mIv;
                    for (int i = 0; i < (pSrcTemp.length + 511) / 512; i++) {
                        int byteLen = (i * 512 + 512) > pSrcTemp.length ? (pSrcTemp.length - i * 512) : 512;

                        byte[] pSrcData = Arrays.copyOfRange(pSrcTemp, i * 512, i * 512 + byteLen);
                        byte pDestTmp[] = new byte[byteLen];
                        int[] outDataLen = new int[1];
                        result = Ddi.ddi_innerkey_nes_sm4_encrypt(0, mainKeyBean.getmKeyRealIndex(), (byte) 1, iv, pSrcData, byteLen, pDestTmp, outDataLen);
                        if (result != 0) {
                            break;
                        }
                        System.arraycopy(pDestTmp, 0, pDest, i * 512, byteLen);
                        // The SM4 block is 16 bytes, so the chaining IV is the last 16 bytes of
                        // this chunk's output.
                        iv = Arrays.copyOfRange(pDestTmp, byteLen - 16, byteLen);
                    }
                    break;
                }
                case ECB: {
                    for (int i = 0; i < (pSrcTemp.length + 511) / 512; i++) {
                        int byteLen =
                                (i * 512 + 512) > pSrcTemp.length ?
                                        (pSrcTemp.length - i * 512)
                                        : 512;
                        byte[] pSrcData = Arrays.copyOfRange(pSrcTemp, i * 512, i * 512 + byteLen);
                        byte pDestTmp[] = new byte[byteLen];
                        int[] outDataLen = new int[1];
                        result = Ddi.ddi_innerkey_nes_sm4_encrypt(0, mainKeyBean.getmKeyRealIndex(), (byte) 0, null, pSrcData, byteLen, pDestTmp, outDataLen);
                        if (result != 0) {
                            break;
                        }
                        System.arraycopy(pDestTmp, 0, pDest, i * 512, byteLen);
                    }
                    break;
                }
                // Any other mode leaves result at -1, so null is returned.
                default:
                    break;
            }
            Ddi.ddi_innerkey_close();
            if (result == 0) {
                return pDest;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e1) {
            e1.printStackTrace();
        }
        return null;
    }


    @Override
    public boolean deleteMKey(int mKeyIdx) {

        if (mKeyIdx < 0) {
            return false;
        }

        try {
            DBUtils db = new DBUtils();
            int delete = db.deleteBymKeyIndex(mKeyIdx);

            // The database record is removed before the device key, whichever interface is used.
            db.close();

            if (mIsSupportNewInterface) {
                Ddi.ddi_innerkey_open();
                int result = Ddi.ddi_innerkey_delete_key(0, mKeyIdx);

                Ddi.ddi_innerkey_close();

                // With the new interface, the result reflects only the device deletion, not
                // whether a database row existed.
                return result == 0;
            }

            // On the legacy path, success means at least one database row was deleted.
            return delete > 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e1) {
            e1.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean deleteWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType){
        if (mKeyIdx < 0 ) {
            return false;
        }
        try {
            DBUtils db = new DBUtils();
            KeyBean keyBean = db.queryBymKeyIndex(mKeyIdx);

            // Work keys can only be deleted through the new interface; otherwise this returns
            // false.
            if (mIsSupportNewInterface) {
                Ddi.ddi_innerkey_open();
                int realIdx = -1;
                if (WorkKeyTypeEnum.MACKEY == wKeyType) {
                    realIdx = keyBean.getTakRealIndex();
                } else if (WorkKeyTypeEnum.TDKEY == wKeyType) {
                    realIdx = keyBean.getTdkRealIndex();
                } else if (WorkKeyTypeEnum.ENCRYPTIONKEY == wKeyType) {
                    realIdx = keyBean.getTekRealIndex();
                } else if (WorkKeyTypeEnum.PINKEY == wKeyType) {
                    realIdx = keyBean.getTpkRealIndex();
                }
                LogUtils.debug("realIdx:{}",realIdx);
                // -1 means wKeyType matched none of the four work key types.
                if (realIdx == -1) {
                    return false;
                }
                // Work keys are addressed with area 1 and their real index, while master keys use
                // area 0 with the master index.
                int result = Ddi.ddi_innerkey_delete_key(1, realIdx);

                db.close();
                Ddi.ddi_innerkey_close();
                return result == 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e1) {
            e1.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isKeyExist(int mKeyIdx) {

        if (mKeyIdx < 0) {
            return false;
        }
        try {
            // An external pin pad is probed by encrypting 16 zero bytes with the master key; any
            // non-null result counts as present.
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                byte[] result = mExternalPinPad.calcByMasterKey(mKeyIdx, new byte[16], 16, AlgorithmModeEnum.DES, CalcModeEnum.ENCRYPT);
                return result == null ? false : true;
            }
            DBUtils db = new DBUtils();
            KeyBean mainKeyBean = db.queryBymKeyIndex(mKeyIdx);
            if (mainKeyBean == null) {
                if (!mIsSupportNewInterface) {
                    db.close();
                    return false;
                } else {
                    Ddi.ddi_innerkey_open();
                    int result = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                    Ddi.ddi_innerkey_close();
                    // This records a key found only on the device, as the encryption paths do, so
                    // the next call answers from the database.
                    if (result == 0) {
                        mainKeyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                        db.addKey(mainKeyBean);
                        db.close();
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e1) {
            e1.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isKeyExist(int mKeyIdx, WorkKeyTypeEnum wKeyType){
        if (mKeyIdx < 0 | wKeyType == null) {
            return false;
        }
        try {
            // The probe for an external pin pad encrypts 16 zero bytes with the work key in
            // KEY_ALL mode.
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                byte[] result = mExternalPinPad.desByWorkKey(mKeyIdx, wKeyType, new byte[16], 16, DesKeyModeEnum.KEY_ALL, CalcModeEnum.ENCRYPT);
                return result == null ? false : true;
            }
            DBUtils db = new DBUtils();
            KeyBean mainKeyBean = db.queryBymKeyIndex(mKeyIdx);
            db.close();
            // Without a master record there are no work key indexes to check, so the device is not
            // queried.
            if (mainKeyBean == null) {
                return false;
            } else {
                Ddi.ddi_innerkey_open();
                int realIdx = -1;
                switch (wKeyType) {
                    case PINKEY: {
                        realIdx = mainKeyBean.getTpkRealIndex();
                        break;
                    }
                    case MACKEY: {
                        realIdx = mainKeyBean.getTakRealIndex();
                        break;
                    }
                    case TDKEY: {
                        realIdx = mainKeyBean.getTdkRealIndex();
                        break;
                    }
                    case ENCRYPTIONKEY: {
                        realIdx = mainKeyBean.getTekRealIndex();
                        break;
                    }
                    default:
                        break;
                }
                LogUtils.debug("realIdx:{}", realIdx);
                if (realIdx == -1) {
                    return false;
                }
                // Area 1 is the work key area, matching the delete call in deleteWKey.
                int result = Ddi.ddi_innerkey_ioctl_key_check(1, realIdx);
                LogUtils.debug("isKeyExist result:{}",result);
                Ddi.ddi_innerkey_close();
                return result != 0 ? false : true;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e1) {
            e1.printStackTrace();
        }
        return false;
    }
}
