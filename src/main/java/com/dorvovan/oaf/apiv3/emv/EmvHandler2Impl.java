/*
 * Adapts the app-facing EMV interface to the native EmvCore kernel and drives one card transaction
 * at a time on a private handler thread. emvProcess posts the first flow, and
 * onSetOnlineProcResponse posts the second flow, onto that thread, so the two flows never overlap.
 * Kernel callbacks arrive through mEmvCoreListener, are packed into Bean objects and routed by
 * emvListenerDeal to the app's listener, and the app answers through the onSet*Response methods,
 * which forward to the kernel. Per-transaction state lives in fields reset at the start of each
 * emvProcess run: the cancel flag, contactless flag, P2PE and PAN-whitelist state, QPS limits and
 * amount. The remaining methods convert AID, CAPK, dynamic-reader-limit and P2PE settings into
 * kernel structures or TLV strings.
 */
package com.dorvovan.oaf.apiv3.emv;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.common.TlvUtils;
import com.dorvovan.libpboc.DynamicReaderLimit;
import com.dorvovan.libpboc.DynamicReaderLimitForExpressPay;
import com.dorvovan.libpboc.EmvCore;
import com.dorvovan.libpboc.EmvP2PEConfiguration;
import com.dorvovan.libpboc.EmvP2PECustomConfiguration;
import com.dorvovan.libpboc.EmvTransData;
import com.dorvovan.libpboc.InnerRupayPRMACQKEY_L;
import com.dorvovan.libpboc.InnerRupayPRMACQKEY_NL;
import com.dorvovan.libpboc.InnerRupayServiceCommParam;
import com.dorvovan.libpboc.callback.AppInfo;
import com.dorvovan.libpboc.callback.CandidateAppInfo;
import com.dorvovan.libpboc.callback.CerInfo;
import com.dorvovan.libpboc.callback.ConfirmCardNoInfo;
import com.dorvovan.libpboc.callback.InputPwdInfo;
import com.dorvovan.libpboc.callback.ReadCardAgainInfo;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.card.cpu.PowerOnStatusKeeper;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPad;
import com.dorvovan.oaf.apiv3.device.pinpad.P2PEUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.ExternalReader;
import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.TrackUtils;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEAlgTypeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECustomizedEncryptionEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEDukptModeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEKeySchemeModeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEPaddingConfiguration;
import com.obmelio.ddiinterface.Ddi;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 描述:EMV服务实现
 */
public class EmvHandler2Impl implements EmvHandler2 {
    private final String TAG = "EmvService";
    /**
     * Created by initReader only for an OUTER reader and set to null otherwise; powerOff uses it
     * for the contactless slot when the reader type is OUTER.
     */
    private ExternalReader mExternalReader;
    /**
     * Set on the handler thread at the start of each emvProcess run and cleared by
     * emvProcessAbort. While it is null, emvListenerDeal drops every event, so no onFinish reaches
     * the app after an abort.
     */
    private OnEmvProcessListener2 mEmvProcessListener;
    /**
     * Set by cancel or abort and cleared only when emvProcess is called for its next transaction.
     */
    private volatile boolean mIsCancel;
    /**
     * True when the transaction's entry mode is contactless. It picks the RF or ICC1 slot in
     * powerOn and powerOff, and it gates the contactless track-2 branches, the QPS free-PIN check
     * and the faster-EMV tag values.
     */
    private boolean mIsRf;
    /**
     * Obtained from EmvCore.getInstance(), so every instance of this class drives the same kernel
     * object.
     */
    private EmvCore mEmvCore;
    /**
     * Bound to the looper of the EmvThread2 handler thread. Kernel init, each emvProcessFlow1 run
     * and each emvProcessFlow2 run are posted here and run one after another in posting order.
     */
    private final Handler mHandler;
    private static final String EMV_FOLDER = "emv";
    /**
     * Holds the amount padded to 12 characters by innerEmvTransDataMapper, or null when no amount
     * was given. It is compared as a string against mUnionPayConactlessQpsLimit in
     * judgeUnionPayContactlessQpsFreePwd.
     */
    private String mTransAmount;
    /**
     * Defaults to INNER until initReader is called. Only OUTER turns on the LED and beep calls,
     * and only INNER or null lets the REMOVE_CARD event power the card off.
     */
    private ReaderTypeEnum mReaderTypeEnum = ReaderTypeEnum.INNER;
    /**
     * Fetched from the device engine in initReader for an OUTER reader only. The LED and beep
     * helpers call it and rely on the reader-type checks to skip it when it was never set.
     */
    private ExtPinPad extPinPad;
    /**
     * Both QPS fields go back to disabled and twelve zeros at the start of every emvProcess run,
     * and are filled from unionPayTransDataEntity when the transaction supplies one.
     */
    private boolean mIsSupportUnionPayConactlessQps = false;
    private String mUnionPayConactlessQpsLimit = "000000000000";
    /**
     * Read from P2PEUtils when P2PE mode is on and the app is not whitelisted, then passed to
     * setEmvP2PEConfiguration.
     */
    private P2PEConfiguration securityConfiguration = null;
    /**
     * Recomputed for every transaction. It stays false when P2PE mode is off, and is forced back
     * to false when the app is in the whitelist, so the card data then follows the plaintext
     * paths.
     */
    private boolean isP2PE = false;
    private boolean isContactlessTransitKernel = false;
    /**
     * True only when P2PE mode is on and the app is in the whitelist. It is copied into the card
     * info so the app can see that case.
     */
    private boolean isAppSredWhiteList = false;
    /**
     * Cache for getPanWhiteListStatus. It is reset to UNKNOWN for each transaction, and the kernel
     * is asked only on the first call after that.
     */
    private int panWhiteListStatus = P2PE_PAN_WHITELIST_UNKNOWN;
    /**
     * The three cache states. UNKNOWN means not yet asked; IN_CARDBIN and OUT_CARDBIN record the
     * kernel's answer about the current PAN.
     */
    private static final int P2PE_PAN_WHITELIST_UNKNOWN = 0;
    private static final int P2PE_PAN_WHITELIST_IN_CARDBIN = 1;
    private static final int P2PE_PAN_WHITELIST_OUT_CARDBIN = 2;

    /**
     * Taken from the transaction configuration; when true, setFasterEMVConfiguration writes the
     * lowered limit tags after final application selection.
     */
    private boolean isSupportFasterEMV;

    /**
     * Replaced by each transaction. When it reports that the app controls the EMV beep,
     * externalReaderBeep does nothing.
     */
    private EmvExternalReaderCfgEntity externalReaderCfgEntity = null;
    /**
     * emv内核接口层回调
     */
    private EmvCore.OnEmvCoreListener mEmvCoreListener = new EmvCore.OnEmvCoreListener() {

        // Every callback first checks mIsCancel and, if set, answers the kernel straight away with
        // a refusing or empty response so the kernel is not left waiting. Here a null amount is
        // returned. Otherwise the request is wrapped in a Bean and handed to emvListenerDeal.
        @Override
        public void onRequestAmount() {
            LogUtils.info("call onRequestAmount");
            if (mIsCancel) {
                mEmvCore.onSetRequestAmountResponse(null);
                return;
            }

            Bean bean = new Bean();
            bean.event = LocalEvent.REQUEST_AMOUNT;
            emvListenerDeal(bean, mEmvProcessListener);
        }

        // On cancel the selection is answered with -1. Otherwise each kernel candidate is copied
        // field by field into a CandidateAppInfoEntity, and the app gets the names, the entities
        // and the isFirstSelect flag; it replies through onSetSelAppResponse.
        @Override
        public void onSelApp(AppInfo appInfo) {
            LogUtils.info("call onSelApp");
            if (mIsCancel) {
                mEmvCore.onSetSelAppResponse(-1);
                return;
            }

            List<CandidateAppInfoEntity> appInfoList = new ArrayList<>();
            // 候选应用信息转换
            for (CandidateAppInfo candidateAppInfo : appInfo.getAppInfoList()) {
                CandidateAppInfoEntity candidateAppInfoEntity = new CandidateAppInfoEntity();

                candidateAppInfoEntity.aid = candidateAppInfo.getAid();
                candidateAppInfoEntity.icti = candidateAppInfo.getIcti();
                candidateAppInfoEntity.langPrefer = candidateAppInfo.getLangPrefer();
                candidateAppInfoEntity.priority = candidateAppInfo.getPriority();
                candidateAppInfoEntity.preferName = candidateAppInfo.getPreferName();
                candidateAppInfoEntity.appLabel = candidateAppInfo.getAppLabel();
                candidateAppInfoEntity.rfu = candidateAppInfo.getRfu();
                
                LogUtils.debug("candidateAppInfoEntity rfu{}", ByteUtils.byteArray2HexString(candidateAppInfoEntity.rfu));

                appInfoList.add(candidateAppInfoEntity);
            }

            Bean bean = new Bean();
            bean.event = LocalEvent.SELECT_APP;
            bean.appNameList = appInfo.getAppNameList();
            bean.appInfoList = appInfoList;
            bean.isFirstSelect = appInfo.isFirstSelect();
            emvListenerDeal(bean, mEmvProcessListener);
        }

        // The app is never asked here: emvListenerDeal answers this prompt with true itself,
        // unless the transaction is cancelled, in which case false goes back at once.
        @Override
        public void onConfirmEcSwitch() {
            LogUtils.info("call onConfirmEcSwitch");
            if (mIsCancel) {
                mEmvCore.onSetConfirmEcSwitchResponse(false);
                return;
            }

            Bean bean = new Bean();
            bean.event = LocalEvent.CONFIRM_EC_SWITCH;
            emvListenerDeal(bean, mEmvProcessListener);
        }

        // Fills a CardInfoEntity by writing its private fields through reflection, opening each
        // field only for its one write. If a field name is missing, the exception is printed and
        // no CONFIRM_CARD_NO event is sent for this callback. The app confirms the number through
        // onSetConfirmCardNoResponse.
        @Override
        public void onConfirmCardNo(ConfirmCardNoInfo cardInfo) {
            LogUtils.info("call onConfirmCardNo");
            if (mIsCancel) {
                mEmvCore.onSetConfirmCardNoResponse(false);
                return;
            }

            try {
                CardInfoEntity cardInfoEntity = new CardInfoEntity();

                Class<?> clazz = CardInfoEntity.class;

                // P2PE with a PAN outside the card-bin whitelist takes the card number from tag 5A
                // and the masked number from the kernel. Because getPanWhiteListStatus returns
                // only IN or OUT once isP2PE is true, every other case here uses the plaintext
                // number from the kernel's callback data.
                if (isP2PE && getPanWhiteListStatus() != P2PE_PAN_WHITELIST_IN_CARDBIN) {
                    Field cardNo = clazz.getDeclaredField("cardNo");
                    cardNo.setAccessible(true);
                    cardNo.set(cardInfoEntity, getP2PECardNo());
                    cardNo.setAccessible(false);

                    Field maskCardNo = clazz.getDeclaredField("maskCardNo");
                    maskCardNo.setAccessible(true);
                    maskCardNo.set(cardInfoEntity, getP2PEMaskCardNo());
                    maskCardNo.setAccessible(false);
                } else {
                    Field cardNo = clazz.getDeclaredField("cardNo");
                    cardNo.setAccessible(true);
                    cardNo.set(cardInfoEntity, cardInfo.getCardNo());
                    cardNo.setAccessible(false);
                }

                // Track 2 is read once and reused below for the service code and the expiry date,
                // so all three come from the same kernel read.
                String tk2 = getTk2Ex();

                Field tk2Field = clazz.getDeclaredField("tk2");
                tk2Field.setAccessible(true);
                tk2Field.set(cardInfoEntity, tk2);
                tk2Field.setAccessible(false);

                Field csn = clazz.getDeclaredField("csn");
                csn.setAccessible(true);
                csn.set(cardInfoEntity, getCardSn());
                csn.setAccessible(false);

                // The service code is set only when the track data is plaintext, which is when
                // P2PE is off or the PAN is in the card-bin whitelist; in the other case the field
                // stays unset.
                if ((!isP2PE || getPanWhiteListStatus() == P2PE_PAN_WHITELIST_IN_CARDBIN)) {
                    Field serviceCode = clazz.getDeclaredField("serviceCode");
                    serviceCode.setAccessible(true);
                    serviceCode.set(cardInfoEntity, TrackUtils.getServiceCode(tk2));
                    serviceCode.setAccessible(false);
                }

                // The same split as the card number: the kernel's P2PE expiry accessor for an
                // out-of-bin PAN, otherwise the date parsed from track 2.
                if (isP2PE && getPanWhiteListStatus() != P2PE_PAN_WHITELIST_IN_CARDBIN) {
                    Field expiredDate = clazz.getDeclaredField("expiredDate");
                    expiredDate.setAccessible(true);
                    expiredDate.set(cardInfoEntity, getP2PECardExpiredDate());
                    expiredDate.setAccessible(false);
                } else {
                    Field expiredDate = clazz.getDeclaredField("expiredDate");
                    expiredDate.setAccessible(true);
                    expiredDate.set(cardInfoEntity, TrackUtils.getExpiredDate(tk2));
                    expiredDate.setAccessible(false);
                }

                // Both flags are written only under P2PE, and only as true. Since a whitelisted
                // app forces isP2PE to false before the flow starts, isAppSredWhiteList is never
                // true while isP2PE is true.
                if (isP2PE) {
                    if (isAppSredWhiteList) {
                        Field isAppInSredWhiteList = clazz.getDeclaredField("isAppInSredWhiteList");
                        isAppInSredWhiteList.setAccessible(true);
                        isAppInSredWhiteList.set(cardInfoEntity, true);
                        isAppInSredWhiteList.setAccessible(false);
                    }

                    if (getPanWhiteListStatus() == P2PE_PAN_WHITELIST_IN_CARDBIN) {
                        Field isInCardBin = clazz.getDeclaredField("isInCardBin");
                        isInCardBin.setAccessible(true);
                        isInCardBin.set(cardInfoEntity, true);
                        isInCardBin.setAccessible(false);
                    }
                }

                // Every card reported from this callback is marked as a chip card, whether it came
                // through the contact or the contactless slot.
                Field isICC = clazz.getDeclaredField("isICC");
                isICC.setAccessible(true);
                isICC.set(cardInfoEntity, true);
                isICC.setAccessible(false);

                Bean bean = new Bean();
                bean.event = LocalEvent.CONFIRM_CARD_NO;
                bean.cardInfo = cardInfoEntity;

                emvListenerDeal(bean, mEmvProcessListener);
            } catch (IllegalAccessException | NoSuchFieldException e) {
                e.printStackTrace();
            }

        }

        // On cancel the kernel gets confirm=false and bypass=false. When the QPS free-PIN rule
        // applies, the kernel gets confirm and bypass at once and the app is never asked.
        // Otherwise an encryption way of 0 is reported to the app as an online PIN, together with
        // the remaining try count.
        @Override
        public void onCardHolderInputPin(InputPwdInfo inputPwdInfo) {
            LogUtils.info("call onCardHolderInputPin");
            if (mIsCancel) {
                mEmvCore.onSetPinInputResponse(false, false);
                return;
            }

            if (judgeUnionPayContactlessQpsFreePwd()) {
                mEmvCore.onSetPinInputResponse(true, true);
                return;
            }

            Bean bean = new Bean();
            bean.event = LocalEvent.REQUEST_INPUT_PIN;
            bean.isOnlinePin = inputPwdInfo.getIccEncryptWay() == 0;
            bean.leftTimes = inputPwdInfo.getPinTryCount();
            emvListenerDeal(bean, mEmvProcessListener);
        }

        // As with the EC switch, emvListenerDeal answers this request with true itself; the
        // certificate name and number are packed into the Bean but never reach the app.
        @Override
        public void onCertVerify(CerInfo cerInfo) {
            LogUtils.info("call onCertVerify");
            if (mIsCancel) {
                mEmvCore.onSetCertVerifyResponse(false);
                return;
            }

            Bean bean = new Bean();
            bean.event = LocalEvent.CONFIRM_CERT;
            bean.certName = cerInfo.getCerName();
            bean.certInfo = cerInfo.getCerNo();
            emvListenerDeal(bean, mEmvProcessListener);

        }

        // The mode from the kernel is packed into the Bean. emvListenerDeal powers the slot off
        // and asks the app to tap again, and the app's answer to onSetContactlessTapCardResponse
        // powers it back on.
        @Override
        public void onReadCardAgain(ReadCardAgainInfo readCardAgainInfo) {
            LogUtils.info("call onReadCardAgain");
            if (mIsCancel) {
                mEmvCore.onSetReadCardAgainResponse(false);
                return;
            }

            Bean bean = new Bean();
            bean.event = LocalEvent.READ_CARD_AGAIN;
            bean.readCardAgainMode = readCardAgainInfo.getMode();
            emvListenerDeal(bean, mEmvProcessListener);
        }

        // Leads to the app's onTransInitBeforeGPO call. The kernel's own response to this callback
        // is sent later, from onSetTransInitBeforeGPOResponse.
        @Override
        public void onAfterFinalSelectedApp() {
            LogUtils.info("call onAfterFinalSelectedApp");
            if (mIsCancel) {
                mEmvCore.onSetAfterFinalSelectedAppResponse(false);
                return;
            }

            Bean bean = new Bean();
            bean.event = LocalEvent.AFTER_FINAL_SELECTED_APP;
            emvListenerDeal(bean, mEmvProcessListener);
        }

        // The raw prompt number is stored in the Bean and turned into a PromptEnum in
        // emvListenerDeal.
        @Override
        public void onPrompt(int prompt) {
            LogUtils.info("call onPrompt");
            if (mIsCancel) {
                mEmvCore.onSetPromptResponse(false);
                return;
            }

            Bean bean = new Bean();
            bean.event = LocalEvent.PROMPT;
            bean.prompt = prompt;
            emvListenerDeal(bean, mEmvProcessListener);
        }

        // On cancel the kernel gets its removal acknowledgement immediately; otherwise the app is
        // told to ask for card removal and answers through onSetRemoveCardResponse.
        @Override
        public void onRemoveCard() {
            LogUtils.info("call onRemoveCard");
            if (mIsCancel) {
                mEmvCore.onSetRemoveCardResponse();
                return;
            }

            Bean bean = new Bean();
            bean.event = LocalEvent.REMOVE_CARD;
            emvListenerDeal(bean, mEmvProcessListener);
        }
    };

