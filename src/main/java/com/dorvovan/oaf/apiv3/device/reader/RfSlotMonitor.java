package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.card.cpu.PowerOnStatusKeeper;
import com.obmelio.ddiinterface.Ddi;

/**
 * Polls the contactless slot, on the terminal's own reader or on the external PIN pad's. A card
 * found on the terminal's reader is activated at once and marked pre-powered, and the field is
 * left on for whoever handles the card; without a card, close() switches the reader off. With an
 * idle mode (power-on and power-off times in ms) the field is switched on and off in turn while
 * no card is there.
 */
class RfSlotMonitor implements Monitor {
    private static final int POLL_TIMEOUT_EXTERNAL = 300;

    private final SlotMonitorListener mObserver;
    private final OnCardInfoListener mListener;
    private final ExternalReader mExternalReader;
    private final int mMask;
    private final int mPowerOnTime;
    private final int mPowerOffTime;
    private boolean mFieldOn;
    private long mPhaseStart;
    private boolean mFound;

    RfSlotMonitor(SlotMonitorListener observer, OnCardInfoListener listener, ExternalReader externalReader,
                  boolean supportFelica, byte[] felicaSystemCode, byte[] felicaRequestCode,
                  RfCardTypeEnum readOnlyOneCardType, int powerOnTime, int powerOffTime) {
        mObserver = observer;
        mListener = listener;
        mExternalReader = externalReader;
        mMask = powerOnMask(supportFelica, readOnlyOneCardType);
        mPowerOnTime = powerOnTime;
        mPowerOffTime = powerOffTime;
        if (mExternalReader != null) {
            LogUtils.debug("开启外置非接寻卡");
            return;
        }
        Ddi.ddi_rf_close();
        int ret = Ddi.ddi_rf_open();
        LogUtils.debug("=====RfSlotMonitor===== ddi_rf_open ret, {}", ret);
        if (supportFelica) {
            if (felicaSystemCode != null) {
                Ddi.ddi_rf_iotrl_felica_set_syscode(felicaSystemCode);
            }
            if (felicaRequestCode != null) {
                Ddi.ddi_rf_iotrl_felica_set_reqcode(felicaRequestCode[0]);
            }
        }
        ret = Ddi.ddi_rf_poweron(mMask);
        LogUtils.debug("=====RfSlotMonitor===== ddi_rf_poweron mask {} ret, {}", mMask, ret);
        mFieldOn = true;
        mPhaseStart = System.currentTimeMillis();
    }

    private static int powerOnMask(boolean supportFelica, RfCardTypeEnum readOnlyOneCardType) {
        if (readOnlyOneCardType == RfCardTypeEnum.TYPE_A_CPU) {
            return 0x01;
        } else if (readOnlyOneCardType == RfCardTypeEnum.TYPE_B_CPU) {
            return 0x02;
        } else if (readOnlyOneCardType == RfCardTypeEnum.FELICA) {
            return 0x04;
        }
        return supportFelica ? 0x07 : 0x03;
    }

    @Override
    public void run() {
        CardInfoEntity cardInfo = new CardInfoEntity();
        cardInfo.cardExistslot = CardSlotTypeEnum.RF;
        if (mExternalReader != null) {
            byte[] atr = new byte[16];
            if (mExternalReader.powerOn(POLL_TIMEOUT_EXTERNAL, atr) == 0) {
                mFound = true;
                mObserver.onResult(this, new SlotResult(0, cardInfo, mListener));
            }
            return;
        }
        if (mPowerOnTime > 0 && mPowerOffTime > 0 && !idleModeFieldOn()) {
            return;
        }
        if (Ddi.ddi_rf_get_status() > 1) {
            mFound = true;
            if (Ddi.ddi_rf_activate() == 0) {
                PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, true, true);
            }
            mObserver.onResult(this, new SlotResult(0, cardInfo, mListener));
        }
    }

    /** Switches the field at the end of each idle-mode phase; true while the field is on. */
    private boolean idleModeFieldOn() {
        long now = System.currentTimeMillis();
        if (mFieldOn && now - mPhaseStart >= mPowerOnTime) {
            Ddi.ddi_rf_poweroff();
            mFieldOn = false;
            mPhaseStart = now;
        } else if (!mFieldOn && now - mPhaseStart >= mPowerOffTime) {
            Ddi.ddi_rf_poweron(mMask);
            mFieldOn = true;
            mPhaseStart = now;
        }
        return mFieldOn;
    }

    @Override
    public void close() {
        if (mFound) {
            return;
        }
        LogUtils.debug("非接卡槽关闭");
        if (mExternalReader != null) {
            mExternalReader.powerOff();
            return;
        }
        Ddi.ddi_rf_poweroff();
        Ddi.ddi_rf_close();
    }
}
