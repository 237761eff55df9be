/*
 * Tests the engine's EMV handler against a simulated card, which is inserted for contact
 * transactions and tapped for contactless ones, under Robolectric. The tests cover parameter
 * storage, the order of callbacks, result codes and kernel data. Every test uses the same appId;
 * setUp first deletes all AIDs and CAPKs, then loads a terminal config and two AIDs. The inner
 * Flow listener answers each prompt, records the callback names in order, and can cancel or abort
 * at a named step. Flow.run starts a transaction and blocks until onFinish or the abort, so the
 * handler getters read afterwards reflect the last transaction.
 */
package com.dorvovan.oaf.apiv3.emv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardReader;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.OnCardInfoListener;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.sim.SimEmvCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * EMV jobs through the engine's handler: parameters, a contact and a contactless transaction on
 * the simulated chip card, cancel and abort, kernel data, result getters and the contactless and
 * brand settings.
 */
@RunWith(RobolectricTestRunner.class)
public class EmvHandlerTest {
    /**
     * Card number of every simulated card; it comes back from onConfirmCardNo, getEmvCardDataInfo
     * and tag 5A.
     */
    private static final String PAN = "4761739001010119";
    /**
     * The credit AID is loaded for both contact and contactless entry, while the debit AID is
     * loaded for contact only.
     */
    private static final String CREDIT = "A0000000031010";
    private static final String DEBIT = "A0000000032010";

    private EmvHandler2 emv;

    /** Plays the application: answers each prompt and records the steps. */
    private class Flow implements OnEmvProcessListener2 {
        /**
         * Callbacks arrive on the handler's thread while the test thread reads this list after run
         * returns, hence the synchronized list.
         */
        final List<String> steps = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Counted down only by the abort path, since an aborted transaction never calls onFinish.
         */
        final CountDownLatch aborted = new CountDownLatch(1);
        /**
         * Index into the candidate list answered in onSetSelAppResponse; 1 with the two-app card
         * picks DEBIT, which the kernel then reports in tag 4F.
         */
        int selIndex;
        String hostCode = "00";
        /**
         * Empty runs to the end, a bare step name cancels at that step, and a name prefixed with
         * "abort:" aborts there.
         */
        String cancelAt = "";
        List<String> appNames;
        CardInfoEntity card;
        boolean onlinePin;
        byte[] atcFromCard;
        SimEmvCard issuer;
        boolean badArpc;
        byte[] scriptResult;
        /**
         * Starts at 1, which no assertion expects, so it only reads 0 or a negative code once
         * onFinish has set it.
         */
        int code = 1;

        /**
         * Records the step before deciding, so a cancelled or aborted step still shows in steps;
         * returning true skips the normal response because the handler was told to stop instead.
         */
        private boolean stop(String step) {
            steps.add(step);
            if (step.equals(cancelAt)) {
                emv.emvProcessCancel();
                return true;
            }
            if (("abort:" + step).equals(cancelAt)) {
                emv.emvProcessAbort();
                aborted.countDown();
                return true;
            }
            return false;
        }

        @Override
        public void onSelApp(List<String> names, List<CandidateAppInfoEntity> apps, boolean first) {
            appNames = names;
            if (!stop("selApp")) {
                emv.onSetSelAppResponse(selIndex);
            }
        }

        @Override
        public void onTransInitBeforeGPO() {
            if (!stop("beforeGpo")) {
                emv.onSetTransInitBeforeGPOResponse(true);
            }
        }

        @Override
        public void onConfirmCardNo(CardInfoEntity cardInfo) {
            card = cardInfo;
            // Read from the card while the confirm prompt is open; the simulated card returns two
            // zero bytes.
            atcFromCard = emv.getTlv(new byte[]{(byte) 0x9F, 0x36}, EmvDataSourceEnum.FROM_CARD);
            if (!stop("cardNo")) {
                emv.onSetConfirmCardNoResponse(true);
            }
        }

        @Override
        public void onCardHolderInputPin(boolean isOnlinePin, int leftTimes) {
            onlinePin = isOnlinePin;
            if (!stop("pin")) {
                emv.onSetPinInputResponse(true, false);
            }
        }

