/*
 * Polls the magnetic stripe reader once per run call and turns the packed read result and track
 * buffers into a CardInfoEntity. A run either returns silently when no card is seen, calls
 * onSwipeIncorrect, or closes the reader and reports exactly one SlotResult to the observer. In
 * P2PE mode, the card-data lookup, card-bin flag and whitelist flag come from P2PEUtils. Without
 * raw-data mode, the PAN, expiry, service code and per-track error codes are also derived. Any
 * recorded track error turns the result code into -5999.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.P2PECardEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.P2PEUtils;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;

class MscSlotMonitor implements Monitor {
    private final SlotMonitorListener mObserver;
    private final OnCardInfoListener mListener;
    private final CardInfoEntity mCardInfo;
    /**
     * The field is static, so the flag from the most recently constructed monitor applies to every
     * instance.
     */
    private static Boolean mMagReaderRawData;

    MscSlotMonitor(SlotMonitorListener observer, OnCardInfoListener listener, boolean magReaderRawData) {
        mListener = listener;
        mCardInfo = new CardInfoEntity();
        // Closing, opening and then clearing resets the reader so that no leftover swipe from
        // before this monitor is reported.
        Ddi.ddi_mag_close();
        Ddi.ddi_mag_open();
        Ddi.ddi_mag_clear();
        mMagReaderRawData = magReaderRawData;
        mObserver = observer;
        LogUtils.debug("开启磁条卡槽寻卡");
    }

    @Override
    public void run() {
        int retCode = 0;
        byte[] tk1Info = new byte[512];
        byte[] tk2Info = new byte[512];
        byte[] tk3Info = new byte[512];

        int ret = Ddi.ddi_mag_read(tk1Info, tk2Info, tk3Info);
        LogUtils.debug("ddi_mag_read return result:{}", ret);
        // ret packs four bytes: bits 0-7 hold the track 3 error, bits 8-15 track 2, bits 16-23
        // track 1, and bits 24-31 a validity flag. For example, 0x00000400 gives trackError2 = 4
        // (LRC) and validFlag 0. Any negative ret has a top byte of 0xff.
        byte trackError3 = (byte) (ret & 0xff);
        byte trackError2 = (byte) (ret >> 8 & 0xff);
        byte trackError1 = (byte) (ret >> 16 & 0xff);
        byte validFlag = (byte) (ret >> 24 & 0xff);

        // On -40, a successful P2PE lookup is reported with code 0 using its own entity. Otherwise
        // mCardInfo is reported with -5999. The reader is closed before either callback.
        if (ret == -40) {
            LogUtils.debug("ddi_mag_read return P2PE");
            if (P2PEUtils.isP2PEMode()) {
                LogUtils.debug("Start Mag-stripe P2PE Process");
                CardInfoEntity cardInfoEntity = P2PEUtils.processP2PEGetCardData(P2PECardEntryModeEnum.MODE_MSR, null);
                if (cardInfoEntity != null) {
                    close();
                    mObserver.onResult(this, new SlotResult(0, cardInfoEntity, mListener));
                    return;
                } else {
                    LogUtils.debug("================P2PE process failed=================");
                }
            } else {
                LogUtils.debug("================Do not support P2PE=================");
            }
            close();
            mObserver.onResult(this, new SlotResult(-5999, mCardInfo, mListener));
            return;
        }


        // A bad swipe only notifies the listener; the reader stays open for the next run.
        if (ret == -8) {
            if (mListener != null) {
                mListener.onSwipeIncorrect();
            }
            return;
        }

        //validFlag为0xff时认为无卡，P2PE模式下返回-41或-16除外
        if ((validFlag == (byte) 0xff) && !((ret == -41 || ret == -16) && P2PEUtils.isP2PEMode())) {
            return;
        }

        mCardInfo.cardExistslot = CardSlotTypeEnum.SWIPE;

        if (P2PEUtils.isP2PEMode()) {
            if (ret == -41 || ret == -16) {
                LogUtils.debug("================Cardbin or APP whitelist=================");
                // -41 is 0xFFFFFFD7 and -16 is 0xFFFFFFF0, whose unpacked bytes would otherwise map
                // to track errors.
                trackError2 = trackError3 = trackError1 = 0;
                // Both codes clear the track errors, but only -41 marks the PAN as being in the
                // card bin.
                if (ret == -41) {
                    LogUtils.debug("================PAN in Cardbin file=================");
                    mCardInfo.setInCardBin(true);
                }
            }
            if (P2PEUtils.isAppInWhitelist()) {
                LogUtils.debug("================App in Whitelist=================");
                mCardInfo.setAppInSredWhiteList(true);
            }
        }

        int i;
        // Each track buffer is zero-terminated. A track whose first byte is zero leaves its field
        // unset.
        for (i = 0; i < tk1Info.length; i++) {
            if (tk1Info[i] == 0) {
                break;
            }

        }
        if (i > 0) {
            tk1Info = Arrays.copyOfRange(tk1Info, 0, i);
            mCardInfo.tk1 = ByteUtils.asciiByteArray2String(tk1Info);
        }
        for (i = 0; i < tk2Info.length; i++) {
            if (tk2Info[i] == 0) {
                break;
            }
        }
        if (i > 0) {
            tk2Info = Arrays.copyOfRange(tk2Info, 0, i);
            mCardInfo.tk2 = ByteUtils.asciiByteArray2String(tk2Info);
        }
        for (i = 0; i < tk3Info.length; i++) {
            if (tk3Info[i] == 0) {
                break;
            }
        }
        if (i > 0) {
            tk3Info = Arrays.copyOfRange(tk3Info, 0, i);
            mCardInfo.tk3 = ByteUtils.asciiByteArray2String(tk3Info);
        }

        // In raw-data mode the PAN parsing and error mapping are skipped, so no error fields are
        // set and the result code is 0.
        if (!mMagReaderRawData) {
            // The PAN is the text before '=' or, failing that, before 'D' or 'd'. For example,
            // "1234567890123456=2512..." gives "1234567890123456". This requires track 2 to be
            // longer than 13 characters and the separator not to be at index 0.
            if (mCardInfo.getTk2() != null && mCardInfo.getTk2().length() > 13) {
                int temp = mCardInfo.getTk2().indexOf("=");
                if (temp > 0) {
                    mCardInfo.cardNo = mCardInfo.getTk2().substring(0, temp);
                } else {
                    temp = mCardInfo.getTk2().toUpperCase().indexOf("D");
                    if (temp > 0) {
                        mCardInfo.cardNo = mCardInfo.getTk2().substring(0, temp);
                    }
                }
            }

            if (!TextUtils.isEmpty(mCardInfo.getTk2())) {
                mCardInfo.expiredDate = TrackUtils.getExpiredDate(mCardInfo.getTk2());
                mCardInfo.serviceCode = TrackUtils.getServiceCode(mCardInfo.getTk2());
                mCardInfo.isICC = TrackUtils.isMagWithIC(mCardInfo.getTk2());
            } else if (!TextUtils.isEmpty(mCardInfo.getTk3())) {
                mCardInfo.isICC = TrackUtils.isMagWithIC(mCardInfo.getTk3());
            }

            // Error bytes map as follows: 1 means read, 3 parity, 4 LRC and 5 no stripe. Any other
            // non-zero value, including 2, becomes OTHER_ERROR.
            switch (trackError1) {
                case 0:
                    break;
                case 1:
                    mCardInfo.tk1ErrInfo = TrackErrorEnum.READ_ERROR;
                    break;
                case 3:
                    mCardInfo.tk1ErrInfo = TrackErrorEnum.PARITY_ERROR;
                    break;
                case 4:
                    mCardInfo.tk1ErrInfo = TrackErrorEnum.LRC_ERROR;
                    break;
                case 5:
                    mCardInfo.tk1ErrInfo = TrackErrorEnum.NO_STRIPE;
                    break;
                default:
                    mCardInfo.tk1ErrInfo = TrackErrorEnum.OTHER_ERROR;
                    break;
            }

            switch (trackError2) {
                case 0:
                    break;
                case 1:
                    mCardInfo.tk2ErrInfo = TrackErrorEnum.READ_ERROR;
                    break;
                case 3:
                    mCardInfo.tk2ErrInfo = TrackErrorEnum.PARITY_ERROR;
                    break;
                case 4:
                    mCardInfo.tk2ErrInfo = TrackErrorEnum.LRC_ERROR;
                    break;
                case 5:
                    mCardInfo.tk2ErrInfo = TrackErrorEnum.NO_STRIPE;
                    break;
                default:
                    mCardInfo.tk2ErrInfo = TrackErrorEnum.OTHER_ERROR;
                    break;
            }

            switch (trackError3) {
                case 0:
                    break;
                case 1:
                    mCardInfo.tk3ErrInfo = TrackErrorEnum.READ_ERROR;
                    break;
                case 3:
                    mCardInfo.tk3ErrInfo = TrackErrorEnum.PARITY_ERROR;
                    break;
                case 4:
                    mCardInfo.tk3ErrInfo = TrackErrorEnum.LRC_ERROR;
                    break;
                case 5:
                    mCardInfo.tk3ErrInfo = TrackErrorEnum.NO_STRIPE;
                    break;
                default:
                    mCardInfo.tk3ErrInfo = TrackErrorEnum.OTHER_ERROR;
                    break;
            }

        }

        if (mCardInfo.getTk1ErrInfo() != null
                || mCardInfo.getTk2ErrInfo() != null
                || mCardInfo.getTk3ErrInfo() != null) {
            retCode = -5999;
        } else {
            retCode = 0;
        }
        // The reader is closed before the observer is called, so the callback never sees an open
        // reader from this monitor.
        close();
        mObserver.onResult(this, new SlotResult(retCode, mCardInfo, mListener));
    }

    @Override
    public void close() {
        LogUtils.debug("磁条卡槽关闭");
        // The swipe buffer is cleared before closing, so a later open starts empty.
        Ddi.ddi_mag_clear();
        Ddi.ddi_mag_close();
    }

}
