/*
 * Drives a card slot through the native Ddi driver. Contact IC and PSAM slots use the iccpsam
 * calls, and the contactless RF slot uses the built-in RF calls or, once initCardReader selects
 * OUTER, an ExternalReader. A card is made ready with powerOn for contact slots or active for RF,
 * then APDUs are exchanged, then powerOff or remove ends the session. Each state change is
 * recorded in the shared PowerOnStatusKeeper keyed by slot type. Native failures, including a
 * missing native method or library, are caught and returned as false, null or -1 rather than
 * thrown.
 */
package com.dorvovan.oaf.apiv3.card.cpu;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardUtils;
import com.dorvovan.oaf.apiv3.device.reader.ExternalReader;
import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrRfIdcApdu;

import java.util.Arrays;

public class CPUCardHandlerImpl implements CPUCardHandler {
    private Context mContext;
    private CardSlotTypeEnum slotType;
    /**
     * Defaults to the built-in reader. powerOn, powerOff and the exchange methods read it only for
     * the RF slot, while active and remove read it whatever the slot type.
     */
    private ReaderTypeEnum mReaderType = ReaderTypeEnum.INNER;

    private ExternalReader externalReader = new ExternalReader();


    /**
     * 构造函数
     * @param context 上下文
     * @param slotType 卡槽类型
     */
    public CPUCardHandlerImpl(Context context, CardSlotTypeEnum slotType) {
        mContext = context;
        this.slotType = slotType;
    }

    @Override
    public void initCardReader(ReaderTypeEnum readerTypeEnum) {
        // Only records the choice for later calls; no hardware is touched here.
        mReaderType = readerTypeEnum;
    }