        @Override
        public void onOnlineProc() {
            if (!stop("online")) {
                EmvOnlineResultEntity result = new EmvOnlineResultEntity();
                result.setRejCode(hostCode);
                result.setAuthCode("123456");
                if (issuer != null) {
                    // The ARPC is computed by the simulated card over the kernel's ARQC (tag 9F26)
                    // and the host code; with badArpc, eight zero bytes replace it and the card
                    // rejects them with -8026.
                    byte[] arqc = emv.getTlv(new byte[]{(byte) 0x9F, 0x26}, EmvDataSourceEnum.FROM_KERNEL);
                    byte[] arpc = badArpc ? new byte[8] : issuer.arpc(arqc, hostCode);
                    // Tag 91 with length 0A carries the 8 ARPC bytes plus the two bytes after
                    // them, and tag 72 carries the issuer script whose result comes back in
                    // onFinish.
                    result.setRecvField55(ByteUtils.hexString2ByteArray("910A" + ByteUtils.byteArray2HexString(arpc)
                            + "3030" + "720E9F180400000001860584DA9F5801"));
                }
                emv.onSetOnlineProcResponse(0, result);
            }
        }

        @Override
        public void onContactlessTapCardAgain() {
            steps.add("tapAgain");
        }

        @Override
        public void onFinish(int retCode, EmvProcessResultEntity entity) {
            steps.add("finish");
            code = retCode;
            // The process result can be null, so the script result is left null rather than
            // failing the callback.
            scriptResult = entity == null ? null : entity.getScriptResult();
            done.countDown();
        }

        @Override
        public void onPrompt(PromptEnum promptEnum) {
            steps.add("prompt");
        }

        @Override
        public void onRemoveCard() {
            if (!stop("remove")) {
                emv.onSetRemoveCardResponse();
            }
        }

        /**
         * Date, time, trace number and codes are fixed so every run sends the same data; the
         * amount is in minor units, so "1000" is 10.00 and "15000" is 150.00.
         */
        Flow run(EmvEntryModeEnum mode, String amount) throws InterruptedException {
            EmvTransConfigurationEntity trans = new EmvTransConfigurationEntity();
            trans.setEmvEntryModeEnum(mode);
            trans.setTransAmount(amount);
            trans.setTransDate("261217");
            trans.setTransTime("120000");
            trans.setTraceNo("17");
            trans.setCurrencyCode("203");
            trans.setCountryCode("203");
            trans.setTermId("TERM0001");
            trans.setMerId("MERCHANT0000001");
            // A return of 0 only means the job was accepted; the outcome arrives later through the
            // callbacks.
            assertEquals(0, emv.emvProcess(trans, this));
            if (cancelAt.startsWith("abort:")) {
                assertTrue(aborted.await(5, TimeUnit.SECONDS));
                // The pause gives the handler thread time to wind down after the abort before a
                // following run starts.
                Thread.sleep(200);
            } else {
                assertTrue(done.await(5, TimeUnit.SECONDS));
            }
            return this;
        }
    }

    /**
     * All action codes are zero and the contactless CVM and floor limits are both 5000 (50.00), so
     * a contactless 60.00 goes over both and 10.00 stays under.
     */
    private static AidEntity aid(String aid, long floor, AidEntryModeEnum mode) {
        AidEntity e = new AidEntity();
        e.setAid(aid);
        e.setAppVerNum("0002");
        e.setTacDefault("0000000000");
        e.setTacOnline("0000000000");
        e.setTacDenial("0000000000");
        e.setFloorLimit(floor);
        e.setDDOL("9F3704");
        e.setOnlinePinCap(1);
        e.setTransLimit(100000);
        e.setContactlessCvmLimit(5000);
        e.setContactlessTransLimit(100000);
        e.setContactlessFloorLimit(5000);
        e.setAidEntryModeEnum(mode);
        return e;
    }

    @Before
    public void setUp() {
        // Clears any card left in the simulator by an earlier test before the handler is set up.
        Ddi.removeCard();
        // The same appId is reused by every test, so the stored AIDs and CAPKs are deleted next to
        // start from empty.
        emv = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getEmvHandler2("emvtest");
        emv.delAllAid();
        emv.delAllCapk();
        assertEquals(0, emv.initTermConfig(ByteUtils.hexString2ByteArray("9F3303E0F0C89F1A0202039F350122")));
        assertEquals(0, emv.setAidParaList(Arrays.asList(aid(CREDIT, 10000, AidEntryModeEnum.AID_ENTRY_CONTACT_CONTACTLESS),
                aid(DEBIT, 10000, AidEntryModeEnum.AID_ENTRY_CONTACT))));
    }

