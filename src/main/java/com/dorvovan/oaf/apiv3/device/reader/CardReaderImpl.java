/*
 * Adapts a card-reader interface onto native Ddi calls for contact and PSAM slots, the magnetic
 * stripe reader and the contactless (RF) field, with RF optionally routed to an ExternalReader.
 * The setter methods only store options in fields. searchCard copies those options into the
 * SearchCard singleton each time it is called, and open uses them to build the RF power-on mask,
 * so setters must come before those calls to take effect. open and close power slots up and down;
 * isCardExist polls slot status, and the getRf methods query the driver after an RF power-on. Most
 * hardware-facing methods catch Exception, NoSuchMethodError and UnsatisfiedLinkError, print the
 * trace and report failure through the return value.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.card.cpu.PowerOnStatusKeeper;
import com.dorvovan.oaf.apiv3.device.pinpad.P2PEUtils;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrPiccAInfo;
import com.obmelio.ddiinterface.struct.StrPiccBInfo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

public class CardReaderImpl implements CardReader {

    /**
     * INNER by default, so RF goes straight to the Ddi driver until setSearchReader picks OUTER.
     */
    private ReaderTypeEnum mReaderType = ReaderTypeEnum.INNER;

    /**
     * Created only by setSearchReader in OUTER mode, and both setters set the mode and create this
     * reader in the same call, so open and close find it non-null whenever they take the OUTER
     * branch.
     */
    private ExternalReader mExternalReader;
    //非接卡状态值
    private static final int PICC_STATUS_MEMB_SRT = 0x000601;//srt非接卡
    private static final int PICC_STATUS_MEMB_CTICKET = 0x000602;//CTS非接卡

    /**
     * Static, so one setting is shared by every CardReaderImpl instance; only the two-argument
     * setSearchReader changes it.
     */
    static boolean isBeep = true;

    //Options passed on to the card search
    private boolean mSupportFelica;
    /**
     * Passed to SearchCard on each search and, when Felica is enabled and the value is non-null,
     * to the driver in open; null means nothing is sent.
     */
    private byte[] mFelicaSystemCode;
    /**
     * One-element array wrapping the byte from setFelicaRequestCode, so null can stand for "not
     * set"; open sends only element 0.
     */
    private byte[] mFelicaRequestCode;
    /**
     * TYPE_A_CPU, TYPE_B_CPU or FELICA narrow the RF power-on to that one type; null or any other
     * value keeps the combined mask.
     */
    private RfCardTypeEnum readOnlyOneCardTye;
    /**
     * Mirrors the last setMagReaderRawData argument and is handed to SearchCard on the next
     * search.
     */
    private boolean mMagReaderRawData;
    private Context mContext;
    //Extention B卡
    private CardTypeBExtendedEntity cardTypeBExtendedEntity;

    /**
     * Fixed at 0, so each 0 == DDI_RF_CTL_VER test in this class passes and the native RF calls it
     * guards always run.
     */
    private final int DDI_RF_CTL_VER = 0;
    private final int DDI_ICCPSAM_CTL_VER = 0;


    /**
     * The P2PE configuration is initialised once per reader instance, before any search;
     * setP2PEConfiguration can set a different one later.
     */
    public CardReaderImpl(Context context) {
        mContext = context;
        LogUtils.debug("init P2PEConfiguration");
        P2PEUtils.initP2peConfiguration();
    }

    @Override
    public int searchCard(HashSet<CardSlotTypeEnum> slotTypes, int timeout, OnCardInfoListener listener) {
        try {
            // A null or empty slot set, a negative timeout or a null listener gives -2; a timeout
            // of 0 is accepted.
            if (null == slotTypes || 0 == slotTypes.size() || timeout < 0 || null == listener) {
                return -2;
            }
            // Any PSAM slot rejects the whole request, even when mixed with others: {ICC1, PSAM1}
            // returns -2.
            if (slotTypes.contains(CardSlotTypeEnum.PSAM1) ||
                    slotTypes.contains(CardSlotTypeEnum.PSAM2) ||
                    slotTypes.contains(CardSlotTypeEnum.PSAM3) ||
                    slotTypes.contains(CardSlotTypeEnum.PSAM4)) {

                return -2;
            }
            // Power-on state is reset before each search so status from an earlier card does not
            // carry over.
            PowerOnStatusKeeper.getInstance().initPowerOnStatus();
            // The options are copied on every call, so a setter called after a search has started
            // only affects the next searchCard.
            SearchCard.getInstance().setSupportFelica(mSupportFelica);
            SearchCard.getInstance().setFelicaSystemCode(mFelicaSystemCode);
            SearchCard.getInstance().setFelicaRequestCode(mFelicaRequestCode);
            SearchCard.getInstance().setReadOnlyOneCardType(readOnlyOneCardTye);
            SearchCard.getInstance().setMagReaderRawData(mMagReaderRawData);
            // The external reader is handed over only in OUTER mode; otherwise SearchCard receives
            // null.
            SearchCard.getInstance().setExternalReader(mReaderType == ReaderTypeEnum.OUTER ? mExternalReader : null);
            SearchCard.getInstance().start(slotTypes, timeout, listener);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }


        return 0;
    }

    @Override
    public void stopSearch() {
        try {
            // Errors while stopping are only printed; the caller gets no result.
            SearchCard.getInstance().stop();
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

    }

    @Override
    public void open(CardSlotTypeEnum cardSlotType) {
        // A null slot is ignored without any error.
        if (null == cardSlotType) {
            return;
        }
        try {
            switch (cardSlotType) {
                case ICC1:
                case ICC2:
                case ICC3:
                case PSAM1:
                case PSAM2:
                case PSAM3:
                case PSAM4:
                    // Contact and PSAM slots are mapped to their physical slot number by
                    // CardUtils.getFactSlotNo; the card is opened here but not powered on.
                    Ddi.ddi_iccpsam_open(CardUtils.getFactSlotNo(cardSlotType));
                    break;

                // Nothing is opened for the stripe reader, although close still calls
                // ddi_mag_close for SWIPE.
                case SWIPE:
                    break;

                case RF:
                    int ret;
                    LogUtils.debug("非接卡槽打开");
                    if (mReaderType == ReaderTypeEnum.OUTER) {
                        // The 16-byte ATR buffer and the 60000 timeout go to the external reader;
                        // its result is only logged.
                        byte[] atr = new byte[16];
                        ret = mExternalReader.powerOn(60000, atr);
                        LogUtils.debug("mExternalReader.powerOn ret:{}", ret);
                    } else {
                        if (0 == DDI_RF_CTL_VER) {
                            // Felica codes are pushed to the driver after ddi_rf_open and before
                            // ddi_rf_poweron.
                            Ddi.ddi_rf_open();
                            if (mSupportFelica) {
                                if (mFelicaSystemCode != null) {
                                    Ddi.ddi_rf_iotrl_felica_set_syscode(mFelicaSystemCode);
                                }
                                if (mFelicaRequestCode != null) {
                                    Ddi.ddi_rf_iotrl_felica_set_reqcode(mFelicaRequestCode[0]);
                                }

                            }

                            // The power-on result is only logged, so open never reports an RF
                            // failure to its caller.
                            ret = Ddi.ddi_rf_poweron(rfPowerOnCardType());
                            LogUtils.debug("ddi_rf_poweron ret:{}", ret);
                        }

                    }
                    break;

                default:
                    break;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

    }

    /**
     * A single-type override returns at once, ignoring both the Felica flag and the extended
     * entity: with readOnlyOneCardTye = TYPE_B_CPU the mask is 0x02 even if SRT512 support is set.
     */
    private int rfPowerOnCardType() {
        int type = 0;
        if (null != readOnlyOneCardTye) {
            switch (readOnlyOneCardTye) {
                case TYPE_A_CPU:
                    return 0x01;
                case TYPE_B_CPU:
                    return 0x02;
                case FELICA:
                    return 0x04;
                // Other values, such as CARD_TYPE_B_SRT512, fall through to the combined mask
                // below.
                default:
                    break;
            }
        }

        // With Felica enabled the mask adds 0x04 to the A and B bits. Examples: Felica
        // off with SRT512 gives 0x01|0x02|0x100 = 0x103, and Felica on with CTS512 gives
        // 0x01|0x02|0x04|0x200 = 0x207.
        if (!mSupportFelica) {
            type = 0x01 | 0x02;
        } else {
            type = 0x01 | 0x02 | 0x04;
        }
        // The extended bits are OR'd on top of the base mask, so enabling both adds 0x300.
        if (null != cardTypeBExtendedEntity) {
            if (cardTypeBExtendedEntity.isSupportTypeBCardSRT512()) {
                type |= 0x100;
            }
            if (cardTypeBExtendedEntity.isSupportTypeBCardCTS512()) {
                type |= 0x200;
            }
        }
        LogUtils.debug("rfPowerOnCardType type:{}", type);
        return type;
    }

    @Override
    public void close(CardSlotTypeEnum cardSlotType) {
        if (null == cardSlotType) {
            return;
        }
        try {
            switch (cardSlotType) {
                case ICC1:
                case ICC2:
                case ICC3:
                case PSAM1:
                case PSAM2:
                case PSAM3:
                case PSAM4:
                    LogUtils.debug("============close 接触卡槽关闭==============");
                    // A contact slot is powered off before it is closed.
                    int slotNo = CardUtils.getFactSlotNo(cardSlotType);
                    Ddi.ddi_iccpsam_poweroff(slotNo);
                    Ddi.ddi_iccpsam_close(slotNo);
                    break;

                case SWIPE:
                    Ddi.ddi_mag_close();
                    break;

                case RF:
                    // In OUTER mode only the external reader is powered off; the inner RF driver
                    // is left untouched.
                    if (mReaderType == ReaderTypeEnum.OUTER) {
                        mExternalReader.powerOff();
                    } else if (0 == DDI_RF_CTL_VER) {
                        // The driver steps run remove, power-off, then close, the reverse of
                        // open's open-then-power-on.
                        Ddi.ddi_rf_remove();
                        Ddi.ddi_rf_poweroff();
                        LogUtils.debug("==============非接卡槽关闭================");
                        Ddi.ddi_rf_close();
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

    }


    @Override
    public boolean isCardExist(CardSlotTypeEnum cardSlotType) {
        if (null == cardSlotType) {
            return false;
        }
        boolean isCardEnist = false;
        int status = 0;
        try {
            switch (cardSlotType) {
                case ICC1:
                case ICC2:
                case ICC3:
                case PSAM1:
                case PSAM2:
                case PSAM3:
                case PSAM4:
                    // For contact slots open only opens the slot; for RF it also powers on the
                    // field using the current mask, so the status reads see cards of those types.
                    open(cardSlotType);
                    for (int i = 0; i < 5; i++) {
                        status = Ddi.ddi_iccpsam_get_status(CardUtils.getFactSlotNo(cardSlotType));
                        LogUtils.debug("ddi_iccpsam_get_status {}", status);

                        if (status > 1) {    //status is 1 when no card
                            // the slot stays open when a card is present
                            return true;
                        }
                    }
                    // Reached only after all five reads showed no card.
                    close(cardSlotType);
                    break;

                case SWIPE:
                    break;

                case RF:
                    open(cardSlotType);
                    if (0 == DDI_RF_CTL_VER) {
                        for (int i = 0; i < 5; i++) {
                            status = Ddi.ddi_rf_get_status();
                            LogUtils.debug("ddi_rf_get_status {}", status);
                            if (status > 1) {    //status is 1 when no card
                                // the slot stays open when a card is present
                                return true;
                            }
                        }

                    }

                    close(cardSlotType);
                    break;
                default:
                    break;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            isCardEnist = false;
        }

        return isCardEnist;
    }

    @Override
    public boolean isCardExist(CardSlotTypeEnum cardSlotType, int checkTimes) {
        if (null == cardSlotType) {
            return false;
        }
        int mcheckTimes = checkTimes;
        if (mcheckTimes < 1) {
            mcheckTimes = 1;
        }
        boolean isCardEnist = false;
        int status = 0;
        try {
            switch (cardSlotType) {
                case ICC1:
                case ICC2:
                case ICC3:
                case PSAM1:
                case PSAM2:
                case PSAM3:
                case PSAM4:
                    for (int i = 0; i < mcheckTimes; i++) {
                        status = Ddi.ddi_iccpsam_get_status(CardUtils.getFactSlotNo(cardSlotType));
                        LogUtils.debug("ddi_iccpsam_get_status {}", status);

                        if (status > 1) {    //status is 1 when no card
                            isCardEnist = true;
                            // This break leaves only the poll loop; the switch case ends at the
                            // next break.
                            break;
                        }
                    }
                    break;

                case SWIPE:
                    break;

                case RF:
                    if (0 == DDI_RF_CTL_VER) {
                        for (int i = 0; i < mcheckTimes; i++) {
                            status = Ddi.ddi_rf_get_status();
                            LogUtils.debug("ddi_rf_get_status {}", status);
                            if (status > 1) {    //status is 1 when no card
                                isCardEnist = true;
                                break;
                            }
                        }

                    }
                    break;
                default:
                    break;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            isCardEnist = false;
        }

        return isCardEnist;
    }

    @Override
    public RfCardTypeEnum getRfCardType(CardSlotTypeEnum cardSlotType) {
        try {
            if (cardSlotType != CardSlotTypeEnum.RF) {
                return null;
            }
            RfCardTypeEnum cardType = null;
            int status = 0;
            for (int i = 0; i < 5; i++) {
                status = Ddi.ddi_rf_get_status();
                LogUtils.debug("ddi_rf_get_status {}", status);

                if (status > 1) {   //status is 1 when no card
                    switch (status) {
                        case 0x03:
                            cardType = RfCardTypeEnum.TYPE_A_CPU;
                            break;
                        case 0x07:
                            cardType = RfCardTypeEnum.FELICA;
                            break;
                        case 0x04:
                            cardType = RfCardTypeEnum.TYPE_B_CPU;
                            break;
                        case 0x02:
                            cardType = null;    //type b 卡无法区分，卡片协议规定了
                            break;
                        case PICC_STATUS_MEMB_SRT:
                            cardType = RfCardTypeEnum.CARD_TYPE_B_SRT512;
                            break;
                        case PICC_STATUS_MEMB_CTICKET:
                            cardType = RfCardTypeEnum.CARD_TYPE_B_CTS512;
                            break;
                        // Any other card status is resolved from the SAK byte via
                        // CardUtils.getRfCardType; if the SAK ioctl fails, the result stays null.
                        default:
                            if (0 == DDI_RF_CTL_VER) {
                                byte[] sak = new byte[1];
                                int ret = Ddi.ddi_rf_ioctl_Sak(sak);
                                LogUtils.debug("sak:{}", ByteUtils.byteArray2HexString(sak));
                                if (ret == 0) {
                                    cardType = CardUtils.getRfCardType(sak[0]);
                                }
                            }
                            break;
                    }
                    // The loop stops at the first card status even when the mapping gave null, as
                    // for status 0x02.
                    break;
                }
            }
            return cardType;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public RfCardNxpTypeEnum getRfCardNxpType() {
        RfCardNxpTypeEnum type;
        LogUtils.debug("NXP Standard getRfCardType");
        try {
            StrPiccAInfo strPiccAInfo = new StrPiccAInfo();
            int status = Ddi.ddi_rf_ioctl_picc_info(strPiccAInfo);
            LogUtils.debug("ddi_rf_ioctl_picc_info status:{}", status);
            if (status == 0) {
                type = CardUtils.getNxpCardType(strPiccAInfo);
            } else {
                return null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            type = null;
        }
        return type;
    }

    @Override
    public int getRfCardInfo(TypeAInfoEntity typeAInfo) {
        int ret = -1;
        try {
            StrPiccAInfo strPiccAInfo = new StrPiccAInfo();
            int status = Ddi.ddi_rf_ioctl_picc_info(strPiccAInfo);

            if (status == 0) {
                if (strPiccAInfo.getUid_len() > 0) {
                    // The copy is trimmed to the reported length: uid_len 4 copies the first four
                    // bytes of the driver buffer.
                    typeAInfo.uid = Arrays.copyOfRange(strPiccAInfo.getUid(), 0, strPiccAInfo.getUid_len());
                }
                typeAInfo.sak = strPiccAInfo.getSak();
                typeAInfo.atqa = strPiccAInfo.getAtqa();
                if (strPiccAInfo.getAts_len() > 0) {
                    typeAInfo.ats = Arrays.copyOfRange(strPiccAInfo.getAts(), 0, strPiccAInfo.getAts_len());
                }
                ret = 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return ret;
    }


    @Override
    public int getRfCardInfo(TypeBInfoEntity typeBInfo) {
        int ret = -1;
        try {
            StrPiccBInfo strPiccBInfo = new StrPiccBInfo();
            int status = Ddi.ddi_rf_ioctl_picc_info(strPiccBInfo);

            if (status == 0) {
                if (strPiccBInfo.getAtqb_len() > 0) {
                    typeBInfo.atqb = Arrays.copyOfRange(strPiccBInfo.getAtqb(), 0, strPiccBInfo.getAtqb_len());
                }
                if (strPiccBInfo.getAttr_rsp_len() > 0) {
                    typeBInfo.attrResp = Arrays.copyOfRange(strPiccBInfo.getAttr_rsp(), 0, strPiccBInfo.getAttr_rsp_len());
                }
                ret = 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return ret;
    }


    @Override
    public void setETU(CardSlotTypeEnum cardSlotType, int val) {
        if (null == cardSlotType || val < 0) {
            return;
        }

        try {
            open(cardSlotType);
            byte logicCardSlotNo = (byte) CardUtils.getFactSlotNo(cardSlotType);
            Ddi.ddi_iccpsam_ioctl_etud(logicCardSlotNo, (byte) val);

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

    }

    @Override
    public void setSupportFelica(boolean enable) {
        // Setters only store the value; it is applied at the next searchCard or open.
        mSupportFelica = enable;
    }

    @Override
    public void setFelicaSystemCode(byte[] code) {
        mFelicaSystemCode = code;
    }

    @Override
    public void setFelicaRequestCode(byte code) {
        mFelicaRequestCode = new byte[]{code};
    }


    @Override
    public void setReadOnlyOneCardType(RfCardTypeEnum rfCardTypeEnum) {
        readOnlyOneCardTye = rfCardTypeEnum;

    }

    @Override
    public void setMagReaderRawData(boolean enable) {
        try {
            Ddi.ddi_mag_open();
            if (enable) {
                mMagReaderRawData = true;
                // Both branches send ioctl 0x15 with a one-byte payload, 1 to enable and 0 to
                // disable; outLen1 and raw_data are not read afterwards.
                byte[] send_data = {0x0001};
                byte[] raw_data = new byte[20];
                LogUtils.debug("开启数据原始数据");
                int[] outLen1 = new int[1];
                Ddi.ddi_mag_ioctl_for_java(0x15, 1, send_data, outLen1, raw_data);
            } else {
                mMagReaderRawData = false;
                LogUtils.debug("关闭读原始数据");
                byte[] send_data = {0x00};
                byte[] raw_data = new byte[20];
                int[] outLen1 = new int[1];
                Ddi.ddi_mag_ioctl_for_java(0x15, 1, send_data, outLen1, raw_data);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e1) {
            e1.printStackTrace();
        } finally {
            Ddi.ddi_mag_close();
        }

    }

    @Override
    public int setSearchReader(ReaderTypeEnum readerTypeEnum) {
        mReaderType = readerTypeEnum;
        if (mReaderType == ReaderTypeEnum.OUTER) {
            mExternalReader = new ExternalReader();
        }
        return 0;
    }

    @Override
    public int setSearchReader(ReaderTypeEnum readerTypeEnum, boolean isBeep) {
        mReaderType = readerTypeEnum;
        if (mReaderType == ReaderTypeEnum.OUTER) {
            mExternalReader = new ExternalReader();
        }
        // Writes the static flag, so the change is seen by every instance.
        CardReaderImpl.isBeep = isBeep;
        return 0;
    }


    @Override
    public int setSupportExtendedTypeBCard(CardTypeBExtendedEntity cardTypeBExtendedEntity) {
        if (null == cardTypeBExtendedEntity) {
            return -1;
        }
        this.cardTypeBExtendedEntity = cardTypeBExtendedEntity;
        return 0;
    }

    @Override
    public String getRfDriverVersion() {
        int ctl = 0;
        int lplen = 0;
        byte[] lParam = new byte[64];
        int[] wplen = new int[1];
        byte[] wParam = new byte[64];

        int ret = Ddi.ddi_rf_ioctl_for_java(ctl, lplen, lParam, wplen, wParam);
        if (ret != 0) {
            return null;
        }
        LogUtils.debug("getRfDriverVersion  :{}", ByteUtils.byteArray2HexString(wParam));
        // This log line decodes with the platform default charset, while the returned value uses
        // UTF-8.
        LogUtils.debug("getRfDriverVersion  :{}", new String(wParam).trim());
        return new String(wParam, StandardCharsets.UTF_8).trim();
    }

    @Override
    public String getIccDriverVersion() {
        int ctl = 0;
        int lplen = 0;
        byte[] lParam = new byte[64];
        int[] wplen = new int[1];
        byte[] wParam = new byte[64];

        int ret = Ddi.ddi_iccpsam_ioctl_for_java(ctl, lplen, lParam, wplen, wParam);
        if (ret != 0) {
            return null;
        }
        LogUtils.debug("getIccDriverVersion  :{}", ByteUtils.byteArray2HexString(wParam));
        LogUtils.debug("getIccDriverVersion  :{}", new String(wParam).trim());
        return new String(wParam, StandardCharsets.UTF_8).trim();
    }

    @Override
    public int setP2PEConfiguration(P2PEConfiguration securityConfiguration) {
        if (null == securityConfiguration) {
            return -1;
        }
        P2PEUtils.setP2peConfiguration(securityConfiguration);
        LogUtils.debug("===================Set P2PEConfiguration==================");
        return 0;
    }


    @Override
    public int setRfIdleModeConfiguration(int rfPowerOnTime, int rfPowerOffTime) {
        LogUtils.debug("setRfIdleModeConfiguration rfPowerOnTime:{}ms rfPowerOffTime:{}ms", rfPowerOnTime, rfPowerOffTime);
        if (rfPowerOnTime < 30 || rfPowerOffTime < 200) {
            return -1;
        }
        SearchCard.getInstance().rfPowerOnTime = rfPowerOnTime;
        SearchCard.getInstance().rfPowerOffTime = rfPowerOffTime;
        return 0;
    }


}