    /**
     * 获取非接模块UID
     */
    @Override
    public String readUid() {
        // Always uses the built-in RF module, whatever the reader type. The driver fills a
        // length-prefixed buffer, so if uid[0] is 4, bytes 1 to 4 are returned as eight hex
        // characters. A non-zero driver result gives null.
        try {
            byte[] uid = new byte[64];
            int ret = Ddi.ddi_rf_ioctl_Uid(uid);
            if(ret == 0) {
                return ByteUtils.byteArray2HexString(Arrays.copyOfRange(uid, 1, uid[0] + 1));
            }
            return null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * CPU卡上电
     */
    @Override
    public boolean powerOn(byte[] atr) {
        // Real work is done only for contact slots: for RF it returns true without touching
        // hardware, since RF cards are brought up by active. The driver's ATR is length-prefixed,
        // and mAtr[0] + 1 bytes, prefix included, are copied to the start of atr. With mAtr[0] =
        // 19, the caller's array needs at least 20 bytes.
        if(atr == null) {
            return false;
        }

        int ret = -1;
        try {
            if (slotType == CardSlotTypeEnum.RF) {
                return true;
            }
            byte[] mAtr = new byte[64];
            ret = Ddi.ddi_iccpsam_poweron(CardUtils.getFactSlotNo(slotType), mAtr);
            LogUtils.debug("ddi_iccpsam_poweron return:{}", ret);
            if (ret == 0) {
                PowerOnStatusKeeper.getInstance().setStatus(slotType, true);
                LogUtils.debug("atr:{}", ByteUtils.byteArray2HexStringWithSpace(mAtr));
                System.arraycopy(mAtr, 0, atr, 0, mAtr[0] + 1);
                return true;
            } else {
                LogUtils.debug("poweron fail");
                return false;
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * CPU卡下电
     */
    @Override
    public void powerOff() {
        // For RF, the built-in module is powered off and closed, or the external reader is powered
        // off. A contact slot is powered off and closed by the physical slot number from
        // CardUtils. The keeper is cleared only if these calls return without throwing.
        try {
            if (slotType == CardSlotTypeEnum.RF) {
                LogUtils.debug("非接卡槽关闭");
                if (mReaderType == ReaderTypeEnum.OUTER) {
                    externalReader.powerOff();
                } else {
                    Ddi.ddi_rf_poweroff();
                    Ddi.ddi_rf_close();
                }
            } else {
                Ddi.ddi_iccpsam_poweroff(CardUtils.getFactSlotNo(slotType));
                Ddi.ddi_iccpsam_close(CardUtils.getFactSlotNo(slotType));
            }
            PowerOnStatusKeeper.getInstance().setStatus(slotType, false);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
        }
    }
    @Override
    public int exchangeAPDUCmd(final APDUEntity inApdu) {
        // Returns -2 for a null entity and -1 for any other failure; on 0, the entity holds the
        // status words and the response data.
        if(inApdu == null)
            return -2;
        int ret = -1;
        try {
            LogUtils.debug("APDU数据\n" +
                    "getCla:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{inApdu.getCla()}) + "\n" +
                    "getIns:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{inApdu.getIns()}) + "\n" +
                    "getLc:" + inApdu.getLc() + "\n" +
                    "getLe:" + inApdu.getLe() + "\n" +
                    "getP1:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{inApdu.getP1()}) + "\n" +
                    "getP2:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{inApdu.getP2()}) + "\n" +
                    "getDataIn:" + ByteUtils.byteArray2HexStringWithSpace(inApdu.getDataIn()));

            // Sized for four header bytes, one Lc byte, Lc data bytes and one Le byte. When Lc or
            // Le is left out, the buffer is longer than the command, so only the first index bytes
            // are sent.
            byte[] cApdu = new byte[inApdu.getLc() + 6];//APDU命令：CLA||INS||P1||P2||Lc||Data||Le
            byte[] rApdu = new byte[2048];//二进制的响应数据，包含 Out||SW1SW2，其中Out 为应答数据，SW1 SW2 为操作状态，为两个字节长度
            int[] rApduLen = new int[1];

            int index = 0;
            cApdu[index++] = inApdu.getCla();
            cApdu[index++] = inApdu.getIns();
            cApdu[index++] = inApdu.getP1();
            cApdu[index++] = inApdu.getP2();

            // Lc and its data are written only when Lc is non-zero. For example, CLA 00, INS A4,
            // P1 04, P2 00, Lc 2 with data AB CD and Le 0 builds 00 A4 04 00 02 AB CD 00, eight
            // bytes. With Lc 0 and Le -1, only the four header bytes are sent.
            if ((inApdu.getLc()&0xff) > 0) {
                cApdu[index++] = (byte)(inApdu.getLc()&0xff);
                System.arraycopy(inApdu.getDataIn(), 0, cApdu, index, inApdu.getLc());
                index += inApdu.getLc();
            }

            // An Le of -1 leaves the Le byte out.
            if (inApdu.getLe() != -1 && (inApdu.getLe()&0xff) >= 0) {
                cApdu[index++] = (byte)(inApdu.getLe()&0xff);
            }

            LogUtils.debug("cApdu:{},length:{}",ByteUtils.byteArray2HexStringWithSpace(cApdu),index);

            if (slotType == CardSlotTypeEnum.RF) {//非接
                if(mReaderType == ReaderTypeEnum.OUTER){//外置读头
                    // The external reader gets a copy trimmed to index bytes, while the Ddi calls
                    // take the full buffer together with the length index.
                    ret = externalReader.exchangeApdu(Arrays.copyOf(cApdu, index), rApdu, rApduLen, 10000);
                    LogUtils.debug("externalReader.exchangeApdu return:{}", ret);
                }else{//内置读头
                    ret = Ddi.ddi_rf_exchange_apdu(cApdu, index, rApdu, rApduLen, rApdu.length - 1);
                    LogUtils.debug("ddi_rf_exchange_apdu return:{}", ret);
                }
            }else{//IC卡、PSAM卡
                ret = Ddi.ddi_iccpsam_exchange_apdu(CardUtils.getFactSlotNo(slotType), cApdu, index, rApdu, rApduLen, rApdu.length - 1);
                LogUtils.debug("ddi_iccpsam_exchange_apdu return:{}", ret);
            }

            if(ret == 0){
                LogUtils.debug("rApdu:{}", ByteUtils.byteArray2HexStringWithSpace(Arrays.copyOfRange(rApdu, 0, rApduLen[0])));
                // A successful reply must carry at least SW1 and SW2. The last two bytes become
                // those and the rest becomes the output data, so a reply of 90 00 alone gives
                // empty data with length 0.
                if (rApduLen[0] >= 2) {
                    inApdu.setSwa(rApdu[rApduLen[0] - 2]);
                    inApdu.setSwb(rApdu[rApduLen[0] - 1]);

                    inApdu.setDataOut(Arrays.copyOfRange(rApdu, 0, rApduLen[0] - 2));
                    inApdu.setDataOutLen(rApduLen[0] - 2);
                    return 0;
                } else {
                    return -1;
                }
            }else{
                LogUtils.debug("exchangeAPDUCmd fail");
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public byte[] exchangeAPDUCmd(byte[] cmd) {
        try {
           if (cmd == null || cmd.length <= 0) {
               return null;
           }
           int ret;
           byte[] rApdu = new byte[2048];//二进制的响应数据，包含 Out||SW1SW2，其中Out 为应答数据，SW1 SW2 为操作状态，为两个字节长度
           int[] rApduLen = new int[1];
           if (slotType == CardSlotTypeEnum.RF) {//非接
               if(mReaderType == ReaderTypeEnum.OUTER){//外置读头
                   ret = externalReader.exchangeApdu(cmd, rApdu, rApduLen, 10000);
                   LogUtils.debug("externalReader.exchangeApdu return:{}", ret);
               }else{//内置读头
                   ret = Ddi.ddi_rf_exchange_apdu(cmd, cmd.length, rApdu, rApduLen, rApdu.length - 1);
                   LogUtils.debug("ddi_rf_exchange_apdu return:{}", ret);
               }
           }else{//IC卡、PSAM卡
               ret = Ddi.ddi_iccpsam_exchange_apdu(CardUtils.getFactSlotNo(slotType), cmd, cmd.length, rApdu, rApduLen, rApdu.length - 1);
               LogUtils.debug("ddi_iccpsam_exchange_apdu return:{}", ret);
           }
           if(ret == 0) {
               LogUtils.debug("rApdu:{}", ByteUtils.byteArray2HexStringWithSpace(Arrays.copyOfRange(rApdu, 0, rApduLen[0])));
               return Arrays.copyOfRange(rApdu, 0, rApduLen[0]);
           }
           return null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public byte[] exchangeAPDUCmdForIdentityCard(byte[] cmd) {
        if (cmd == null) {
            return null;
        }

        try {
            LogUtils.debug("in apdu:{}", ByteUtils.byteArray2HexString(cmd));
            int ret = -1;

            StrRfIdcApdu acmd = new StrRfIdcApdu();
            StrRfIdcApdu rcmd = new StrRfIdcApdu();

            acmd.setLen(cmd.length);
            acmd.setApdu(cmd);
            ret = Ddi.ddi_innerkey_ioctl_identity_card(acmd, rcmd);
            LogUtils.debug("result:{}", ret);
            if(ret == 0){
                LogUtils.debug("out len:{}", rcmd.getLen());
                LogUtils.debug("out apdu:{}", ByteUtils.byteArray2HexString(rcmd.getApdu()));
                return rcmd.getApdu();
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean active() {
        try {
            if(PowerOnStatusKeeper.getInstance().isPrePowerOn(slotType)){
                PowerOnStatusKeeper.getInstance().setStatus(slotType, true, false);
                return true;
            }

            int ret = -1;
            if (mReaderType == ReaderTypeEnum.OUTER) {//外置读头
                ret = externalReader.active();
            }else{//内置读头
                ret = Ddi.ddi_rf_activate();
                LogUtils.debug("activate return:{}", ret);
            }

            if(ret == 0){
                PowerOnStatusKeeper.getInstance().setStatus(slotType, true);
                return true;
            }else{
                return false;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            LogUtils.debug("active fail");
            return false;
        }
    }

    @Override
    public boolean remove() {
        try {
            int ret = -1;
            if (mReaderType == ReaderTypeEnum.OUTER) {//外置读头
                ret = 0;

            }else{//内置读头
                ret = Ddi.ddi_rf_remove();
            }
            LogUtils.debug("remove return:{}", ret);
            if(ret == 0){
               PowerOnStatusKeeper.getInstance().setStatus(slotType, false);
                return true;
            }else{
                return false;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
            LogUtils.debug("remove fail");
            return false;
        }
    }
}