    /**
     * Returns UNKNOWN whenever P2PE is off, without asking the kernel. With P2PE on, the first
     * call of a transaction asks the kernel whether the current PAN is in the card-bin whitelist
     * and caches IN or OUT, and later calls return the cache until emvProcess resets it. For
     * example, a kernel answer of false yields OUT on this call and on every later call in the
     * same transaction.
     */
    int getPanWhiteListStatus() {
        if (!isP2PE) {
            return P2PE_PAN_WHITELIST_UNKNOWN;
        }

        LogUtils.debug("getPanWhiteListStatus panWhiteListStatus:{}", panWhiteListStatus);
        if (panWhiteListStatus == P2PE_PAN_WHITELIST_UNKNOWN) {
            boolean isPanInCardBinWhiteList = mEmvCore.isPanInCardBinWhiteList();
            LogUtils.debug("getPanWhiteListStatus isPanInCardBinWhiteList:{}", isPanInCardBinWhiteList);
            if (isPanInCardBinWhiteList) {
                panWhiteListStatus = P2PE_PAN_WHITELIST_IN_CARDBIN;
            } else {
                panWhiteListStatus = P2PE_PAN_WHITELIST_OUT_CARDBIN;
            }
        }

        return panWhiteListStatus;
    }

    /**
     * 流程类
     */
    private class Bean {
        /**
         * One Bean carries one event; only the fields that event needs are filled. A SELECT_APP
         * Bean, for example, sets appNameList, appInfoList and isFirstSelect, while a
         * PROCESS_FINISH Bean sets retCode and entity.
         */
        List<String> appNameList;
        List<CandidateAppInfoEntity> appInfoList;
        boolean isFirstSelect;
        CardInfoEntity cardInfo;
        int leftTimes;
        boolean isOnlinePin;
        String certName;
        String certInfo;
        EmvProcessResultEntity entity;
        LocalEvent event;
        int retCode;
        int prompt;
        byte readCardAgainMode;

    }

    /**
     * 本地事件枚举
     */
    enum LocalEvent {
        REQUEST_AMOUNT,
        SELECT_APP,
        CONFIRM_EC_SWITCH,
        CONFIRM_CARD_NO,
        REQUEST_INPUT_PIN,
        CONFIRM_CERT,
        /**
         * Not raised by any kernel callback. emvProcess raises it when the first flow's mapped
         * result is -8019, and the app must then call onSetOnlineProcResponse to run the second
         * flow.
         */
        REQUEST_ONLINE,
        READ_CARD_AGAIN,
        AFTER_FINAL_SELECTED_APP,
        /**
         * Raised from emvProcess after the first flow and from onSetOnlineProcResponse after the
         * second flow. emvListenerDeal clears the user-set tags before onFinish and powers the
         * card off after it.
         */
        PROCESS_FINISH,
        PROMPT,
        REMOVE_CARD,
    }

    /**
     * Constructor.
     * @param application application
     * @param appId app id
     */
    public EmvHandler2Impl(Context application, String appId) {
        // The private constructor runs first, so the kernel init is already queued on the handler
        // thread before appId is checked below.
        this();

        // A null or empty appId is rejected with IllegalArgumentException, so from here on appId
        // holds at least one character.
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId can not be empty");
        }

