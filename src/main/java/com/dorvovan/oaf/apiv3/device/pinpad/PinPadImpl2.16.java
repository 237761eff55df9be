package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import java.util.Arrays;
import java.util.Map;

class PinPadImpl2 implements PinPad {
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;

    @Override
    public int injectKBPK(int kbpkIndex, byte[] keyData, int keyDataLen) {

        // keyDataLen is checked on its own, so a keyDataLen above keyData.length makes the
        // arraycopy below throw, and the catch turns that into -1.
        if (keyData == null || keyData.length < 8 || keyData.length > 32 || keyDataLen > 32 || keyDataLen < 8 || kbpkIndex < 0 || kbpkIndex > 9) {
            return -2;
        }
        {
            int ret;
            try {
                int[] iHandle = new int[10];
                int pinType = 0;
                ret = Ddi.ddi_pinpad_opendevice(pinType, iHandle);
                LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                if (ret != 0) {
                    return -7010;
                }

                int deCmd = 0x1f;
                // This call probes for command 0x24. A 0 result switches both the KBPK write and
                // the TR-31 import from 0x1f to 0x24.
                ret = Ddi.ddi_pinpad_deal_cmd(iHandle[0], 0x24, 4, 0, new byte[]{}, new int[]{}, new byte[]{});
                LogUtils.debug("isSupportTR31NewAPI result:{}", ret);
                if (ret == 0) {
                    LogUtils.debug("=========injectKBPK use new Mode===========");
                    deCmd = 0x24;
                }
                //control
                byte[] usageBtmp = new byte[512];
                int index = 0;
                // Each field is a tag byte, a two-byte big-endian length and the value. For
                // example, tag 0x03 has length 0x0001 and value kbpkIndex.
                usageBtmp[index++] = 0x01;   //usage
                usageBtmp[index++] = 0x00;
                usageBtmp[index++] = 0x01;
                if (mAlgMode == AlgorithmModeEnum.AES) {
                    usageBtmp[index++] = 0x03;
                } else {
                    usageBtmp[index++] = 0x01;
                }
                usageBtmp[index++] = 0x02;   //mode of use
                usageBtmp[index++] = 0x00;
                usageBtmp[index++] = 0x01;
                usageBtmp[index++] = 0x04;

                usageBtmp[index++] = 0x03;
                usageBtmp[index++] = 0x00;
                usageBtmp[index++] = 0x01;
                usageBtmp[index++] = (byte) kbpkIndex;

                usageBtmp[index++] = 0x04;
                usageBtmp[index++] = 0x00;
                // A single low length byte is enough because keyDataLen is at most 32, so the high
                // byte stays 0x00.
                usageBtmp[index++] = (byte) (keyDataLen & 0xff);
                System.arraycopy(keyData, 0, usageBtmp, index, keyDataLen);   //KBPK value
                index += keyDataLen;

                LogUtils.debug("injectKBPK Len:{}", index);
                ret = Ddi.ddi_pinpad_deal_cmd(iHandle[0], deCmd, 0x01, index, usageBtmp, new int[]{}, new byte[]{});
                LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
                LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(pinType, iHandle));
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                return -1;
            }
            // Any nonzero device result is reported to the caller as -1. The -7010 result comes
            // only from a failed open.
            return ret == 0 ? 0 : -1;
        }

    }

    @Override
    public int injectTr31Key(int kbpkIndex, int mKeyIdx, byte[] tr31Block, byte[] kcv) {

        if (tr31Block == null || tr31Block.length <= 0 || kbpkIndex < 0 || mKeyIdx < 0) {
            return -2;
        }
        // This accepts a kcv of any length from 3 up. The array is filled in place once the import
        // succeeds.
        if (kcv == null || (kcv.length < 4 && kcv.length != 3)) {
            LogUtils.debug("injectTr31Key kcv.length incorrect");
            return -2;
        }
        {
            int ret;
            boolean isStore = false;
            byte keyUsage = 0;
            try {
                int pinType = 0;
                int[] iHandle = new int[10];
                byte[] tmpResult = new byte[128];
                int[] len = new int[1];
                ret = Ddi.ddi_pinpad_opendevice(pinType, iHandle);
                LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                if (ret != 0) {
                    return -7010;
                }
                int deCmd = 0x1f;
                ret = Ddi.ddi_pinpad_deal_cmd(iHandle[0], 0x24, 4, 0, new byte[]{}, new int[]{}, new byte[]{});
                LogUtils.debug("isSupportTR31NewAPI result:{}", ret);
                if (ret == 0) {
                    LogUtils.debug("=========injectKBPK use new Mode===========");
                    deCmd = 0x24;
                }
                //Query key usage
                if (mAlgMode == AlgorithmModeEnum.DES || mAlgMode == AlgorithmModeEnum.AES) {
                    byte[] usageBtmp = new byte[512];
                    int index = 0;
                    usageBtmp[index++] = (byte) 0x20;
                    byte tmpKeyData[] = tr31Block;
                    usageBtmp[index++] = ByteUtils.short2ByteArrayHigh((short) tmpKeyData.length)[0];
                    usageBtmp[index++] = ByteUtils.short2ByteArrayHigh((short) tmpKeyData.length)[1];
                    System.arraycopy(tmpKeyData, 0, usageBtmp, index, tmpKeyData.length); //KEY
                    index += tmpKeyData.length;
                    LogUtils.debug("Query key usage Len:{} data:{}", index, ByteUtils.byteArray2HexString(Arrays.copyOf(usageBtmp, index)));
                    ret = Ddi.ddi_pinpad_deal_cmd(iHandle[0], deCmd, 0x03, index, usageBtmp, len, tmpResult);
                    LogUtils.debug("ddi_pinpad_deal_cmd Query key usage ret:{}", ret);
                    LogUtils.debug("ddi_pinpad_deal_cmd Query key usage tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
                    LogUtils.debug("ddi_pinpad_deal_cmd Query key usage len[0]:{}", len[0]);
                    if (ret != 0) {
                        LogUtils.debug("Query key usage failed");
                        return -1;
                    }
                    //parse outData key
                    if (len[0] >= 4) {
                        byte[] outData = Arrays.copyOfRange(tmpResult, 0, len[0]);
                        LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                        Map<Byte, String> tlvData = PinPadUtils.parseDealCmdTlvData(outData);
                        String tmpKeyUsage = tlvData.get((byte) 0x21);
                        if (tmpKeyUsage == null || tmpKeyUsage.length() <= 0) {
                            LogUtils.debug("Query key usage failed");
                            return -1;
                        }
                        LogUtils.debug("ddi_pinpad_deal_cmd tmpKeyUsage:{}", tmpKeyUsage);
                        // Only the first byte of the tag 0x21 value is used as the usage code.
                        keyUsage = ByteUtils.hexString2ByteArray(tmpKeyUsage)[0];
                        LogUtils.debug("ddi_pinpad_deal_cmd keyUsage:{}", keyUsage);
                    }
                }
                byte[] usageBtmp = new byte[512];
                int index = 0;
                usageBtmp[index++] = 0x10;
                usageBtmp[index++] = 0x00;
                usageBtmp[index++] = 0x01;
                usageBtmp[index++] = (byte) kbpkIndex;
                usageBtmp[index++] = 0x11;
                usageBtmp[index++] = 0x00;
                usageBtmp[index++] = 0x01;
                if (mAlgMode == AlgorithmModeEnum.DUKPT) {
                    if (mKeyIdx < 10) {
                        usageBtmp[index++] = 0x00;
                    } else {
                        usageBtmp[index++] = 0x01;
                    }
                } else {
                    usageBtmp[index++] = 0x00;
                }
                DBUtils dbUtils = new DBUtils();
                KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                // With no stored record, both indexes start as mKeyIdx. The record is written back
                // only when isStore is set.
                if (keyBean == null) {
                    keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                }
                usageBtmp[index++] = 0x12;//key index (according to the defined index to distinguish different TMK\TPK\TAK)
                usageBtmp[index++] = 0x00;
                usageBtmp[index++] = 0x01;
                if (mAlgMode == AlgorithmModeEnum.DUKPT) {
                    if (mKeyIdx < 10) {
                        usageBtmp[index++] = (byte) (mKeyIdx);
                    } else {
                        usageBtmp[index++] = (byte) (mKeyIdx - 10);
                    }
                } else {
                    // Each mKeyIdx owns four slots starting at mKeyIdx*4. For mKeyIdx 3, TAK is
                    // 12, TPK is 13 and TDK is 14, while a TMK stays at 3.
                    int realIdx = mKeyIdx * 4;//treating keyindex as Tmk first, 2 for tdk,and 1 for tpk  and so on
                    if (keyUsage == (byte) 0x00) {
                        isStore = true;
                        realIdx = mKeyIdx;
                        keyBean.setmKeyIndex(realIdx);
                        keyBean.setmKeyRealIndex(realIdx);
                        LogUtils.debug("KeyUsage is tmk,idx {}", realIdx);

                    } else if (keyUsage == (byte) 0x03) {
                        isStore = true;
                        realIdx = realIdx + 2;
                        keyBean.setTdkRealIndex(realIdx);
                        LogUtils.debug("KeyUsage is tdk,idx {}", realIdx);

                    } else if (keyUsage == (byte) 0x0e) {
                        isStore = true;
                        realIdx = realIdx + 1;
                        keyBean.setTpkRealIndex(realIdx);
                        LogUtils.debug("KeyUsage is tpk,idx {}", realIdx);

                    } else if (keyUsage == (byte) 0x05 || keyUsage == (byte) 0x06 || keyUsage == (byte) 0x07
                            || keyUsage == (byte) 0x08 || keyUsage == (byte) 0x09 || keyUsage == (byte) 0x0a
                            || keyUsage == (byte) 0x0b || keyUsage == (byte) 0x0c || keyUsage == (byte) 0x0d) {
                        isStore = true;
                        realIdx = realIdx + 0;
                        keyBean.setTakRealIndex(realIdx);
                        LogUtils.debug("KeyUsage is tak,idx {}", realIdx);
                    } else {
                        realIdx = mKeyIdx;
                    }

                    // Only the low 8 bits are sent. From mKeyIdx 64 upward, the TDK slot (64*4+2 =
                    // 258) wraps around.
                    usageBtmp[index++] = (byte) (realIdx);
                }
                usageBtmp[index++] = 0x13;//keyblock length
                // The block length goes out big-endian. The short cast means a block longer than
                // 32767 bytes gives a wrong length.
                usageBtmp[index++] = ByteUtils.short2ByteArrayHigh((short) tr31Block.length)[0];
                usageBtmp[index++] = ByteUtils.short2ByteArrayHigh((short) tr31Block.length)[1];
                System.arraycopy(tr31Block, 0, usageBtmp, index, tr31Block.length);
                index += tr31Block.length;

                // Tags 0x16 and 0x17 are sent only with command 0x24. Command 0x1f gets the block
                // without them.
                if (deCmd == 0x24) {
                    usageBtmp[index++] = 0x16;//Key Encrypting algorithm
                    usageBtmp[index++] = 0x00;
                    usageBtmp[index++] = 0x01;
                    usageBtmp[index++] = 0x01;
                    usageBtmp[index++] = 0x17;//Key Encrypting mode
                    usageBtmp[index++] = 0x00;
                    usageBtmp[index++] = 0x01;
                    usageBtmp[index++] = 0x00;
                }

                LogUtils.debug("injectTr31Key Len:{} data:{}", index, ByteUtils.byteArray2HexString(Arrays.copyOf(usageBtmp, index)));
                ret = Ddi.ddi_pinpad_deal_cmd(iHandle[0], deCmd, 0x02, index, usageBtmp, len, tmpResult);
                LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
                LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
                LogUtils.debug("ddi_pinpad_deal_cmd len[0]:{}", len[0]);
                LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(pinType, iHandle));

                if (ret == 0) {
                    // A reply without tag 0x14 leaves kcv unchanged, but the call still returns 0.
                    if (len[0] >= 6) {
                        byte[] outData = Arrays.copyOfRange(tmpResult, 0, len[0]);
                        LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                        Map<Byte, String> tlvData = PinPadUtils.parseDealCmdTlvData(outData);
                        String sKcv = tlvData.get((byte) 0x14);
                        if (sKcv != null) {
                            byte[] bKcv = ByteUtils.hexString2ByteArray(sKcv);
                            int tmpLen;
                            // The copy uses the shorter of the two lengths, so neither the device
                            // value nor the caller's array overflows.
                            if (kcv.length > bKcv.length) {
                                tmpLen = bKcv.length;
                            } else {
                                tmpLen = kcv.length;
                            }
                            System.arraycopy(bKcv, 0, kcv, 0, tmpLen);
                            LogUtils.debug("ddi_pinpad_deal_cmd kcv:{}", ByteUtils.byteArray2HexString(kcv));
                        }
                    }
                    //update idx to db
                    if (isStore) {
                        dbUtils.addKey(keyBean);
                    }
                    dbUtils.close();
                    return 0;
                } else {
                    dbUtils.close();
                    return -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

    }


    @Override
    public int injectTr31Key(KBPKTypeEnum typeEnum, int kbpkIndex, int mKeyIdx, byte[] tr31Block, byte[] kcv) {
        LogUtils.debug("injectTr31Key typeEnum:{},kbpkIndex:{},mKeyIdx:{},kcv:{}", typeEnum, kbpkIndex, mKeyIdx, ByteUtils.byteArray2HexString(kcv));
        // A null typeEnum throws NullPointerException at this switch. Any enum value not listed
        // here returns -1.
        switch (typeEnum) {
            case KBPK:
                return injectTr31Key(kbpkIndex, mKeyIdx, tr31Block, kcv);
            case TMK:
                return injectTr31KeyWithTMK(kbpkIndex, mKeyIdx, tr31Block, kcv);
            case IPEK:
                return injectTr31KeyWithIPEK(kbpkIndex, mKeyIdx, tr31Block, kcv);

        }
        return -1;
    }



}
