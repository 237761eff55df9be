package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import java.util.Arrays;
import java.util.Map;

class PinPadImpl2 implements PinPad {

    /**
     * Defaults to DES. The mode decides the DUKPT group split and whether a database record is
     * written.
     */
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;

    @Override
    public int injectTr31Key(int kbpkIndex, int mKeyIdx, byte[] tr31Block, byte[] kcv, byte[] ksn) {
        // Return codes: -2 for bad arguments, -7010 when the device will not open, and -1 when the
        // command fails or throws.
        if (tr31Block == null || tr31Block.length <= 0 || kbpkIndex < 0 || mKeyIdx < 0) {
            return -2;
        }
        // kcv is an output buffer and must be 3 or 4 bytes; bytes 3 to 6 of the response are
        // written into it.
        if (kcv == null || (kcv.length != 4 && kcv.length != 3)) {
            LogUtils.debug("injectTr31Key kcv.length incorrect");
            return -2;
        }

        int nRet;
        int[] nHandle = new int[10];
        byte[] tmpResult = new byte[128];
        int[] len = new int[1];
        byte[] data = new byte[512];
        byte[] bLen;
        int tr31Mode = 0x1f;

        try {
            nRet = Ddi.ddi_pinpad_opendevice(0, nHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", nRet);
            if (nRet != 0) {
                return -7010;
            }

            // Probe with empty data: a 0 return means the pinpad takes the newer TR-31 command
            // 0x24, and then tags 0x16 and 0x17 are also appended below.
            nRet = Ddi.ddi_pinpad_deal_cmd(nHandle[0], 0x24, 0x04, 0, new byte[0], new int[0], new byte[0]);
            LogUtils.debug("isSupportTR31NewAPI result:{}", nRet);
            if (nRet == 0) {
                LogUtils.debug("=========injectKBPK use new Mode===========");
                tr31Mode = 0x24;
            }

            int i = 0;
            //KBPK
            data[i++] = (byte) 0x10;
            data[i++] = 0;
            data[i++] = 1;
            data[i++] = (byte) kbpkIndex;
            data[i++] = (byte) 0x11;
            data[i++] = 0;
            data[i++] = 1;
            if (mAlgMode == AlgorithmModeEnum.DUKPT) {
                // In DUKPT mode, indexes 0-9 go to group 0 and 10 and up to group 1; the index tag
                // below then subtracts 10, so mKeyIdx 12 gives group 1, index 2.
                if (mKeyIdx < 10) {
                    data[i++] = (byte) 0x00;
                } else {
                    data[i++] = (byte) 0x01;
                }
            } else {
                data[i++] = (byte) 0x00;
            }

            //tr31 key index
            data[i++] = (byte) 0x12;
            data[i++] = 0;
            data[i++] = 1;
            if (mAlgMode == AlgorithmModeEnum.DUKPT) {
                if (mKeyIdx < 10) {
                    data[i++] = (byte) mKeyIdx;
                } else {
                    data[i++] = (byte) (mKeyIdx - 10);
                }
            } else {
                data[i++] = (byte) mKeyIdx;
            }

            //tr31 block
            int tr31Len = tr31Block.length;
            data[i++] = (byte) 0x13;
            // Lengths are sent as two big-endian bytes, so 300 becomes 0x01 0x2C.
            byte[] bTr31Len = ByteUtils.short2ByteArrayHigh((short) tr31Len);
            data[i++] = bTr31Len[0];
            data[i++] = bTr31Len[1];
            // data is 512 bytes and 15 header bytes come first. A block over 497 bytes, or one
            // that no longer fits once the KSN and extra tags are added, throws inside the try,
            // and the method returns -1.
            System.arraycopy(tr31Block, 0, data, i, tr31Len);
            i += tr31Len;

            // A KSN shorter than 10 bytes is left out with no error.
            if (ksn != null && ksn.length >= 10) {
                data[i++] = (byte) 0x15;
                bLen = ByteUtils.short2ByteArrayHigh((short) ksn.length);
                data[i++] = bLen[0];
                data[i++] = bLen[1];
                System.arraycopy(ksn, 0, data, i, ksn.length);
                i += ksn.length;
            }

            if (tr31Mode == 0x24) {
                data[i++] = (byte) 0x16;
                data[i++] = 0;
                data[i++] = 1;
                data[i++] = 1;

                data[i++] = (byte) 0x17;
                data[i++] = 0;
                data[i++] = 1;
                data[i++] = 0;
            }

            LogUtils.debug("injectTr31Key Len:{} data:{}", i, ByteUtils.byteArray2HexString(Arrays.copyOf(data, i)));
            nRet = Ddi.ddi_pinpad_deal_cmd(nHandle[0], tr31Mode, 0x02, i, data, len, tmpResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", nRet);
            LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
            LogUtils.debug("ddi_pinpad_deal_cmd len[0]:{}", len[0]);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, nHandle));

            if (nRet == 0) {
                // The KCV is copied from response offset 3 only when the response is at least 11
                // bytes long. Otherwise kcv stays unchanged but the method still returns 0.
                if (len[0] >= 11) {
                    System.arraycopy(tmpResult, 3, kcv, 0, kcv.length);
                    LogUtils.debug("ddi_pinpad_deal_cmd kcv:{}", ByteUtils.byteArray2HexString(kcv));
                }

                //添加数据库表，KeyBean(mKeyIdx, mKeyIdx, 0)
                if (mAlgMode == AlgorithmModeEnum.DES || mAlgMode == AlgorithmModeEnum.AES) {
                    DBUtils dbUtils = new DBUtils();
                    dbUtils.addKey(new KeyBean(mKeyIdx, mKeyIdx, 0));
                    dbUtils.close();
                }

                return 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Unlike injectTr31Key, the key block here goes under tag 0x15 and uses command 0x15/0x03. kcv
     * must be at least 5 bytes.
     */
    private int injectTr31KeyWithIPEK(int ipekIndex, int mKeyIdx, byte[] keyBlock, byte[] kcv) {
        if (keyBlock == null || keyBlock.length <= 0 || ipekIndex < 0 || mKeyIdx < 0) {
            return -2;
        }
        if (kcv == null || (kcv.length < 5)) {
            LogUtils.debug("injectTr31Key kcv.length incorrect");
            return -2;
        }

        int nRet;
        int i;
        int[] nHandle = new int[10];
        byte[] tmpResult = new byte[128];
        int[] len = new int[1];
        byte[] data = new byte[512];
        byte[] bLen;
        byte gid;
        byte kid;
        int tr31Mode = 0x15;

        try {
            nRet = Ddi.ddi_pinpad_opendevice(0, nHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", nRet);
            if (nRet != 0) {
                return -7010;
            }

            if (mKeyIdx < 10) {
                gid = 0;
                kid = (byte) ipekIndex;
            } else {
                gid = 1;
                kid = (byte) (ipekIndex - 10);
            }
            //tr31 block
            i = 0;
            int keyBlockLen = keyBlock.length;
            bLen = ByteUtils.short2ByteArrayHigh((short) keyBlockLen);
            //KBPK
            data[i++] = 0x10;
            data[i++] = 0x00;
            data[i++] = 0x01;
            data[i++] = 0x01;

            data[i++] = (byte) 0x11;
            data[i++] = 0x00;
            data[i++] = 0x01;
            data[i++] = gid;

            data[i++] = (byte) 0x12;
            data[i++] = 0x00;
            data[i++] = 0x01;
            data[i++] = kid;

            data[i++] = (byte) 0x13;
            data[i++] = 0x00;
            data[i++] = 0x01;
            if (mAlgMode == AlgorithmModeEnum.DUKPT) {
                if (mKeyIdx < 10) {
                    data[i++] = (byte) 0x00;
                } else {
                    data[i++] = (byte) 0x01;
                }
            } else {
                data[i++] = (byte) 0x00;
            }

            //mapKeyIndex
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
            if (keyBean == null) {
                keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
            }

            data[i++] = (byte) 0x14;
            data[i++] = 0x00;
            data[i++] = 0x01;
            if (mKeyIdx < 10) {
                data[i++] = (byte) mKeyIdx;
            } else {
                data[i++] = (byte) (mKeyIdx - 10);
            }

            data[i++] = (byte) 0x15;
            data[i++] = bLen[0];
            data[i++] = bLen[1];
            System.arraycopy(keyBlock, 0, data, i, keyBlockLen);
            i += keyBlockLen;
            LogUtils.debug("injectTr31Key Len:{} data:{}", i, ByteUtils.byteArray2HexString(Arrays.copyOf(data, i)));
            nRet = Ddi.ddi_pinpad_deal_cmd(nHandle[0], tr31Mode, 0x03, i, data, len, tmpResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", nRet);
            LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
            LogUtils.debug("ddi_pinpad_deal_cmd len[0]:{}", len[0]);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, nHandle));
            if (nRet == 0) {
                // The response is parsed as TLV, and tag 0x16 holds the KCV as hex. Only
                // min(kcv.length, returned length) bytes are copied, and any trailing kcv bytes
                // keep their old values.
                if (len[0] >= 6) {
                    byte[] outData = Arrays.copyOfRange(tmpResult, 0, len[0]);
                    LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                    Map<Byte, String> map = PinPadUtils.parseDealCmdTlvData(outData);
                    String sKcv = map.get((byte) 0x16);
                    if (sKcv != null) {
                        byte[] bKcv = ByteUtils.hexString2ByteArray(sKcv);
                        int copyLen = Math.min(kcv.length, bKcv.length);
                        System.arraycopy(bKcv, 0, kcv, 0, copyLen);
                        LogUtils.debug("ddi_pinpad_deal_cmd kcv:{}", ByteUtils.byteArray2HexString(kcv));
                    }
                }

                // dbUtils is closed on both the success and failure returns.
                dbUtils.close();
                return 0;
            }
            dbUtils.close();
            return -1;

        } catch (Exception e) {
            LogUtils.error("injectTr31KeyWithIPEK Exception:{}", e);
            return -1;
        }
    }
}