    @After
    public void tearDown() {
        Ddi.removeCard();
    }

    private void tap(SimEmvCard card) throws InterruptedException {
        // the handler switches the field off just after onFinish: let it, before searching again
        for (int i = 0; i < 500 && handlerBusy(); i++) {
            Thread.sleep(10);
        }
        Ddi.tapCard(card);
        final CountDownLatch found = new CountDownLatch(1);
        CardReader reader = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getCardReader();
        // The transaction is started only after the reader reports the card; the callback's
        // retCode is not checked.
        reader.searchCard(new HashSet<>(Collections.singletonList(CardSlotTypeEnum.RF)), 5, new OnCardInfoListener() {
            @Override
            public void onCardInfo(int retCode, CardInfoEntity cardInfo) {
                found.countDown();
            }

            @Override
            public void onSwipeIncorrect() {
            }
        });
        assertTrue(found.await(5, TimeUnit.SECONDS));
    }

    /** The handler's thread is still running EmvHandler2Impl code (e.g. the power-off after onFinish). */
    private static boolean handlerBusy() {
        // Scans every live thread for one named EmvThread2 with a stack frame whose class name
        // starts with EmvHandler2Impl's, which also matches its nested and anonymous classes.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getName().equals("EmvThread2")
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(EmvHandler2Impl.class.getName())));
    }

    @Test
    public void parametersInThreeFormsReadBackAndDelete() throws Exception {
        try {
            // An empty appId must throw IllegalArgumentException rather than return a handler.
            APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getEmvHandler2("");
            fail("an empty appId is refused");
        } catch (IllegalArgumentException expected) {
        }
        emv.delAllAid();
        String mcTlv = "9F0607A0000000041010DF010100DF2301019F1B0400002710";
        // The three accepted element forms are an AidEntity, TLV bytes and a TLV hex string.
        assertEquals(0, emv.setAidParaList(Arrays.asList(aid(CREDIT, 5000, AidEntryModeEnum.AID_ENTRY_CONTACTLESS),
                ByteUtils.hexString2ByteArray(mcTlv), "9F0607A0000000251010")));
        // Any other element type, such as an Integer, gives -2 and adds nothing, so the count
        // below stays 3.
        assertEquals(-2, emv.setAidParaList(Arrays.asList(42)));
        assertEquals(3, emv.getAidListNum());
        // Entries come back in the order they were set; the hex read-back is upper-cased because
        // its case is not fixed.
        AidEntity back = emv.getAidList().get(0);
        assertEquals(CREDIT, back.getAid().toUpperCase());
        assertEquals(5000, back.getFloorLimit());
        assertEquals(5000, back.getContactlessCvmLimit());
        assertEquals(100000, back.getTransLimit());
        assertEquals(AidEntryModeEnum.AID_ENTRY_CONTACTLESS, back.getAidEntryModeEnum());
        assertEquals(AidEntryModeEnum.AID_ENTRY_CONTACT, emv.getAidList().get(1).getAidEntryModeEnum());
        // The TLV-form entry's floor limit comes from 9F1B 00002710, which is 10000.
        assertEquals(10000, emv.getAidList().get(1).getFloorLimit());

        String modulus = "C696034213D7D8546984579D1D0F0EA519CFF8DEFFC429354CF3A871A6F7183F";
        CapkEntity capk = new CapkEntity();
        capk.setRid("A000000003");
        capk.setCapkIdx(0x92);
        capk.setExpireDate("20301231");
        capk.setHashInd(1);
        capk.setArithInd(1);
        capk.setModulus(modulus);
        capk.setExponent("03");
        // The checksum is SHA-1 over the RID, the index and the modulus and exponent bytes, all
        // joined as one hex string.
        capk.setCheckSum(ByteUtils.byteArray2HexString(MessageDigest.getInstance("SHA-1")
                .digest(ByteUtils.hexString2ByteArray("A00000000392" + modulus + "03"))));
        String plain = "9F0605A0000000049F220105DF0210" + modulus.substring(0, 32) + "DF040103";
        // Replacing 220105 with 220106 changes the 9F22 key index from 05 to 06, so the byte form
        // is a distinct third key.
        assertEquals(0, emv.setCAPKList(Arrays.asList(capk, plain, ByteUtils.hexString2ByteArray(plain.replace("220105", "220106")))));
        capk.setCheckSum("00112233445566778899AABBCCDDEEFF00112233");
        // A checksum that does not match the key data is refused with -1 and the stored count
        // stays 3.
        assertEquals(-1, emv.setCAPKList(Arrays.asList(capk)));
        assertEquals(3, emv.getCapkListNum());
        CapkEntity capkBack = emv.getCapkList().get(0);
        assertEquals(0x92, capkBack.getCapkIdx());
        assertEquals(modulus, capkBack.getModulus().toUpperCase());
        assertEquals("20301231", capkBack.getExpireDate());

        // Deleting succeeds once and then reports false, since the entry is gone.
        assertTrue(emv.delOneAid(ByteUtils.hexString2ByteArray("A0000000041010")));
        assertFalse(emv.delOneAid(ByteUtils.hexString2ByteArray("A0000000041010")));
        assertEquals(2, emv.getAidListNum());
        // A key is deleted by RID plus index; index 5 is the string-form key.
        assertTrue(emv.delOneCapk(ByteUtils.hexString2ByteArray("A000000004"), 5));
        assertFalse(emv.delOneCapk(ByteUtils.hexString2ByteArray("A000000004"), 5));
        assertEquals(2, emv.getCapkListNum());
        emv.delAllAid();
        emv.delAllCapk();
        assertEquals(0, emv.getAidListNum());
        assertTrue(emv.getAidList().isEmpty());
        // After deleting everything the CAPK getter returns null, while the AID getter returns an
        // empty list.
        assertNull(emv.getCapkList());
    }

    @Test
    public void contactTransactionGoesOnlineWithPinAndAppliesHostAnswer() throws Exception {
        SimEmvCard card = new SimEmvCard(PAN, "301231").addApp(CREDIT, "VISA CREDIT", 1).addApp(DEBIT, "VISA DEBIT", 2);
        Ddi.insertCard(card);
        Flow approved = new Flow();
        approved.selIndex = 1;
        // 150.00 is over the 100.00 floor limit, so the kernel goes online and asks for an online
        // PIN first.
        approved.run(EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT, "15000");
        assertEquals(Arrays.asList("selApp", "beforeGpo", "cardNo", "pin", "online", "finish"), approved.steps);
        assertEquals(0, approved.code);
        assertEquals(Arrays.asList("VISA CREDIT", "VISA DEBIT"), approved.appNames);
        assertEquals(PAN, approved.card.getCardNo());
        // The card's expiry 301231 is reported as YYMM, 3012.
        assertEquals("3012", approved.card.getExpiredDate());
        assertTrue(approved.onlinePin);
        assertArrayEquals(new byte[]{0x00, 0x00}, approved.atcFromCard);
        assertEquals(DEBIT, ByteUtils.byteArray2HexString(emv.getTlv(new byte[]{0x4F}, EmvDataSourceEnum.FROM_KERNEL)).toUpperCase());
        // A 9F27 of 0x40 is an approval cryptogram; the declined run below yields 0x00.
        assertEquals(0x40, emv.getTlv(new byte[]{(byte) 0x9F, 0x27}, EmvDataSourceEnum.FROM_KERNEL)[0]);
        assertEquals(EmvCvmResultEnum.EMV_CVMR_ONLINEPIN, emv.getEmvCvmResult());
        assertFalse(emv.getSignNeed());
        CardInfoEntity info = emv.getEmvCardDataInfo();
        assertEquals(CardSlotTypeEnum.ICC1, info.getCardExistslot());
        assertEquals(PAN, info.getCardNo());
        assertEquals("201", info.getServiceCode());
        assertEquals("01", info.getCsn());
        assertNotNull(emv.getLastApduCommand().getApduCommandSend());

        Flow declined = new Flow();
        declined.hostCode = "05";
        declined.run(EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT, "15000");
        // Host code 05 makes the transaction end with -8007.
        assertEquals(-8007, declined.code);
        assertEquals(0x00, emv.getTlv(new byte[]{(byte) 0x9F, 0x27}, EmvDataSourceEnum.FROM_KERNEL)[0]);

        // the issuer's cryptogram is checked by the card; its script runs after the second GENERATE AC
        Flow authenticated = new Flow();
        // Giving the Flow the card lets onOnlineProc build a real ARPC, which the card checks
        // before running the script.
        authenticated.issuer = card;
        authenticated.run(EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT, "15000");
        assertEquals(0, authenticated.code);
        assertEquals("2000000001", ByteUtils.byteArray2HexString(authenticated.scriptResult));
        Flow forged = new Flow();
        forged.issuer = card;
        forged.badArpc = true;
        forged.run(EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT, "15000");
        // The zero ARPC fails the card's check and ends with -8026.
        assertEquals(-8026, forged.code);

        // under the floor limit the card approves offline; signature when the terminal has no PIN pad
        emv.initTermConfig(ByteUtils.hexString2ByteArray("9F3303E020C8"));
        // Uses the terminal config just set; 5.00 is under the floor limit, so no PIN and no
        // online step are reached.
        Flow offline = new Flow();
        offline.run(EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT, "500");
        assertEquals(Arrays.asList("selApp", "beforeGpo", "cardNo", "finish"), offline.steps);
        assertEquals(0, offline.code);
        assertTrue(emv.getSignNeed());
        assertEquals(EmvCvmResultEnum.EMV_CVMR_SIGNATURE, emv.getEmvCvmResult());
    }

    @Test
    public void contactlessUnderFloorLimitApprovedOffline() throws Exception {
        tap(new SimEmvCard(PAN, "301231").addApp(CREDIT, "VISA", 1));
        Flow flow = new Flow().run(EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACTLESS, "1000");
        // Contactless entry skips application selection, and the remove-card prompt comes before
        // the online step.
        assertEquals(Arrays.asList("beforeGpo", "cardNo", "remove", "finish"), flow.steps);
        assertEquals(0, flow.code);
        assertEquals(EmvModeEnum.EMV, emv.getEmvContactlessMode());
        assertEquals(EmvCvmResultEnum.EMV_CVMR_NOCVM, emv.getEmvCvmResult());
        assertEquals(EmvContactlessCardTypeEnum.CARD_TYPE_PHYSICALCARD, emv.getEmvContactlessCardType());
        // The payWave result exposes a 5-byte TVR.
        assertEquals(5, emv.getPayWaveResult().getTvr().length);

        // over the floor limit (and the CVM limit) it goes online with a PIN
        tap(new SimEmvCard(PAN, "301231").addApp(CREDIT, "VISA", 1));
        Flow over = new Flow().run(EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACTLESS, "6000");
        assertEquals(Arrays.asList("beforeGpo", "cardNo", "pin", "remove", "online", "finish"), over.steps);
        assertEquals(0, over.code);
    }

    @Test
    public void cancelFinishesWithCancelledAndAbortReportsNothing() throws Exception {
        // A null configuration is refused at once with -2, before any callback.
        assertEquals(-2, emv.emvProcess(null, new Flow()));
        // With no card present the job still starts but finishes with -8014.
        assertEquals(-8014, new Flow().run(EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT, "100").code);
        Ddi.insertCard(new SimEmvCard(PAN, "301231").addApp(CREDIT, "VISA", 1));
        Flow cancelled = new Flow();
        // Cancelling at the card number prompt finishes with -8020; a single-app card gives no
        // selection step.
        cancelled.cancelAt = "cardNo";
        cancelled.run(EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT, "15000");
        assertEquals(-8020, cancelled.code);
        assertEquals(Arrays.asList("beforeGpo", "cardNo", "finish"), cancelled.steps);

        Flow aborted = new Flow();
        aborted.cancelAt = "abort:pin";
        aborted.run(EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT, "15000");
        assertEquals(Arrays.asList("beforeGpo", "cardNo", "pin"), aborted.steps);
        // The latch still at 1 proves onFinish was never called after the abort.
        assertEquals(1, aborted.done.getCount());

        // the kernel is free again
        Flow next = new Flow().run(EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT, "15000");
        assertEquals(0, next.code);
    }

    @Test
    public void kernelDataSetAndReadByTag() throws Exception {
        // A null tag is refused with -2.
        assertEquals(-2, emv.setTlv(null, new byte[1]));
        assertEquals(0, emv.setTlv(new byte[]{(byte) 0x9F, 0x1B}, new byte[4]));
        assertArrayEquals(new byte[4], emv.getTlv(new byte[]{(byte) 0x9F, 0x1B}, EmvDataSourceEnum.FROM_KERNEL));
        // a zero floor limit set by the application sends even a small amount online
        Ddi.insertCard(new SimEmvCard(PAN, "301231").addApp(CREDIT, "VISA", 1));
        // 1.00 is under the AID's 100.00 floor limit, yet the zero floor limit set above sends it
        // online.
        Flow flow = new Flow().run(EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT, "100");
        assertTrue(flow.steps.contains("online"));
        String tlv = emv.getTlvByTags(new String[]{"5A", "9F02", "DF7F", "5F24"});
        // DF7F has no value and is left out; the amount is 6 BCD bytes, 000000000100 for 1.00.
        assertEquals("5A08" + PAN + "9F0206000000000100" + "5F2403301231", tlv.toUpperCase());
        // the application's tags last one transaction
        assertArrayEquals(ByteUtils.hexString2ByteArray("00002710"), emv.getTlv(new byte[]{(byte) 0x9F, 0x1B}, EmvDataSourceEnum.FROM_KERNEL));
        // An empty tag yields null.
        assertNull(emv.getTlv(new byte[0], EmvDataSourceEnum.FROM_KERNEL));
    }

    @Test
    public void contactlessAndBrandSettingsReachTheKernel() throws Exception {
        DynamicReaderLimitEntity drl = new DynamicReaderLimitEntity();
        drl.setAppProgID(ByteUtils.hexString2ByteArray("3131"));
        drl.setReaderContactlessFloorLimitCheck(true);
        drl.setReaderContactlessTransLimit(ByteUtils.hexString2ByteArray("000000100000"));
        drl.setReaderCVMReqLimit(ByteUtils.hexString2ByteArray("000000000100"));
        drl.setReaderContactlessFloorLimit(ByteUtils.hexString2ByteArray("000000000500"));
        assertEquals(0, emv.setDynamicReaderLimitListForPaywave(Collections.singletonList(drl)));
        // The kernel ID 0x33 set here for the brand is what getEmvContactlessKernelId reports
        // after each tap below.
        assertEquals(0, emv.contactlessConfigKernelId(EmvCardBrandEnum.VISA, (byte) 1, new byte[]{0x33}));
        byte[] other = ByteUtils.hexString2ByteArray("A0000009991010");
        assertEquals(0, emv.contactlessAppendAidIntoKernel(EmvCardBrandEnum.VISA, (byte) 7, other));
        emv.setJcbContactlessTIP(new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, emv.getJcbContactlessTIP());
        // The Pure kernel capability must be 5 bytes; 2 bytes are refused with -2.
        assertEquals(-2, emv.setPureKernelCapab(new byte[2]));
        assertEquals(0, emv.setPureKernelCapab(new byte[]{1, 2, 3, 4, 5}));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, emv.getPureKernelCapab());

        // the card's program ID meets the reader limit: 10.00 is over its floor limit of 5.00;
        // its CVM limit check is off, so the AID's 50.00 holds and no PIN is asked
        tap(new SimEmvCard(PAN, "301231").addApp(CREDIT, "VISA", 1).tag("9F5A", "3131"));
        Flow flow = new Flow().run(EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACTLESS, "1000");
        assertTrue(flow.steps.contains("online"));
        assertFalse(flow.steps.contains("pin"));
        assertArrayEquals(new byte[]{0x33}, emv.getEmvContactlessKernelId());

        // an AID appended to the Visa kernel is read though no AID entry names it
        tap(new SimEmvCard(PAN, "301231").addApp("A0000009991010", "OTHER", 1));
        // 1.00 stays under every limit, so the appended AID is approved with code 0.
        Flow appended = new Flow().run(EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACTLESS, "100");
        assertEquals(0, appended.code);
        assertArrayEquals(new byte[]{0x33}, emv.getEmvContactlessKernelId());
    }
}
