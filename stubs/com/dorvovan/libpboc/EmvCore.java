/*
 * Stand-in for the EMV level-2 kernel (a native part), not the real library: a plain kernel that
 * lets the SDK's EMV handler run. It keeps, per parameter path (setAppId), the AIDs, CAPKs and
 * terminal TLVs it is given, and the contactless and brand settings. A transaction
 * (emvProcessFlow1) talks to the card in the driver stand-in's slot (Ddi.ddi_iccpsam_exchange_apdu
 * on ICC slot 0, Ddi.ddi_rf_exchange_apdu on the reader, or the external device's bridge): it
 * selects the application (SELECT PPSE for contactless, SELECT by AID for contact), asks
 * onSelApp when several match, GET PROCESSING OPTIONS, READ RECORD of the AFL, asks
 * onConfirmCardNo, checks the expiry date, runs the card's CVM list (online PIN asks
 * onCardHolderInputPin; a signature sets getSignNeed), compares the amount with the floor limit
 * (contact 9F1B, contactless DF19 or a matching dynamic reader limit), does the terminal action
 * analysis (TVR against the AID's TACs and the card's IACs) and sends GENERATE AC; a contactless
 * card is then let go (onRemoveCard). Every prompt waits for its onSet*Response (an answer given
 * inside the callback counts); cancelTransaction releases a waiting flow. Offline data
 * authentication and offline PIN are not done (TVR says so). emvProcessFlow2 applies the host's
 * answer: issuer authentication data (tag 91) by EXTERNAL AUTHENTICATE, issuer scripts (71/72,
 * results in DF31) and the second GENERATE AC on a contact card.
 *
 * Results: 1 approved (TC), 201 declined (AAC), 203 online (ARQC); errors -210 cancelled,
 * -213 card error, -204 no application, -1 no transaction waiting for the host.
 * Return values the SDK hands straight to its callers use 0 for success and -2 for bad arguments;
 * setAid, setCapk, the DRL, SRED and RuPay setters, delOneAid, delOneCapk and setIccConfigTLV
 * answer 1 for success as the SDK checks them.
 * Contactless settings used in a transaction: AIDs appended to a brand's kernel are accepted (and
 * offered first when asked), filtered AIDs are left out, the first-select AID is preferred, a
 * brand's configured kernel ID is reported, and the paywave/ExpressPay dynamic reader limits
 * whose program ID matches the card's 9F5A replace the AID's floor and CVM limits; the other
 * brand settings (PURE, JCB, RuPay, Bancomat, SRED) are kept and read back where asked.
 * Brands are EmvCardBrandEnum ordinals: 0 Visa, 1 Mastercard, 2 Amex, 3 JCB, 4 Discover,
 * 5 UnionPay, 6 RuPay, 7 PURE, 8 Bancomat.
 * Host-facing members: none (the card is a sim.SimEmvCard the host puts in the driver's slots).
 */
package com.dorvovan.libpboc;

