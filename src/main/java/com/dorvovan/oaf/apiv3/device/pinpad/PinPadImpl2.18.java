package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.libtr34.Tr34Process;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import java.util.Arrays;
import java.util.Map;

/**
 * TR-31 key injection through Ddi pinpad commands; TR-34 calls delegate to Tr34Process.
 */
class PinPadImpl2 implements PinPad {
    /**
     * Selects whether key usage is queried and how the work-key index byte is formed.
     */
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;


    /**
     * Returns -2 for bad arguments, -7010 if the pinpad cannot be opened, -1 on command failure or
     * any exception, and 0 on success. kcv is an output buffer.
     */
    @Override
    public int injectTr31KeyWithTMK(int tmkIndex, int mKeyIdx, byte[] tr31Block, byte[] kcv) {
        if(tr31Block == null || tr31Block.length <= 0 || tmkIndex < 0 || mKeyIdx < 0){
            return -2;
        }
        // kcv must be 3 or 4 bytes; it receives the device's check value.
        if(kcv == null || (kcv.length != 4 && kcv.length != 3)){
            LogUtils.debug("injectTr31Key kcv.length incorrect");
            return -2;
        }

        boolean saveToDb = false;
        try {
            int algType = 0;
            int CMDID_BASE = 0x15;
            int CMDID_BASE_NEW = 0x24;
            int QUERY_BASE = 0x1F;
            int[] handle = new int[10];
            byte[] cmdInData;
            int cmdInDatLen;
            byte[] cmdOutData = new byte[128];
            int[] cmdOutDatLen = new int[1];
            int tr31Mode = CMDID_BASE;
            int injectMode = 3;

            int ret = Ddi.ddi_pinpad_opendevice(algType, handle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}",ret);
            if (ret != 0) {
                return -7010;
            }

            // A zero return from this probe (sub-command 4, no data) selects the 0x24 command set
            // for both the query and the injection. Tags then shift down by two: index 0x12, block
            // 0x13, KCV 0x14, instead of 0x14, 0x15, 0x16.
            ret = Ddi.ddi_pinpad_deal_cmd(handle[0], CMDID_BASE_NEW, 4, 0,new byte[0],new int[0],new byte[0]);
            LogUtils.debug("isSupportTR31NewAPI result:{}",ret);
            if (ret == 0) {
                LogUtils.debug("=========injectKBPK use new Mode===========");
                tr31Mode = CMDID_BASE_NEW;
                QUERY_BASE = CMDID_BASE_NEW;
            }

            byte keyUsage = 0;
            // Key usage is queried only for DES and AES. The DUKPT path never reads keyUsage.
            if (mAlgMode == AlgorithmModeEnum.DES || mAlgMode == AlgorithmModeEnum.AES) {
                /*query key usage*/
                cmdInData = new byte[512];
                cmdInDatLen = 0;
                int len = tr31Block.length;
                // The block length is sent as two bytes, high byte first. Blocks over 509 bytes do
                // not fit the 512-byte buffer; the resulting exception is caught and -1 returned.
                byte[] lbyte = ByteUtils.short2ByteArrayHigh((short) len);
                cmdInData[cmdInDatLen++] = (byte) 0x20;
                cmdInData[cmdInDatLen++] = (byte) lbyte[0];
                cmdInData[cmdInDatLen++] = (byte) lbyte[1];
                System.arraycopy(tr31Block, 0, cmdInData, cmdInDatLen, len);
                cmdInDatLen += len;
                LogUtils.debug("Query key usage Len:{} data:{}",cmdInDatLen,ByteUtils.byteArray2HexString(Arrays.copyOf(cmdInData,cmdInDatLen)));
                ret = Ddi.ddi_pinpad_deal_cmd(handle[0], QUERY_BASE, 3, cmdInDatLen,
                        cmdInData, cmdOutDatLen, cmdOutData);
                LogUtils.debug("ddi_pinpad_deal_cmd Query key usage ret:{}",ret);
                LogUtils.debug("ddi_pinpad_deal_cmd Query key usage tmpResult:{}",ByteUtils.byteArray2HexString(cmdOutData));
                LogUtils.debug("ddi_pinpad_deal_cmd Query key usage len[0]:{}",cmdOutDatLen[0]);

                if (ret != 0) { //调用失败
                    LogUtils.debug("Query key usage failed");
                    return -1;
                }else{
                    // With fewer than 4 output bytes, keyUsage stays 0 and the key is handled as a
                    // TMK below.
                    if (cmdOutDatLen[0] >= 4) {
                        byte[] outData = Arrays.copyOfRange(cmdOutData, 0, cmdOutDatLen[0]);
                        LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                        Map<Byte, String> tlvDataMap = PinPadUtils.parseDealCmdTlvData(outData);
                        String tmpKeyUsage = tlvDataMap.get((byte)0x21);
                        if(tmpKeyUsage !=null && tmpKeyUsage.length() > 0) {
                            LogUtils.debug("ddi_pinpad_deal_cmd tmpKeyUsage:{}",tmpKeyUsage);
                            // Only the first byte of tag 0x21's value is used.
                            keyUsage = ByteUtils.hexString2ByteArray(tmpKeyUsage)[0];
                            LogUtils.debug("ddi_pinpad_deal_cmd keyUsage:{}",keyUsage);
                        }else{
                            LogUtils.debug("Query key usage failed");
                            return -1;
                        }
                    }
                }
            }

            //build the key injection command
            cmdInData = new byte[512];
            cmdInDatLen = 0;
            // The new layout is tag 0x10 = TMK index, then 0x11 = mode. The old layout starts with
            // tags 0x10 and 0x11 set to zero, then 0x12 = TMK index and 0x13 = mode. Each value
            // here is one byte with length 00 01.
            if (tr31Mode == CMDID_BASE_NEW) {
                injectMode = 2;
                //master key index
                cmdInData[cmdInDatLen++] = (byte) 0x10;
                cmdInData[cmdInDatLen++] = (byte) 0x00;
                cmdInData[cmdInDatLen++] = (byte) 0x01;
                cmdInData[cmdInDatLen++] = (byte) tmkIndex;

                //algorithm mode
                cmdInData[cmdInDatLen++] = (byte) 0x11;
            } else {
                cmdInData[cmdInDatLen++] = (byte) 0x10;
                cmdInData[cmdInDatLen++] = (byte) 0x00;
                cmdInData[cmdInDatLen++] = (byte) 0x01;
                cmdInData[cmdInDatLen++] = (byte) 0x00;

                cmdInData[cmdInDatLen++] = (byte) 0x11;
                cmdInData[cmdInDatLen++] = (byte) 0x00;
                cmdInData[cmdInDatLen++] = (byte) 0x01;
                cmdInData[cmdInDatLen++] = (byte) 0x00;

                //master key index
                cmdInData[cmdInDatLen++] = (byte) 0x12;
                cmdInData[cmdInDatLen++] = (byte) 0x00;
                cmdInData[cmdInDatLen++] = (byte) 0x01;
                cmdInData[cmdInDatLen++] = (byte) tmkIndex;

                //algorithm mode
                cmdInData[cmdInDatLen++] = (byte) 0x13;
            }
            cmdInData[cmdInDatLen++] = (byte) 0x00;
            cmdInData[cmdInDatLen++] = (byte) 0x01;
            //0x01 only for DUKPT keys with index 10 or above
            if (mAlgMode == AlgorithmModeEnum.DUKPT) {
                // DUKPT indexes 10 and above are sent with mode 1 and the index reduced by 10. For
                // example, 12 becomes mode 1, index 2.
                if (mKeyIdx < 10) {
                    cmdInData[cmdInDatLen++] = (byte) 0x00;
                } else {
                    cmdInData[cmdInDatLen++] = (byte) 0x01;
                }
            } else {
                cmdInData[cmdInDatLen++] = (byte) 0x00;
            }
            DBUtils dbUtils = new DBUtils();
            //work key index route
            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
            if (keyBean == null){
                keyBean = new KeyBean(mKeyIdx,mKeyIdx,0);
            }
            cmdInData[cmdInDatLen++] = (byte) (tr31Mode == CMDID_BASE_NEW ? 0x12 : 0x14);
            cmdInData[cmdInDatLen++] = (byte) 0x00;
            cmdInData[cmdInDatLen++] = (byte) 0x01;
            if (mAlgMode == AlgorithmModeEnum.DUKPT) {
                if (mKeyIdx < 10) {
                    cmdInData[cmdInDatLen++] = (byte) mKeyIdx;
                } else {
                    cmdInData[cmdInDatLen++] = (byte) (mKeyIdx - 10);
                }
            } else {
                int saveKeyIdx = 0;
                // Work keys share one slot group of four per mKeyIdx: TAK +0, TPK +1, TDK +2. For
                // example, mKeyIdx 3 gives TAK 12, TPK 13, TDK 14. A TMK keeps mKeyIdx itself.
                if (keyUsage == 0x00) { //TMK
                    saveToDb = true;
                    saveKeyIdx = mKeyIdx;
                    keyBean.setmKeyIndex(saveKeyIdx);
                    keyBean.setmKeyRealIndex(saveKeyIdx);
                    LogUtils.debug("KeyUsage is tmk,idx {}",saveKeyIdx);
                } else if (keyUsage == 0x03) { //TDK
                    saveToDb = true;
                    saveKeyIdx = mKeyIdx * 4 + 2;
                    keyBean.setTdkRealIndex(saveKeyIdx);
                    LogUtils.debug("KeyUsage is tdk,idx {}",saveKeyIdx);
                } else if (keyUsage == 0x0e) { //TPK
                    saveToDb = true;
                    saveKeyIdx = mKeyIdx * 4 + 1;
                    keyBean.setTpkRealIndex(saveKeyIdx);
                    LogUtils.debug("KeyUsage is tpk,idx {}",saveKeyIdx);
                } else if (keyUsage == 0x05
                        || keyUsage == 0x06
                        || keyUsage == 0x07
                        || keyUsage == 0x08
                        || keyUsage == 0x09
                        || keyUsage == 0x0a
                        || keyUsage == 0x0b
                        || keyUsage == 0x0c
                        || keyUsage == 0x0d) { //TAK 05 06 07 08 09 0a 0b 0c 0d
                    saveToDb = true;
                    saveKeyIdx = mKeyIdx * 4 + 0;
                    keyBean.setTakRealIndex(saveKeyIdx);
                    LogUtils.debug("KeyUsage is tak,idx {}",saveKeyIdx);
                } else {
                    // Other usages are injected at mKeyIdx and are not recorded.
                    saveKeyIdx = mKeyIdx;
                }
                cmdInData[cmdInDatLen++] = (byte) saveKeyIdx;
            }

            //key ciphertext block
            cmdInData[cmdInDatLen++] = (byte) (tr31Mode == CMDID_BASE_NEW ? 0x13 : 0x15);
            byte[] lbyte = ByteUtils.short2ByteArrayHigh((short) tr31Block.length);
            cmdInData[cmdInDatLen++] = lbyte[0];
            cmdInData[cmdInDatLen++] = lbyte[1];
            System.arraycopy(tr31Block, 0, cmdInData, cmdInDatLen, tr31Block.length);
            cmdInDatLen += tr31Block.length;
            // The new command set takes two more one-byte tags, 0x16 and 0x17, both zero.
            if (tr31Mode == CMDID_BASE_NEW) {
                cmdInData[cmdInDatLen++] = (byte) 0x16;
                cmdInData[cmdInDatLen++] = (byte) 0x00;
                cmdInData[cmdInDatLen++] = (byte) 0x01;
                cmdInData[cmdInDatLen++] = (byte) 0x00;

                cmdInData[cmdInDatLen++] = (byte) 0x17;
                cmdInData[cmdInDatLen++] = (byte) 0x00;
                cmdInData[cmdInDatLen++] = (byte) 0x01;
                cmdInData[cmdInDatLen++] = (byte) 0x00;
            }
            LogUtils.debug("injectTr31Key Len:{} data:{}", cmdInDatLen,ByteUtils.byteArray2HexString(Arrays.copyOf(cmdInData,cmdInDatLen)));
            // The injection sub-command is 2 for the new command set and 3 for the old one.
            ret =  Ddi.ddi_pinpad_deal_cmd(handle[0], tr31Mode, injectMode, cmdInDatLen,
                    cmdInData, cmdOutDatLen, cmdOutData);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}",ret);
            LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}",ByteUtils.byteArray2HexString(cmdOutData));
            LogUtils.debug("ddi_pinpad_deal_cmd len[0]:{}",cmdOutDatLen[0]);