        if (TextUtils.isEmpty(appId)) {
            String emvPath = application.getFilesDir().getAbsolutePath() + File.separator
                    + EMV_FOLDER + File.separator + "common" + File.separator;
            mEmvCore.setAppId(emvPath);
            LogUtils.debug("emv param path {}", emvPath);
        } else if (appId.contains(File.separator)) {
            mEmvCore.setAppId(appId);
            LogUtils.debug("emv param path {}", appId);
        } else {
            String emvPath = application.getFilesDir().getAbsolutePath() + File.separator + EMV_FOLDER
                    + File.separator + appId + File.separator;
            emvPath += "EmvCore" + File.separator;

            LogUtils.debug("emv param path start {}", emvPath);
            mEmvCore.setAppId(emvPath);
            LogUtils.debug("emv param path end {}", emvPath);
        }
    }

    /**
     * Constructor.
     */
    private EmvHandler2Impl() {
        // The kernel init is posted to the new thread rather than run inline. A Looper runs posted
        // tasks in order, so any emvProcess or onSetOnlineProcResponse work posted later waits
        // until init has finished.
        mEmvCore = EmvCore.getInstance();

        HandlerThread handlerThread = new HandlerThread("EmvThread2", -10);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtils.info("EmvHandler2Impl getInstance thread ：{}", Thread.currentThread());
                LogUtils.debug("====EmvHandler2Impl start====");
                // init emvCore
                mEmvCore.init();
                LogUtils.debug("====EmvHandler2Impl end ====");
            }
        });
    }

    /**
     * Central dispatcher for all events. A null listener drops the event. A set cancel flag turns
     * any event into onFinish(-8020), after the user-set tags are cleared and before the card is
     * powered off. The EC-switch and certificate events are answered to the kernel here with true,
     * and the other events go to the app's listener.
     */
    private void emvListenerDeal(Bean bean, OnEmvProcessListener2 listener) {
        if (listener == null) {
            return;
        }

        if (mIsCancel) {
            mEmvCore.initUserSetTag();
            listener.onFinish(-8020, null);
            powerOff();
            return;
        }

        switch (bean.event) {
            case SELECT_APP:
                listener.onSelApp(bean.appNameList, bean.appInfoList, bean.isFirstSelect);
                break;
            case CONFIRM_EC_SWITCH:
                LogUtils.info("call onSetConfirmEcSwitchResponse");
                mEmvCore.onSetConfirmEcSwitchResponse(true);
                break;
            case CONFIRM_CARD_NO:
                listener.onConfirmCardNo(bean.cardInfo);
                break;
            case REQUEST_INPUT_PIN:
                listener.onCardHolderInputPin(bean.isOnlinePin, bean.leftTimes);
                break;
            case CONFIRM_CERT:
                LogUtils.info("call onSetCertVerifyResponse");
                mEmvCore.onSetCertVerifyResponse(true);
                break;
            case REQUEST_ONLINE:
                listener.onOnlineProc();
                break;
            // The card is powered off before the app is asked for a new tap, which lets the later
            // powerOn in onSetContactlessTapCardResponse activate the card afresh.
            case READ_CARD_AGAIN:
                powerOff();
                listener.onContactlessTapCardAgain();
                break;
            // An outer reader steps its LEDs through READ_APPLICATION and then PROCESSING. The
            // faster-EMV tags are written before the app's pre-GPO hook, so the app can still
            // override them there with setTlv.
            case AFTER_FINAL_SELECTED_APP:
                if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
                    onUpdateExternalReaderLed(CONTACTLESS_TRANSACTION_STATE.READ_APPLICATION);
                    onUpdateExternalReaderLed(CONTACTLESS_TRANSACTION_STATE.PROCESSING);
                }

                setFasterEMVConfiguration();

                listener.onTransInitBeforeGPO();
                break;
            case PROCESS_FINISH:
                mEmvCore.initUserSetTag();
                listener.onFinish(bean.retCode, bean.entity);
                powerOff();
                break;
            case PROMPT:
                // Kernel prompt codes 0 to 3 map to the four PromptEnum values; any other code
                // reaches the app as a null prompt.
                PromptEnum promptEnum = null;
                switch (bean.prompt) {
                    case 0:
                        promptEnum = PromptEnum.APP_SELECTION_IS_NOT_ACCEPTED;
                        break;
                    case 1:
                        promptEnum = PromptEnum.OFFLINE_PIN_INCORRECT;
                        break;
                    case 2:
                        promptEnum = PromptEnum.OFFLINE_PIN_CORRECT;
                        break;
                    case 3:
                        promptEnum = PromptEnum.OFFLINE_PIN_INCORRECT_TRY_AGAIN;
                        break;
                    default:
                        break;
                }

                listener.onPrompt(promptEnum);
                break;
            // For an outer reader a success beep and the FINISH LED pattern come first; that
            // pattern also sleeps 200 ms and turns all LEDs off. Only an inner reader, or an unset
            // type, is powered off here.
            case REMOVE_CARD:
                if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
                    externalReaderBeep(true);
                    onUpdateExternalReaderLed(CONTACTLESS_TRANSACTION_STATE.FINISH);
                }
                listener.onRemoveCard();

                if (mReaderTypeEnum == ReaderTypeEnum.INNER || mReaderTypeEnum == null) {
                    LogUtils.info("=========onRemoveCard powerOff==========");
                    powerOff();
                }

                break;
            default:
                break;
        }
    }

    private String getTk2() {
        String tk2 = null;

        byte[] value = getTlv(new byte[]{0x57}, EmvDataSourceEnum.FROM_KERNEL);
        if (value != null) {
            tk2 = ByteUtils.byteArray2HexString(value).toUpperCase();
            if (tk2.endsWith("F")) {
                tk2 = tk2.substring(0, tk2.length() - 1);
            }
        } else {
            value = getTlv(ByteUtils.hexString2ByteArray("9f6b"), EmvDataSourceEnum.FROM_KERNEL);
            if (value != null) {
                LogUtils.info("call getTk2Ex PAYPASS MSD");
                tk2 = ByteUtils.byteArray2HexString(value).toUpperCase();
                if (tk2.endsWith("F")) {
                    tk2 = tk2.substring(0, tk2.length() - 1);
                }
            }
        }

        return tk2;
    }

    /**
     * For a contactless MSD card, the AID in tag 4F chooses the source. AIDs containing A000000004
     * use tag 9F6B, and AIDs containing A000000025 use tag DF812B. In every other case, and
     * whenever those tags are empty, tag 57 is read. One trailing F is removed only from plaintext
     * data: when P2PE is on and the PAN is out of the card bin, the hex is returned unchanged.
     */
    private String getTk2Ex() {
        LogUtils.info("call getTk2Ex");
        String tk2 = null;

        if (mIsRf && getEmvContactlessMode() == EmvModeEnum.MSD) {
            byte[] value = null;
            byte[] aid = getTlv(new byte[]{0x4f}, EmvDataSourceEnum.FROM_KERNEL);

            if (aid != null) {
                if (ByteUtils.byteArray2HexString(aid).toUpperCase().contains("A000000004")) {
                    value = getTlv(ByteUtils.hexString2ByteArray("9f6b"), EmvDataSourceEnum.FROM_KERNEL);
                    if (value != null) {
                        LogUtils.info("call getTk2Ex PAYPASS MSD");
                        tk2 = ByteUtils.byteArray2HexString(value).toUpperCase();

                        // The condition is true when P2PE is off or the PAN is whitelisted, and
                        // only then is one trailing F nibble trimmed. For example, hex 1234D5678F
                        // becomes 1234D5678.
                        if (!isP2PE || getPanWhiteListStatus() != P2PE_PAN_WHITELIST_OUT_CARDBIN) {

                            if (tk2.endsWith("F")) {
                                tk2 = tk2.substring(0, tk2.length() - 1);
                            }
                        } else {
                            LogUtils.info("call getTk2Ex PAYPASS MSD P2PE");
                        }

                        return tk2;
                    }
                } else if (ByteUtils.byteArray2HexString(aid).toUpperCase().contains("A000000025")) {
                    value = getTlv(ByteUtils.hexString2ByteArray("df812b"), EmvDataSourceEnum.FROM_KERNEL);
                    if (value != null) {
                        LogUtils.info("call getTk2Ex EXPRESSPAY MSD");
                        // With P2PE and an out-of-bin PAN, the DF812B bytes are returned as
                        // uppercase hex and no text conversion is done.
                        if (isP2PE && getPanWhiteListStatus() == P2PE_PAN_WHITELIST_OUT_CARDBIN) {
                            LogUtils.info("call getTk2Ex EXPRESSPAY MSD P2PE");
                            tk2 = ByteUtils.byteArray2HexString(value).toUpperCase();

                            return tk2;
                        }

                        // In the plaintext case the tag holds track text, not nibbles. The ';' and
                        // '?' characters are dropped and '=' becomes 'D', so the text ;1234=5678?
                        // becomes 1234D5678.
                        tk2 = new String(value, StandardCharsets.UTF_8).toUpperCase().replace(";", "").replace("?", "")
                                .replace("=", "D");
                        if (tk2.endsWith("F")) {
                            tk2 = tk2.substring(0, tk2.length() - 1);
                        }

                        return tk2;
                    }
                }
            }
        }

        // Tag 57 is stored as packed nibbles. Under P2PE with an out-of-bin PAN the hex is
        // returned as is, otherwise one trailing F is trimmed. If the tag is absent, the method
        // returns null.
        byte[] value = getTlv(new byte[]{0x57}, EmvDataSourceEnum.FROM_KERNEL);
        LogUtils.debug("0x57 value {}", ByteUtils.byteArray2HexString(value));
        if (value != null) {
            tk2 = ByteUtils.byteArray2HexString(value).toUpperCase();

            if (isP2PE && getPanWhiteListStatus() == P2PE_PAN_WHITELIST_OUT_CARDBIN) {
                LogUtils.info("call getTk2Ex P2PE");
                return tk2;
            } else {
                if (tk2.endsWith("F")) {
                    tk2 = tk2.substring(0, tk2.length() - 1);
                }
            }
        }
        return tk2;
    }

    /**
     * Reads tag 5F34 from the kernel and returns it as uppercase hex, or null when the kernel has
     * no value.
     */
    private String getCardSn() {
        String csn = null;

        byte[] value = getTlv(new byte[]{0x5F, 0x34}, EmvDataSourceEnum.FROM_KERNEL);
        if (value != null) {
            csn = ByteUtils.byteArray2HexString(value).toUpperCase();
        }

        return csn;
    }

    /**
     * Returns null unless P2PE is on. Otherwise it returns the kernel's SRED expiry string, and
     * any exception from the kernel is printed and turned into null.
     */
    private String getP2PECardExpiredDate() {
        if (!isP2PE) {
            return null;
        }

        try {
            String expiredDate = mEmvCore.getSredExpiredDate();
            if (expiredDate != null) {
                LogUtils.debug("ExpiredDate {}", expiredDate);

                return expiredDate;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the hex of tag 5A as the conversion produced it, with no upper-casing, or null when
     * P2PE is off or the tag is absent.
     */
    private String getP2PECardNo() {
        if (!isP2PE) {
            return null;
        }

        byte[] value = getTlv(new byte[]{0x5A}, EmvDataSourceEnum.FROM_KERNEL);
        LogUtils.debug("getP2PECardNo {}", ByteUtils.byteArray2HexString(value));
        if (value != null) {
            return ByteUtils.byteArray2HexString(value);
        }

        return null;
    }

    /**
     * Same pattern as the expiry accessor: the kernel's masked PAN under P2PE, and null when P2PE
     * is off, the kernel returns null, or it throws.
     */
    private String getP2PEMaskCardNo() {
        if (!isP2PE) {
            return null;
        }

        try {
            String maskPan = mEmvCore.getSredMaskCardNo();
            if (maskPan != null) {
                LogUtils.debug("maskPan {}", maskPan);

                return maskPan;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Activates the contactless card, or powers on the contact card in slot 0, unless
     * PowerOnStatusKeeper already marks that slot as on. Because ret starts at 0, an already-on
     * slot reports success. The keeper is updated only after a successful driver call, so a failed
     * attempt is retried on the next call.
     */
    private boolean powerOn() {
        int ret = 0;
        LogUtils.debug("准备激活卡片");
        if (mIsRf) {
            if (PowerOnStatusKeeper.getInstance().isPowerOn(CardSlotTypeEnum.RF)) {
                LogUtils.debug("RF卡片已激活");
            } else {
                LogUtils.debug("RF卡片未激活，自动激活");
                ret = Ddi.ddi_rf_activate();
                LogUtils.debug("激活{}", (ret != 0 ? "失败" : "成功"));
                if (ret == 0) {
                    PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, true);
                }
            }
        } else {
            if (PowerOnStatusKeeper.getInstance().isPowerOn(CardSlotTypeEnum.ICC1)) {
                LogUtils.debug("ICC卡片已上电");
            } else {
                LogUtils.debug("ICC卡片未上电，自动上电");
                byte[] atr = new byte[64];

                // Slot 0 is powered on with a 64-byte buffer for the answer-to-reset; the driver's
                // 0 return means success.
                ret = Ddi.ddi_iccpsam_poweron(0, atr);
                LogUtils.debug("上电{}", (ret != 0 ? "失败" : "成功"));
                LogUtils.debug("ddi_iccpsam_poweron{}", ret);
                LogUtils.debug("ddi_iccpsam_poweron atr{}", ByteUtils.byteArray2HexString(atr));
                if (ret == 0) {
                    PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.ICC1, true);
                }
            }
        }

        //成功返回值就是0
        return ret == 0;
    }

    /**
     * Closes whichever slot mIsRf selects. For an OUTER reader the contactless card is released
     * through the external reader, otherwise through the remove, power-off and close driver calls.
     * The keeper's status for that slot is cleared in every case, so the next powerOn will
     * activate the card again.
     */
    private void powerOff() {
        LogUtils.debug("==========准备下电===========");
        if (mIsRf) {
            LogUtils.debug("非接卡槽关闭");
            if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
                mExternalReader.powerOff();
            } else {
                Ddi.ddi_rf_remove();
                Ddi.ddi_rf_poweroff();
                Ddi.ddi_rf_close();
            }

            PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, false);
        } else {
            LogUtils.debug("接触卡槽关闭");
            Ddi.ddi_iccpsam_poweroff(0);
            Ddi.ddi_iccpsam_close(0);
            PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.ICC1, false);
        }
        LogUtils.debug("===========下电结束=============");
    }

    /**
     * Returns -2 at once for a null listener or configuration. Otherwise it queues the transaction
     * and returns 0 without waiting; every result, including start-up failures, reaches the app
     * only through the listener.
     */
    @Override
    public int emvProcess(final EmvTransConfigurationEntity transData,
                          final OnEmvProcessListener2 listener) {
        LogUtils.info("call emvProcess");
        if (listener == null || transData == null) {
            return -2;
        }

        // Clearing the flag on the caller's thread before posting means that a cancel issued after
        // this call, even one issued before the posted task starts, is still seen by that task.
        mIsCancel = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtils.info("emvProcess thread ：{}", Thread.currentThread());
                // Per-transaction state is reset here, before anything else runs. The cancel flag
                // was already cleared when emvProcess was called.
                mEmvProcessListener = listener;
                mIsSupportUnionPayConactlessQps = false;
                mUnionPayConactlessQpsLimit = "000000000000";
                mTransAmount = null;
                // The transit flag, external reader configuration and faster-EMV switch are copied
                // here because later callbacks read them after the configuration object is out of
                // reach.
                isContactlessTransitKernel = transData.isContactlessTransitFlag();
                externalReaderCfgEntity = transData.getExternalReaderCfgEntity();
                isSupportFasterEMV = transData.isSupportFasterEMV();

                LogUtils.info("before initEmvConfiguration");
                // The kernel configuration is re-initialised before the card is powered and before
                // any transaction data is mapped.
                if (mEmvCore != null) {
                    mEmvCore.initEmvConfiguration();
                }
                LogUtils.info("after initEmConfiguration");

                // isQ keeps the contactless flag for emvResultMapper, where it turns a decline
                // into -8002.
                mIsRf = transData.getEmvEntryModeEnum() == EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACTLESS;
                boolean isQ = mIsRf;

                LogUtils.info("before powerOn");
                // If the card cannot be powered, the transaction ends at once with -8014 and the
                // kernel flow is never started.
                if (!powerOn()) {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.PROCESS_FINISH;
                    bean.retCode = -8014;
                    bean.entity = null;
                    emvListenerDeal(bean, mEmvProcessListener);
                    return;
                }
                LogUtils.info("after powerOn");

                // A contact transaction runs its first flow with a 120-second system timeout; both
                // the P2PE failure exit and the end of the flow set it back to 30 seconds.
                if (EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT.equals(transData.getEmvEntryModeEnum())) {
                    Ddi.ddi_sys_set_timeout(120 * 1000);
                }

                // The whitelist state is reset before the P2PE check, so nothing from the previous
                // card carries over into this transaction.
                isAppSredWhiteList = false;
                panWhiteListStatus = P2PE_PAN_WHITELIST_UNKNOWN;
                isP2PE = P2PEUtils.isP2PEMode();
                // P2PE mode with a non-whitelisted app sends the key and padding settings to the
                // kernel, and a failure there ends the transaction with -8999. A whitelisted app
                // instead runs without P2PE and is flagged through isAppSredWhiteList.
                if (isP2PE) {
                    // check white list
                    if (!P2PEUtils.isAppInWhitelist()) {
                        LogUtils.info("===========emvProcess enable P2PE============");

                        securityConfiguration = P2PEUtils.getP2peConfiguration();
                        if (setEmvP2PEConfiguration(securityConfiguration) != 0) {
                            Bean bean = new Bean();
                            bean.event = LocalEvent.PROCESS_FINISH;
                            bean.retCode = -8999;
                            bean.entity = null;
                            emvListenerDeal(bean, mEmvProcessListener);
                            LogUtils.info("===========emvProcess P2PEConfiguration failed============");
                            if (EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT.equals(transData.getEmvEntryModeEnum())) {
                                Ddi.ddi_sys_set_timeout(30 * 1000);
                            }

                            return;
                        }
                    } else {
                        isP2PE = false;
                        LogUtils.info("===========app in whitelist============");
                        isAppSredWhiteList = true;
                    }
                }

                LogUtils.info("emvProcessFlow1 start");

                // emvProcessFlow1 runs to completion on the handler thread. An
                // onSetOnlineProcResponse posted meanwhile therefore waits in the queue until this
                // run returns.
                EmvTransData emvTransData = innerEmvTransDataMapper(transData);
                int retCode = mEmvCore.emvProcessFlow1(emvTransData, mEmvCoreListener);

                if (EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT.equals(transData.getEmvEntryModeEnum())) {
                    Ddi.ddi_sys_set_timeout(30 * 1000);
                }

                retCode = emvResultMapper(retCode, false, isQ);

                // -8019 asks for online authorisation: the card stays powered and the transaction
                // stays open until the app calls onSetOnlineProcResponse. Any other code ends the
                // transaction here.
                if (retCode == -8019) {
                    // 联机
                    Bean bean = new Bean();
                    bean.event = LocalEvent.REQUEST_ONLINE;
                    emvListenerDeal(bean, mEmvProcessListener);
                } else {
                    if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
                        // An outer reader signals an error with a failure beep and the ERROR state
                        // only for codes outside this list; 0, for example, is outside it and so
                        // is signalled this way. Every code is then reported through
                        // PROCESS_FINISH.
                        if (retCode != -8002 &&
                                retCode != -8003 &&
                                retCode != -8004 &&
                                retCode != -8005 &&
                                retCode != -8006 &&
                                retCode != -8007 &&
                                retCode != -8026 &&
                                retCode != -8019) {
                            externalReaderBeep(false);
                            onUpdateExternalReaderLed(CONTACTLESS_TRANSACTION_STATE.ERROR);
                        }
                    }
                    Bean bean = new Bean();
                    bean.event = LocalEvent.PROCESS_FINISH;
                    bean.retCode = retCode;
                    bean.entity = null;
                    emvListenerDeal(bean, mEmvProcessListener);
                }
            }
        });

        return 0;
    }

    @Override
    public void emvProcessCancel() {
        LogUtils.info("call emvProcessCancel");
        mIsCancel = true;

        mEmvCore.initUserSetTag();
        mEmvCore.cancelTransaction();
    }

    @Override
    public void emvProcessAbort() {
        LogUtils.info("call emvProcessAbort");
        mIsCancel = true;
        mEmvProcessListener = null;

        mEmvCore.initUserSetTag();
        mEmvCore.cancelTransaction();
    }

    @Override
    public int initTermConfig(byte[] cfgTlv) {
        // A null buffer gets -2. Otherwise the whole buffer is passed as terminal attributes, and
        // the kernel's return value is not checked, so the method always reports 0.
        LogUtils.info("call initTermConfig");
        if (cfgTlv == null) {
            return -2;
        }

        // init termConfig
        mEmvCore.setTerminalAttribute(cfgTlv, cfgTlv.length);

        return 0;
    }

    /**
     * Each element may be a raw TLV byte array, an AidEntity converted by aidEntityToTlv, or a hex
     * string. Elements are stored in list order; the first element of another type returns -2 and
     * the first kernel result other than 1 returns -1. Elements stored before that point stay in
     * the kernel.
     */
    @Override
    public synchronized <T> int setAidParaList(List<T> aidParaTlvList) {
        LogUtils.info("call setAidParaList");
        if (aidParaTlvList == null || aidParaTlvList.size() == 0) {
            return -2;
        }

        for (T aid : aidParaTlvList) {
            byte[] aidParam;
            if (aid instanceof byte[]) {
                aidParam = (byte[]) aid;
            } else if (aid instanceof AidEntity) {
                aidParam = ByteUtils.hexString2ByteArray(aidEntityToTlv((AidEntity) aid));
            } else if (aid instanceof String) {
                aidParam = ByteUtils.hexString2ByteArray((String) aid);
            } else {
                return -2;
            }

            if (mEmvCore.setAid(aidParam, aidParam.length) != 1) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Builds the AID record as one uppercase hex string of TLVs in a fixed order. The three
     * single-byte values keep only the low 8 bits of their int. The df22 and df23 entries are
     * added only when set, and df23 carries the enum's ordinal.
     */
    private String aidEntityToTlv(AidEntity aid) {
        StringBuilder tlvSb = new StringBuilder();
        byte[] tlv= TlvUtils.getTLVData("9f06", ByteUtils.hexString2ByteArray(aid.getAid()));
        tlvSb.append(ByteUtils.byteArray2HexString(tlv));
        tlvSb.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df01", new byte[]{(byte) aid.getAsi()})));
        tlvSb.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9f09", ByteUtils.hexString2ByteArray(aid.getAppVerNum()))));
        tlvSb.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df11", ByteUtils.hexString2ByteArray(aid.getTacDefault()))));
        tlvSb.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df12", ByteUtils.hexString2ByteArray(aid.getTacOnline()))));
        tlvSb.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df13", ByteUtils.hexString2ByteArray(aid.getTacDenial()))));
        // Floor limit and threshold are written as 4-byte binary. For example, 5000 becomes hex
        // 1388, padded to 00001388. A value above 0xFFFFFFFF would need more than eight hex
        // digits; leftPad does not cut it.
        tlvSb.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9f1b", ByteUtils.hexString2ByteArray(leftPad(Integer.toHexString((int) aid.getFloorLimit()), 8, '0')))));
        tlvSb.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df15", ByteUtils.hexString2ByteArray(leftPad(Integer.toHexString((int) aid.getThreshold()), 8, '0')))));
        tlvSb.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df16", new byte[]{(byte) aid.getMaxTargetPercent()})));
        tlvSb.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df17", new byte[]{(byte) aid.getTargetPercent()})));
        tlvSb.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df14", ByteUtils.hexString2ByteArray(aid.getDDOL()))));
        tlvSb.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df18", new byte[]{(byte) aid.getOnlinePinCap()})));
        // The four contactless and transaction limits are written as 12 decimal digits packed into
        // 6 bytes; for example, 2000 becomes 000000002000.
        tlvSb.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9f7b", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "%012d", aid.getTransLimit())))));
        tlvSb.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df21", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "%012d", aid.getContactlessCvmLimit())))));
        tlvSb.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df20", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "%012d", aid.getContactlessTransLimit())))));
        tlvSb.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df19", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "%012d", aid.getContactlessFloorLimit())))));

        if (aid.getTransType() != null) {
            tlvSb.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df22", ByteUtils.hexString2ByteArray(aid.getTransType()))));
        }

        if (aid.getAidEntryModeEnum() != null) {
            tlvSb.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df23", new byte[]{(byte) aid.getAidEntryModeEnum().ordinal()})));
        }

        tlvSb.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df24", new byte[]{(byte) aid.getExtendedSelection()})));

        return tlvSb.toString().toUpperCase();
    }

    /**
     * Pads on the left up to size and never shortens. For example, ("123", 8, '0') gives 00000123,
     * while a 9-character input comes back unchanged. A null input yields a string made only of
     * the pad character.
     */
    private String leftPad(String str, int size, char padChar) {
        if (str != null && str.length() >= size) {
            return str;
        }
        StringBuilder pad = new StringBuilder(str == null ? "" : str);
        while (pad.length() < size) {
            pad.insert(0, padChar);
        }
        return pad.toString();
    }

    /**
     * Rejects a null or empty list with -2. Each entry's program ID and limit arrays are copied
     * into the kernel's fixed-size fields, and any bytes beyond a field's capacity are dropped.
     * The kernel result 1 means success.
     */
    @Override
    public int setDynamicReaderLimitListForPaywave(List<DynamicReaderLimitEntity> drlEntityList) {
        if (drlEntityList == null || drlEntityList.size() == 0) {
            return -2;
        }

        DynamicReaderLimit[] arrayItems = new DynamicReaderLimit[drlEntityList.size()];
        for (int i = 0; i < arrayItems.length; i++) {
            DynamicReaderLimitEntity drl = drlEntityList.get(i);

            arrayItems[i] = new DynamicReaderLimit();

            arrayItems[i].appProgIDlen = (byte) drl.getAppProgID().length;
            System.arraycopy(drl.getAppProgID(), 0, arrayItems[i].appProgID, 0,
                    Math.min(drl.getAppProgID().length, arrayItems[i].appProgID.length));

            // The flags are ORed into one byte with the two low bits forced on. With every flag
            // false the byte is 0x03; with every flag true it is 0xFF.
            arrayItems[i].paywaveRCP[0] |= drl.isStatusCheck() ? 0x80 : 0;
            // For example, status check and floor-limit check on with all others off gives 0x80 |
            // 0x04 | 0x03 = 0x87. The 0x20 bit is set only when the zero-amount option is greater
            // than 0.
            arrayItems[i].paywaveRCP[0] |= drl.isAuthOfZeroCheck() ? 0x40 : 0;
            arrayItems[i].paywaveRCP[0] |= drl.getAuthOfZeroCheckOption() > 0 ? 0x20 : 0;
            arrayItems[i].paywaveRCP[0] |= drl.isReaderContactlessTransLimitCheck() ? 0x10 : 0;
            arrayItems[i].paywaveRCP[0] |= drl.isReaderCVMReqLimitCheck() ? 0x08 : 0;
            arrayItems[i].paywaveRCP[0] |= drl.isReaderContactlessFloorLimitCheck() ? 0x04 : 0;
            // low two bits always set
            arrayItems[i].paywaveRCP[0] |= 0x03;

            System.arraycopy(drl.getReaderContactlessTransLimit(), 0, arrayItems[i].paywaveTransLimit, 0,
                    Math.min(drl.getReaderContactlessTransLimit().length, arrayItems[i].paywaveTransLimit.length));

            System.arraycopy(drl.getReaderCVMReqLimit(), 0, arrayItems[i].paywaveCVMLimit, 0,
                    Math.min(drl.getReaderCVMReqLimit().length, arrayItems[i].paywaveCVMLimit.length));

            System.arraycopy(drl.getReaderContactlessFloorLimit(), 0, arrayItems[i].paywaveFloorLimit, 0,
                    Math.min(drl.getReaderContactlessFloorLimit().length, arrayItems[i].paywaveFloorLimit.length));
        }

        // The whole array goes to the kernel in one call, so the kernel accepts or rejects the
        // list as a unit.
        if (mEmvCore.setPaywaveDrl(arrayItems) != 1) {
            return -1;
        }

        return 0;
    }

    /**
     * Same checks as the previous method. Here each boolean becomes a 0 or 1 byte, and each length
     * field records the number of bytes actually copied, so an 8-byte limit put into a 6-byte
     * field is stored with length 6. No default entry is passed.
     */
    @Override
    public int setDynamicReaderLimitListForExpressPay(List<DynamicReaderLimitEntity> drlEntityList) {
        if (drlEntityList == null || drlEntityList.size() == 0) {
            return -2;
        }

        DynamicReaderLimitForExpressPay[] arrayItems = new DynamicReaderLimitForExpressPay[drlEntityList.size()];
        for (int i = 0; i < arrayItems.length; i++) {
            DynamicReaderLimitEntity drl = drlEntityList.get(i);

            arrayItems[i] = new DynamicReaderLimitForExpressPay();

            if (drl.isDrlSupport()) {
                arrayItems[i].enable = 1;
            } else {
                arrayItems[i].enable = 0;
            }

            if (drl.isReaderContactlessTransLimitCheck()) {
                arrayItems[i].supportRCTLCheck = 1;
            } else {
                arrayItems[i].supportRCTLCheck = 0;
            }

            if (drl.isReaderCVMReqLimitCheck()) {
                arrayItems[i].supportCVMLimitCheck = 1;
            } else {
                arrayItems[i].supportCVMLimitCheck = 0;
            }

            if (drl.isReaderContactlessFloorLimitCheck()) {
                arrayItems[i].supportFloorLimitCheck = 1;
            } else {
                arrayItems[i].supportFloorLimitCheck = 0;
            }

            System.arraycopy(drl.getAppProgID(), 0, arrayItems[i].appProgID, 0,
                    Math.min(drl.getAppProgID().length, arrayItems[i].appProgID.length));

            arrayItems[i].transLimitlen = (byte) Math.min(drl.getReaderContactlessTransLimit().length, arrayItems[i].transLimit.length);
            System.arraycopy(drl.getReaderContactlessTransLimit(), 0, arrayItems[i].transLimit, 0,
                    arrayItems[i].transLimitlen);

            arrayItems[i].CVMLimitlen = (byte) Math.min(drl.getReaderCVMReqLimit().length, arrayItems[i].CVMLimit.length);
            System.arraycopy(drl.getReaderCVMReqLimit(), 0, arrayItems[i].CVMLimit, 0,
                    arrayItems[i].CVMLimitlen);

            arrayItems[i].FloorLimitlen = (byte) Math.min(drl.getReaderContactlessFloorLimit().length,
                    arrayItems[i].FloorLimit.length);
            System.arraycopy(drl.getReaderContactlessFloorLimit(), 0, arrayItems[i].FloorLimit, 0,
                    arrayItems[i].FloorLimitlen);
        }

        if (mEmvCore.setExpresspayDrl(arrayItems, null) != 1) {
            return -1;
        }

        return 0;
    }

    /**
     * Builds the list entries exactly as the one-argument overload does. The separate default
     * entry is converted the same way into a one-element array, and a null default is rejected
     * with -2 alongside a null or empty list.
     */
    @Override
    public int setDynamicReaderLimitListForExpressPay(DynamicReaderLimitEntity defaultDrlEntity, List<DynamicReaderLimitEntity> drlEntityList) {
        if (drlEntityList == null || drlEntityList.size() == 0 || defaultDrlEntity == null) {
            return -2;
        }

        DynamicReaderLimitForExpressPay[] arrayItems = new DynamicReaderLimitForExpressPay[drlEntityList.size()];
        for (int i = 0; i < arrayItems.length; i++) {
            DynamicReaderLimitEntity drl = drlEntityList.get(i);

            arrayItems[i] = new DynamicReaderLimitForExpressPay();

            if (drl.isDrlSupport()) {
                arrayItems[i].enable = 1;
            } else {
                arrayItems[i].enable = 0;
            }

            if (drl.isReaderContactlessTransLimitCheck()) {
                arrayItems[i].supportRCTLCheck = 1;
            } else {
                arrayItems[i].supportRCTLCheck = 0;
            }

            if (drl.isReaderCVMReqLimitCheck()) {
                arrayItems[i].supportCVMLimitCheck = 1;
            } else {
                arrayItems[i].supportCVMLimitCheck = 0;
            }

            if (drl.isReaderContactlessFloorLimitCheck()) {
                arrayItems[i].supportFloorLimitCheck = 1;
            } else {
                arrayItems[i].supportFloorLimitCheck = 0;
            }

            System.arraycopy(drl.getAppProgID(), 0, arrayItems[i].appProgID, 0,
                    Math.min(drl.getAppProgID().length, arrayItems[i].appProgID.length));

            arrayItems[i].transLimitlen = (byte) Math.min(drl.getReaderContactlessTransLimit().length, arrayItems[i].transLimit.length);
            System.arraycopy(drl.getReaderContactlessTransLimit(), 0, arrayItems[i].transLimit, 0,
                    arrayItems[i].transLimitlen);

            arrayItems[i].CVMLimitlen = (byte) Math.min(drl.getReaderCVMReqLimit().length, arrayItems[i].CVMLimit.length);
            System.arraycopy(drl.getReaderCVMReqLimit(), 0, arrayItems[i].CVMLimit, 0,
                    arrayItems[i].CVMLimitlen);

            arrayItems[i].FloorLimitlen = (byte) Math.min(drl.getReaderContactlessFloorLimit().length,
                    arrayItems[i].FloorLimit.length);
            System.arraycopy(drl.getReaderContactlessFloorLimit(), 0, arrayItems[i].FloorLimit, 0,
                    arrayItems[i].FloorLimitlen);
        }

        DynamicReaderLimitForExpressPay[] arrayItemsDefault = new DynamicReaderLimitForExpressPay[1];
        DynamicReaderLimitEntity drl = defaultDrlEntity;

        arrayItemsDefault[0] = new DynamicReaderLimitForExpressPay();

        if (drl.isDrlSupport()) {
            arrayItemsDefault[0].enable = 1;
        } else {
            arrayItemsDefault[0].enable = 0;
        }

        if (drl.isReaderContactlessTransLimitCheck()) {
            arrayItemsDefault[0].supportRCTLCheck = 1;
        } else {
            arrayItemsDefault[0].supportRCTLCheck = 0;
        }

        if (drl.isReaderCVMReqLimitCheck()) {
            arrayItemsDefault[0].supportCVMLimitCheck = 1;
        } else {
            arrayItemsDefault[0].supportCVMLimitCheck = 0;
        }

        if (drl.isReaderContactlessFloorLimitCheck()) {
            arrayItemsDefault[0].supportFloorLimitCheck = 1;
        } else {
            arrayItemsDefault[0].supportFloorLimitCheck = 0;
        }

        System.arraycopy(drl.getAppProgID(), 0, arrayItemsDefault[0].appProgID, 0,
                Math.min(drl.getAppProgID().length, arrayItemsDefault[0].appProgID.length));

        arrayItemsDefault[0].transLimitlen = (byte) Math.min(drl.getReaderContactlessTransLimit().length, arrayItemsDefault[0].transLimit.length);
        System.arraycopy(drl.getReaderContactlessTransLimit(), 0, arrayItemsDefault[0].transLimit, 0,
                arrayItemsDefault[0].transLimitlen);

        arrayItemsDefault[0].CVMLimitlen = (byte) Math.min(drl.getReaderCVMReqLimit().length, arrayItemsDefault[0].CVMLimit.length);
        System.arraycopy(drl.getReaderCVMReqLimit(), 0, arrayItemsDefault[0].CVMLimit, 0,
                arrayItemsDefault[0].CVMLimitlen);

        arrayItemsDefault[0].FloorLimitlen = (byte) Math.min(drl.getReaderContactlessFloorLimit().length,
                arrayItemsDefault[0].FloorLimit.length);
        System.arraycopy(drl.getReaderContactlessFloorLimit(), 0, arrayItemsDefault[0].FloorLimit,
                0, arrayItemsDefault[0].FloorLimitlen);

        // Both arrays go to the kernel in a single call, and only a result of 1 counts as success.
        if (mEmvCore.setExpresspayDrl(arrayItems, arrayItemsDefault) != 1) {
            return -1;
        }

        return 0;
    }

    /**
     * Accepts the same three element forms as setAidParaList, with CapkEntity in place of
     * AidEntity. Storing stops at the first unsupported element (-2) or the first kernel refusal
     * (-1); keys stored before that point remain.
     */
    @Override
    public synchronized <T> int setCAPKList(List<T> capkTlvList) {
        LogUtils.info("call setCAPKList");
        if (capkTlvList == null || capkTlvList.size() == 0) {
            return -2;
        }

        for (T capk : capkTlvList) {
            byte[] capkParam;
            if (capk instanceof byte[]) {
                capkParam = (byte[]) capk;
            } else if (capk instanceof CapkEntity) {
                capkParam = ByteUtils.hexString2ByteArray(capkEntityToTlv((CapkEntity) capk));
            } else if (capk instanceof String) {
                capkParam = ByteUtils.hexString2ByteArray((String) capk);
            } else {
                return -2;
            }

            if (mEmvCore.setCapk(capkParam, capkParam.length) != 1) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * The key index, hash indicator and algorithm indicator are written as one byte each. For
     * example, an index of 146 becomes byte 0x92 and the TLV 9F220192. The expiry date, modulus,
     * exponent and checksum are decoded from their hex strings.
     */
    private String capkEntityToTlv(CapkEntity capk) {
        byte[] tlv= TlvUtils.getTLVData("9f06", ByteUtils.hexString2ByteArray(capk.getRid()));
        return ((ByteUtils.byteArray2HexString(tlv))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9f22", new byte[]{(byte) capk.getCapkIdx()}))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df05", ByteUtils.hexString2ByteArray(capk.getExpireDate())))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df06", new byte[]{(byte) capk.getHashInd()}))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df07", new byte[]{(byte) capk.getArithInd()}))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df02", ByteUtils.hexString2ByteArray(capk.getModulus())))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df04", ByteUtils.hexString2ByteArray(capk.getExponent())))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df03", ByteUtils.hexString2ByteArray(capk.getCheckSum())))
        ).toUpperCase();
    }

    /**
     * A null or empty tag gives null without asking the kernel. FROM_CARD reads the card's own
     * data; any other source value, null included, reads the kernel's data.
     */
    @Override
    public byte[] getTlv(byte[] tag, EmvDataSourceEnum pathId) {
        LogUtils.info("call getTlv");
        if (tag == null || tag.length == 0) {
            return null;
        }

        LogUtils.debug("tag {} form {}", ByteUtils.byteArray2HexString(tag), pathId == EmvDataSourceEnum.FROM_CARD ? "card" : "kernel");
        byte[] tagData = mEmvCore.getIccReadTLV(tag, pathId == EmvDataSourceEnum.FROM_CARD);
        if (tagData != null) {
            LogUtils.debug("tag {},data {}", ByteUtils.byteArray2HexString(tag), ByteUtils.byteArray2HexString(tagData));
        } else {
            LogUtils.debug("data null");
        }
        return tagData;
    }

    /**
     * Rejects a null or empty tag or a null value with -2. An empty value is allowed and sent with
     * length 0. The kernel result 1 becomes 0, and anything else becomes -1.
     */
    @Override
    public int setTlv(byte[] tag, byte[] value) {
        LogUtils.info("call setTlv");
        if (tag == null || tag.length == 0 || value == null) {
            return -2;
        }

        if (mEmvCore.setIccConfigTLV(tag, value, value.length) == 1) {
            return 0;
        }

        return -1;
    }

    @Override
    public int clearLog() {
        mEmvCore.clearLog();
        return 0;
    }

    @Override
    public void onSetSelAppResponse(int selResult) {
        LogUtils.info("call onSetSelAppResponse");
        mEmvCore.onSetSelAppResponse(selResult);
    }

    /**
     * Does nothing unless the transaction enabled faster EMV. For a contactless card it writes
     * DF8123 as twelve zero digits and DF8126 as 000000020000; for a contact card it writes a zero
     * 9F1B floor limit.
     */
    private void setFasterEMVConfiguration() {
        LogUtils.debug("isSupportFasterEMV {}", isSupportFasterEMV);
        if (!isSupportFasterEMV) {
            return;
        }

        if (mIsRf) {
            setTlv(ByteUtils.hexString2ByteArray("DF8123"), ByteUtils.hexString2ByteArray("000000000000"));
            setTlv(ByteUtils.hexString2ByteArray("DF8126"), ByteUtils.hexString2ByteArray("000000020000"));
        } else {
            setTlv(ByteUtils.hexString2ByteArray("9F1B"), ByteUtils.hexString2ByteArray("00000000"));
        }
    }

    /**
     * Only for a contactless transit transaction whose AID contains one of the four listed
     * prefixes. It reads 9F66, sets the lowest bit of its first byte and writes the tag back, so a
     * first byte of 0x36 becomes 0x37. A missing tag leaves everything unchanged.
     */
    private void SetPayWaveTransitKernel() {
        Log.d("huacong", "isContactlessTransitKernel:" + isContactlessTransitKernel);
        if (!mIsRf || !isContactlessTransitKernel) {
            return;
        }

        byte[] value = null;
        byte[] aid = getTlv(new byte[]{0x4f}, EmvDataSourceEnum.FROM_KERNEL);

        if (aid != null && (ByteUtils.byteArray2HexString(aid).toUpperCase().contains("A000000003") ||
                ByteUtils.byteArray2HexString(aid).toUpperCase().contains("A000000099") ||
                ByteUtils.byteArray2HexString(aid).toUpperCase().contains("A000000098") ||
                ByteUtils.byteArray2HexString(aid).toUpperCase().contains("A0000001211010"))) {
            value = getTlv(ByteUtils.hexString2ByteArray("9F66"), EmvDataSourceEnum.FROM_KERNEL);
            if (value != null) {
                Log.d("huacong", "SetPayWaveTransitKernel, TTQ" + ByteUtils.byteArray2HexString(value));
                value[0] |= 0x01;
                Log.d("huacong", "SetPayWaveTransitKernel, TTQ" + ByteUtils.byteArray2HexString(value));
                setTlv(ByteUtils.hexString2ByteArray("9F66"), value);
            }
        }
    }

    /**
     * The transit bit is applied before the kernel is released. The kernel's after-final-select
     * callback is then answered with true whatever isSuccess holds.
     */
    @Override
    public void onSetTransInitBeforeGPOResponse(boolean isSuccess) {
        LogUtils.info("call onSetTransInitBeforeGPOResponse");
        SetPayWaveTransitKernel();
        mEmvCore.onSetAfterFinalSelectedAppResponse(true);
    }

    @Override
    public void onSetConfirmCardNoResponse(boolean isConfirm) {
        LogUtils.info("call onSetConfirmCardNoResponse");
        mEmvCore.onSetConfirmCardNoResponse(isConfirm);
    }

    @Override
    public void onSetRemoveCardResponse() {
        LogUtils.info("call onSetRemoveCardResponse");
        mEmvCore.onSetRemoveCardResponse();
    }

    /**
     * Queues the second flow on the handler thread, so it runs only after any first flow still
     * running there. A retCode of 0 is passed as online success (1), and any other value as
     * failure (0). Empty response or auth codes are sent as null, and a missing decision defaults
     * to DECISION_KERNEL.
     */
    @Override
    public void onSetOnlineProcResponse(final int retCode, final EmvOnlineResultEntity result) {
        LogUtils.info("call onSetOnlineProcResponse");
        LogUtils.debug("mHandler:{}", mHandler);

        boolean isPost = mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtils.debug("call onSetOnlineProcResponse handler");
                byte[] respCode = null;
                byte[] authCode = null;
                byte[] recvF55 = null;
                EmvTerminalDecisionForSecondGAC decision = EmvTerminalDecisionForSecondGAC.DECISION_KERNEL;
                if (result != null) {
                    LogUtils.debug("rejCode {}", result.getRejCode());
                    LogUtils.debug("authCode {}", result.getAuthCode());
                    LogUtils.debug("recvF55 {}", ByteUtils.byteArray2HexString(result.getRecvField55()));

                    if (!TextUtils.isEmpty(result.getRejCode())) {
                        respCode = result.getRejCode().getBytes();
                    }

                    if (!TextUtils.isEmpty(result.getAuthCode())) {
                        authCode = result.getAuthCode().getBytes();
                    }

                    recvF55 = result.getRecvField55();

                    if (result.getTerminalDecisionSecondGAC() != null) {
                        decision = result.getTerminalDecisionSecondGAC();
                    }
                }

                int emvResult = mEmvCore.emvProcessFlow2(
                        (byte) (retCode == 0 ? 1 : 0),
                        respCode,
                        authCode,
                        recvF55,
                        (byte) decision.ordinal());
                LogUtils.debug("二次授权结果 {}", Integer.valueOf(emvResult));
                emvResult = emvResultMapper(emvResult, false, false);

                // DF31 is read from the kernel's data, and it is attached to the result only when
                // the kernel returns at least one byte.
                byte[] scriptResult = mEmvCore.getIccReadTLV(new byte[]{(byte) 0xDF, (byte) 0x31}, false);
                LogUtils.debug("scriptResult {}", ByteUtils.byteArray2HexString(scriptResult));

                EmvProcessResultEntity emvProcessResult = new EmvProcessResultEntity();
                if (scriptResult != null && scriptResult.length > 0) {
                    emvProcessResult.scriptResult = scriptResult;
                }
                // Four outcomes. Mapped success with the issuer-auth condition gives -8026, and
                // plain success gives 0; both carry the script result. A failure with the
                // condition gives -8022, and any other failure gives the mapped code; both report
                // a null entity.
                if (emvResult == 0) {
                    if (judgeIssuerAuthErr()) {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = -8026;
                        bean.entity = emvProcessResult;
                        emvListenerDeal(bean, mEmvProcessListener);
                    } else {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = 0;
                        bean.entity = emvProcessResult;
                        emvListenerDeal(bean, mEmvProcessListener);
                    }
                } else {

                    if (judgeIssuerAuthErr()) {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = -8022;
                        bean.entity = null;
                        emvListenerDeal(bean, mEmvProcessListener);
                    } else {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = emvResult;
                        bean.entity = null;
                        emvListenerDeal(bean, mEmvProcessListener);
                    }
                }
            }
        });

        LogUtils.debug("onSetOnlineProcResponse mHandler return:{}", isPost);
    }

    @Override
    public void onSetPinInputResponse(boolean isConfirm, boolean isBypass) {
        LogUtils.info("call onSetPinInputResponse");
        mEmvCore.onSetPinInputResponse(isConfirm, isBypass);
    }

    @Override
    public void onSetPinInputResponseV2(int pinStatus, boolean isBypass) {
        LogUtils.info("call onSetPinInputResponseV2");
        LogUtils.debug("onSetPinInputResponseV2 pinStatus:{}, isBypass:{}", pinStatus, isBypass);
        mEmvCore.onSetPinInputResponseV2(pinStatus, isBypass);
    }

    @Override
    public void onSetContactlessTapCardResponse(boolean isSuccess) {
        LogUtils.info("call onSetContactlessTapCardResponse");

        // Pairs with the powerOff done for READ_CARD_AGAIN. The power-on result is ignored, and
        // the app's answer is passed to the kernel either way.
        powerOn();

        mEmvCore.onSetReadCardAgainResponse(isSuccess);
    }

    @Override
    public void onSetPromptResponse(boolean isConfirm) {
        LogUtils.info("call onSetPromptResponse");
        mEmvCore.onSetPromptResponse(isConfirm);
    }

    /**
     * The AID and CAPK methods that add, delete, count or list entries are all synchronized on
     * this instance, so they do not interleave with one another.
     */
    @Override
    public synchronized void delAllAid() {
        LogUtils.info("call delAllAid");
        mEmvCore.delAllAid();
    }

    @Override
    public synchronized void delAllCapk() {
        LogUtils.info("call delAllCapk");
        mEmvCore.delAllCapk();
    }

    /**
     * A null AID returns false without calling the kernel; otherwise the result is true only when
     * the kernel returns 1.
     */
    @Override
    public synchronized boolean delOneAid(byte[] aid) {
        LogUtils.info("call delOneAid");
        if (aid == null) {
            return false;
        }

        return mEmvCore.delOneAid(aid, aid.length) == 1;
    }

    @Override
    public synchronized boolean delOneCapk(byte[] rid, int capkIdx) {
        LogUtils.info("call delOneCapk");
        if (rid == null) {
            return false;
        }

        return mEmvCore.delOneCapk(rid, capkIdx) == 1;
    }

    /**
     * Concatenates a TLV for each tag that has a non-empty kernel value and skips the others, so
     * the result can be shorter than the list of tags. The output is built in a 512-byte buffer,
     * and only the filled part is returned as hex.
     */
    @Override
    public String getTlvByTags(String[] tags) {
        ByteBuffer bb = ByteBuffer.allocate(512);
        byte[] value;

        for (String tag : tags) {
            value = getTlv(ByteUtils.hexString2ByteArray(tag), EmvDataSourceEnum.FROM_KERNEL);
            if (value != null && value.length > 0) {
                bb.put(TlvUtils.getTLVData(tag, value));

            }
        }

        return ByteUtils.byteArray2HexString(Arrays.copyOfRange(bb.array(), 0, bb.position()));
    }

    @Override
    public void emvDebugLog(boolean isEnable) {
        mEmvCore.emvDebugLog(isEnable);
    }

    /**
     * Kernel values 0 to 3 map to UNDEF, EMV, MSD and LEGACY, and any other value is reported as
     * EMV.
     */
    @Override
    public EmvModeEnum getEmvContactlessMode() {
        int ret = mEmvCore.getEmvContectLessMode();
        EmvModeEnum emvModeEnum;
        switch (ret) {
            case 0:
                emvModeEnum = EmvModeEnum.UNDEF;
                break;
            case 1:
                emvModeEnum = EmvModeEnum.EMV;
                break;
            case 2:
                emvModeEnum = EmvModeEnum.MSD;
                break;
            case 3:
                emvModeEnum = EmvModeEnum.LEGACY;
                break;
            default:
                emvModeEnum = EmvModeEnum.EMV;
                break;
        }

        return emvModeEnum;
    }

    /**
     * An online PIN or signature result is reported as EMV_CVMR_NA when the QPS free-PIN rule
     * holds. In every other case the kernel is read again and that second result is returned.
     */
    @Override
    public EmvCvmResultEnum getEmvCvmResult() {
        EmvCvmResultEnum resultEnum = getSdkEmvCvmResultEnum();

        if (resultEnum == EmvCvmResultEnum.EMV_CVMR_ONLINEPIN
                || resultEnum == EmvCvmResultEnum.EMV_CVMR_SIGNATURE) {
            if (judgeUnionPayContactlessQpsFreePwd()) {
                return EmvCvmResultEnum.EMV_CVMR_NA;
            }
        }

        return getSdkEmvCvmResultEnum();
    }

    /**
     * A signature that the kernel asks for is waived when the QPS free-PIN rule holds; when the
     * kernel asks for none, the answer stays false.
     */
    @Override
    public boolean getSignNeed() {
        boolean ret = mEmvCore.getSignNeed();
        if (ret && judgeUnionPayContactlessQpsFreePwd()) {
            return false;
        }
        return ret;
    }

    @Override
    public synchronized int getAidListNum() {
        return mEmvCore.getAidNum();
    }

    @Override
    public synchronized int getCapkListNum() {
        return mEmvCore.getCapkNum();
    }

    /**
     * A null kernel list gives null, and an empty kernel list gives an empty result. Each stored
     * record is decoded back into an AidEntity.
     */
    @Override
    public synchronized List<AidEntity> getAidList() {
        List<AidEntity> aidEntityList = new ArrayList<>();
        List<byte[]> aidList = mEmvCore.getAidList();
        if (aidList == null) {
            return null;
        }

        for (byte[] aid : aidList) {
            aidEntityList.add(tlvToAidEntity(ByteUtils.byteArray2HexString(aid)));
        }

        return aidEntityList;
    }

    /**
     * Reads the first occurrence of each known tag, and leaves the entity's defaults for any tag
     * that is absent. Floor limit, threshold and the single-byte fields are parsed as hex; the
     * four limits are parsed as decimal, so 000000002000 becomes 2000.
     */
    private AidEntity tlvToAidEntity(String aid) {
        AidEntity aidEntity = new AidEntity();
        List<String> tlv;
        tlv = TlvUtils.decodingTLV(aid, "9f06");
        if (!tlv.isEmpty()) {
            aidEntity.setAid(tlv.get(0));
        }
        tlv = TlvUtils.decodingTLV(aid, "df01");
        if (!tlv.isEmpty()) {
            aidEntity.setAsi(Integer.valueOf(tlv.get(0)));
        }
        tlv = TlvUtils.decodingTLV(aid, "9f09");
        if (!tlv.isEmpty()) {
            aidEntity.setAppVerNum(tlv.get(0));
        }
        tlv = TlvUtils.decodingTLV(aid, "df11");
        if (!tlv.isEmpty()) {
            aidEntity.setTacDefault(tlv.get(0));
        }
        tlv = TlvUtils.decodingTLV(aid, "df12");
        if (!tlv.isEmpty()) {
            aidEntity.setTacOnline(tlv.get(0));
        }
        tlv = TlvUtils.decodingTLV(aid, "df13");
        if (!tlv.isEmpty()) {
            aidEntity.setTacDenial(tlv.get(0));
        }
        tlv = TlvUtils.decodingTLV(aid, "9f1b");
        if (!tlv.isEmpty()) {
            aidEntity.setFloorLimit(Integer.parseInt(tlv.get(0), 16));
        }
        tlv = TlvUtils.decodingTLV(aid, "df15");
        if (!tlv.isEmpty()) {
            aidEntity.setThreshold(Integer.parseInt(tlv.get(0), 16));
        }
        tlv = TlvUtils.decodingTLV(aid, "df16");
        if (!tlv.isEmpty()) {
            aidEntity.setMaxTargetPercent(Integer.parseInt(tlv.get(0), 16));
        }
        tlv = TlvUtils.decodingTLV(aid, "df17");
        if (!tlv.isEmpty()) {
            aidEntity.setTargetPercent(Integer.parseInt(tlv.get(0), 16));
        }
        tlv = TlvUtils.decodingTLV(aid, "df14");
        if (!tlv.isEmpty()) {
            aidEntity.setDDOL(tlv.get(0));
        }
        tlv = TlvUtils.decodingTLV(aid, "df18");
        if (!tlv.isEmpty()) {
            aidEntity.setOnlinePinCap(Integer.parseInt(tlv.get(0), 16));
        }
        tlv = TlvUtils.decodingTLV(aid, "9f7b");
        if (!tlv.isEmpty()) {
            aidEntity.setTransLimit(Long.valueOf(tlv.get(0)));
        }
        tlv = TlvUtils.decodingTLV(aid, "df21");
        if (!tlv.isEmpty()) {
            aidEntity.setContactlessCvmLimit(Long.valueOf(tlv.get(0)));
        }
        tlv = TlvUtils.decodingTLV(aid, "df20");
        if (!tlv.isEmpty()) {
            aidEntity.setContactlessTransLimit(Long.valueOf(tlv.get(0)));
        }
        tlv = TlvUtils.decodingTLV(aid, "df19");
        if (!tlv.isEmpty()) {
            aidEntity.setContactlessFloorLimit(Long.valueOf(tlv.get(0)));
        }
        tlv = TlvUtils.decodingTLV(aid, "df22");
        if (!tlv.isEmpty()) {
            aidEntity.setTransType(tlv.get(0));
        }
        // An entry mode byte of 1 means contact only, 2 means contactless only, and any other
        // value means both.
        tlv = TlvUtils.decodingTLV(aid, "df23");
        if (!tlv.isEmpty()) {
            int entryMode = Integer.parseInt(tlv.get(0), 16);
            AidEntryModeEnum aidEntryModeEnum;
            if (entryMode == 1) {
                aidEntryModeEnum = AidEntryModeEnum.AID_ENTRY_CONTACT;
            } else if (entryMode == 2) {
                aidEntryModeEnum = AidEntryModeEnum.AID_ENTRY_CONTACTLESS;
            } else {
                aidEntryModeEnum = AidEntryModeEnum.AID_ENTRY_CONTACT_CONTACTLESS;
            }

            aidEntity.setAidEntryModeEnum(aidEntryModeEnum);
        }

        return aidEntity;
    }

    /**
     * Unlike getAidList, an empty kernel list returns null here as well as a null one.
     */
    @Override
    public synchronized List<CapkEntity> getCapkList() {
        List<CapkEntity> capkEntityList = new ArrayList<>();
        List<byte[]> capkList = mEmvCore.getCapkList();
        if (capkList == null || capkList.size() == 0) {
            return null;
        }

        for (byte[] capk : capkList) {
            capkEntityList.add(tlvToCapkEntity(ByteUtils.byteArray2HexString(capk)));
        }

        return capkEntityList;
    }

    /**
     * The reverse of capkEntityToTlv: the index and the two indicators are parsed from hex, the
     * other fields stay hex strings, and absent tags leave the defaults.
     */
    private CapkEntity tlvToCapkEntity(String capk) {
        CapkEntity capkEntity = new CapkEntity();
        List<String> tlv;

        tlv = TlvUtils.decodingTLV(capk, "9f06");
        if (!tlv.isEmpty()) {
            capkEntity.setRid(tlv.get(0));
        }
        tlv = TlvUtils.decodingTLV(capk, "9f22");
        if (!tlv.isEmpty()) {
            capkEntity.setCapkIdx(Integer.parseInt(tlv.get(0), 16));
        }
        tlv = TlvUtils.decodingTLV(capk, "df05");
        if (!tlv.isEmpty()) {
            capkEntity.setExpireDate(tlv.get(0));
        }
        tlv = TlvUtils.decodingTLV(capk, "df06");
        if (!tlv.isEmpty()) {
            capkEntity.setHashInd(Integer.parseInt(tlv.get(0), 16));
        }
        tlv = TlvUtils.decodingTLV(capk, "df07");
        if (!tlv.isEmpty()) {
            capkEntity.setArithInd(Integer.parseInt(tlv.get(0), 16));
        }
        tlv = TlvUtils.decodingTLV(capk, "df02");
        if (!tlv.isEmpty()) {
            capkEntity.setModulus(tlv.get(0));
        }
        tlv = TlvUtils.decodingTLV(capk, "df04");
        if (!tlv.isEmpty()) {
            capkEntity.setExponent(tlv.get(0));
        }
        tlv = TlvUtils.decodingTLV(capk, "df03");
        if (!tlv.isEmpty()) {
            capkEntity.setCheckSum(tlv.get(0));
        }

        return capkEntity;
    }

    /**
     * Collapses kernel result codes into the SDK's codes: approval codes become 0 and any unlisted
     * code becomes -1. For 201, 211 and 301 the decline code depends on the flags, and isQ is
     * checked last so it wins; for example, 301 with isEc and isQ both true gives -8002. 203 and
     * 303 become -8019, which emvProcess treats as a request to go online.
     */
    private int emvResultMapper(int retCode, boolean isEc, boolean isQ) {
        int result;

        switch (retCode) {
            case -326:
            case 1:
            case 208:
            case 209:
            case 212:
            case 213:
            case 304:
                result = 0;
                break;
            case 202:
            case 210:
            case 214:
            case 302:
                result = 0;
                break;
            case 201:
            case 211:
            case 301:
                result = -8007;
                if (isEc) {
                    result = -8006;
                }
                if (isQ) {
                    result = -8002;
                }
                break;
            case 203:
            case 303:
                result = -8019;
                break;
            case -401:
                result = -8031;
                break;
            case -331:
            case -309:
                result = -8030;
                break;
            case -330:
                result = -8032;
                break;
            case -329:
                result = -8033;
                break;
            case -328:
            case -318:
            case -317:
                result = -8034;
                break;
            case -325:
            case -242:
            case -109:
                result = -8027;
                break;
            case -324:
                result = -8035;
                break;
            case -321:
            case -301:
            case -229:
            case -220:
            case -202:
                result = -8025;
                break;
            case -319:
            case -223:
                result = -8001;
                break;
            case -316:
            case -215:
                result = -8024;
                break;
            case -315:
            case -214:
                result = -8013;
                break;
            case -314:
            case -213:
                result = -8014;
                break;
            case -313:
            case -212:
                result = -8029;
                break;
            case -312:
            case -211:
                result = -8010;
                break;
            case -311:
            case -210:
                result = -8020;
                break;
            case -310:
            case -304:
            case -302:
            case -222:
            case -219:
            case -209:
            case -203:
                result = -8021;
                break;
            case -308:
            case -207:
                result = -8012;
                break;
            case -307:
            case -306:
            case -305:
            case -206:
            case -205:
            case -204:
                result = -8009;
                break;
            case -303:
            case -221:
                result = -8028;
                break;
            case -231:
                result = -8015;
                break;
            case -225:
                result = -8017;
                break;
            case -224:
                result = -8016;
                break;
            default:
                result = -1;
                break;
        }
        LogUtils.debug("resultFliter in {} out {}", retCode, result);
        return result;
    }

    /**
     * True only when both conditions hold: bit 0x40 of the fifth byte of tag 95, and bit 0x10 of
     * the first byte of tag 9B, both read from kernel data. A missing tag 95 or tag 9B gives
     * false.
     */
    private boolean judgeIssuerAuthErr() {
        boolean flag = false;
        byte[] value = mEmvCore.getIccReadTLV(new byte[]{(byte) 0x95}, false);
        if (value != null && 0x40 == (value[4] & 0x40)) {
            flag = true;
        }

        if (flag) {
            flag = false;
            value = mEmvCore.getIccReadTLV(new byte[]{(byte) 0x9B}, false);
            if (value != null && 0x10 == (value[0] & 0x10)) {
                flag = true;
            }
        }

        return flag;
    }

    /**
     * Copies the app's configuration into the kernel's transaction structure. Empty or null
     * strings leave the kernel fields unset. As a side effect it records mTransAmount, which the
     * QPS free-PIN check reads later in the same transaction.
     */
    private EmvTransData innerEmvTransDataMapper(EmvTransConfigurationEntity emvTransDataEntity) {
        EmvTransData emvTransData = new EmvTransData();

        EmvProcessFlowEnum emvProcessFlowEnum =  emvTransDataEntity.getEmvProcessFlowEnum();
        if(emvProcessFlowEnum!=null)
            {
            switch (emvTransDataEntity.getEmvProcessFlowEnum()) {
                case EMV_PROCESS_FLOW_STANDARD:
                    emvTransData.procType = 0x00;
                    break;
                case EMV_PROCESS_FLOW_READ_APPDATA:
                    emvTransData.procType = 0x01;
                    break;
                default:
                    emvTransData.procType = 0x00;
                    break;
            }
        }
        // The trace number is padded to 8 hex digits and packed into 4 bytes; for example, 123
        // becomes 00000123, stored as bytes 00 00 01 23.
        if (!TextUtils.isEmpty(emvTransDataEntity.getTraceNo())) {
            emvTransData.traceNo = ByteUtils.hexString2ByteArray(leftPad(emvTransDataEntity.getTraceNo(),
                    8, '0'));
        }

        if (!TextUtils.isEmpty(emvTransDataEntity.getTransAmount())) {
            // Amounts go to the kernel as 12 ASCII digit characters, not packed nibbles; for
            // example, 100 becomes the text 000000000100, which is 12 bytes.
            emvTransData.transAmt = (leftPad(emvTransDataEntity.getTransAmount(), 12, '0')).getBytes();
            mTransAmount = leftPad(emvTransDataEntity.getTransAmount(), 12, '0');
        }

        if (!TextUtils.isEmpty(emvTransDataEntity.getCashbackAmount())) {
            emvTransData.cashbackAmt = (leftPad(emvTransDataEntity.getCashbackAmount(), 12, '0')).getBytes();
        }

        if (!TextUtils.isEmpty(emvTransDataEntity.getTransDate())) {
            // Date and time are padded to 6 digits and packed into 3 bytes each.
            emvTransData.transDate = ByteUtils.hexString2ByteArray(leftPad(emvTransDataEntity.getTransDate(), 6, '0'));
        }

        if (!TextUtils.isEmpty(emvTransDataEntity.getTransTime())) {
            emvTransData.transTime = ByteUtils.hexString2ByteArray(
                    leftPad(emvTransDataEntity.getTransTime(), 6, '0'));
        }
        if(emvTransDataEntity.getMerName()!=null)
            {
            // The merchant name is cut to its first 40 bytes; shorter names are copied whole.
            int l = Math.min(emvTransDataEntity.getMerName().length, 40);
            emvTransData.merName = (Arrays.copyOfRange(emvTransDataEntity.getMerName(), 0, l));
        }

        if (!TextUtils.isEmpty(emvTransDataEntity.getMerId())) {
            emvTransData.merId =( leftPad(emvTransDataEntity.getMerId(), 15, '0')).getBytes();
        }

        if (!TextUtils.isEmpty(emvTransDataEntity.getTermId())) {
            emvTransData.termId = (leftPad(emvTransDataEntity.getTermId(), 8, '0')).getBytes();
        }

        // EC support and default EC are always turned off here, and QPS path types stay 0 unless a
        // union-pay entity below enables them. The channel type is the entry mode enum's ordinal.
        emvTransData.b9C =emvTransDataEntity.getEmvTransType();
        emvTransData.isSupportEC = 0;
        emvTransData.channelType = (byte) emvTransDataEntity.getEmvEntryModeEnum().ordinal();
        emvTransData.isForceOnline =(byte) (emvTransDataEntity.isContactForceOnline() ? 1 : 0);
        emvTransData.isDefaultEC = 0;
        emvTransData.supportQpassTypes = 0;

        if (!TextUtils.isEmpty(emvTransDataEntity.getCountryCode())) {
            emvTransData.countryCode = leftPad(emvTransDataEntity.getCountryCode(), 3, '0').getBytes();
            LogUtils.debug("emvTransData.countryCode {}", ByteUtils.byteArray2HexString(emvTransData.countryCode));
        }

        if (!TextUtils.isEmpty(emvTransDataEntity.getCurrencyCode())) {
            emvTransData.currencyCode = (leftPad(emvTransDataEntity.getCurrencyCode(), 3, '0').getBytes());
            LogUtils.debug("emvTransData.currencyCode {}", ByteUtils.byteArray2HexString(emvTransData.currencyCode));
        }

       emvTransData.ucEmvContactSetConfig=(emvTransDataEntity.getEmvContactSetConfig());
        if(emvTransDataEntity.getTerminalDecisionForFirstGAC()!=null){
        emvTransData.ucEmvContactSetTerminalDecisionForGAC=
                (byte) emvTransDataEntity.getTerminalDecisionForFirstGAC().ordinal();}
        UnionPayTransDataEntity unionPayTransDataEntity = emvTransDataEntity.getUnionPayTransDataEntity();
        if (unionPayTransDataEntity != null) {
            emvTransData.isQpbocForceOnline=(byte) (unionPayTransDataEntity.isForceOnline() ? 1 : 0);

            emvTransData.isSupportCDCVM=(byte) (unionPayTransDataEntity.isSupportCDCVM() ? 1 : 0);
            emvTransData.isSupportQpassFreePwd=0;
            // 默认开启所有支持路径
            emvTransData.supportQpassTypes =(byte)0xFF;

            emvTransData.isQpbocForGlobal=(byte) (unionPayTransDataEntity.isQpbocForGlobal() ? 1 : 0);

            // The QPS support flag and limit are set only when this entity is present. Otherwise
            // they keep the disabled defaults that emvProcess set at the start of the run.
            mIsSupportUnionPayConactlessQps = unionPayTransDataEntity.isSupportContactlessQps();
            if (!TextUtils.isEmpty(unionPayTransDataEntity.getContactlessQpsLimit())) {
                mUnionPayConactlessQpsLimit = leftPad(unionPayTransDataEntity.getContactlessQpsLimit(), 12, '0');
            }
        }

        MasterCardTransDataEntity masterCardTransDataEntity = emvTransDataEntity.getMasterCardTransDataEntity();
        if (masterCardTransDataEntity != null) {
            emvTransData.isSupportMasterContactQPS=(byte) (masterCardTransDataEntity.isSupportContactQPS() ? 1 : 0);

            if (!TextUtils.isEmpty(masterCardTransDataEntity.getContactNoCvmLimit())) {
                emvTransData.masterContactNoCvmLimit = (leftPad(masterCardTransDataEntity.getContactNoCvmLimit(),
                        12, '0').getBytes());
            }
        }

        VisaTransDataEntity visaTransDataEntity = emvTransDataEntity.getVisaTransDataEntity();
        if (visaTransDataEntity != null) {
            emvTransData.isSupportVisaContactQPS=(byte) (visaTransDataEntity.isSupportContactQPS() ? 1 : 0);
            if (!TextUtils.isEmpty(visaTransDataEntity.getContactNoCvmLimit())) {
                emvTransData.visaContactNoCvmLimit = (leftPad(visaTransDataEntity.getContactNoCvmLimit(), 12, '0').getBytes());
            }

            emvTransData.isPaywaveCashPassProcessRestrict=(byte) (visaTransDataEntity.isPaywaveCashPassProcessRestrict() ? 1 : 0);
            emvTransData.isPaywaveCashBackPassProcessRestrict=(byte) (visaTransDataEntity.isPaywaveCashBackPassProcessRestrict() ? 1 : 0);
        }

        AmexTransDataEntity amexTransDataEntity = emvTransDataEntity.getAmexTransDataEntity();
        if (amexTransDataEntity != null) {
            emvTransData.isExpressPaySeePhoneTapCardAgain=(byte) (amexTransDataEntity.isExpressPaySeePhoneTapCardAgain() ? 1 : 0);
        }

        // Exceptions from reading the DPAS or CPACE entities are printed and skipped, so the
        // fields set after this block are still filled. The DPAS version is stored as ordinal + 1,
        // which makes the first enum constant 1.
        try {
            DPASTransDataEntity dpasTransDataEntity = emvTransDataEntity.getDpasTransDataEntity();
            if (dpasTransDataEntity != null) {
                emvTransData.ucDpasVersion = (byte) (dpasTransDataEntity.getDpasVersion().ordinal() + 1);
            }

            CpaceTransDataEntity cpaceTransDataEntity = emvTransDataEntity.getCpaceTransDataEntity();
            if (cpaceTransDataEntity != null) {
                emvTransData.isCpaceKernelTriggerPinEnter = (byte) (cpaceTransDataEntity.isKernelTriggerPinEnter() ? 1
                        : 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        emvTransData.isContactlessSupportSelectApp = (byte) (emvTransDataEntity.isContactlessSupportSelectApp()
                ? 1 : 0);

        emvTransData.isTransitFlag = (byte) (emvTransDataEntity.isContactlessTransitFlag() ? 1 : 0);

        emvTransData.ucSupportCtDataStorage =(byte) (emvTransDataEntity.isContactSupportDataStorage() ? 1 : 0);


        return emvTransData;
   }

    @Override
    public int contactlessSetAidFirstSelect(byte aidLen, byte[] aid) {
        // The AID must be at least 5 bytes, both by the given length and by the array itself, or
        // -2 is returned; otherwise the kernel's result is passed through unchanged.
        if (aidLen < 5 || aid == null || aid.length < 5) {
            return -2;
        }

        return mEmvCore.selectAidFirst(aidLen, aid);
    }

    @Override
    public void setPureImplOptions(byte options) {
        mEmvCore.setPureImplOptions(options);
    }

    @Override
    public int setPureKernelCapab(byte[] capab) {
        // Capabilities shorter than 5 bytes, or null, get -2; otherwise the kernel's result is
        // returned as is.
        if (capab == null || capab.length < 5) {
            return -2;
        }

        int ret = mEmvCore.setPureKernelCapab(capab);
        LogUtils.info("EmvService setPureKernelCapab {}", ret);

        return ret;
    }

    @Override
    public byte[] getPureKernelCapab() {
        return mEmvCore.getPureKernelCapab();
    }

    @Override
    public int setPureMTOL(byte[] MTOL) {
        // A null MTOL or one longer than 128 bytes gets -2; an empty array is passed on with
        // length 0.
        if (MTOL == null || MTOL.length > 128) {
            return -2;
        }

        return mEmvCore.setPureMTOL(MTOL, MTOL.length);
    }

    @Override
    public int setPureTransTypeValueForAAT(byte transTypeValue) {
        mEmvCore.setPureTransTypeValueForAAT(transTypeValue);

        return 0;
    }

    @Override
    public int setContactAAC() {
        // The kernel's result goes through the same mapping as the transaction flows, so its
        // approval codes come back as 0.
        int ret = mEmvCore.setContactAAC();
        LogUtils.info("EmvService setContactAAC {}", ret);

        return emvResultMapper(ret, false, false);
    }

    /**
     * For an OUTER reader this gets the external PIN pad and a new ExternalReader, then registers
     * a bridge that sends each kernel APDU to that reader, using the first dataLen bytes of the
     * command and a 10000 timeout value. The bridge's offline-PIN hook does nothing and returns 0.
     * Any other reader type removes the bridge.
     */
    @Override
    public void initReader(ReaderTypeEnum readerTypeEnum, int comNo) {
        mReaderTypeEnum = readerTypeEnum;
        if (readerTypeEnum == ReaderTypeEnum.OUTER) {
            extPinPad = APIProxy.getDeviceEngine(null).getExtPinPad();

            mExternalReader = new ExternalReader();
            EmvCore.EmvSmartPosExternal emvSmartPosExternal = new EmvCore.EmvSmartPosExternal() {
                @Override
                public int smartPosApdu(byte[] command, int dataLen, byte[] data, int[] recvLen) {
                    // 命令转发给外接读卡器
                    return mExternalReader.exchangeApdu(Arrays.copyOf(command, dataLen),
                            data, recvLen, 10000);
                }

                @Override
                public int offlinePin(byte[] chExpectBuf, int iBufLen) {
                    return 0;
                }
            };

            EmvCore.setEmvExternalDevice(emvSmartPosExternal);
            LogUtils.info("EmvService initReader  readerTypeEnum{}, comNo{}", readerTypeEnum, comNo);
        } else {
            mExternalReader = null;
            EmvCore.setEmvExternalDevice(null);
        }
    }

    @Override
    public void setMbContactlessCheckPpseResponse(boolean isSupport) {
        EmvCore.setMbcardCertSupport(isSupport);
    }

    /**
     * Expects exactly 7 bytes from the kernel and splits them into the first 5 and the last 2. Any
     * other length, or null, gives null.
     */
    @Override
    public PayWaveResultEntity getPayWaveResult() {
        byte[] result = mEmvCore.getPayWaveResult();
        byte[] tvr = new byte[5];
        byte[] tsi = new byte[2];
        // 5字节TVR + 2字节TSI
        if (result == null || result.length != 7) {
            return null;
        }

        LogUtils.debug("getPayWaveResult result {}", ByteUtils.byteArray2HexString(result));

        PayWaveResultEntity payWaveResultEntity = new PayWaveResultEntity();
        System.arraycopy(result, 0, tvr, 0, 5);
        System.arraycopy(result, 5, tsi, 0, 2);

        payWaveResultEntity.tvr = tvr;
        payWaveResultEntity.tsi = tsi;
        LogUtils.debug("getPayWaveResult tvr {}", ByteUtils.byteArray2HexString(payWaveResultEntity.tvr));
        LogUtils.debug("getPayWaveResult tsi {}", ByteUtils.byteArray2HexString(payWaveResultEntity.tsi));

        return payWaveResultEntity;
    }

    @Override
    public boolean isPagoBancomatBTS() {
        return mEmvCore.isPagoBancomatBTS();
    }

    @Override
    public int setDigitBANCOMATKernelId(byte[] aid, byte[] kernelId) {
        // Both the AID (at least 5 bytes) and the kernel ID (at least 1 byte) must pass, or -2 is
        // returned.
        if (aid == null || aid.length < 5) {
            return -2;
        }

        if (kernelId == null || kernelId.length <= 0) {
            return -2;
        }

        return mEmvCore.setDigitBANCOMATKernelId(aid, aid.length, kernelId, kernelId.length);
    }

    @Override
    public byte[] getEmvContactlessKernelId() {
        return mEmvCore.getEmvContactlessKernelId();
    }

    /**
     * Only for a contactless card whose AID in tag 4F contains A000000333. A first byte of 0x40 in
     * tag 9F27 returns true at once. Otherwise the AID must contain one of the two longer
     * prefixes, QPS must be enabled and an amount must be known.
     */
    private boolean judgeUnionPayContactlessQpsFreePwd() {
        if (!mIsRf) {
            return false;
        }

        byte[] value = mEmvCore.getIccReadTLV(new byte[]{0x4f}, false);
        if (value == null) {
            return false;
        }

        LogUtils.debug("4f {}", ByteUtils.byteArray2HexString(value));
        LogUtils.debug("mTransAmount {}", mTransAmount);
        LogUtils.debug("mUnionPayConactlessQpsLimit {}", mUnionPayConactlessQpsLimit);
        LogUtils.debug("mIsSupportUnionPayConactlessQps {}", mIsSupportUnionPayConactlessQps);
        if (!ByteUtils.byteArray2HexString(value).toUpperCase().contains("A000000333")) {
            return false;
        }
        // 脱机批准，不需要CVM
        byte[] tag9f27 = mEmvCore.getIccReadTLV(new byte[]{(byte) 0x9f, 0x27}, false);
        if (tag9f27 != null && (tag9f27[0] == 0x40)) {
            LogUtils.debug("offline approve, do not need cvm ");
            return true;
        }

        if ((ByteUtils.byteArray2HexString(value).toUpperCase().contains("A000000333010102") ||
                ByteUtils.byteArray2HexString(value).toUpperCase().contains("A000000333010103"))
                && mIsSupportUnionPayConactlessQps) {
            // Both strings are zero-padded to 12 digits, so the string comparison gives the
            // numeric order. For example, 000000005000 against a limit of 000000010000 returns
            // true, while the default limit of twelve zeros passes only a zero amount.
            if (mTransAmount != null && mTransAmount.compareToIgnoreCase(mUnionPayConactlessQpsLimit) <= 0) {
                LogUtils.debug("UPI Qps free pwd");
                return true;
            }

            return false;
        } else {
            return false;
        }


    }

    /**
     * The slot follows mIsRf, and the serial number and track 2 are always filled. P2PE with an
     * out-of-bin PAN uses the kernel's expiry, PAN and masked PAN. Otherwise the service code,
     * expiry and card number are parsed from track 2, not from tag 5A.
     */
    @Override
    public CardInfoEntity getEmvCardDataInfo() {
        CardInfoEntity cardInfoEntity = new CardInfoEntity();

        if (mIsRf) {
            cardInfoEntity.setCardExistslot(CardSlotTypeEnum.RF);
        } else {
            cardInfoEntity.setCardExistslot(CardSlotTypeEnum.ICC1);
        }
        cardInfoEntity.setCsn(getCardSn());
        String tk2 = getTk2Ex();
        cardInfoEntity.setTk2(tk2);
        cardInfoEntity.setICC(true);

        if (isP2PE && getPanWhiteListStatus() != P2PE_PAN_WHITELIST_IN_CARDBIN) {
            cardInfoEntity.setExpiredDate(getP2PECardExpiredDate());
            cardInfoEntity.setCardNo(getP2PECardNo());
            cardInfoEntity.setMaskCardNo(getP2PEMaskCardNo());
            cardInfoEntity.setAppInSredWhiteList(isAppSredWhiteList);
        } else {
            cardInfoEntity.setServiceCode(TrackUtils.getServiceCode(tk2));
            cardInfoEntity.setExpiredDate(TrackUtils.getExpiredDate(tk2));
            cardInfoEntity.setCardNo(TrackUtils.getCardNo(tk2));
            if (getPanWhiteListStatus() == P2PE_PAN_WHITELIST_IN_CARDBIN) {
                cardInfoEntity.setInCardBin(true);
            }
        }

        return cardInfoEntity;
    }

    @Override
    public void setJcbContactlessTIP(byte[] terminalInterchangeProfile) {
        mEmvCore.setJcbTIP(terminalInterchangeProfile);
    }

    @Override
    public byte[] getJcbContactlessTIP() {
        return mEmvCore.getJcbTIP();
    }

    @Override
    public void setRupayTransType(RupayTransType transType) {
        mEmvCore.setRupayTransType(transType.getTranType());
    }

    @Override
    public int contactlessAppendAidIntoKernel(EmvCardBrandEnum emvCardBrandEnum, byte aidLen, byte[] aid) {
        // Rejects an AID shorter than 5 bytes or a null brand with -2. The brand is passed to the
        // kernel as its enum ordinal, so the order of the enum constants matters.
        if (aidLen < 5 || aid == null || aid.length < 5) {
            return -2;
        }

        if (emvCardBrandEnum == null) {
            return -2;
        }

        return mEmvCore.contactlessAppendAidIntoKernel(emvCardBrandEnum.ordinal(), aidLen, aid);
    }

    @Override
    public int contactlessConfigKernelId(EmvCardBrandEnum emvCardBrandEnum, byte kernelLen, byte[] kernelId) {
        // The kernel ID may be from 0 to 8 bytes, checked against both the length argument and the
        // array; the brand goes to the kernel as its ordinal.
        if (kernelLen < 0 || kernelLen > 8 || kernelId == null || kernelId.length > 8) {
            return -2;
        }

        if (emvCardBrandEnum == null) {
            return -2;
        }

        return mEmvCore.userConfigKernelId(emvCardBrandEnum.ordinal(), kernelLen, kernelId);
    }

    @Override
    public BancomatSwitchInterfaceEnum getBancomatSwitchInterface() {
        int type = mEmvCore.getBancomatSwitchInterface();
        LogUtils.debug("getBancomatSwitchInterface type{}", type);

        BancomatSwitchInterfaceEnum bancomatSwitchInterfaceEnum;
        // Kernel values 1 and 2 map to GPO and TERMINAL, and any other value maps to ENUM_UNKNOW.
        switch (type) {
            case 1:
                bancomatSwitchInterfaceEnum = BancomatSwitchInterfaceEnum.ENUM_GPO;
                break;
            case 2:
                bancomatSwitchInterfaceEnum = BancomatSwitchInterfaceEnum.ENUM_TERMINAL;
                break;
            default:
                bancomatSwitchInterfaceEnum = BancomatSwitchInterfaceEnum.ENUM_UNKNOW;
                break;
        }

        LogUtils.debug("getBancomatSwitchInterface bancomatSwitchInterfaceEnum{}", bancomatSwitchInterfaceEnum);
        return bancomatSwitchInterfaceEnum;
    }

    @Override
    public int setOfflineEncipherPinPkData(byte[] data, int dataLen) {
        // Null data or a non-positive length gets -2; dataLen is passed on without being checked
        // against data.length.
        if (data == null || dataLen <= 0) {
            return -2;
        }

        return mEmvCore.setOfflineEncipherPinPkData(data, dataLen);
    }

    @Override
    public int setContactlessSupportSPI(boolean isSupport) {
        EmvCore.setContactlessSupportSPI(isSupport);

        return 0;
    }

    @Override
    public int contactlessSupportAppSelectCallback(boolean isSupport) {
        EmvCore.ctlsSupportAppSelectCallback(isSupport);

        return 0;
    }

    @Override
    public int contactlessConfigFilterAidForAppSelection(byte aidLen, byte[] aid) {
        if (aidLen < 5 || aid == null || aid.length < 5) {
            return -2;
        }

        return EmvCore.ctlsConfigFilterAidForAppSelection(aidLen, aid);
    }

    /**
     * Copies the service fields into the kernel's fixed-size fields, dropping bytes beyond each
     * field's capacity, and records the service-data length actually copied. The legacy key block
     * is built only when present. At most 10 non-legacy keys are sent: a list of 12 sends its
     * first 10 and drops the last 2.
     */
    @Override
    public int setRupayServiceConfiguration(RupayServiceConfigurationEntity serviceConfigurationEntity) {
        if (serviceConfigurationEntity == null) {
            return -2;
        }

        InnerRupayServiceCommParam commParam = new InnerRupayServiceCommParam();
        InnerRupayPRMACQKEY_L prmacqkey_l = null;
        InnerRupayPRMACQKEY_NL[] prmacqkey_nls = null;

        System.arraycopy(serviceConfigurationEntity.getServiceId(), 0, commParam.serviceId, 0,
                Math.min(serviceConfigurationEntity.getServiceId().length,
                        commParam.serviceId.length));

        System.arraycopy(serviceConfigurationEntity.getServiceQualifier(), 0, commParam.serviceQualifier, 0,
                Math.min(serviceConfigurationEntity.getServiceQualifier().length,
                        commParam.serviceQualifier.length));

        System.arraycopy(serviceConfigurationEntity.getServiceData(), 0, commParam.serviceData, 0,
                Math.min(serviceConfigurationEntity.getServiceData().length,
                        commParam.serviceData.length));
        commParam.serviceDataLen = (byte) Math.min(serviceConfigurationEntity.getServiceData().length,
                commParam.serviceData.length);

        System.arraycopy(serviceConfigurationEntity.getPRMissKey(), 0, commParam.PRMissKey, 0,
                Math.min(serviceConfigurationEntity.getPRMissKey().length,
                        commParam.PRMissKey.length));

        if (serviceConfigurationEntity.getPrmAcqKeyLegacyEntity() != null) {
            prmacqkey_l = new InnerRupayPRMACQKEY_L();

            prmacqkey_l.PRMacqKey = serviceConfigurationEntity.getPrmAcqKeyLegacyEntity().getPRMacqKey().clone();
            prmacqkey_l.PRMacqKCVPermanent = serviceConfigurationEntity.getPrmAcqKeyLegacyEntity().getPRMacqKCVPermanent().clone();
            prmacqkey_l.PRMacqKCVTemporary = serviceConfigurationEntity.getPrmAcqKeyLegacyEntity().getPRMacqKCVTemporary().clone();

            System.arraycopy(
                    serviceConfigurationEntity.getPrmAcqKeyLegacyEntity().getPRMacqKey(), 0, prmacqkey_l.PRMacqKey, 0,
                    Math.min(serviceConfigurationEntity.getPrmAcqKeyLegacyEntity().getPRMacqKey().length,
                            prmacqkey_l.PRMacqKey.length));

            System.arraycopy(
                    serviceConfigurationEntity.getPrmAcqKeyLegacyEntity().getPRMacqKCVPermanent(), 0, prmacqkey_l.PRMacqKCVPermanent, 0,
                    Math.min(serviceConfigurationEntity.getPrmAcqKeyLegacyEntity().getPRMacqKCVPermanent().length,
                            prmacqkey_l.PRMacqKCVPermanent.length));

            System.arraycopy(
                    serviceConfigurationEntity.getPrmAcqKeyLegacyEntity().getPRMacqKCVTemporary(), 0, prmacqkey_l.PRMacqKCVTemporary, 0,
                    Math.min(serviceConfigurationEntity.getPrmAcqKeyLegacyEntity().getPRMacqKCVTemporary().length,
                            prmacqkey_l.PRMacqKCVTemporary.length));
        }

        int nl_size = 0;
        if (serviceConfigurationEntity.getPrmAcqKeyNonLegacyEntities() != null &&
                serviceConfigurationEntity.getPrmAcqKeyNonLegacyEntities().size() > 0) {
            nl_size = serviceConfigurationEntity.getPrmAcqKeyNonLegacyEntities().size();
            LogUtils.debug("nl_size: {}", nl_size);
        }

        if (nl_size > 0) {
            if (nl_size > 10) {
                nl_size = 10;
            }

            prmacqkey_nls = new InnerRupayPRMACQKEY_NL[nl_size];

            for (int i = 0; i < nl_size; i++) {
                RupayPRMAcqKeyNonLegacyEntity nonLegacyEntity =
                        serviceConfigurationEntity.getPrmAcqKeyNonLegacyEntities().get(i);

                prmacqkey_nls[i] = new InnerRupayPRMACQKEY_NL();

                prmacqkey_nls[i].keyIndex = nonLegacyEntity.getKeyIndex();

                System.arraycopy(
                        nonLegacyEntity.getPRMacqKey(), 0, prmacqkey_nls[i].PRMacqKey, 0,
                        Math.min(nonLegacyEntity.getPRMacqKey().length,
                                prmacqkey_nls[i].PRMacqKey.length));

                System.arraycopy(
                        nonLegacyEntity.getPRMacqKCV(), 0, prmacqkey_nls[i].PRMacqKCV, 0,
                        Math.min(nonLegacyEntity.getPRMacqKCV().length,
                                prmacqkey_nls[i].PRMacqKCV.length));

                LogUtils.debug("prmacqkey_nls keyIndex: {}", prmacqkey_nls[i].keyIndex);
                LogUtils.debug("prmacqkey_nls PRMacqKCV: {}",
                        ByteUtils.byteArray2HexString(prmacqkey_nls[i].PRMacqKCV));
            }
        }

        LogUtils.debug("commParam serviceId: {}", ByteUtils.byteArray2HexString(commParam.serviceId));
        LogUtils.debug("commParam serviceQualifier: {}", ByteUtils.byteArray2HexString(commParam.serviceQualifier));
        LogUtils.debug("commParam serviceDataLen: {}", commParam.serviceDataLen);
        LogUtils.debug("commParam serviceData: {}", ByteUtils.byteArray2HexString(commParam.serviceData));

        if (prmacqkey_l != null) {
            LogUtils.debug("prmacqkey_l PRMacqKCVPermanent: {}", ByteUtils.byteArray2HexString(prmacqkey_l.PRMacqKCVPermanent));
            LogUtils.debug("prmacqkey_l PRMacqKCVTemporary: {}", ByteUtils.byteArray2HexString(prmacqkey_l.PRMacqKCVTemporary));
        }

        // The kernel result 1 becomes 0, and anything else becomes -1; null legacy or non-legacy
        // arrays are passed as null.
        if (mEmvCore.setRupayServiceParam(commParam, prmacqkey_l, prmacqkey_nls) != 1) {
            return -1;
        }

        return 0;
    }

    @Override
    public void setRupayParameter(RupayParameterEntity rupayParameter) {
        if (rupayParameter != null) {
            mEmvCore.setRupayParameter(rupayParameter.getCardUnlockFlag(), rupayParameter.getForCertification());
        }
    }

    @Override
    public void setRupayForceOnline(boolean isForceOnline) {
        EmvCore.setRupayForceOnline(isForceOnline);
    }

    @Override
    public void contactlessAppendAidIntoKernelFirst(boolean isFirst) {
        mEmvCore.setUserAppendContactlessAidFirst(isFirst);
    }

    @Override
    public EmvContactlessCardTypeEnum getEmvContactlessCardType() {
        int cardType = EmvCore.ctlsGetCardType();

        LogUtils.debug("getEmvContactlessCardType cardType: {}", cardType);

        // 1 is reported as a physical card, 2 as a mobile device, and anything else as
        // CARD_TYPE_NA.
        switch (cardType) {
            case 1:
                return EmvContactlessCardTypeEnum.CARD_TYPE_PHYSICALCARD;
            case 2:
                return EmvContactlessCardTypeEnum.CARD_TYPE_MOBILE;
            default:
                return EmvContactlessCardTypeEnum.CARD_TYPE_NA;
        }
    }

    @Override
    public int setPayPassForceEmvMode() {
        EmvCore.setPayPassForceEmvMode();

        return 0;
    }

    @Override
    public int configPrivateTag(byte[] privateTag, byte privateTagLen) {
        // The length is a signed byte, so values above 127 are negative and are rejected here with
        // -2, just like 0.
        if (privateTagLen <= 0 || privateTag == null) {
            return -2;
        }

        return mEmvCore.emvConfigPrivateTag(privateTag, privateTagLen);
    }

    /**
     * The kernel returns its last exchange as TLV, with df01 holding the command sent and df02 the
     * response. A missing tag leaves that side unset, and an empty buffer or any exception gives
     * null.
     */
    @Override
    public EmvApduCommandEntity getLastApduCommand() {
        try {
            byte[] buf = mEmvCore.getApduCommand();

            if (buf == null || buf.length <= 0) {
                return null;
            }

            String apdu = ByteUtils.byteArray2HexString(buf);
            LogUtils.debug("getLastApduCommand apdu: {}", apdu);

            EmvApduCommandEntity commandEntity = new EmvApduCommandEntity();

            List<String> tlv;
            tlv = TlvUtils.decodingTLV(apdu, "df01");
            if (!tlv.isEmpty()) {
                commandEntity.setApduCommandSend(ByteUtils.hexString2ByteArray(tlv.get(0)));
            }

            tlv = TlvUtils.decodingTLV(apdu, "df02");
            if (!tlv.isEmpty()) {
                commandEntity.setApduCommandRecv(ByteUtils.hexString2ByteArray(tlv.get(0)));
            }

            LogUtils.debug("getLastApduCommand getApduCommandSend: {}",
                    ByteUtils.byteArray2HexString(commandEntity.getApduCommandSend()));
            LogUtils.debug("getLastApduCommand getApduCommandRecv: {}",
                    ByteUtils.byteArray2HexString(commandEntity.getApduCommandRecv()));

            return commandEntity;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 透传P2PE参数给Emv内核
     * @param securityConfiguration P2PE配置
     * @return 0: 成功，其他失败
     */
    public int setEmvP2PEConfiguration(P2PEConfiguration securityConfiguration) {
        if (securityConfiguration == null) {
            return -1;
        }

        byte algType = 0;
        byte reqMode = 0;
        int keyType;
        int keyArea;
        int realKey;
        int cipherMode;

        // The algorithm and key-scheme enums are passed to the kernel as their ordinals, so the
        // order of the enum constants is part of the format.
        byte aesDukptMode = (byte) securityConfiguration.getAlgTypeEnum().ordinal();
        keyType = securityConfiguration.getKeySchemeModeEnum().ordinal();

        try {
            if (securityConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {

                // For example, key index 12 becomes key area 1, index 2, while index 7 stays area
                // 0, index 7.
                if (securityConfiguration.getKeyIndex() < 10) {// indexes from 10 up live in key area 1
                    keyArea = 0;
                    realKey = securityConfiguration.getKeyIndex();
                } else {
                    keyArea = 1;
                    realKey = securityConfiguration.getKeyIndex() - 10;
                }
            } else {// Master Session Mode
                // Master-session keys are looked up by index in the key database, which is closed
                // before the result is checked. A missing entry gives -1; a found one always uses
                // key area 1 and the stored real index.
                DBUtils dbUtils = new DBUtils();
                // look up the real key index in the db
                final KeyBean keyBean = dbUtils.queryBymKeyIndex(securityConfiguration.getKeyIndex());
                dbUtils.close();
                if (keyBean == null) {
                    LogUtils.error("P2PE", "key not exist");
                    return -1;
                } else {
                    keyArea = 1;
                    realKey = keyBean.getTekRealIndex();
                }
            }

            // The three AES types give algType 1, and every other type gives 0.
            if (securityConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128
                    || securityConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192
                    || securityConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {
                algType = 1;//AES
            } else {
                algType = 0;//Default TDES
            }

            // Under DUKPT with AES, the encrypt-only and both-directions usages give 0x05 and
            // 0x07, and any other usage leaves 0. Under DUKPT with another algorithm, the mode's
            // ordinal is used. Without DUKPT, reqMode stays 0.
            if (securityConfiguration.getKeySchemeModeEnum() == P2PEKeySchemeModeEnum.DUKPT) {

                if (securityConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES128
                        || securityConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES192
                        || securityConfiguration.getAlgTypeEnum() == P2PEAlgTypeEnum.TYPE_AES256) {

                    if (securityConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_ENC_MODE) {
                        reqMode = 0x05;
                    } else if (securityConfiguration.getDukptKeyModeEnum() == P2PEDukptModeEnum.AES_USAGE_DATA_BOTH_MODE) {
                        reqMode = 0x07;
                    }
                } else {
                    reqMode = (byte) securityConfiguration.getDukptKeyModeEnum().ordinal();
                }
            }

            // Cipher Block Mode.
            cipherMode = securityConfiguration.getCalcModeEnum().ordinal();

            EmvP2PEConfiguration[] arrayItems = new EmvP2PEConfiguration[1];
            arrayItems[0] = new EmvP2PEConfiguration();
            arrayItems[0].aesDukptMode = aesDukptMode;
            arrayItems[0].keyType = (byte) keyType;
            arrayItems[0].keyArea = (byte) keyArea;
            arrayItems[0].keyIndex = (byte) realKey;
            arrayItems[0].algType = algType;
            arrayItems[0].reqMode = reqMode;
            arrayItems[0].cipherMode = (byte) cipherMode;
            // Modes 0x05 and 0x07 take a 16-byte IV, and all others take 8 bytes. A shorter IV
            // makes the copy throw, which the catch below turns into -1.
            if (reqMode == 0x05 || reqMode == 0x07) {
                System.arraycopy(securityConfiguration.getIv(), 0, arrayItems[0].piv, 0, 16);
            } else {
                System.arraycopy(securityConfiguration.getIv(), 0, arrayItems[0].piv, 0, 8);
            }
            //P2PE Track2 Encrypt Padding
            if (securityConfiguration.getEMVTrack2PaddingConfiguration() != null) {
                P2PEPaddingConfiguration paddingConfiguration = securityConfiguration.getEMVTrack2PaddingConfiguration();
                arrayItems[0].track2LeftAppendDataLen = (byte) paddingConfiguration.getLeftAppendDataLen();
                arrayItems[0].track2LeftAppendData = paddingConfiguration.getLeftAppendData();
                arrayItems[0].track2RightAppendDataLen = (byte) paddingConfiguration.getRightAppendDataLen();
                arrayItems[0].track2RightAppendData = paddingConfiguration.getRightAppendData();
                arrayItems[0].track2PaddingMode = (byte) paddingConfiguration.getEncryptPaddingModeEnum().ordinal();
                arrayItems[0].track2PaddingData = paddingConfiguration.getEncryptPaddingCharacter();
            }
            //P2PE Track1 Encrypt Padding
            if (securityConfiguration.getEMVTrack1PaddingConfiguration() != null) {
                P2PEPaddingConfiguration paddingConfiguration = securityConfiguration.getEMVTrack1PaddingConfiguration();
                arrayItems[0].track1LeftAppendDataLen = (byte) paddingConfiguration.getLeftAppendDataLen();
                arrayItems[0].track1LeftAppendData = paddingConfiguration.getLeftAppendData();
                arrayItems[0].track1RightAppendDataLen = (byte) paddingConfiguration.getRightAppendDataLen();
                arrayItems[0].track1RightAppendData = paddingConfiguration.getRightAppendData();
                arrayItems[0].track1PaddingMode = (byte) paddingConfiguration.getEncryptPaddingModeEnum().ordinal();
                arrayItems[0].track1PaddingData = paddingConfiguration.getEncryptPaddingCharacter();
            }
            //P2PE Pan Encrypt Padding
            if (securityConfiguration.getEMVPanPaddingConfiguration() != null) {
                P2PEPaddingConfiguration paddingConfiguration = securityConfiguration.getEMVPanPaddingConfiguration();
                arrayItems[0].panLeftAppendDataLen = (byte) paddingConfiguration.getLeftAppendDataLen();
                arrayItems[0].panLeftAppendData = paddingConfiguration.getLeftAppendData();
                arrayItems[0].panRightAppendDataLen = (byte) paddingConfiguration.getRightAppendDataLen();
                arrayItems[0].panRightAppendData = paddingConfiguration.getRightAppendData();
                arrayItems[0].panPaddingMode = (byte) paddingConfiguration.getEncryptPaddingModeEnum().ordinal();
                arrayItems[0].panPaddingData = paddingConfiguration.getEncryptPaddingCharacter();
            }

            arrayItems[0].bExpirationEnc = (byte) securityConfiguration.getExpiredDateMode().ordinal();//Encrypted Expired Data Mode Config.
            arrayItems[0].cardNoTopLen = (byte) securityConfiguration.getPreLenPanMask();//Sensitive Card Prefix Mask
            arrayItems[0].cardNoLastLen = (byte) securityConfiguration.getSufLenPanMask();//Sensitive Card suffix Mask
            // The SRED mode is always set to 1, whatever the configuration holds.
            arrayItems[0].sredMode = (byte) 1;

            LogUtils.debug("setEmvP2PEConfiguration algType: {}", arrayItems[0].aesDukptMode);
            LogUtils.debug("setEmvP2PEConfiguration keyType: {}", arrayItems[0].keyType);
            LogUtils.debug("setEmvP2PEConfiguration keyArea: {}", arrayItems[0].keyArea);
            LogUtils.debug("setEmvP2PEConfiguration keyIndex: {}", arrayItems[0].keyIndex);
            LogUtils.debug("setEmvP2PEConfiguration algType: {}", arrayItems[0].algType);
            LogUtils.debug("setEmvP2PEConfiguration reqMode: {}", arrayItems[0].reqMode);
            LogUtils.debug("setEmvP2PEConfiguration calcMode: {}", arrayItems[0].cipherMode);
            LogUtils.debug("setEmvP2PEConfiguration piv: {}", ByteUtils.byteArray2HexString(arrayItems[0].piv));

            LogUtils.debug("setEmvP2PEConfiguration track2LeftAppendDataLen: {}", arrayItems[0].track2LeftAppendDataLen);
            LogUtils.debug("setEmvP2PEConfiguration track2LeftAppendData: {}", ByteUtils.byteArray2HexString(arrayItems[0].track2LeftAppendData));
            LogUtils.debug("setEmvP2PEConfiguration track2RightAppendDataLen: {}", arrayItems[0].track2RightAppendDataLen);
            LogUtils.debug("setEmvP2PEConfiguration track2RightAppendData: {}", ByteUtils.byteArray2HexString(arrayItems[0].track2RightAppendData));
            LogUtils.debug("setEmvP2PEConfiguration track2PaddingMode: {}", arrayItems[0].track2PaddingMode);
            LogUtils.debug("setEmvP2PEConfiguration track2PaddingData: {}", arrayItems[0].track2PaddingData);

            LogUtils.debug("setEmvP2PEConfiguration track1LeftAppendDataLen: {}", arrayItems[0].track1LeftAppendDataLen);
            LogUtils.debug("setEmvP2PEConfiguration track1LeftAppendData: {}", ByteUtils.byteArray2HexString(arrayItems[0].track1LeftAppendData));
            LogUtils.debug("setEmvP2PEConfiguration track1RightAppendDataLen: {}", arrayItems[0].track1RightAppendDataLen);
            LogUtils.debug("setEmvP2PEConfiguration track1RightAppendData: {}", ByteUtils.byteArray2HexString(arrayItems[0].track1RightAppendData));
            LogUtils.debug("setEmvP2PEConfiguration track1PaddingMode: {}", arrayItems[0].track1PaddingMode);
            LogUtils.debug("setEmvP2PEConfiguration track1PaddingData: {}", arrayItems[0].track1PaddingData);

            LogUtils.debug("setEmvP2PEConfiguration panLeftAppendDataLen: {}", arrayItems[0].panLeftAppendDataLen);
            LogUtils.debug("setEmvP2PEConfiguration panLeftAppendData: {}", ByteUtils.byteArray2HexString(arrayItems[0].panLeftAppendData));
            LogUtils.debug("setEmvP2PEConfiguration panRightAppendDataLen: {}", arrayItems[0].panRightAppendDataLen);
            LogUtils.debug("setEmvP2PEConfiguration panRightAppendData: {}", ByteUtils.byteArray2HexString(arrayItems[0].panRightAppendData));
            LogUtils.debug("setEmvP2PEConfiguration panPaddingMode: {}", arrayItems[0].panPaddingMode);
            LogUtils.debug("setEmvP2PEConfiguration panPaddingData: {}", arrayItems[0].panPaddingData);

            LogUtils.debug("setEmvP2PEConfiguration cardNoTopLen: {}", arrayItems[0].cardNoTopLen);
            LogUtils.debug("setEmvP2PEConfiguration cardNoLastLen: {}", arrayItems[0].cardNoLastLen);
            LogUtils.debug("setEmvP2PEConfiguration bExpirationEnc: {}", arrayItems[0].bExpirationEnc);

            // The kernel result 1 becomes 0; any other result, or any exception thrown while
            // building the structure, gives -1.
            if (mEmvCore.setSredCfg(arrayItems) == 1) {
                return 0;
            }

            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public byte[] P2PEGetCustomizedCipherText(P2PECustomizedEncryptionEntity encryptionEntity) {
        // Returns null for a missing entity or rules. It also returns null when P2PE mode is off,
        // which it checks through P2PEUtils rather than the per-transaction isP2PE field.
        // Exceptions are printed and give null.
        if (encryptionEntity == null || encryptionEntity.getDataEncryptionRules() == null) {
            return null;
        }

        if (!P2PEUtils.isP2PEMode()) {
            LogUtils.debug("=========P2PEGetCustomizedCipherText Do not support P2PE==========");
            return null;
        }

        try {
            EmvP2PECustomConfiguration[] arrayItems = new EmvP2PECustomConfiguration[1];
            arrayItems[0] = new EmvP2PECustomConfiguration();
            arrayItems[0].setEncryptPaddingMode((byte) encryptionEntity.getEncryptPaddingModeEnum().ordinal());
            arrayItems[0].setEncryptPaddingCharacter(encryptionEntity.getEncryptPaddingCharacter());
            arrayItems[0].setDataEncryptionRules(encryptionEntity.getDataEncryptionRules());

            LogUtils.debug("P2PEGetCustomizedCipherText getDataEncryptionRules: {}",
                    ByteUtils.byteArray2HexString(arrayItems[0].getDataEncryptionRules()));
            LogUtils.debug("P2PEGetCustomizedCipherText getEncryptPaddingModeEnum: {}",
                    arrayItems[0].getEncryptPaddingMode());
            LogUtils.debug("P2PEGetCustomizedCipherText getEncryptPaddingCharacter: {}",
                    arrayItems[0].getEncryptPaddingCharacter());

            return mEmvCore.getSredCustomizedCipherText(arrayItems);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Kernel values 0 to 10 map to the eleven CVM results in order, and any other value is
     * reported as EMV_CVMR_NA.
     */
    private EmvCvmResultEnum getSdkEmvCvmResultEnum() {
        EmvCvmResultEnum cvmResultEnum;
        int ret = mEmvCore.getEmvContactlessCvmResult();
        switch (ret) {
            case 0:
                cvmResultEnum = EmvCvmResultEnum.EMV_CVMR_NA;
                break;
            case 1:
                cvmResultEnum = EmvCvmResultEnum.EMV_CVMR_NOCVM;
                break;
            case 2:
                cvmResultEnum = EmvCvmResultEnum.EMV_CVMR_SIGNATURE;
                break;
            case 3:
                cvmResultEnum = EmvCvmResultEnum.EMV_CVMR_ONLINEPIN;
                break;
            case 4:
                cvmResultEnum = EmvCvmResultEnum.EMV_CVMR_CONFVERIFIED;
                break;
            case 5:
                cvmResultEnum = EmvCvmResultEnum.EMV_CVMR_CDCVM;
                break;
            case 6:
                cvmResultEnum = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_PLAINTEXT;
                break;
            case 7:
                cvmResultEnum = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_ENCIPHER;
                break;
            case 8:
                cvmResultEnum = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_PLAINTEXT_SIGNATURE;
                break;
            case 9:
                cvmResultEnum = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_ENCIPHER_SIGNATURE;
                break;
            case 10:
                cvmResultEnum = EmvCvmResultEnum.EMV_CVMR_SKIP_CVM;
                break;
            default:
                cvmResultEnum = EmvCvmResultEnum.EMV_CVMR_NA;
                break;
        }

        LogUtils.debug("getEmvContactlessCvmResultEnum {}", cvmResultEnum);
        return cvmResultEnum;
    }

    /**
     * Does nothing for an INNER reader. The states light a growing number of LEDs: one for
     * SEARCH_CARD up to four for FINISH, while ERROR lights none. FINISH then sleeps 200 ms on the
     * calling thread, which is the handler thread when called from emvListenerDeal, and turns all
     * four off.
     */
    private void onUpdateExternalReaderLed(CONTACTLESS_TRANSACTION_STATE state) {
        LogUtils.debug("onUpdateLed state{}", state);

        if (mReaderTypeEnum == ReaderTypeEnum.INNER) {
            return;
        }

        boolean stateLed1 = false;
        boolean stateLed2 = false;
        boolean stateLed3 = false;
        boolean stateLed4 = false;

       switch (state){
           case SEARCH_CARD:
               stateLed1 = true;
            break;
           case READ_APPLICATION:
               stateLed1 = true;
               stateLed2 = true;
            break;
           case PROCESSING:
               stateLed1 = true;
               stateLed2 = true;
               stateLed3 = true;
            break;
           case FINISH:
               stateLed1 = true;
               stateLed2 = true;
               stateLed3 = true;
               stateLed4 = true;
               break;
            default:
                break;

       }

        extPinPad.setLedLight(stateLed1, stateLed2, stateLed3, stateLed4);

        if (state == CONTACTLESS_TRANSACTION_STATE.FINISH) {
            turnOffLedAfterTransactionSuccess();
        }
    }

    /**
     * The 200 ms pause keeps the four-LED pattern visible before everything is switched off; an
     * interrupted sleep is printed and the LEDs are still turned off.
     */
    private void turnOffLedAfterTransactionSuccess() {
        try {
            Thread.sleep(200);
        } catch (Exception e) {
            e.printStackTrace();
        }
        extPinPad.setLedLight(false, false, false, false);
    }

    /**
     * Beeps only when the app has not taken over beep control and the reader is OUTER; isSuccess
     * chooses between the success and failure tones.
     */
    private void externalReaderBeep(boolean isSuccess) {
        if (externalReaderCfgEntity != null && externalReaderCfgEntity.isEmvBeepByApp()) {
            LogUtils.debug("externalReaderBeep EMV Beep control by Application");
            return ;
        }

        if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
            extPinPad.beep(isSuccess);
        }
    }
    /**
     * The LED states used for an external reader. emvListenerDeal and emvProcess use
     * READ_APPLICATION, PROCESSING, FINISH and ERROR.
     */
    enum CONTACTLESS_TRANSACTION_STATE {
        SEARCH_CARD,
        READ_APPLICATION,
        PROCESSING,
        FINISH,
        ERROR
    }
}
