package com.dorvovan.oaf.apiv3.device.pinpad;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import java.util.Arrays;

/**
 * Implementation class for PinPad.
 *
 */
class PinPadImpl2 implements PinPad {

    // Whether the device supports the new key interface
    private boolean mIsSupportNewInterface = false;

    // Algorithm mode: DES, SM4, AES, DUKPT
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;

    // DUKPT algorithm mode: DES, AES
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;

    // Key type generated in DUKPT AES mode
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;

    // The encryption and decryption methods used by the sm4 algorithm and aes algorithm
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;

    // Initial vector used in CBC mode
    private byte[] mIv;

    private PinPadTypeEnum mPinPadTypeEnum;
    private ExternalPinPad mExternalPinPad;

    /**
     * Use a working key to use the DES encryption algorithm.
     * @param mKeyIdx Master key index (0-99)
     * @param wKeyType Working key type enum
     * @param data Data to be encrypted
     * @param dataLen Hint: ECB,CBC encryption input data length must be a multiple of 8/64bit or a multiple of 16byte,
     *                if not, it will be automatically padded with 0x00 and then encrypted.
     * @param calcMode Encrypt or decrypt
     * @return Encrypted/decrypted data
     */
    private byte[] desByWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] data, int dataLen, CalcModeEnum calcMode) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.desByWorkKey(mKeyIdx, wKeyType, data, dataLen, DesKeyModeEnum.KEY_ALL, calcMode);
        }
        try {
            LogUtils.debug("data {}", ByteUtils.byteArray2HexString(data));
            if (data == null || data.length == 0) {
                return null;
            }
            if (dataLen > data.length) {
                return null;
            }
            byte[] fixData = new byte[(dataLen + 7) / 8 * 8];
            System.arraycopy(data, 0, fixData, 0, dataLen);

            // Query data
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
            dbUtils.close();
            if (keyBean == null) {
                return null;
            }

            byte[] desResult = new byte[fixData.length];
            int realIdx;
            if (wKeyType == WorkKeyTypeEnum.MACKEY) {
                realIdx = keyBean.getTakRealIndex();
            } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
                realIdx = keyBean.getTdkRealIndex();
            } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
                realIdx = keyBean.getTpkRealIndex();
            } else {
                realIdx = keyBean.getTekRealIndex();
            }

            LogUtils.debug("realIdx {}", realIdx);
            if (realIdx == -1) {
                return null;
            }

            int error = -1;
            if (!mIsSupportNewInterface) {
                Ddi.ddi_innerkey_open();
                for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                    int byteLen;
                    if (i * 512 + 512 > fixData.length) {
                        byteLen = fixData.length - i * 512;
                    } else {
                        byteLen = 512;
                    }
                    byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);

                    byte[] tmpResult = new byte[byteLen];
                    if (calcMode == CalcModeEnum.ENCRYPT) {
                        error = Ddi.ddi_innerkey_encrypt(1, realIdx, byteLen, tmp, tmpResult);
                    } else {
                        error = Ddi.ddi_innerkey_decrypt(1, realIdx, byteLen, tmp, tmpResult);
                    }
                    if (error != 0) {
                        break;
                    }
                    System.arraycopy(tmpResult, 0, desResult, i * 512, byteLen);
                }
                Ddi.ddi_innerkey_close();

                if (error != 0) {
                    return null;
                }
                return desResult;

            } else {
                Ddi.ddi_innerkey_open();

                switch (mCipherMode) {
                    case ECB:
                        LogUtils.debug("ECB mode");
                        for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                            int byteLen;
                            if (i * 512 + 512 > fixData.length) {
                                byteLen = fixData.length - i * 512;
                            } else {
                                byteLen = 512;
                            }
                            byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);

                            byte[] tmpResult = new byte[byteLen];
                            if (calcMode == CalcModeEnum.ENCRYPT) {
                                error = Ddi.ddi_innerkey_des_encrypt(1, realIdx, 0, null, tmp, byteLen, tmpResult);
                            } else {
                                error = Ddi.ddi_innerkey_des_decrypt(1, realIdx, 0, 0, null, tmp, byteLen, tmpResult);
                            }
                            if (error != 0) {
                                break;
                            }
                            System.arraycopy(tmpResult, 0, desResult, i * 512, byteLen);
                        }

                        break;
                    case CBC:
                        LogUtils.debug("CBC mode, IV:{}", ByteUtils.byteArray2HexString(mIv));
                        byte[] iv = mIv;
                        for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                            int byteLen;
                            if (i * 512 + 512 > fixData.length) {
                                byteLen = fixData.length - i * 512;
                            } else {
                                byteLen = 512;
                            }
                            byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);

                            byte[] tmpResult = new byte[byteLen];
                            if (calcMode == CalcModeEnum.ENCRYPT) {
                                error = Ddi.ddi_innerkey_des_encrypt(1, realIdx, 1, iv, tmp, byteLen, tmpResult);
                            } else {
                                error = Ddi.ddi_innerkey_des_decrypt(1, realIdx, 0, 1, iv, tmp, byteLen, tmpResult);
                            }
                            if (error != 0) {
                                break;
                            }
                            System.arraycopy(tmpResult, 0, desResult, i * 512, byteLen);

                            if (calcMode == CalcModeEnum.ENCRYPT) {
                                iv = Arrays.copyOfRange(tmpResult, byteLen - 8, byteLen);
                            } else {
                                iv = Arrays.copyOfRange(tmp, byteLen - 8, byteLen);
                            }
                        }
                        break;
                    default:
                        break;
                }

                Ddi.ddi_innerkey_close();
                if (error != 0) {
                    return null;
                }
            }

            LogUtils.debug("desResult {}", ByteUtils.byteArray2HexString(desResult));
            return desResult;
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Use a working key to use the SM4 encryption algorithm.
     * @param mKeyIdx Master key index (0-99)
     * @param wKeyType Working key type enum
     * @param data Data to be encrypted/decrypted
     * @param dataLen Hint: ECB,CBC encryption input data length must be a multiple of 16byte (128bit),
     *                if not, it will be automatically padded with 0x00 and then encrypted
     * @param calcMode Encrypt or decrypt
     * @return Encrypted/decrypted data
     */
    private byte[] sm4ByWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] data, int dataLen, CalcModeEnum calcMode) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.sm4ByWorkKey(mKeyIdx, wKeyType, data, dataLen, calcMode);
        }
        if (!mIsSupportNewInterface) {
            //not  support sm4
            return null;
        }
        if (data == null || data.length == 0) {
            return null;
        }
        if (dataLen > data.length) {
            return null;
        }
        byte[] fixData = new byte[(dataLen + 15) / 16 * 16];
        System.arraycopy(data, 0, fixData, 0, dataLen);

        // Query data
        DBUtils dbUtils = new DBUtils();
        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
        dbUtils.close();
        if (keyBean == null) {
            return null;
        }

        byte[] desResult = new byte[fixData.length];
        int realIdx;
        if (wKeyType == WorkKeyTypeEnum.MACKEY) {
            realIdx = keyBean.getTakRealIndex();
        } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
            realIdx = keyBean.getTdkRealIndex();
        } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
            realIdx = keyBean.getTpkRealIndex();
        } else {
            realIdx = keyBean.getTekRealIndex();
        }
        LogUtils.debug("readIdx {}", realIdx);
        if (realIdx == -1) {
            return null;
        }

        int[] len = new int[1];
        int error = -1;
        Ddi.ddi_innerkey_open();
        switch (mCipherMode) {
            case CBC:
                byte[] iv = mIv;
                for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                    int byteLen;
                    if (i * 512 + 512 > fixData.length) {
                        byteLen = fixData.length - i * 512;
                    } else {
                        byteLen = 512;
                    }
                    byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);

                    byte[] tmpResult = new byte[byteLen];
                    if (calcMode == CalcModeEnum.ENCRYPT) {
                        error = Ddi.ddi_innerkey_nes_sm4_encrypt(1, realIdx, (byte) 1, iv, tmp, byteLen, tmpResult, len);
                    } else {
                        error = Ddi.ddi_innerkey_nes_sm4_decrypt(1, realIdx, 0, (byte) 1, iv, tmp, byteLen, tmpResult, len);
                    }
                    if (error != 0) {
                        break;
                    }
                    System.arraycopy(tmpResult, 0, desResult, i * 512, byteLen);
                    // The next IV is the last ciphertext block
                    if (calcMode == CalcModeEnum.ENCRYPT) {
                        iv = Arrays.copyOfRange(tmpResult, byteLen - 16, byteLen);
                    } else {
                        iv = Arrays.copyOfRange(tmp, byteLen - 16, byteLen);
                    }
                }
                break;
            default:
                // Any other mode is processed as ECB
                for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                    int byteLen;
                    if (i * 512 + 512 > fixData.length) {
                        byteLen = fixData.length - i * 512;
                    } else {
                        byteLen = 512;
                    }
                    byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);

                    byte[] tmpResult = new byte[byteLen];
                    if (calcMode == CalcModeEnum.ENCRYPT) {
                        error = Ddi.ddi_innerkey_nes_sm4_encrypt(1, realIdx, (byte) 0, null, tmp, byteLen, tmpResult, len);
                    } else {
                        error = Ddi.ddi_innerkey_nes_sm4_decrypt(1, realIdx, 0, (byte) 0, null, tmp, byteLen, tmpResult, len);
                    }
                    if (error != 0) {
                        break;
                    }
                    System.arraycopy(tmpResult, 0, desResult, i * 512, byteLen);
                }
                break;
        }

        Ddi.ddi_innerkey_close();
        if (error != 0) {
            return null;
        }
        return desResult;
    }

    /**
     * The calculation of MAC, using a specific algorithm mode of master key to calculate.
     *
     * @param mKeyIdx    Master key index (0-99), can store 100 master keys
     * @param macAlgMode The calculation method of MAC
     * @param data       The data to calculate MAC, with the same length constraints as the encryption/decryption method
     * @return byte array containing the calculated MAC
     */
    @Override
    public byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlgMode, byte[] data) {
        byte[] mac = null;
        switch (mAlgMode) {
            case DES:
            case SM4:
            case AES:
                mac = calcMac(mKeyIdx,macAlgMode,DesKeyModeEnum.KEY_ALL,data);
                break;
            case DUKPT:
                mac = calcMac(mKeyIdx,macAlgMode, DukptKeyModeEnum.REQUEST,data);
                break;
            default:
                break;
        }

        return mac;
    }

    /**
     * Calculation of MAC, using master key index and working key index, perform MAC calculation in a specific algorithm mode.
     *
     * @param mKeyIdx    Master key index (0-99)
     * @param macAlgMode Calculation method of MAC
     * @param keyMode Three key modes
     * @param data       Data to be used to calculate MAC, the data length restriction is same as the one used in the encryption/decryption method
     * @return byte array containing the calculated MAC
     */
    @Override
    public byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlgMode, DesKeyModeEnum keyMode, byte[] data) {
        try {
            if (data == null || data.length == 0 || mKeyIdx < 0 || macAlgMode == null) {
                return null;
            }
            LogUtils.debug("getMac mKeyIdx {} dataLength {}", mKeyIdx, data.length);
            switch (macAlgMode) {
                case ECB:
                    switch (mAlgMode) {
                        case DES:
                            return ecb(mKeyIdx, data, keyMode);
                        case SM4:
                            if (!mIsSupportNewInterface) {
                                //not  support sm4
                                return null;
                            }
                            return ecbSm4(mKeyIdx, data);
                        case DUKPT:
                            return calcMac(mKeyIdx,macAlgMode,DukptKeyModeEnum.REQUEST,data);
                        default:
                            break;
                    }
                    break;
                case CBC:
                    switch (mAlgMode) {
                        case DES:
                            return cbc(mKeyIdx, data, keyMode);
                        case SM4:
                            if (!mIsSupportNewInterface) {
                                //not  support sm4
                                return null;
                            }
                            return cbcSm4(mKeyIdx, data);
                        case DUKPT:
                            return calcMac(mKeyIdx,macAlgMode, DukptKeyModeEnum.REQUEST,data);
                        default:
                            break;
                    }
                    break;
                case X919:
                    switch (mAlgMode) {
                        case DES:
                            return x919(mKeyIdx, data);
                        case SM4:
                            LogUtils.debug("SM4 not support x919");
                            return null;
                        case DUKPT:
                            return calcMac(mKeyIdx, macAlgMode,DukptKeyModeEnum.REQUEST, data);
                        default:
                            break;
                    }
                    break;
                case MAC9606:
                    switch (mAlgMode) {
                        case DES:
                            return mac9606(mKeyIdx, data, keyMode);
                        case SM4:
                            return mac9606Sm4(mKeyIdx, data);
                        default:
                            break;
                    }
                    break;
                case AES_CMAC:
                    LogUtils.error("AES_CMAC");
                    byte[] result = new byte[16];
                    int ret = ddi_innerkey_ioctl_calc_mac(MacAlgorithmModeEnum.AES_CMAC, mKeyIdx, WorkKeyTypeEnum.MACKEY, data, result);
                    LogUtils.debug("ddi_innerkey_ioctl_calc_mac cmac ret:{}", ret);
                    if (ret == 0) {
                        return result;
                    }
                default:
                    break;
            }
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The calculation of MAC, using a DUKPT key, perform the MAC calculation in a specific algorithm mode.
     */
    @Override
    public byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlgMode, DukptKeyModeEnum keyMode, byte[] data) {
        if (!mIsSupportNewInterface) {
            return null;
        }
        if (mKeyIdx > 100 || data == null) {
            return null;
        }
        if (mKeyIdx < 0 || macAlgMode == null || keyMode == null) {
            return null;
        }
        int groupIdx = 0;
        int keyIdx = 0;

        if (mKeyIdx < 10) {
            groupIdx = 0;
            keyIdx = mKeyIdx;
        } else {
            groupIdx = 1;
            keyIdx = mKeyIdx - 10;
        }

        int macAlg = 3;
        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
            if (dukptAESGenerateKeyTypeEnum != null) {
                return DukptUtils.dukptCalculateMac(mKeyIdx, keyMode, data, macAlgMode, dukptAESGenerateKeyTypeEnum);
            } else {
                LogUtils.debug("dukptAESGenerateKeyTypeEnum is null");
                return null;
            }
        } else {
            switch (macAlgMode) {
                case ECB:
                    macAlg = 3;
                    break;
                case CBC:
                    macAlg = 4;
                    break;
                case X919:
                    macAlg = 5;
                    break;
                default:
                    macAlg = 3;
                    break;
            }
            int mode = 0;
            switch (keyMode) {
                case REQUEST:
                    mode = 0;
                    break;
                case RESPONSE:
                    mode = 1;
                    break;
                default:
                    mode = 0;
                    break;
            }

            byte[] mac = new byte[8];
            Ddi.ddi_dukpt_open();
            LogUtils.debug("alg {},mode {}", macAlg, mode);
            int result = Ddi.ddi_dukpt_get_mac((byte) groupIdx, keyIdx, macAlg, mode, data, data.length, mac);
            Ddi.ddi_dukpt_close();
            if (result == 0) {
                return mac;
            } else {
                return null;
            }
        }
    }

    /**
     *
     * @param mKeyIdx Master key index (0-99)
     * @param data Data to be encrypted
     * @param dataLen Hint: ECB,CBC encryption input data length must be a multiple of 8/64bit or a multiple of 16byte,
     *                if not, it will be automatically padded with 0x00 and then encrypted.
     * @return Encrypted data
     */
    @Override
    public byte[] encryptByMKey(int mKeyIdx, byte[] data, int dataLen) {
        LogUtils.debug("encryptByMKey mKeyIdx:{} dataLen:{}", mKeyIdx, dataLen);
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.calcByMasterKey(mKeyIdx, data, dataLen, mAlgMode, CalcModeEnum.ENCRYPT);
        }
        switch (mAlgMode) {
            case DES:
                return desByMKey(mKeyIdx, data, dataLen);
            case SM4:
                return sm4ByMKey(mKeyIdx,data,dataLen);
            case AES:
                try {
                    LogUtils.debug("encryptByMKey AES data: {}", ByteUtils.byteArray2HexString(data));
                    if (data == null || data.length == 0) {
                        return null;
                    }
                    if (dataLen > data.length) {
                        return null;
                    }
                    byte[] fixData = new byte[(dataLen + 15) / 16 * 16];
                    System.arraycopy(data, 0, fixData, 0, dataLen);

                    byte[] tmpResult = new byte[fixData.length];

                    if (mIv == null || mIv.length < 16) {
                        mIv = new byte[16];
                        Arrays.fill(mIv, (byte) 0);
                    }

                    Ddi.ddi_innerkey_open();
                    LogUtils.debug("fixData {}", ByteUtils.byteArray2HexString(fixData));
                    int result = Ddi.ddi_innerkey_aes_encrypt(0, mKeyIdx, (byte) mCipherMode.ordinal(), mIv, fixData, fixData.length, tmpResult);
                    LogUtils.debug("ddi_innerkey_aes_encrypt result:{}", result);
                    Ddi.ddi_innerkey_close();
                    if (result == 0) {
                        LogUtils.debug("aesResult {}", ByteUtils.byteArray2HexString(tmpResult));
                        return tmpResult;
                    }
                } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
                    LogUtils.error("encryptByMKey AES error", e);
                }
                break;
            default:
                break;
        }
        return null;
    }
}
