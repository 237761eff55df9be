/*
 * Stand-in for the terminal's driver (a device): ICC/PSAM, RF and magstripe slots with simulated cards.
 * One part of the simulated terminal behind {@link com.obmelio.ddiinterface.Ddi}; state lives in memory.
 *
 * Contact slots 0-6 (ICC1-3 are 0-2, PSAM1-4 are 3-6) each hold at most one card (sim.SimCard with
 * an ATR). get_status: 1 empty, 2 card in, 3 card powered. poweron gives atr[0] = length, then the
 * ATR; exchange_apdu hands the APDU to the powered card.
 * The contactless reader finds the tapped card while it is open and its field is on, if the card's
 * kind is in the poll mask of ddi_rf_poweron (A 1, B 2, Felica 4, SRT512 0x100, CTS512 0x200) and,
 * for Felica, the system code set matches (FFFF and none match all). get_status: 1 no card,
 * 3 type A ISO 14443-4, 4 type B, 5 other type A (its SAK tells the kind), 7 Felica, 0x601 SRT512,
 * 0x602 CTS512. Only an ISO 14443-4 card can be activated for APDUs.
 * The magstripe reader takes a swipe while it is open and keeps it until read; ddi_mag_read then
 * gives the NUL-terminated tracks and returns the track errors (track 1 in bits 16-23, track 2 in
 * 8-15, track 3 in 0-7; 1 read, 3 parity, 4 LRC, 5 no stripe). With no swipe it returns -1 (valid
 * flag 0xFF), after a swipe it could not take -8 once. clear drops a waiting swipe.
 * No call blocks. Return codes: 0 success, -1 failure (slot closed, no card, not powered), -2 bad
 * arguments.
 *
 * Card handlers: MIFARE Classic ioctls on a sim.SimMifareClassic (-7 authentication failed or
 * missing), Ultralight C ioctls 0x3c-0x3f on a sim.SimUltralight, ISO 15693 ioctls 0x28-0x35 on a
 * sim.SimIso15693, and card emulation: poweron with mask 0x80000000 listens with the configuration
 * of ioctl 80, and get_status / ioctls 81-82 serve the reader held to the terminal
 * (sim.SimNfcReader); rfCardInField() is the card library's way to the card.
 * Host-facing members (play the world outside): insertCard(card) / insertCard(slot, card),
 * tapCard(card), swipeCard(tk1, tk2, tk3[, err1, err2, err3]), swipeIncorrectly(),
 * removeCard() (takes every card out, drops a waiting swipe), iccEtu(slot) (the ETU last set).
 */
package com.obmelio.ddiinterface;

