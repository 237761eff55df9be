/*
 * Watches the ICC1 contact slot and tells the observer when a card is present. The constructor
 * maps the slot type to the hardware slot number and then closes and reopens it. Each run call
 * checks the status once, and close releases the slot.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

class IccSlotMonitor implements Monitor {
    private final SlotMonitorListener mObserver;
    private final CardInfoEntity mCardInfo;

    private OnCardInfoListener mListener;
    private final int mFactSlotNo;

    IccSlotMonitor(SlotMonitorListener observer, OnCardInfoListener listener) {
        mListener = listener;
        mFactSlotNo = CardUtils.getFactSlotNo(CardSlotTypeEnum.ICC1);
        mCardInfo = new CardInfoEntity();
        int ret;
        // Closing before opening makes the open start from a closed slot even if an earlier
        // monitor left it open.
        ret = Ddi.ddi_iccpsam_close(mFactSlotNo);
        LogUtils.debug("=====IccSlotMonitor===== ddi_iccpsam_close ret, {}", ret);
        ret = Ddi.ddi_iccpsam_open(mFactSlotNo);
        LogUtils.debug("=====IccSlotMonitor===== ddi_iccpsam_open ret, {}", ret);
        mObserver = observer;
        LogUtils.debug("开启IC卡槽寻卡");
    }

    @Override
    public void run() {
        int iStatus = Ddi.ddi_iccpsam_get_status(mFactSlotNo);
        // Only a status above 1 counts as a card. A status of 0 or 1, or a negative one, produces
        // no callback, and the same entity is reported with code 0 on every detection.
        if (iStatus > 1) {
            mCardInfo.cardExistslot = CardSlotTypeEnum.ICC1;
            mCardInfo.isICC = true;
            mObserver.onResult(this, new SlotResult(0, mCardInfo, mListener));
        }
    }

    @Override
    public void close() {
        int ret;
        LogUtils.debug("IC卡糟关闭");
        ret = Ddi.ddi_iccpsam_close(mFactSlotNo);
        LogUtils.debug("=====IccSlotMonitor===== ddi_iccpsam_close ret, {}", ret);
    }
}
