package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrHkey;
import java.util.Arrays;

class PinPadImpl2 implements PinPad {
    private ExternalPinPad mExternalPinPad;
    private boolean mIsSupportNewInterface = false;//是否支持新流程
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES; //加解密算法
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB; //加解密模式
    private PinPadTypeEnum mPinPadTypeEnum;
    private byte[] mIv;

    /**
     * 下载工作密钥
     *
     * @param mKeyIdx 主密钥索引
     * @param wKeyType 工作密钥类型{@link WorkKeyTypeEnum#PINKEY} {@link WorkKeyTypeEnum#MACKEY} {@link WorkKeyTypeEnum#TDKEY} {@link WorkKeyTypeEnum#TEKEY}
     * @param keyData 工作密钥数据
     * @return =0 成功;
     */
    @Override
    public int writeWKey(final int mKeyIdx, final WorkKeyTypeEnum wKeyType, final byte[] keyData, final int keyDataLen) {
        //判断参数是否合法
        try {
            if (keyData == null || keyData.length <= 0 || mKeyIdx < 0) {
                return -2;
            }
            // The key length must be a nonzero multiple of 8 that fits in keyData. For example, 16
            // is accepted, while 12 or 4 gives -7008.
            if (keyDataLen < 8 || keyDataLen % 8 > 0 || keyDataLen > keyData.length) {
                return -7008;
            }
            if (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return -7002;
            }
            LogUtils.debug("writeWKey keyDataLen {},keyType {}", keyDataLen, wKeyType);

            // The external pinpad gets a copy of only the first keyDataLen bytes.
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                //外置PinPad处理
                int result = mExternalPinPad.writeWorkKey(mKeyIdx, wKeyType, Arrays.copyOf(keyData, keyDataLen), mAlgMode);
                LogUtils.debug("writeWorkKey mKeyIdx = {}; result = {} ", mKeyIdx, result);
                return result;

            } else {
                //内置PinPad处理
                DBUtils dbUtils = new DBUtils();
                //转换成真实的主密钥索引
                KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                // With no database record, the old flow fails at once. The new flow asks the
                // device whether the master key still exists and, if it does, records it.
                if (keyBean == null) {
                    if (!mIsSupportNewInterface) {
                        //这里表示密码服务的就是数据库，底层繁盛了变化找不到返回错误
                        dbUtils.close();
                        return -7001; //找不到主密钥
                    }
                    //判断底层是否还存在这个索引的主密钥
                    Ddi.ddi_innerkey_open();
                    int result = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                    Ddi.ddi_innerkey_close();
                    if (result != 0) {
                        dbUtils.close();
                        return -7001; //找不到主密钥
                    }
                    LogUtils.debug("\u5e95\u5c42\u5b58\u5728\u7d22\u5f15\u4e3a{}\u7684\u4e3b\u5bc6\u94a5\uff0c\u63d2\u5165\u6570\u636e\u5e93", mKeyIdx);
                    // The record uses the caller's index as the device index too.
                    keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0); //底层索引与上层索引保持一致
                    dbUtils.addKey(keyBean);
                }
                LogUtils.debug("writeWKey mKeyIdx {} realmKeyIdx {}", mKeyIdx,
                        keyBean.getmKeyRealIndex());
                // The old flow decrypts the work key under the master key here, then injects it.
                // The new flow hands both to a single native call.
                if (!mIsSupportNewInterface) {
                    //旧流程不支持国密
                    if (mAlgMode == AlgorithmModeEnum.SM4) {
                        // SM4 is refused before the device is opened.
                        return -1;
                    }
                    byte[] tmp = new byte[keyDataLen];
                    Ddi.ddi_innerkey_open();
                    int result = Ddi.ddi_innerkey_decrypt(
                            keyBean.getIsTmsKey() == 1 ? 1 : 0,
                            keyBean.getmKeyRealIndex(),
                            keyDataLen, keyData, tmp);
                    if (result == 0) {
                        // An 8-byte key is single length and passes 0. Any longer multiple of 8
                        // passes 1.
                        int keyLength = keyDataLen == 8 ? 0 : 1;
                        int realIdx = PinPadUtils.getRealIndex(1, keyLength, mKeyIdx * 4);
                        //插入数据库，并且把密钥用主密钥解密下载至底层
                        if (wKeyType == WorkKeyTypeEnum.MACKEY) {
                            // Each master key owns four work key slots: MAC at offset 0, PIN at 1,
                            // TD at 2, and every other type at 3. The same layout is used in the
                            // new flow and in writeWKeyByKek.
                            realIdx = realIdx + 0;
                            keyBean.setTakRealIndex(realIdx);
                            LogUtils.debug("wKey is tak,idx {}", realIdx);
                        } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
                            realIdx = realIdx + 1;
                            keyBean.setTpkRealIndex(realIdx);
                            LogUtils.debug("wKey is tpk,idx {}", realIdx);
                        } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
                            realIdx = realIdx + 2;
                            keyBean.setTdkRealIndex(realIdx);
                            LogUtils.debug("wKey is tdk,idx {}", realIdx);
                        } else {
                            realIdx = realIdx + 3;
                            keyBean.setTekRealIndex(realIdx);
                            LogUtils.debug("wKey is tek,idx {}", realIdx);
                        }
                        LogUtils.debug("loadWKey realwKeyIdx {}", realIdx);

                        // TMS master keys inject the decrypted bytes in tmp. The other branch
                        // passes only the slot index.
                        if (keyBean.getIsTmsKey() == 1) {
                            result = Ddi.ddi_innerkey_inject(1, realIdx, tmp);
                        } else {
                            result = Ddi.ddi_innerkey_ioctl_tkey_inject(1, realIdx);
                        }

                        // The database is updated only after a successful inject, so a stored work
                        // key index always refers to a slot that was written.
                        if (result == 0) {
                            dbUtils.addKey(keyBean);
                        }
                    }
                    // The device is closed whatever the decrypt or inject result was.
                    Ddi.ddi_innerkey_close();
                    dbUtils.close();
                    // Every nonzero native code is reported as -1.
                    if (result == 0) {
                        return 0;
                    } else {
                        return -1;
                    }
                } else {
                    //进行新的流程调用新接口
                    Ddi.ddi_innerkey_open();
                    // In the new flow the slot base is just mKeyIdx * 4, with no getRealIndex. For
                    // example, master index 3 puts the PIN key at 13.
                    int realIdx = mKeyIdx * 4;
                    int result;
                    if (wKeyType == WorkKeyTypeEnum.MACKEY) {
                        realIdx = realIdx + 0;
                        keyBean.setTakRealIndex(realIdx);
                        LogUtils.debug("wKey is tak,idx {}", realIdx);
                    } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
                        realIdx = realIdx + 1;
                        keyBean.setTpkRealIndex(realIdx);
                        LogUtils.debug("wKey is tpk,idx {}", realIdx);
                    } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
                        realIdx = realIdx + 2;
                        keyBean.setTdkRealIndex(realIdx);
                        LogUtils.debug("wKey is tdk,idx {}", realIdx);
                    } else {
                        realIdx = realIdx + 3;
                        keyBean.setTekRealIndex(realIdx);
                        LogUtils.debug("wKey is tek,idx {}", realIdx);
                    }
                    // This 16-byte buffer receives the check value from the native call and is
                    // logged before and after it.
                    byte[] checkValue = new byte[16];
                    LogUtils.debug("ddi_innerkey_update_wk getCipherValue(mCipherMode):{}", getCipherValue(mCipherMode));
                    LogUtils.debug("ddi_innerkey_update_wk mCipherMode:{}", mCipherMode);
                    LogUtils.debug("ddi_innerkey_update_wk IV length:{}", mIv == null ? 0 : mIv.length);
                    LogUtils.debug("ddi_innerkey_update_wk checkValue:{}", ByteUtils.byteArray2HexString(checkValue));
                    LogUtils.debug("ddi_innerkey_update_wk checkValue.length:{}", checkValue.length);
                    LogUtils.debug("ddi_innerkey_update_wk mAlgMode:{}", mAlgMode);
                    LogUtils.debug("ddi_innerkey_update_wk getAlgrithmValue:{}", getAlgrithmValue(mAlgMode, keyDataLen));
                    result = Ddi.ddi_innerkey_update_wk(
                            getAlgrithmValue(mAlgMode, keyDataLen),
                            keyBean.getmKeyRealIndex(),
                            realIdx,
                            getCipherValue(mCipherMode),
                            mIv,
                            keyData,
                            keyDataLen,
                            checkValue,
                            checkValue.length);
                    LogUtils.debug("ddi_innerkey_update_wk result:{}", result);
                    LogUtils.debug("checkValue:{}", ByteUtils.byteArray2HexString(checkValue));

                    Ddi.ddi_innerkey_close();
                    if (result == 0) {
                        // The slot index is saved only when the device write succeeded.
                        dbUtils.addKey(keyBean);
                        dbUtils.close();
                        return 0;
                    } else {
                        dbUtils.close();
                        return -1;
                    }
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * 通过KEK 下载工作密钥
     *
     * @param kekIdx KEK 密钥索引
     * @param keyData 工作密钥数据
     * @param keyDataLen 下载密钥数据长度
     * @param tmkIndex TMK 索引
     * @param wKeyType 工作密钥类型{@link WorkKeyTypeEnum#PINKEY} {@link WorkKeyTypeEnum#MACKEY} {@link WorkKeyTypeEnum#TDKEY} {@link WorkKeyTypeEnum#TEKEY}
     * @param algorithmEnum 解密算法
     * @return =0成功;
     */
    @Override
    public int writeWKeyByKek(int kekIdx, byte[] keyData, int keyDataLen, int tmkIndex,
                              final WorkKeyTypeEnum wKeyType, DecryptKeyAlgorithmEnum algorithmEnum) {
        //判断参数是否合法
        try {
            if (keyData == null || keyData.length <= 0 || tmkIndex < 0 || kekIdx < 0) {
                return -2;
            }
            if (keyDataLen < 8 || keyDataLen % 8 > 0 || keyDataLen > keyData.length) {
                return -7008;
            }

            // The KEK and the TMK must use different indexes.
            if (tmkIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || kekIdx == tmkIndex) {
                return -7002;
            }
            //内置PinPad处理
            LogUtils.debug("writeWKeyByKek, kekIdx:{} keyDataLen:{} tmkIndex:{} keyType:{} algorithmEnum:{}",
                    kekIdx, keyDataLen, tmkIndex, wKeyType, algorithmEnum);
            DBUtils dbUtils = new DBUtils();
            //转换成真实的主密钥索引
            KeyBean keyBean = dbUtils.queryBymKeyIndex(tmkIndex);
            if (keyBean == null) {
                if (!mIsSupportNewInterface) {
                    //这里表示密码服务的就是数据库，底层繁盛了变化找不到返回错误
                    dbUtils.close();
                    return -7001; //找不到主密钥
                }
                //判断底层是否还存在这个索引的主密钥
                Ddi.ddi_innerkey_open();
                int result = Ddi.ddi_innerkey_ioctl_key_check(0, tmkIndex);
                Ddi.ddi_innerkey_close();
                if (result != 0) {
                    dbUtils.close();
                    return -7001; //找不到主密钥
                }
                LogUtils.debug("\u5e95\u5c42\u5b58\u5728\u7d22\u5f15\u4e3a{}\u7684\u4e3b\u5bc6\u94a5\uff0c\u63d2\u5165\u6570\u636e\u5e93", tmkIndex);
                keyBean = new KeyBean(tmkIndex, tmkIndex, 0); //底层索引与上层索引保持一致
                dbUtils.addKey(keyBean);
            }
            LogUtils.debug("writeWKey mKeyIdx {} realmKeyIdx {}", tmkIndex,
                    keyBean.getmKeyRealIndex());
            // KEK download exists only in the new flow. The database record may already have been
            // added above before this refusal.
            if (!mIsSupportNewInterface) {
                LogUtils.error("\u4e0d\u652f\u6301\u65b0\u63a5\u53e3");
                return -1;
            }

            //使用NetsKeyUtil对接底层NETS算法下载工作密钥密钥
            int realIdx = tmkIndex * 4;
            if (wKeyType == WorkKeyTypeEnum.MACKEY) {
                realIdx = realIdx + 0;
                keyBean.setTakRealIndex(realIdx);
                LogUtils.debug("wKey is tak,idx {}", realIdx);
            } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
                realIdx = realIdx + 1;
                keyBean.setTpkRealIndex(realIdx);
                LogUtils.debug("wKey is tpk,idx {}", realIdx);
            } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
                realIdx = realIdx + 2;
                keyBean.setTdkRealIndex(realIdx);
                LogUtils.debug("wKey is tdk,idx {}", realIdx);
            } else {
                realIdx = realIdx + 3;
                keyBean.setTekRealIndex(realIdx);
                LogUtils.debug("wKey is tek,idx {}", realIdx);
            }

            // Writes into the slot computed above. The record is saved only on success.
            int result = NetsKeyUtil.writeWKeyByKek(kekIdx, keyData, keyDataLen, realIdx, algorithmEnum);
            if (result == 0) {
                dbUtils.addKey(keyBean);
                dbUtils.close();
                return 0;
            } else {
                dbUtils.close();
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * 计算工作密钥的KCV
     *
     * @param mKeyIdx 主密钥索引
     * @param wKeyType 工作密钥类型{@link WorkKeyTypeEnum#PINKEY} {@link WorkKeyTypeEnum#MACKEY} {@link WorkKeyTypeEnum#TDKEY} {@link WorkKeyTypeEnum#TEKEY}
     * @return null 失败; 其它 成功，为16个字节0x00加密结果的前4个字节
     */
    @Override
    public byte[] calcWKeyKCV(int mKeyIdx, WorkKeyTypeEnum wKeyType) {
        if (mKeyIdx < 0 || wKeyType == null) {
            return null;
        }
        try {
            if (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return null;
            }
            // The KCV is the first 4 bytes of 16 zero bytes encrypted with the work key. Because
            // it goes through calcByWKey, the current algorithm mode decides the cipher.
            byte[] tmp = new byte[16];
            byte[] tmp1 = calcByWKey(mKeyIdx, wKeyType, tmp, tmp.length, CalcModeEnum.ENCRYPT);

            if (tmp1 != null) {
                return Arrays.copyOfRange(tmp1, 0, 4);
            }
            return null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * 工作密钥的加解密运算
     *
     * @param mKeyIdx 主密钥索引
     * @param wKeyType 工作密钥类型{@link WorkKeyTypeEnum#PINKEY} {@link WorkKeyTypeEnum#MACKEY} {@link WorkKeyTypeEnum#TDKEY} {@link WorkKeyTypeEnum#TEKEY}
     * @param data 源数据
     * @param dataLen 计算数据长度
     * @param desMode 计算模式{@link CalcModeEnum#DECRYPT} {@link CalcModeEnum#ENCRYPT}
     * @return 处理后的数据
     */
    @Override
    public byte[] calcByWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] data,
                             int dataLen, CalcModeEnum desMode) {
        LogUtils.debug("algMode {}", mAlgMode);
        // Dispatches on the algorithm mode set on this instance. Any mode other than DES, SM4 or
        // AES gives null.
        switch (mAlgMode) {
            case DES:
                return desByWKey(mKeyIdx, wKeyType, data, dataLen, desMode);
            case SM4:
                return sm4ByWKey(mKeyIdx, wKeyType, data, dataLen, desMode);
            case AES:
                return aesByWKey(mKeyIdx, wKeyType, data, dataLen, desMode);
            default:
                return null;
        }
    }

    /**
     * 用授权密钥计算扩展数据
     *
     * @param aukIdx 授权密钥索引 最大为9
     * @param data 源数据
     * @param dataLen 计算数据长度
     * @param keyMode 用左半键或者右半键 {@link DesKeyModeEnum#KEY_FIRST} {@link DesKeyModeEnum#KEY_LAST}
     * @param calcMode 计算模式{@link CalcModeEnum#ENCRYPT}{@link CalcModeEnum#DECRYPT}
     * @return 异常时返回null  正常时返回处理后的数据
     */
    @Override
    public byte[] calcByAuk(int aukIdx, byte[] data, int dataLen, DesKeyModeEnum keyMode, CalcModeEnum calcMode) {
        // Indexes above 9 are rejected. A dataLen larger than the array or not positive is
        // rejected too.
        if (aukIdx > 9 || data == null || data.length < dataLen || dataLen <= 0 || keyMode == null || calcMode == null) {
            return null;
        }
        // Rounds up to a multiple of 8 with zero padding. For example, 13 bytes become 16, and the
        // result has the padded length.
        byte[] fixData = new byte[(dataLen + 7) / 8 * 8];
        System.arraycopy(data, 0, fixData, 0, dataLen);
        int mode;
        switch (calcMode) {
            case ENCRYPT:
                mode = 1;
                break;
            case DECRYPT:
                mode = 0;
                break;
            default:
                mode = 0;
                break;
        }
        int alg;
        // Only DES and SM4 are mapped. Any other mode returns null before the device is opened.
        switch (mAlgMode) {
            case DES:
                alg = 0;
                break;
            case SM4:
                alg = 3;
                break;
            default:
                return null;
        }
        int part;
        // Any mode other than KEY_FIRST or KEY_LAST, such as KEY_ALL, passes 2.
        switch (keyMode) {
            case KEY_FIRST:
                part = 0;
                break;
            case KEY_LAST:
                part = 1;
                break;
            default:
                part = 2;
                break;
        }

        int result = -1;
        byte[] desResult = new byte[fixData.length];
        Ddi.ddi_innerkey_open();
        // CBC chains each block into the next, so all the data must go through one call with the
        // IV. ECB blocks are independent, so that path may split the data into chunks.
        switch (mCipherMode) {
            case CBC:
                //cbc需要一次处理全部数据
                result = Ddi.ddi_auk_data_process((byte) mode,
                        (byte) alg,
                        (byte) aukIdx,
                        part,
                        getCipherValue(mCipherMode),
                        mIv, fixData, fixData.length, desResult);
                break;
            default:
                //ecb 分块处理，每次最多512字节
                for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                    int byteLen = 512;//最大长度是512
                    if (i * 512 + 512 > fixData.length) {
                        byteLen = fixData.length - i * 512;
                    }
                    byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);
                    byte[] tmpResult = new byte[byteLen];
                    result = Ddi.ddi_auk_data_process((byte) mode,
                            (byte) alg,
                            (byte) aukIdx,
                            part,
                            (byte) 0, null, tmp, tmp.length, tmpResult);
                    // Stops at the first failing chunk. The nonzero result then makes the method
                    // return null, so partial output is never returned.
                    if (result != 0) {
                        break;
                    } else {
                        System.arraycopy(tmpResult, 0, desResult, i * 512, tmpResult.length);
                    }
                }
                break;
        }
        Ddi.ddi_innerkey_close();
        if (result == 0) {
            return desResult;
        }
        return null;
    }

    /**
     * DES/3DES 运算
     *
     * @param mKeyIdx 主密钥索引
     * @param wKeyType 工作密钥类型{@link WorkKeyTypeEnum#PINKEY} {@link WorkKeyTypeEnum#MACKEY} {@link WorkKeyTypeEnum#TDKEY} {@link WorkKeyTypeEnum#TEKEY}
     * @param data 源数据
     * @param dataLen 计算数据长度
     * @param keyMode 用左半键或者右半键 {@link DesKeyModeEnum#KEY_FIRST} {@link DesKeyModeEnum#KEY_LAST}
     * @param calcMode 计算模式{@link CalcModeEnum#DECRYPT} {@link CalcModeEnum#ENCRYPT}
     * @return 异常时返回null  正常时返回处理后的数据
     */
    @Override
    public byte[] desByWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] data, int dataLen, DesKeyModeEnum keyMode,
                            CalcModeEnum calcMode) {
        // The external pinpad is called before any argument checks.
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            //外置PinPad处理
            return mExternalPinPad.desByWorkKey(mKeyIdx, wKeyType, data, dataLen, keyMode, calcMode);
        }

        // KEY_ALL uses the whole key, so it goes to the overload without a key half.
        if (DesKeyModeEnum.KEY_ALL == keyMode) {
            return desByWKey(mKeyIdx, wKeyType, data, dataLen, calcMode);
        }

        if (data == null || data.length == 0 || mKeyIdx < 0 || keyMode == null
                || calcMode == null) {
            return null;
        }

        if (dataLen > data.length) {
            return null;
        }

        //按8字节对齐，不足部分补0x00
        byte[] fixData = new byte[(dataLen + 7) / 8 * 8];
        System.arraycopy(data, 0, fixData, 0, dataLen);

        DBUtils dbUtils = new DBUtils();
        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
        // Only the key record is needed, so the database is closed at once.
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
        // -1 marks a work key slot that was never written.
        if (realIdx == -1) {
            return null;
        }

        int result = -1;
        Ddi.ddi_innerkey_open();
        //最大只支持512一次
        for (int i = 0; i < (fixData.length + 511) / 512; i++) {
            int byteLen = 512;//最大长度是512
            if (i * 512 + 512 > fixData.length) {
                byteLen = fixData.length - i * 512;
            }
            byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);
            StrHkey hkey = new StrHkey();
            hkey.setIndata(tmp);
            hkey.setLen(byteLen);
            // The first half passes 0. Any other half mode that gets here passes 1.
            hkey.setHalf(keyMode == DesKeyModeEnum.KEY_FIRST ? 0 : 1);
            hkey.setArea(1);
            hkey.setIndex(realIdx);
            if (calcMode == CalcModeEnum.ENCRYPT) {
                result = Ddi.ddi_innerkey_ioctl_hkey_encrypt(hkey);
            } else {
                result = Ddi.ddi_innerkey_ioctl_hkey_decrypt(hkey);
            }
            if (result == 0) {
                // Only byteLen bytes of the chunk output are copied, so the result keeps the
                // padded data length.
                System.arraycopy(hkey.getOutdata(), 0, desResult, i * 512, byteLen);
            } else {
                break;
            }
        }
        LogUtils.debug("desByWKey ddi_innerkey_ioctl_hkey_encrypt ret: {}", result);
        Ddi.ddi_innerkey_close();
        if (result == 0) {
            return desResult;
        }
        return null;
    }
}