import com.obmelio.ddiinterface.sim.SimCard;
import com.obmelio.ddiinterface.sim.SimIso15693;
import com.obmelio.ddiinterface.sim.SimMifareClassic;
import com.obmelio.ddiinterface.sim.SimNfcReader;
import com.obmelio.ddiinterface.sim.SimUltralight;
import com.obmelio.ddiinterface.struct.StrMfAuth;
import com.obmelio.ddiinterface.struct.StrPiccAInfo;
import com.obmelio.ddiinterface.struct.StrPiccBInfo;
import com.obmelio.ddiinterface.struct.StrRfIdcApdu;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DdiCards extends DdiSerial {

    private static final int OK = 0;
    private static final int ERR = -1;
    private static final int ERR_PARAM = -2;
    private static final int ICC_SLOTS = 7;
    private static final String ICC_DRIVER_VERSION = "SIM-ICC V1.00";
    private static final String RF_DRIVER_VERSION = "SIM-RF V1.00";

    private static final SimCard[] sIccCards = new SimCard[ICC_SLOTS];
    private static final boolean[] sIccOpen = new boolean[ICC_SLOTS];
    private static final boolean[] sIccPowered = new boolean[ICC_SLOTS];
    private static final int[] sIccEtu = new int[ICC_SLOTS];

    private static SimCard sRfCard;
    private static boolean sRfOpen;
    private static int sRfMask;
    private static boolean sRfActive;
    private static byte[] sFelicaSystemCode;

    private static boolean sMagOpen;
    private static String[] sSwipeTracks;
    private static int sSwipeErrors;
    private static boolean sSwipeIncorrect;

    // ---- host-facing ----

    /** Puts the card in ICC1. */
    public static void insertCard(SimCard card) {
        insertCard(0, card);
    }

    public static synchronized void insertCard(int slot, SimCard card) {
        sIccCards[slot] = card;
        sIccPowered[slot] = false;
    }

    /** Holds the card on the contactless reader (replacing the one there). */
    public static synchronized void tapCard(SimCard card) {
        sRfCard = card;
        sRfActive = false;
    }

    public static void swipeCard(String tk1, String tk2, String tk3) {
        swipeCard(tk1, tk2, tk3, 0, 0, 0);
    }

    /** A swipe with the tracks read (null: none) and each track's error code. Lost if the reader is closed. */
    public static synchronized void swipeCard(String tk1, String tk2, String tk3, int err1, int err2, int err3) {
        if (!sMagOpen) {
            return;
        }
        sSwipeTracks = new String[]{tk1, tk2, tk3};
        sSwipeErrors = ((err1 & 0xff) << 16) | ((err2 & 0xff) << 8) | (err3 & 0xff);
    }

    /** A swipe the reader could not take (too fast, crooked). Lost if the reader is closed. */
    public static synchronized void swipeIncorrectly() {
        if (sMagOpen) {
            sSwipeIncorrect = true;
        }
    }

    public static synchronized void removeCard() {
        for (int slot = 0; slot < ICC_SLOTS; slot++) {
            if (sIccCards[slot] != null) {
                sIccCards[slot].powerOff();
            }
            sIccCards[slot] = null;
            sIccPowered[slot] = false;
        }
        if (sRfCard != null) {
            sRfCard.powerOff();
        }
        sRfCard = null;
        sRfActive = false;
        sSwipeTracks = null;
        sSwipeIncorrect = false;
    }

    public static synchronized int iccEtu(int slot) {
        return sIccEtu[slot];
    }

    // ---- ICC/PSAM ----

    private static boolean badSlot(int slot) {
        return slot < 0 || slot >= ICC_SLOTS;
    }

    public static synchronized int ddi_iccpsam_open(int slot) {
        if (badSlot(slot)) {
            return ERR_PARAM;
        }
        sIccOpen[slot] = true;
        return OK;
    }

    /** Closing powers the card off. */
    public static synchronized int ddi_iccpsam_close(int slot) {
        if (badSlot(slot)) {
            return ERR_PARAM;
        }
        ddi_iccpsam_poweroff(slot);
        sIccOpen[slot] = false;
        return OK;
    }

    public static synchronized int ddi_iccpsam_get_status(int slot) {
        if (badSlot(slot)) {
            return ERR_PARAM;
        }
        if (sIccCards[slot] == null) {
            return 1;
        }
        return sIccPowered[slot] ? 3 : 2;
    }

    public static synchronized int ddi_iccpsam_poweron(int slot, byte[] atr) {
        if (badSlot(slot) || atr == null) {
            return ERR_PARAM;
        }
        SimCard card = sIccCards[slot];
        if (card == null || card.atr() == null || atr.length < card.atr().length + 1) {
            return ERR;
        }
        card.powerOff();
        atr[0] = (byte) card.atr().length;
        System.arraycopy(card.atr(), 0, atr, 1, card.atr().length);
        sIccPowered[slot] = true;
        return OK;
    }

    public static synchronized int ddi_iccpsam_poweroff(int slot) {
        if (badSlot(slot)) {
            return ERR_PARAM;
        }
        if (sIccPowered[slot] && sIccCards[slot] != null) {
            sIccCards[slot].powerOff();
        }
        sIccPowered[slot] = false;
        return OK;
    }

    public static synchronized int ddi_iccpsam_exchange_apdu(int slot, byte[] cApdu, int cLen, byte[] rApdu,
                                                             int[] rLen, int rMax) {
        if (badSlot(slot) || cApdu == null || rApdu == null || rLen == null) {
            return ERR_PARAM;
        }
        if (!sIccPowered[slot] || sIccCards[slot] == null) {
            return ERR;
        }
        return answer(sIccCards[slot], Arrays.copyOf(cApdu, cLen), rApdu, rLen, rMax);
    }

    public static synchronized int ddi_iccpsam_ioctl_etud(byte slot, byte etu) {
        if (badSlot(slot)) {
            return ERR_PARAM;
        }
        if (!sIccOpen[slot]) {
            return ERR;
        }
        sIccEtu[slot] = etu & 0xff;
        return OK;
    }

    /** ctl 0: the driver's version, ASCII in wParam. */
    public static int ddi_iccpsam_ioctl_for_java(int ctl, int lplen, byte[] lParam, int[] wplen, byte[] wParam) {
        return ctl == 0 ? version(ICC_DRIVER_VERSION, wplen, wParam) : ERR;
    }

    // ---- RF ----

    public static synchronized int ddi_rf_open() {
        sRfOpen = true;
        return OK;
    }

    public static synchronized int ddi_rf_close() {
        ddi_rf_poweroff();
        sRfOpen = false;
        return OK;
    }

    /** Switches the field on, polling for the card kinds in the mask. */
    public static synchronized int ddi_rf_poweron(int mask) {
        if (!sRfOpen) {
            return ERR;
        }
        if (mask == 0x80000000) {
            return SimNfcReader.listen();
        }
        sRfMask = mask;
        return OK;
    }

    public static synchronized int ddi_rf_poweroff() {
        SimNfcReader.stop();
        sRfMask = 0;
        rfDeselect();
        return OK;
    }

    /** The card in the field answering the current poll, or null. */
    private static SimCard polledCard() {
        SimCard card = sRfCard;
        if (!sRfOpen || card == null || (sRfMask & card.rfKind()) == 0) {
            return null;
        }
        if (card.rfKind() == SimCard.RF_FELICA && sFelicaSystemCode != null
                && !(sFelicaSystemCode[0] == (byte) 0xFF && sFelicaSystemCode[1] == (byte) 0xFF)
                && !Arrays.equals(Arrays.copyOf(sFelicaSystemCode, 2), card.systemCode())) {
            return null;
        }
        return card;
    }

    private static void rfDeselect() {
        if (sRfActive && sRfCard != null) {
            sRfCard.powerOff();
        }
        sRfActive = false;
    }

    public static synchronized int ddi_rf_get_status() {
        if (SimNfcReader.isListening()) {
            return SimNfcReader.status();
        }
        SimCard card = polledCard();
        if (card == null) {
            return 1;
        }
        switch (card.rfKind()) {
            case SimCard.RF_TYPE_A:
                return card.isoDep() ? 3 : 5;
            case SimCard.RF_TYPE_B:
                return 4;
            case SimCard.RF_FELICA:
                return 7;
            case SimCard.RF_SRT512:
                return 0x601;
            default:
                return 0x602;
        }
    }

    /** Activates the card for APDUs (ISO 14443-4 cards only). */
    public static synchronized int ddi_rf_activate() {
        SimCard card = polledCard();
        if (card == null || !card.isoDep()) {
            return ERR;
        }
        rfDeselect();
        sRfActive = true;
        return OK;
    }

    /** Deselects the card; does not wait for it to leave. */
    public static synchronized int ddi_rf_remove() {
        rfDeselect();
        return OK;
    }

    public static synchronized int ddi_rf_exchange_apdu(byte[] cApdu, int cLen, byte[] rApdu, int[] rLen, int rMax) {
        if (cApdu == null || rApdu == null || rLen == null) {
            return ERR_PARAM;
        }
        if (!sRfActive || polledCard() == null) {
            return ERR;
        }
        return answer(sRfCard, Arrays.copyOf(cApdu, cLen), rApdu, rLen, rMax);
    }

    /** uid[0] = length, then the UID. */
    public static synchronized int ddi_rf_ioctl_Uid(byte[] uid) {
        SimCard card = polledCard();
        if (card == null || card.uid() == null || uid == null || uid.length < card.uid().length + 1) {
            return ERR;
        }
        uid[0] = (byte) card.uid().length;
        System.arraycopy(card.uid(), 0, uid, 1, card.uid().length);
        return OK;
    }

    public static synchronized int ddi_rf_ioctl_Sak(byte[] sak) {
        SimCard card = polledCard();
        if (card == null || card.rfKind() != SimCard.RF_TYPE_A || sak == null || sak.length < 1) {
            return ERR;
        }
        sak[0] = card.sak();
        return OK;
    }

    public static synchronized int ddi_rf_ioctl_picc_info(StrPiccAInfo info) {
        SimCard card = polledCard();
        if (card == null || card.rfKind() != SimCard.RF_TYPE_A) {
            return ERR;
        }
        info.set(card.uid(), card.sak(), card.atqa(), card.ats());
        return OK;
    }

    public static synchronized int ddi_rf_ioctl_picc_info(StrPiccBInfo info) {
        SimCard card = polledCard();
        if (card == null || card.rfKind() != SimCard.RF_TYPE_B) {
            return ERR;
        }
        info.set(card.atqb(), card.attrResp());
        return OK;
    }

    /** The system code a Felica poll asks for (2 bytes). */
    public static synchronized int ddi_rf_iotrl_felica_set_syscode(byte[] code) {
        if (code == null || code.length < 2) {
            return ERR_PARAM;
        }
        sFelicaSystemCode = Arrays.copyOf(code, 2);
        return OK;
    }

    /** The request code of a Felica poll: the simulated cards answer every request with their IDm. */
    public static int ddi_rf_iotrl_felica_set_reqcode(byte code) {
        return OK;
    }

    /** ctl 0: the driver's version, ASCII in wParam. */
    public static int ddi_rf_ioctl_for_java(int ctl, int lplen, byte[] lParam, int[] wplen, byte[] wParam) {
        return ctl == 0 ? version(RF_DRIVER_VERSION, wplen, wParam) : cardsIoctl(ctl, lplen, lParam, wplen, wParam);
    }

    // ---- magstripe ----

    public static synchronized int ddi_mag_open() {
        sMagOpen = true;
        return OK;
    }

    public static synchronized int ddi_mag_close() {
        sMagOpen = false;
        return OK;
    }

    public static synchronized int ddi_mag_clear() {
        sSwipeTracks = null;
        sSwipeIncorrect = false;
        return OK;
    }

    public static synchronized int ddi_mag_read(byte[] tk1, byte[] tk2, byte[] tk3) {
        if (!sMagOpen) {
            return ERR;
        }
        if (sSwipeIncorrect) {
            sSwipeIncorrect = false;
            return -8;
        }
        if (sSwipeTracks == null) {
            return ERR;
        }
        byte[][] buffers = {tk1, tk2, tk3};
        for (int i = 0; i < 3; i++) {
            Arrays.fill(buffers[i], (byte) 0);
            if (sSwipeTracks[i] != null) {
                byte[] track = sSwipeTracks[i].getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(track, 0, buffers[i], 0, Math.min(track.length, buffers[i].length - 1));
            }
        }
        sSwipeTracks = null;
        return sSwipeErrors;
    }

    /**
     * ctl 0x15: lParam[0] 1 reads the tracks raw, 0 decoded. The simulated head holds the tracks'
     * characters, which both modes give alike.
     */
    public static int ddi_mag_ioctl_for_java(int ctl, int lplen, byte[] lParam, int[] wplen, byte[] wParam) {
        if (ctl != 0x15 || lParam == null || lplen < 1) {
            return ERR;
        }
        return OK;
    }

    // ---- card handlers (MIFARE Classic, Ultralight C, card emulation; branch cards) ----

    // MIFARE Classic

    private static SimMifareClassic m1() {
        SimCard card = polledCard();
        return card instanceof SimMifareClassic ? (SimMifareClassic) card : null;
    }

    public static int ddi_rf_ioctl_Mf_Auth(StrMfAuth auth) {
        SimMifareClassic c = m1();
        return c == null ? -1 : c.auth(auth.getAuthmode() & 0xFF, auth.getBlock() & 0xFF, auth.getKey(), auth.getUid());
    }

    public static int ddi_rf_ioctl_readRaw(byte block, byte[] out) {
        SimMifareClassic c = m1();
        return c == null ? -1 : c.read(block & 0xFF, out);
    }

    public static int ddi_rf_ioctl_writeRaw(byte block, byte[] data) {
        SimMifareClassic c = m1();
        return c == null ? -1 : c.write(block & 0xFF, data);
    }

    public static int ddi_rf_ioctl_readValue(byte block, int[] value) {
        SimMifareClassic c = m1();
        return c == null ? -1 : c.readValue(block & 0xFF, value);
    }

    public static int ddi_rf_ioctl_writeValue(byte block, int value) {
        SimMifareClassic c = m1();
        return c == null ? -1 : c.writeValue(block & 0xFF, value);
    }

    public static int ddi_rf_ioctl_incValue(byte block, int value) {
        SimMifareClassic c = m1();
        return c == null ? -1 : c.add(block & 0xFF, value & 0xFFFFFFFFL);
    }

    public static int ddi_rf_ioctl_decValue(byte block, int value) {
        SimMifareClassic c = m1();
        return c == null ? -1 : c.add(block & 0xFF, -(value & 0xFFFFFFFFL));
    }

    /** Restores the value of block src and transfers it to block dst. */
    public static int ddi_rf_ioctl_baclupValue(byte src, byte dst) {
        SimMifareClassic c = m1();
        return c == null ? -1 : c.backup(src & 0xFF, dst & 0xFF);
    }

    /**
     * The identity card (a type B card in the field) through the secure module: the command goes to
     * the activated card and its answer (data and SW) comes back in out.
     */
    public static synchronized int ddi_innerkey_ioctl_identity_card(StrRfIdcApdu in, StrRfIdcApdu out) {
        if (in == null || out == null || in.getApdu() == null) {
            return ERR_PARAM;
        }
        if (!sRfActive || polledCard() == null) {
            return ERR;
        }
        byte[] response = sRfCard.transmit(Arrays.copyOf(in.getApdu(), in.getLen()));
        out.setApdu(response);
        out.setLen(response.length);
        return OK;
    }

    /** The card library's way to the card answering the poll (the native library drives the same chip). */
    public static synchronized SimCard rfCardInField() {
        return polledCard();
    }

    /** RF ioctls of the card handlers: 0x3c-0x3f Ultralight C, 80-82 card emulation. */
    private static int cardsIoctl(int ctl, int lplen, byte[] lParam, int[] wplen, byte[] wParam) {
        switch (ctl) {
            case 0x3c: case 0x3d: case 0x3e: case 0x3f:
                return ultralightC(ctl, lplen, lParam, wplen, wParam);
            case 0x28: case 0x29: case 0x2a: case 0x2b: case 0x2c: case 0x2d: case 0x2e:
            case 0x2f: case 0x30: case 0x31: case 0x32: case 0x33: case 0x34: case 0x35:
                return iso15693(ctl, lParam, wplen, wParam);
            case 80:
                return SimNfcReader.configure(lParam, lplen);
            case 81:
                return SimNfcReader.getCmd(wplen, wParam);
            case 82:
                return SimNfcReader.setResponse(lParam, lplen);
            default:
                return -1;
        }
    }

    /**
     * ISO 15693 (the N5 terminals' way): 28 system info (info flags, UID, DSFID, AFI, block count
     * and block size big-endian, IC reference), 29 security status of lParam[1] blocks from
     * lParam[0], 2a/2b write one / lParam[2] blocks (data in wParam), 2c/2d read them, 2e select,
     * 2f stay quiet, 30 reset to ready, 31 lock block lParam[0], 32 write AFI, 33 lock AFI, 34 write
     * DSFID, 35 lock DSFID. Block numbers are lParam[1] (single) or lParam[1..2] (start, count).
     */
    private static synchronized int iso15693(int ctl, byte[] lParam, int[] wplen, byte[] wParam) {
        SimCard card = polledCard();
        if (!(card instanceof SimIso15693)) {
            return ERR;
        }
        SimIso15693 t = (SimIso15693) card;
        byte[] out = null;
        int ret = OK;
        switch (ctl) {
            case 0x28: {
                byte[] info = t.systemInfo();
                if (info == null) {
                    return ERR;
                }
                out = new byte[16];
                System.arraycopy(info, 1, out, 0, 11);
                out[12] = (byte) SimIso15693.BLOCKS;
                out[14] = (byte) SimIso15693.BLOCK_SIZE;
                out[15] = info[14];
                break;
            }
            case 0x29: out = t.security(lParam[0] & 0xFF, lParam[1] & 0xFF); break;
            case 0x2a: ret = t.write(lParam[1] & 0xFF, 1, Arrays.copyOf(wParam, wplen[0])); break;
            case 0x2b: ret = t.write(lParam[1] & 0xFF, lParam[2] & 0xFF, Arrays.copyOf(wParam, wplen[0])); break;
            case 0x2c: out = t.read(lParam[1] & 0xFF, 1); break;
            case 0x2d: out = t.read(lParam[1] & 0xFF, lParam[2] & 0xFF); break;
            case 0x2e: ret = t.select(); break;
            case 0x2f: ret = t.stayQuiet(); break;
            case 0x30: ret = t.resetToReady(); break;
            case 0x31: ret = t.lockBlock(lParam[0] & 0xFF); break;
            case 0x32: ret = t.writeAfi(lParam[0]); break;
            case 0x33: ret = t.lockAfi(); break;
            case 0x34: ret = t.writeDsfid(lParam[0]); break;
            default: ret = t.lockDsfid(); break;
        }
        if (ctl == 0x28 || ctl == 0x29 || ctl == 0x2c || ctl == 0x2d) {
            if (out == null) {
                return ERR;
            }
            System.arraycopy(out, 0, wParam, 0, out.length);
            wplen[0] = out.length;
        }
        return ret == 0 ? OK : ERR;
    }

    /** Ultralight C: 3c read 4 pages, 3d write a page, 3e 3DES authenticate, 3f raw command. */
    private static int ultralightC(int ctl, int lplen, byte[] lParam, int[] wplen, byte[] wParam) {
        SimCard card = polledCard();
        if (!(card instanceof SimUltralight)) {
            return -1;
        }
        SimUltralight c = (SimUltralight) card;
        byte[] answer;
        if (ctl == 0x3c) {
            answer = c.transceive(new byte[]{0x30, lParam[0]});
        } else if (ctl == 0x3d) {
            answer = c.transceive(new byte[]{(byte) 0xA2, lParam[0], wParam[0], wParam[1], wParam[2], wParam[3]});
            answer = answer == null ? null : new byte[0];
        } else if (ctl == 0x3e) {
            return SimUltralight.authenticate(c, Arrays.copyOf(lParam, 16)) ? 0 : -7;
        } else {
            int n = (lParam[0] & 0xFF) << 24 | (lParam[1] & 0xFF) << 16 | (lParam[2] & 0xFF) << 8 | (lParam[3] & 0xFF);
            answer = n > 0 && n + 4 <= lplen ? c.transceive(Arrays.copyOfRange(lParam, 4, 4 + n)) : null;
        }
        if (answer == null) {
            return -1;
        }
        System.arraycopy(answer, 0, wParam, 0, answer.length);
        wplen[0] = answer.length;
        return 0;
    }

    // ---- shared ----

    private static int answer(SimCard card, byte[] command, byte[] rApdu, int[] rLen, int rMax) {
        byte[] response = card.transmit(command);
        if (response.length > Math.min(rMax, rApdu.length)) {
            return ERR;
        }
        System.arraycopy(response, 0, rApdu, 0, response.length);
        rLen[0] = response.length;
        return OK;
    }

    private static int version(String version, int[] wplen, byte[] wParam) {
        if (wParam == null) {
            return ERR_PARAM;
        }
        byte[] text = version.getBytes(StandardCharsets.US_ASCII);
        int n = Math.min(text.length, wParam.length);
        System.arraycopy(text, 0, wParam, 0, n);
        if (wplen != null && wplen.length > 0) {
            wplen[0] = n;
        }
        return OK;
    }
}