import com.dorvovan.libpboc.callback.AppInfo;
import com.dorvovan.libpboc.callback.CandidateAppInfo;
import com.dorvovan.libpboc.callback.ConfirmCardNoInfo;
import com.dorvovan.libpboc.callback.InputPwdInfo;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.sim.SimCipher;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EmvCore {
    public interface OnEmvCoreListener {
        /**
         * This stub's flow never calls onRequestAmount, onConfirmEcSwitch, onCertVerify,
         * onReadCardAgain or onPrompt, so a host listener's code in these methods does not run
         * here.
         */
        void onRequestAmount();

        void onSelApp(AppInfo appInfo);

        void onConfirmEcSwitch();

        void onConfirmCardNo(ConfirmCardNoInfo cardInfo);

        void onCardHolderInputPin(InputPwdInfo inputPwdInfo);

        void onCertVerify(com.dorvovan.libpboc.callback.CerInfo cerInfo);

        void onReadCardAgain(com.dorvovan.libpboc.callback.ReadCardAgainInfo readCardAgainInfo);

        void onAfterFinalSelectedApp();

        void onPrompt(int prompt);

        void onRemoveCard();
    }

    /** The external reader's bridge: APDUs to the card, offline PIN. */
    public interface EmvSmartPosExternal {
        int smartPosApdu(byte[] command, int dataLen, byte[] data, int[] recvLen);

        /**
         * transmit only uses smartPosApdu; offlinePin is never called here, because this stub does
         * no offline PIN.
         */
        int offlinePin(byte[] chExpectBuf, int iBufLen);
    }

    private static final int APPROVED = 1;
    private static final int DECLINED = 201;
    private static final int ONLINE = 203;
    private static final int ERR_NO_APP = -204;
    private static final int ERR_CANCEL = -210;
    private static final int ERR_CARD = -213;

    private static final int ASK_SEL_APP = 1;
    private static final int ASK_FINAL_SELECT = 2;
    private static final int ASK_CARD_NO = 3;
    private static final int ASK_PIN = 4;
    private static final int ASK_REMOVE = 5;

    private static final String[] BRAND_RIDS = {"A000000003", "A000000004", "A000000025", "A000000065",
            "A000000152", "A000000333", "A000000524", "", "A000000141"};
    private static final byte[] BRAND_KERNEL_IDS = {3, 2, 4, 5, 6, 7, 0x0D, 0, 0};
    private static final List<String> NUMERIC_TAGS = Arrays.asList("9F02", "9F03", "5F2A", "9F1A", "9A", "9C",
            "9F21", "9F41");

    private static final EmvCore INSTANCE = new EmvCore();

    private static EmvSmartPosExternal sExternal;
    private static boolean sMbcardCertSupport;
    private static boolean sContactlessSupportSPI;
    private static boolean sCtlsAppSelectCallback;
    private static final List<String> sCtlsFilterAids = new ArrayList<>();
    private static boolean sPayPassForceEmv;
    private static boolean sRupayForceOnline;
    private static int sCtlsCardType;

    private byte[] mOfflineRandom;
    private byte[] mOfflineCipher;

    /** Parameters kept per parameter path. */
    private static class Params {
        final Map<String, byte[]> aids = new LinkedHashMap<>();
        final Map<String, byte[]> capks = new LinkedHashMap<>();
        final Map<String, byte[]> terminal = new ConcurrentHashMap<>();
    }

    private final Map<String, Params> mParamsByPath = new HashMap<>();
    private Params mParams = new Params();

    // contactless and brand settings
    private byte[] mSelectFirstAid;
    private DynamicReaderLimit[] mPaywaveDrl;
    private DynamicReaderLimitForExpressPay[] mExpressDrl;
    private DynamicReaderLimitForExpressPay[] mExpressDrlDefault;
    private final Map<Integer, List<String>> mAppendedAids = new HashMap<>();
    private final Map<Integer, byte[]> mKernelIds = new HashMap<>();
    private boolean mAppendedAidsFirst;
    private byte mPureOptions;
    private byte[] mPureCapab;
    private byte[] mPureMtol;
    private byte mPureAatType;
    private byte[] mJcbTip;
    private byte mRupayTransType;
    private InnerRupayServiceCommParam mRupayService;
    private byte mRupayUnlock;
    private byte mRupayCertification;
    private byte[] mOfflinePinPk;
    private final Map<String, byte[]> mBancomatKernelIds = new HashMap<>();
    private final List<String> mPrivateTags = new ArrayList<>();
    private EmvP2PEConfiguration mSredCfg;
    private boolean mDebugLog;
    private boolean mContactAAC;

    // transaction data
    private final Map<String, byte[]> mUserTags = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mTermData = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mCardData = new ConcurrentHashMap<>();
    private volatile Map<String, byte[]> mAidParams = new HashMap<>();
    private volatile byte[] mLastCommand;
    private volatile byte[] mLastResponse;
    private boolean mContactless;
    private EmvTransData mTrans;
    private int mCvmResult;
    private boolean mSignNeed;
    private int mCtlsMode;
    private byte[] mKernelIdUsed;
    private boolean mWaitingHost;

    // prompts and their answers
    private final Object mLock = new Object();
    private volatile boolean mCancelled;
    private int mAsking;
    private Object[] mAnswer;

    private static class Stop extends Exception {
        final int code;

        Stop(int code) {
            this.code = code;
        }
    }

    public static EmvCore getInstance() {
        return INSTANCE;
    }

    // ---------------------------------------------------------------- lifecycle

    public void init() {
    }

    public synchronized void setAppId(String path) {
        Params params = mParamsByPath.get(path);
        if (params == null) {
            params = new Params();
            mParamsByPath.put(path, params);
        }
        mParams = params;
    }

    /** Forgets the last transaction's data. */
    public synchronized void initEmvConfiguration() {
        mTermData.clear();
        mCardData.clear();
        mAidParams = new HashMap<>();
        mCvmResult = 0;
        mSignNeed = false;
        mCtlsMode = 0;
        mKernelIdUsed = null;
        mWaitingHost = false;
        sCtlsCardType = 0;
    }

    /** Forgets the tags set by setIccConfigTLV. */
    public void initUserSetTag() {
        mUserTags.clear();
    }

    public void cancelTransaction() {
        synchronized (mLock) {
            mCancelled = true;
            mLock.notifyAll();
        }
    }

    public void clearLog() {
        mLastCommand = null;
        mLastResponse = null;
    }

    /**
     * The flag is only stored: this stub writes no log, whatever it holds.
     */
    public void emvDebugLog(boolean enable) {
        mDebugLog = enable;
    }

    public synchronized int setEmvOfflineCipher(byte[] random, byte[] cipher) {
        mOfflineRandom = random == null ? null : random.clone();
        mOfflineCipher = cipher == null ? null : cipher.clone();
        return 0;
    }

    // ---------------------------------------------------------------- parameters

    public void setTerminalAttribute(byte[] tlv, int len) {
        mParams.terminal.putAll(parse(Arrays.copyOf(tlv, len)));
    }

    public synchronized int setAid(byte[] tlv, int len) {
        Map<String, byte[]> tags = parse(Arrays.copyOf(tlv, len));
        byte[] aid = tags.get("9F06");
        if (aid == null || aid.length < 5 || aid.length > 16) {
            return 0;
        }
        mParams.aids.put(SimCipher.toHex(aid), Arrays.copyOf(tlv, len));
        return 1;
    }

    /** Keeps a CAPK; a checksum (DF03) must be the SHA-1 of RID, index, modulus and exponent. */
    public synchronized int setCapk(byte[] tlv, int len) {
        Map<String, byte[]> tags = parse(Arrays.copyOf(tlv, len));
        byte[] rid = tags.get("9F06");
        byte[] index = tags.get("9F22");
        byte[] modulus = tags.get("DF02");
        byte[] exponent = tags.get("DF04");
        if (rid == null || rid.length != 5 || index == null || index.length != 1 || modulus == null
                || exponent == null) {
            return 0;
        }
        byte[] checksum = tags.get("DF03");
        if (checksum != null && checksum.length > 0) {
            try {
                java.security.MessageDigest sha1 = java.security.MessageDigest.getInstance("SHA-1");
                sha1.update(rid);
                sha1.update(index);
                sha1.update(modulus);
                sha1.update(exponent);
                if (!Arrays.equals(sha1.digest(), checksum)) {
                    return 0;
                }
            } catch (java.security.NoSuchAlgorithmException e) {
                return 0;
            }
        }
        mParams.capks.put(SimCipher.toHex(rid) + SimCipher.toHex(index), Arrays.copyOf(tlv, len));
        return 1;
    }

    public synchronized void delAllAid() {
        mParams.aids.clear();
    }

    public synchronized void delAllCapk() {
        mParams.capks.clear();
    }

    public synchronized int delOneAid(byte[] aid, int len) {
        return mParams.aids.remove(SimCipher.toHex(Arrays.copyOf(aid, len))) != null ? 1 : 0;
    }

    public synchronized int delOneCapk(byte[] rid, int index) {
        return mParams.capks.remove(SimCipher.toHex(rid) + SimCipher.toHex(new byte[]{(byte) index})) != null ? 1 : 0;
    }

    public synchronized int getAidNum() {
        return mParams.aids.size();
    }

    public synchronized int getCapkNum() {
        return mParams.capks.size();
    }

    public synchronized List<byte[]> getAidList() {
        return new ArrayList<>(mParams.aids.values());
    }

    public synchronized List<byte[]> getCapkList() {
        return new ArrayList<>(mParams.capks.values());
    }

    public int setPaywaveDrl(DynamicReaderLimit[] drl) {
        mPaywaveDrl = drl;
        return 1;
    }

    public int setExpresspayDrl(DynamicReaderLimitForExpressPay[] drl, DynamicReaderLimitForExpressPay[] defaultDrl) {
        mExpressDrl = drl;
        mExpressDrlDefault = defaultDrl;
        return 1;
    }

    // ---------------------------------------------------------------- TLV

    /** A tag's value: from the card by GET DATA (fromCard), else from the kernel's data. */
    public byte[] getIccReadTLV(byte[] tag, boolean fromCard) {
        if (tag == null || tag.length == 0) {
            return null;
        }
        if (fromCard) {
            if (tag.length != 2) {
                return null;
            }
            try {
                byte[] resp = transmit(new byte[]{(byte) 0x80, (byte) 0xCA, tag[0], tag[1], 0x00});
                return isOk(resp) ? parse(body(resp)).get(SimCipher.toHex(tag)) : null;
            } catch (Stop e) {
                return null;
            }
        }
        return lookup(SimCipher.toHex(tag));
    }

    public int setIccConfigTLV(byte[] tag, byte[] value, int len) {
        if (tag == null || value == null || len < 0 || len > value.length) {
            return 0;
        }
        mUserTags.put(SimCipher.toHex(tag), Arrays.copyOf(value, len));
        return 1;
    }

    /**
     * The tags are only collected in this stub; the transaction flow never reads mPrivateTags.
     */
    public int emvConfigPrivateTag(byte[] tags, byte len) {
        if (tags == null || len <= 0) {
            return -2;
        }
        mPrivateTags.add(SimCipher.toHex(Arrays.copyOf(tags, len)));
        return 0;
    }

    /** TLV of the last exchange with the card: DF01 the command, DF02 the answer. */
    public byte[] getApduCommand() {
        byte[] command = mLastCommand;
        byte[] response = mLastResponse;
        if (command == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTlv(out, "DF01", command);
        writeTlv(out, "DF02", response == null ? new byte[0] : response);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- results

    public int getEmvContectLessMode() {
        return mCtlsMode;
    }

    public int getEmvContactlessCvmResult() {
        return mCvmResult;
    }

    public boolean getSignNeed() {
        return mSignNeed;
    }

    /** TVR and TSI of the last contactless transaction. */
    public byte[] getPayWaveResult() {
        byte[] tvr = mTermData.get("95");
        byte[] tsi = mTermData.get("9B");
        if (mCtlsMode == 0 || tvr == null || tsi == null) {
            return null;
        }
        byte[] out = Arrays.copyOf(tvr, 7);
        System.arraycopy(tsi, 0, out, 5, 2);
        return out;
    }

    /**
     * Always false in this stub, whatever card was read.
     */
    public boolean isPagoBancomatBTS() {
        return false;
    }

    public byte[] getEmvContactlessKernelId() {
        return mKernelIdUsed == null ? null : mKernelIdUsed.clone();
    }

    /**
     * Always 0 in this stub; no Bancomat interface switch is ever reported.
     */
    public int getBancomatSwitchInterface() {
        return 0;
    }

    // ---------------------------------------------------------------- SRED

    public boolean isPanInCardBinWhiteList() {
        // Always false in this stub: no card BIN white list is kept, so no card number is ever in
        // one.
        return false;
    }

    public int setSredCfg(EmvP2PEConfiguration[] cfg) {
        if (cfg == null || cfg.length == 0) {
            return 0;
        }
        mSredCfg = cfg[0];
        return 1;
    }

    /** The expiry date as YYMM. */
    public String getSredExpiredDate() {
        byte[] expiry = lookup("5F24");
        return expiry == null ? null : SimCipher.toHex(expiry).substring(0, 4);
    }

    /** The card number with all but the configured first and last digits masked. */
    public String getSredMaskCardNo() {
        String pan = cardNumber();
        if (pan == null) {
            return null;
        }
        int top = mSredCfg == null ? 6 : mSredCfg.cardNoTopLen;
        int last = mSredCfg == null ? 4 : mSredCfg.cardNoLastLen;
        StringBuilder sb = new StringBuilder(pan);
        for (int i = top; i < pan.length() - last; i++) {
            sb.setCharAt(i, '*');
        }
        return sb.toString();
    }

    /** Customised SRED cipher text is not simulated. */
    public byte[] getSredCustomizedCipherText(EmvP2PECustomConfiguration[] cfg) {
        // cfg is ignored in this stub.
        return null;
    }

    // ---------------------------------------------------------------- contactless and brands

    public int selectAidFirst(byte len, byte[] aid) {
        mSelectFirstAid = Arrays.copyOf(aid, len);
        return 0;
    }

    public int contactlessAppendAidIntoKernel(int brand, byte len, byte[] aid) {
        if (brand < 0 || brand >= BRAND_RIDS.length || len < 5 || len > aid.length) {
            return -2;
        }
        List<String> list = mAppendedAids.get(brand);
        if (list == null) {
            list = new ArrayList<>();
            mAppendedAids.put(brand, list);
        }
        list.add(SimCipher.toHex(Arrays.copyOf(aid, len)));
        return 0;
    }

    public void setUserAppendContactlessAidFirst(boolean first) {
        mAppendedAidsFirst = first;
    }

    public int userConfigKernelId(int brand, byte len, byte[] kernelId) {
        if (brand < 0 || brand >= BRAND_RIDS.length || len > kernelId.length) {
            return -2;
        }
        mKernelIds.put(brand, Arrays.copyOf(kernelId, len));
        return 0;
    }

    public void setPureImplOptions(byte options) {
        mPureOptions = options;
    }

    public int setPureKernelCapab(byte[] capab) {
        mPureCapab = capab.clone();
        return 0;
    }

    public byte[] getPureKernelCapab() {
        return mPureCapab == null ? null : mPureCapab.clone();
    }

    public int setPureMTOL(byte[] mtol, int len) {
        mPureMtol = Arrays.copyOf(mtol, len);
        return 0;
    }

    public void setPureTransTypeValueForAAT(byte type) {
        mPureAatType = type;
    }

    public void setJcbTIP(byte[] tip) {
        mJcbTip = tip == null ? null : tip.clone();
    }

    public byte[] getJcbTIP() {
        return mJcbTip == null ? null : mJcbTip.clone();
    }

    public void setRupayTransType(byte type) {
        mRupayTransType = type;
    }

    /**
     * legacy and nonLegacy are ignored in this stub; only param is kept, and a null param is the
     * only refusal.
     */
    public int setRupayServiceParam(InnerRupayServiceCommParam param, InnerRupayPRMACQKEY_L legacy,
                                    InnerRupayPRMACQKEY_NL[] nonLegacy) {
        if (param == null) {
            return 0;
        }
        mRupayService = param;
        return 1;
    }

    public void setRupayParameter(byte cardUnlockFlag, byte forCertification) {
        mRupayUnlock = cardUnlockFlag;
        mRupayCertification = forCertification;
    }

    /** The next contact transaction asks the card for an AAC (decline) at the first GENERATE AC. */
    public int setContactAAC() {
        // The flag is cleared again at the first GENERATE AC or when a transaction stops early, so
        // it covers only the next contact transaction, and it answers 1 (the approved code) as an
        // acknowledgement.
        mContactAAC = true;
        return APPROVED;
    }

    /**
     * This stub keeps the key data but never uses it, because the flow does no offline PIN.
     */
    public int setOfflineEncipherPinPkData(byte[] data, int len) {
        mOfflinePinPk = Arrays.copyOf(data, len);
        return 0;
    }

    public int setDigitBANCOMATKernelId(byte[] aid, int aidLen, byte[] kernelId, int kernelIdLen) {
        mBancomatKernelIds.put(SimCipher.toHex(Arrays.copyOf(aid, aidLen)), Arrays.copyOf(kernelId, kernelIdLen));
        return 0;
    }

    public static void setEmvExternalDevice(EmvSmartPosExternal external) {
        sExternal = external;
    }

    public static void setMbcardCertSupport(boolean support) {
        sMbcardCertSupport = support;
    }

    public static void setContactlessSupportSPI(boolean support) {
        sContactlessSupportSPI = support;
    }

    public static void ctlsSupportAppSelectCallback(boolean support) {
        sCtlsAppSelectCallback = support;
    }

    /** AIDs (prefixes) left out of the contactless selection. */
    public static int ctlsConfigFilterAidForAppSelection(byte len, byte[] aid) {
        synchronized (sCtlsFilterAids) {
            sCtlsFilterAids.add(SimCipher.toHex(Arrays.copyOf(aid, len)));
        }
        return 0;
    }

    /** The last tapped card: 1 a card, 2 a mobile device (form factor 9F6E), 0 none. */
    public static int ctlsGetCardType() {
        return sCtlsCardType;
    }

    public static void setPayPassForceEmvMode() {
        sPayPassForceEmv = true;
    }

    public static void setRupayForceOnline(boolean forceOnline) {
        sRupayForceOnline = forceOnline;
    }

    // ---------------------------------------------------------------- answers to the callbacks

    public void onSetRequestAmountResponse(Object amount) {
    }

    public void onSetSelAppResponse(int index) {
        answer(ASK_SEL_APP, index);
    }

    public void onSetConfirmEcSwitchResponse(boolean confirm) {
    }

    public void onSetConfirmCardNoResponse(boolean confirm) {
        answer(ASK_CARD_NO, confirm);
    }

    public void onSetPinInputResponse(boolean confirm, boolean bypass) {
        answer(ASK_PIN, confirm, bypass);
    }

    /** pinStatus 0: the PIN was entered. */
    public void onSetPinInputResponseV2(int pinStatus, boolean bypass) {
        answer(ASK_PIN, pinStatus == 0, bypass);
    }

    public void onSetCertVerifyResponse(boolean confirm) {
    }

    public void onSetReadCardAgainResponse(boolean confirm) {
    }

    public void onSetAfterFinalSelectedAppResponse(boolean confirm) {
        answer(ASK_FINAL_SELECT, confirm);
    }

    public void onSetPromptResponse(boolean confirm) {
    }

    public void onSetRemoveCardResponse() {
        // A contactless flow waits in ask(ASK_REMOVE) after the first GENERATE AC until this
        // answer arrives or the transaction is cancelled.
        answer(ASK_REMOVE, true);
    }

    private void answer(int kind, Object... values) {
        synchronized (mLock) {
            if (mAsking == kind && mAnswer == null) {
                mAnswer = values;
                mLock.notifyAll();
            }
        }
    }

    /** Calls the listener and waits for the matching answer (it may come inside the callback). */
    private Object[] ask(int kind, Runnable callback) throws Stop {
        synchronized (mLock) {
            if (mCancelled) {
                throw new Stop(ERR_CANCEL);
            }
            mAsking = kind;
            mAnswer = null;
        }
        callback.run();
        synchronized (mLock) {
            try {
                while (mAnswer == null && !mCancelled) {
                    mLock.wait();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                mCancelled = true;
            } finally {
                mAsking = 0;
            }
            if (mCancelled) {
                throw new Stop(ERR_CANCEL);
            }
            return mAnswer;
        }
    }

    private void checkCancel() throws Stop {
        if (mCancelled) {
            throw new Stop(ERR_CANCEL);
        }
    }

    // ---------------------------------------------------------------- the transaction

    public int emvProcessFlow1(EmvTransData data, final OnEmvCoreListener listener) {
        synchronized (mLock) {
            mCancelled = false;
        }
        mTrans = data;
        mContactless = data.channelType == 1;
        try {
            return flow1(data, listener);
        } catch (Stop stop) {
            mContactAAC = false;
            return stop.code;
        }
    }

    private int flow1(EmvTransData data, final OnEmvCoreListener listener) throws Stop {
        terminalData(data);

        // application selection
        List<CandidateAppInfo> candidates = mContactless ? candidatesByPpse() : candidatesByAid();
        if (candidates.isEmpty()) {
            return ERR_NO_APP;
        }
        int chosen = 0;
        boolean askUser = mContactless ? data.isContactlessSupportSelectApp == 1 || sCtlsAppSelectCallback
                : true;
        if (candidates.size() > 1 && askUser) {
            final List<String> names = new ArrayList<>();
            for (CandidateAppInfo app : candidates) {
                names.add(app.getAppLabel() != null ? app.getAppLabel() : SimCipher.toHex(app.getAid()));
            }
            final AppInfo appInfo = new AppInfo(candidates, names, true);
            chosen = (Integer) ask(ASK_SEL_APP, new Runnable() {
                @Override
                public void run() {
                    listener.onSelApp(appInfo);
                }
            })[0];
            if (chosen < 0 || chosen >= candidates.size()) {
                throw new Stop(ERR_CANCEL);
            }
        }
        byte[] aid = candidates.get(chosen).getAid();
        byte[] fci = command(apdu(0x00, 0xA4, 0x04, 0x00, aid));
        if (!isOk(fci)) {
            return ERR_NO_APP;
        }
        mCardData.putAll(parse(body(fci)));
        mTermData.put("4F", aid);
        mAidParams = aidParamsFor(aid);
        byte[] kernelId = kernelIdFor(aid);
        if (mContactless) {
            mKernelIdUsed = kernelId;
        }

        if (!(Boolean) ask(ASK_FINAL_SELECT, new Runnable() {
            @Override
            public void run() {
                listener.onAfterFinalSelectedApp();
            }
        })[0]) {
            throw new Stop(ERR_CANCEL);
        }

        // GET PROCESSING OPTIONS and READ RECORD
        byte[] pdol = dol(lookup("9F38"));
        byte[] gpoData = new byte[pdol.length + 2];
        gpoData[0] = (byte) 0x83;
        gpoData[1] = (byte) pdol.length;
        System.arraycopy(pdol, 0, gpoData, 2, pdol.length);
        byte[] gpo = command(apdu(0x80, 0xA8, 0x00, 0x00, gpoData));
        if (!isOk(gpo)) {
            return ERR_NO_APP;
        }
        byte[] gpoBody = body(gpo);
        if (gpoBody.length > 0 && gpoBody[0] == (byte) 0x80) {
            byte[] value = parse(gpoBody).get("80");
            mCardData.put("82", Arrays.copyOf(value, 2));
            mCardData.put("94", Arrays.copyOfRange(value, 2, value.length));
        } else {
            mCardData.putAll(parse(gpoBody));
        }
        byte[] afl = mCardData.get("94");
        for (int i = 0; afl != null && i + 3 < afl.length; i += 4) {
            int sfi = (afl[i] & 0xFF) >> 3;
            for (int rec = afl[i + 1] & 0xFF; rec <= (afl[i + 2] & 0xFF); rec++) {
                byte[] record = command(new byte[]{0x00, (byte) 0xB2, (byte) rec, (byte) ((sfi << 3) | 4), 0x00});
                if (!isOk(record)) {
                    throw new Stop(ERR_CARD);
                }
                for (Map.Entry<String, byte[]> e : parse(body(record)).entrySet()) {
                    if (!mCardData.containsKey(e.getKey())) {
                        mCardData.put(e.getKey(), e.getValue());
                    }
                }
            }
        }
        final String pan = cardNumber();
        if (pan == null) {
            throw new Stop(ERR_CARD);
        }
        if (mContactless) {
            mCtlsMode = 1;
            byte[] formFactor = mCardData.get("9F6E");
            sCtlsCardType = formFactor != null && (formFactor[0] & 0x0F) != 0 ? 2 : 1;
        }

        if (!(Boolean) ask(ASK_CARD_NO, new Runnable() {
            @Override
            public void run() {
                listener.onConfirmCardNo(new ConfirmCardNoInfo(pan));
            }
        })[0]) {
            throw new Stop(ERR_CANCEL);
        }
        // With procType 1 this stub ends once the card number is confirmed and returns approved,
        // without any risk management or GENERATE AC.
        if (data.procType == 1) {
            return APPROVED;
        }

        // processing restrictions, offline data authentication (not done), CVM, risk management
        byte[] tvr = mTermData.get("95");
        byte[] tsi = mTermData.get("9B");
        byte[] expiry = mCardData.get("5F24");
        byte[] date = mTermData.get("9A");
        if (expiry != null && date != null && SimCipher.toHex(expiry).compareTo(SimCipher.toHex(date)) < 0) {
            tvr[1] |= 0x40;
        }
        tvr[0] |= (byte) 0x80;
        long amount = amount();
        Limits limits = limits(aid);
        cvm(listener, amount, limits);
        tsi[0] |= 0x08;
        if (mContactless ? limits.floor >= 0 && amount > limits.floor : limits.floor >= 0 && amount >= limits.floor) {
            tvr[3] |= (byte) 0x80;
        }
        boolean forceOnline = mContactless ? data.isQpbocForceOnline == 1 || (sRupayForceOnline && brandOf(aid) == 6)
                : data.isForceOnline == 1;
        if (forceOnline) {
            tvr[3] |= 0x08;
        }

        // terminal action analysis and the first GENERATE AC
        int p1;
        if (!mContactless && mContactAAC) {
            p1 = 0x00;
        } else if (matches(tvr, "DF13", "9F0E", "0000000000")) {
            p1 = 0x00;
        } else if (matches(tvr, "DF12", "9F0F", "FFFFFFFFFF")) {
            p1 = 0x80;
        } else {
            p1 = 0x40;
        }
        mContactAAC = false;
        int cid = generateAc(p1, lookup("8C"));
        tsi[0] |= 0x20;

        if (mContactless) {
            ask(ASK_REMOVE, new Runnable() {
                @Override
                public void run() {
                    listener.onRemoveCard();
                }
            });
        }
        switch (cid) {
            case 0x40:
                return APPROVED;
            case 0x80:
                mWaitingHost = true;
                return ONLINE;
            default:
                return DECLINED;
        }
    }

    /**
     * The host's answer: reached (1) or not (0), response code, authorisation code and field 55
     * (issuer authentication data 91, scripts 71/72); decision 0 lets the kernel decide.
     */
    public int emvProcessFlow2(byte online, byte[] respCode, byte[] authCode, byte[] field55, byte decision) {
        if (!mWaitingHost) {
            return -1;
        }
        mWaitingHost = false;
        try {
            checkCancel();
            boolean reached = online == 1;
            mTermData.put("8A", reached && respCode != null ? respCode.clone() : "Z3".getBytes(StandardCharsets.US_ASCII));
            if (authCode != null) {
                mTermData.put("89", authCode.clone());
            }
            boolean approved;
            if (reached) {
                String code = new String(mTermData.get("8A"), StandardCharsets.US_ASCII);
                approved = code.equals("00") || code.equals("10") || code.equals("11");
            } else {
                approved = !matches(mTermData.get("95"), "DF11", "9F0D", "FFFFFFFFFF");
            }
            if (mContactless) {
                return approved ? APPROVED : DECLINED;
            }
            byte[] tvr = mTermData.get("95");
            byte[] tsi = mTermData.get("9B");
            Map<String, byte[]> host = field55 == null ? new HashMap<String, byte[]>() : parse(field55);
            byte[] iad = host.get("91");
            if (reached && iad != null) {
                mTermData.put("91", iad);
                tsi[0] |= 0x10;
                if (!isOk(command(apdu(0x00, 0x82, 0x00, 0x00, iad)))) {
                    tvr[4] |= 0x40;
                }
            }
            ByteArrayOutputStream scriptResults = new ByteArrayOutputStream();
            runScripts(field55, (byte) 0x71, scriptResults);
            int cid = generateAc(approved ? 0x40 : 0x00, lookup("8D"));
            runScripts(field55, (byte) 0x72, scriptResults);
            if (scriptResults.size() > 0) {
                mTermData.put("DF31", scriptResults.toByteArray());
            }
            return cid == 0x40 ? APPROVED : DECLINED;
        } catch (Stop stop) {
            return stop.code;
        }
    }

    // ---------------------------------------------------------------- steps

    private void terminalData(EmvTransData data) {
        mTermData.put("9F02", bcd(data.transAmt, 6));
        mTermData.put("9F03", bcd(data.cashbackAmt, 6));
        if (data.transDate != null) {
            mTermData.put("9A", data.transDate.clone());
        }
        if (data.transTime != null) {
            mTermData.put("9F21", data.transTime.clone());
        }
        if (data.traceNo != null) {
            mTermData.put("9F41", data.traceNo.clone());
        }
        mTermData.put("9C", new byte[]{data.b9C});
        if (data.currencyCode != null) {
            mTermData.put("5F2A", bcd(data.currencyCode, 2));
        }
        if (data.countryCode != null) {
            mTermData.put("9F1A", bcd(data.countryCode, 2));
        }
        if (data.termId != null) {
            mTermData.put("9F1C", data.termId.clone());
        }
        if (data.merId != null) {
            mTermData.put("9F16", data.merId.clone());
        }
        if (data.merName != null) {
            mTermData.put("9F4E", data.merName.clone());
        }
        byte[] random = new byte[4];
        new SecureRandom().nextBytes(random);
        mTermData.put("9F37", random);
        mTermData.put("9F39", new byte[]{(byte) (mContactless ? 0x07 : 0x05)});
        mTermData.put("95", new byte[5]);
        mTermData.put("9B", new byte[2]);
    }

    private List<CandidateAppInfo> candidatesByPpse() throws Stop {
        List<CandidateAppInfo> found = new ArrayList<>();
        byte[] resp = command(apdu(0x00, 0xA4, 0x04, 0x00, "2PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII)));
        if (!isOk(resp)) {
            return found;
        }
        for (Map<String, byte[]> entry : entries(body(resp), "61")) {
            byte[] aid = entry.get("4F");
            if (aid != null && terminalSupports(aid, 2) && !filtered(aid)) {
                found.add(candidate(aid, entry));
            }
        }
        sortByPriority(found);
        for (int i = 0, moved = 0; mAppendedAidsFirst && i < found.size(); i++) {
            if (appended(found.get(i).getAid())) {
                found.add(moved++, found.remove(i));
            }
        }
        if (mSelectFirstAid != null) {
            for (int i = 0; i < found.size(); i++) {
                if (SimCipher.toHex(found.get(i).getAid()).startsWith(SimCipher.toHex(mSelectFirstAid))) {
                    found.add(0, found.remove(i));
                    break;
                }
            }
        }
        return found;
    }

    private List<CandidateAppInfo> candidatesByAid() throws Stop {
        List<CandidateAppInfo> found = new ArrayList<>();
        List<byte[]> aids = new ArrayList<>();
        synchronized (this) {
            for (byte[] tlv : mParams.aids.values()) {
                aids.add(tlv);
            }
        }
        for (byte[] tlv : aids) {
            Map<String, byte[]> params = parse(tlv);
            byte[] mode = params.get("DF23");
            if (mode != null && mode.length > 0 && mode[0] == 2) {
                continue;
            }
            byte[] resp = command(apdu(0x00, 0xA4, 0x04, 0x00, params.get("9F06")));
            if (isOk(resp)) {
                Map<String, byte[]> fci = parse(body(resp));
                byte[] name = fci.get("84");
                found.add(candidate(name != null ? name : params.get("9F06"), fci));
            }
        }
        sortByPriority(found);
        return found;
    }

    private static CandidateAppInfo candidate(byte[] aid, Map<String, byte[]> tags) {
        byte[] label = tags.get("50");
        byte[] priority = tags.get("87");
        byte[] preferName = tags.get("9F12");
        byte[] lang = tags.get("5F2D");
        byte[] icti = tags.get("9F11");
        return new CandidateAppInfo(aid, icti == null ? 0 : icti[0],
                lang == null ? null : new String(lang, StandardCharsets.US_ASCII),
                priority == null ? 0 : priority[0],
                preferName == null ? null : new String(preferName, StandardCharsets.ISO_8859_1),
                label == null ? null : new String(label, StandardCharsets.ISO_8859_1), new byte[0]);
    }

    private static void sortByPriority(List<CandidateAppInfo> list) {
        java.util.Collections.sort(list, new java.util.Comparator<CandidateAppInfo>() {
            @Override
            public int compare(CandidateAppInfo a, CandidateAppInfo b) {
                int pa = a.getPriority() & 0x0F;
                int pb = b.getPriority() & 0x0F;
                return Integer.compare(pa == 0 ? 16 : pa, pb == 0 ? 16 : pb);
            }
        });
    }

    /** A terminal AID for this interface (entry mode 1 contact, 2 contactless) matches the card's. */
    private synchronized boolean terminalSupports(byte[] cardAid, int entryMode) {
        String card = SimCipher.toHex(cardAid);
        for (byte[] tlv : mParams.aids.values()) {
            Map<String, byte[]> params = parse(tlv);
            byte[] mode = params.get("DF23");
            byte[] asi = params.get("DF01");
            String aid = SimCipher.toHex(params.get("9F06"));
            if (mode != null && mode.length > 0 && mode[0] == (3 - entryMode)) {
                continue;
            }
            if (card.equals(aid) || ((asi == null || asi[0] == 0) && card.startsWith(aid))) {
                return true;
            }
        }
        return appended(cardAid);
    }

    /** The card's AID was appended to a contactless brand kernel. */
    private boolean appended(byte[] cardAid) {
        for (List<String> appended : mAppendedAids.values()) {
            for (String aid : appended) {
                if (SimCipher.toHex(cardAid).startsWith(aid)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean filtered(byte[] aid) {
        synchronized (sCtlsFilterAids) {
            for (String prefix : sCtlsFilterAids) {
                if (SimCipher.toHex(aid).startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    private synchronized Map<String, byte[]> aidParamsFor(byte[] cardAid) {
        String card = SimCipher.toHex(cardAid);
        Map<String, byte[]> best = new HashMap<>();
        int bestLen = -1;
        for (byte[] tlv : mParams.aids.values()) {
            Map<String, byte[]> params = parse(tlv);
            String aid = SimCipher.toHex(params.get("9F06"));
            if (card.startsWith(aid) && aid.length() > bestLen) {
                best = params;
                bestLen = aid.length();
            }
        }
        return best;
    }

    private int brandOf(byte[] aid) {
        String card = SimCipher.toHex(aid);
        for (Map.Entry<Integer, List<String>> e : mAppendedAids.entrySet()) {
            for (String prefix : e.getValue()) {
                if (card.startsWith(prefix)) {
                    return e.getKey();
                }
            }
        }
        for (int brand = 0; brand < BRAND_RIDS.length; brand++) {
            if (!BRAND_RIDS[brand].isEmpty() && card.startsWith(BRAND_RIDS[brand])) {
                return brand;
            }
        }
        return -1;
    }

    private byte[] kernelIdFor(byte[] aid) {
        byte[] bancomat = mBancomatKernelIds.get(SimCipher.toHex(aid));
        if (bancomat != null) {
            return bancomat.clone();
        }
        int brand = brandOf(aid);
        if (brand < 0) {
            byte[] fromCard = mCardData.get("9F2A");
            return fromCard == null ? new byte[]{0} : fromCard.clone();
        }
        byte[] configured = mKernelIds.get(brand);
        return configured != null ? configured.clone() : new byte[]{BRAND_KERNEL_IDS[brand]};
    }

    private static class Limits {
        long floor = -1;
        long cvm = -1;
    }

    /** Floor and CVM limits: contact 9F1B; contactless DF19/DF21 or a matching dynamic reader limit. */
    private Limits limits(byte[] aid) {
        Limits limits = new Limits();
        if (!mContactless) {
            byte[] floor = lookup("9F1B");
            limits.floor = floor == null ? -1 : new java.math.BigInteger(1, floor).longValue();
            return limits;
        }
        limits.floor = bcdValue(lookup("DF19"));
        limits.cvm = bcdValue(lookup("DF21"));
        byte[] programId = mCardData.get("9F5A");
        int brand = brandOf(aid);
        if (brand == 0 && mPaywaveDrl != null && programId != null) {
            for (DynamicReaderLimit drl : mPaywaveDrl) {
                int len = drl.appProgIDlen & 0xFF;
                if (len > 0 && len <= programId.length
                        && Arrays.equals(Arrays.copyOf(drl.appProgID, len), Arrays.copyOf(programId, len))) {
                    if ((drl.paywaveRCP[0] & 0x04) != 0) {
                        limits.floor = bcdValue(drl.paywaveFloorLimit);
                    }
                    if ((drl.paywaveRCP[0] & 0x08) != 0) {
                        limits.cvm = bcdValue(drl.paywaveCVMLimit);
                    }
                    break;
                }
            }
        } else if (brand == 2 && (mExpressDrl != null || mExpressDrlDefault != null)) {
            DynamicReaderLimitForExpressPay chosen = mExpressDrlDefault == null ? null : mExpressDrlDefault[0];
            for (int i = 0; mExpressDrl != null && programId != null && i < mExpressDrl.length; i++) {
                byte[] id = mExpressDrl[i].appProgID;
                int len = Math.min(id.length, programId.length);
                if (mExpressDrl[i].enable == 1 && Arrays.equals(Arrays.copyOf(id, len), Arrays.copyOf(programId, len))) {
                    chosen = mExpressDrl[i];
                    break;
                }
            }
            if (chosen != null && chosen.enable == 1) {
                if (chosen.supportFloorLimitCheck == 1) {
                    limits.floor = bcdValue(Arrays.copyOf(chosen.FloorLimit, chosen.FloorLimitlen));
                }
                if (chosen.supportCVMLimitCheck == 1) {
                    limits.cvm = bcdValue(Arrays.copyOf(chosen.CVMLimit, chosen.CVMLimitlen));
                }
            }
        }
        return limits;
    }

    /** Cardholder verification by the card's CVM list (contactless: only from the CVM limit up). */
    private void cvm(final OnEmvCoreListener listener, long amount, Limits limits) throws Stop {
        byte[] tvr = mTermData.get("95");
        byte[] tsi = mTermData.get("9B");
        if (mContactless && (limits.cvm < 0 || amount < limits.cvm)) {
            mCvmResult = 1;
            mTermData.put("9F34", new byte[]{0x1F, 0x00, 0x02});
            return;
        }
        byte[] list = mCardData.get("8E");
        byte[] caps = lookup("9F33");
        int supported = caps != null && caps.length >= 2 ? caps[1] & 0xFF : 0x40 | 0x20 | 0x08;
        tsi[0] |= 0x40;
        if (list == null || list.length < 10) {
            if (mContactless) {
                list = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0x02, 0x00};
            } else {
                tvr[0] |= 0x20;
                mCvmResult = 0;
                mTermData.put("9F34", new byte[]{0x3F, 0x00, 0x01});
                return;
            }
        }
        long x = new java.math.BigInteger(1, Arrays.copyOfRange(list, 0, 4)).longValue();
        long y = new java.math.BigInteger(1, Arrays.copyOfRange(list, 4, 8)).longValue();
        boolean cashback = bcdValue(mTermData.get("9F03")) > 0;
        for (int i = 8; i + 1 < list.length; i += 2) {
            int method = list[i] & 0x3F;
            boolean next = (list[i] & 0x40) != 0;
            int cond = list[i + 1] & 0xFF;
            boolean terminalHas = (method == 0x02 && (supported & 0x40) != 0) || (method == 0x1E && (supported & 0x20) != 0)
                    || (method == 0x1F && (supported & 0x08) != 0);
            boolean applies = cond == 0x00 || (cond == 0x02 && !cashback) || (cond == 0x03 && terminalHas)
                    || (cond == 0x05 && cashback) || (cond == 0x06 && amount < x) || (cond == 0x07 && amount > x)
                    || (cond == 0x08 && amount < y) || (cond == 0x09 && amount > y);
            if (!applies) {
                continue;
            }
            boolean ok = false;
            if (method == 0x02 && terminalHas) {
                byte[] tries = getIccReadTLV(new byte[]{(byte) 0x9F, 0x17}, true);
                final int left = tries == null ? -1 : tries[0] & 0xFF;
                Object[] pin = ask(ASK_PIN, new Runnable() {
                    @Override
                    public void run() {
                        listener.onCardHolderInputPin(new InputPwdInfo(0, left));
                    }
                });
                if (!(Boolean) pin[0]) {
                    throw new Stop(ERR_CANCEL);
                }
                if ((Boolean) pin[1]) {
                    tvr[2] |= 0x08;
                } else {
                    tvr[2] |= 0x04;
                    mCvmResult = 3;
                    ok = true;
                }
            } else if (method == 0x1E && terminalHas) {
                mSignNeed = true;
                mCvmResult = 2;
                ok = true;
            } else if (method == 0x1F && terminalHas) {
                mCvmResult = 1;
                ok = true;
            } else if (method != 0x00) {
                tvr[2] |= 0x40;
            }
            if (ok) {
                mTermData.put("9F34", new byte[]{list[i], list[i + 1], (byte) (method == 0x1F ? 0x02 : 0x00)});
                return;
            }
            if (!next) {
                break;
            }
        }
        tvr[2] |= (byte) 0x80;
        mCvmResult = 0;
        mTermData.put("9F34", new byte[]{0x3F, 0x00, 0x01});
    }

    /** TVR against the AID's action code and the card's (absent card code: the given default). */
    private boolean matches(byte[] tvr, String tacTag, String iacTag, String iacDefault) {
        byte[] tac = mAidParams.get(tacTag);
        byte[] iac = mCardData.get(iacTag);
        if (iac == null) {
            iac = SimCipher.hex(iacDefault);
        }
        for (int i = 0; i < 5; i++) {
            int mask = (tac != null && tac.length > i ? tac[i] : 0) | (iac.length > i ? iac[i] : 0);
            if ((tvr[i] & mask) != 0) {
                return true;
            }
        }
        return false;
    }

    private int generateAc(int p1, byte[] cdol) throws Stop {
        byte[] resp = command(apdu(0x80, 0xAE, p1, 0x00, dol(cdol)));
        if (!isOk(resp)) {
            throw new Stop(ERR_CARD);
        }
        byte[] b = body(resp);
        if (b.length > 0 && b[0] == (byte) 0x80) {
            byte[] value = parse(b).get("80");
            mCardData.put("9F27", Arrays.copyOf(value, 1));
            mCardData.put("9F36", Arrays.copyOfRange(value, 1, 3));
            mCardData.put("9F26", Arrays.copyOfRange(value, 3, 11));
            mCardData.put("9F10", Arrays.copyOfRange(value, 11, value.length));
        } else {
            mCardData.putAll(parse(b));
        }
        byte[] cid = mCardData.get("9F27");
        return cid == null ? 0 : cid[0] & 0xC0;
    }

    /** Runs the issuer scripts of one kind (71 before, 72 after the second GENERATE AC). */
    private void runScripts(byte[] field55, byte kind, ByteArrayOutputStream results) throws Stop {
        if (field55 == null) {
            return;
        }
        byte[] tvr = mTermData.get("95");
        for (byte[] script : rawTemplates(field55, kind)) {
            byte[] id = new byte[4];
            int status = 0x20;
            int seq = 0;
            for (Map.Entry<String, byte[]> e : parseList(script)) {
                if (e.getKey().equals("9F18")) {
                    id = Arrays.copyOf(e.getValue(), 4);
                } else if (e.getKey().equals("86")) {
                    seq++;
                    if (status == 0x20 && !isOk(command(e.getValue()))) {
                        status = 0x10 | Math.min(seq, 15);
                        tvr[4] |= kind == 0x71 ? 0x20 : 0x10;
                    }
                }
            }
            mTermData.get("9B")[0] |= 0x04;
            results.write(status);
            results.write(id, 0, 4);
        }
    }

    // ---------------------------------------------------------------- card I/O

    private byte[] command(byte[] apdu) throws Stop {
        checkCancel();
        return transmit(apdu);
    }

    private byte[] transmit(byte[] apdu) throws Stop {
        byte[] resp = new byte[1024];
        int[] len = new int[1];
        int ret;
        if (sExternal != null) {
            ret = sExternal.smartPosApdu(apdu, apdu.length, resp, len);
        } else if (mContactless) {
            ret = Ddi.ddi_rf_exchange_apdu(apdu, apdu.length, resp, len, resp.length);
        } else {
            ret = Ddi.ddi_iccpsam_exchange_apdu(0, apdu, apdu.length, resp, len, resp.length);
        }
        mLastCommand = apdu.clone();
        if (ret != 0 || len[0] < 2) {
            mLastResponse = null;
            throw new Stop(ERR_CARD);
        }
        byte[] out = Arrays.copyOf(resp, len[0]);
        mLastResponse = out;
        return out;
    }

    private static byte[] apdu(int cla, int ins, int p1, int p2, byte[] data) {
        byte[] out = new byte[data.length + 6];
        out[0] = (byte) cla;
        out[1] = (byte) ins;
        out[2] = (byte) p1;
        out[3] = (byte) p2;
        out[4] = (byte) data.length;
        System.arraycopy(data, 0, out, 5, data.length);
        return out;
    }

    private static boolean isOk(byte[] resp) {
        return resp.length >= 2 && resp[resp.length - 2] == (byte) 0x90 && resp[resp.length - 1] == 0x00;
    }

    private static byte[] body(byte[] resp) {
        return Arrays.copyOf(resp, resp.length - 2);
    }

    // ---------------------------------------------------------------- data

    /** Kernel data: the user's tags, the transaction's, the AID's, the terminal's, then the card's. */
    private byte[] lookup(String tag) {
        byte[] v = mUserTags.get(tag);
        if (v == null) {
            v = mTermData.get(tag);
        }
        if (v == null) {
            v = mAidParams.get(tag);
        }
        if (v == null) {
            v = mParams.terminal.get(tag);
        }
        if (v == null) {
            v = mCardData.get(tag);
        }
        return v == null ? null : v.clone();
    }

    private String cardNumber() {
        byte[] pan = lookup("5A");
        if (pan != null) {
            String s = SimCipher.toHex(pan);
            return s.endsWith("F") ? s.substring(0, s.length() - 1) : s;
        }
        byte[] track2 = lookup("57");
        if (track2 != null) {
            String s = SimCipher.toHex(track2);
            int sep = s.indexOf('D');
            return sep > 0 ? s.substring(0, sep) : null;
        }
        return null;
    }

    private long amount() {
        return bcdValue(mTermData.get("9F02"));
    }

    /** Data for a DOL: each tag's value cut or padded to its length (numbers on the left). */
    private byte[] dol(byte[] dol) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (dol != null && i < dol.length) {
            int start = i;
            if ((dol[i++] & 0x1F) == 0x1F) {
                while (i < dol.length && (dol[i++] & 0x80) != 0) {
                }
            }
            if (i >= dol.length) {
                break;
            }
            String tag = SimCipher.toHex(Arrays.copyOfRange(dol, start, i));
            int len = dol[i++] & 0xFF;
            byte[] value = lookup(tag);
            byte[] field = new byte[len];
            if (value != null) {
                boolean numeric = NUMERIC_TAGS.contains(tag);
                int n = Math.min(len, value.length);
                if (numeric) {
                    System.arraycopy(value, value.length - n, field, len - n, n);
                } else {
                    System.arraycopy(value, 0, field, 0, n);
                }
            }
            out.write(field, 0, len);
        }
        return out.toByteArray();
    }

    /** ASCII digits as BCD of the given length (right aligned). */
    private static byte[] bcd(byte[] ascii, int len) {
        String digits = ascii == null ? "" : new String(ascii, StandardCharsets.US_ASCII).replaceAll("[^0-9]", "");
        StringBuilder sb = new StringBuilder(digits);
        while (sb.length() < len * 2) {
            sb.insert(0, '0');
        }
        return SimCipher.hex(sb.substring(sb.length() - len * 2));
    }

    private static long bcdValue(byte[] bcd) {
        if (bcd == null || bcd.length == 0) {
            return -1;
        }
        try {
            return Long.parseLong(SimCipher.toHex(bcd));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Every primitive tag of a BER-TLV list, constructed templates opened (first occurrence kept). */
    static Map<String, byte[]> parse(byte[] data) {
        Map<String, byte[]> out = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> e : parseList(data)) {
            int first = Integer.parseInt(e.getKey().substring(0, 2), 16);
            if ((first & 0x20) != 0) {
                for (Map.Entry<String, byte[]> inner : parse(e.getValue()).entrySet()) {
                    if (!out.containsKey(inner.getKey())) {
                        out.put(inner.getKey(), inner.getValue());
                    }
                }
            } else if (!out.containsKey(e.getKey())) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    /** One level of a BER-TLV list, in order. */
    private static List<Map.Entry<String, byte[]>> parseList(byte[] data) {
        List<Map.Entry<String, byte[]>> out = new ArrayList<>();
        int i = 0;
        while (i < data.length) {
            if (data[i] == 0x00 || data[i] == (byte) 0xFF) {
                i++;
                continue;
            }
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < data.length && (data[i++] & 0x80) != 0) {
                }
            }
            if (i >= data.length) {
                break;
            }
            String tag = SimCipher.toHex(Arrays.copyOfRange(data, start, i));
            int len = data[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int k = 0; k < n && i < data.length; k++) {
                    len = (len << 8) | (data[i++] & 0xFF);
                }
            }
            if (i + len > data.length) {
                break;
            }
            out.add(new java.util.AbstractMap.SimpleEntry<>(tag, Arrays.copyOfRange(data, i, i + len)));
            i += len;
        }
        return out;
    }

    /** The values of every template with the given tag, at any depth. */
    private static List<Map<String, byte[]>> entries(byte[] data, String tag) {
        List<Map<String, byte[]>> out = new ArrayList<>();
        for (Map.Entry<String, byte[]> e : parseList(data)) {
            if (e.getKey().equals(tag)) {
                out.add(parse(e.getValue()));
            } else if ((Integer.parseInt(e.getKey().substring(0, 2), 16) & 0x20) != 0) {
                out.addAll(entries(e.getValue(), tag));
            }
        }
        return out;
    }

    private static List<byte[]> rawTemplates(byte[] data, byte kind) {
        List<byte[]> out = new ArrayList<>();
        for (Map.Entry<String, byte[]> e : parseList(data)) {
            if (e.getKey().equals(SimCipher.toHex(new byte[]{kind}))) {
                out.add(e.getValue());
            }
        }
        return out;
    }

    private static void writeTlv(ByteArrayOutputStream out, String tag, byte[] value) {
        byte[] t = SimCipher.hex(tag);
        out.write(t, 0, t.length);
        if (value.length > 0xFF) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length > 0x7F) {
            out.write(0x81);
        }
        out.write(value.length & 0xFF);
        out.write(value, 0, value.length);
    }
}