            // The device is closed before the result is checked, so both outcomes below run after
            // close.
            LogUtils.debug("ddi_pinpad_closedevice ret:{}",Ddi.ddi_pinpad_closedevice(algType, handle));

            if (ret != 0) {
                dbUtils.close();
                return -1;
            }else{
                // The KCV is written into the caller's array, min(kcv.length, returned length)
                // bytes. If the output is under 6 bytes or the tag is absent, kcv is left
                // untouched and 0 is still returned.
                if (cmdOutDatLen[0] >= 6) {
                    byte[] outData = Arrays.copyOfRange(cmdOutData, 0, cmdOutDatLen[0]);
                    LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                    Map<Byte, String> tlvDataMap = PinPadUtils.parseDealCmdTlvData(outData);

                    String tmpKcv = tlvDataMap.get((byte) (tr31Mode == CMDID_BASE_NEW ? 0x14 : 0x16));
                    if(tmpKcv != null) {
                        byte[] bKcv = ByteUtils.hexString2ByteArray(tmpKcv);
                        int copyLen = 0;
                        if (kcv.length > bKcv.length) {
                            copyLen = bKcv.length;
                        } else {
                            copyLen = kcv.length;
                        }
                        System.arraycopy(bKcv, 0, kcv, 0, copyLen);
                        LogUtils.debug("ddi_pinpad_deal_cmd kcv:{}",ByteUtils.byteArray2HexString(kcv));

                    }
                }
                // The database is written only after the device accepted the key, and only for the
                // TMK, TDK, TPK and TAK usages.
                if (saveToDb) {
                    dbUtils.addKey(keyBean);
                }
                dbUtils.close();
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public String tr34GetVersion() {
        LogUtils.debug("tr34GetVersion----");
        return Tr34Process.tr34GetVerion();
    }

    @Override
    public byte[] tr34BindCertRequest() {
        LogUtils.debug("tr34BindCertRequest----");
        return Tr34Process.tr34BindRequest();
    }

    @Override
    public int tr34BindCertResponse(byte[] inData) {
        LogUtils.debug("tr34BindCertResponse----");
        // Null or empty input returns -2 without calling Tr34Process.
        if(inData == null ||inData.length <= 0 ){
            return -2;
        }
        return Tr34Process.tr34BindResponse(inData);
    }

    @Override
    public byte[] tr34UnbindCertRequest(int randomLen) {
        LogUtils.debug("tr34UnbindCertRequest----randomLen:{}",randomLen);
        //Limit the randomLen
        if(randomLen < 0 || randomLen > 127){
            return null;
        }
        return Tr34Process.tr34UbindRequest(randomLen);
    }

    @Override
    public int tr34UnbindCertResponse(byte[] inData) {
        LogUtils.debug("tr34UnbindCertResponse----");
        if(inData == null||inData.length <= 0 ){
            return -2;
        }
        return Tr34Process.tr34UbindResponse(inData);
    }
}
