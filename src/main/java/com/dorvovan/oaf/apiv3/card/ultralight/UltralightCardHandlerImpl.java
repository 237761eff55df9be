/*
 * Wraps the Ultralight calls of the CardsJni singleton: version query, password authentication for
 * the C and EV1 variants, page reads and writes, counters, signature, tearing check, VCSL, and raw
 * command passthrough. Each method allocates an output buffer, calls the native function, and
 * counts a native return of 1 as success. The passthrough is the exception and counts any positive
 * return, which is the reply length. Results become 0 on success, -1 on failure and -2 for
 * rejected arguments, or a byte array and null. The class keeps no fields, and the constructor
 * ignores its context, so calls can come in any order with no shared state.
 */
package com.dorvovan.oaf.apiv3.card.ultralight;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.libcards.CardsJni;

public class UltralightCardHandlerImpl implements UltralightCardHandler {
    public UltralightCardHandlerImpl(Context context) {
    }

    /**
     * Returns the version bytes trimmed to the count the native side writes to outLen[0] in a
     * 256-byte buffer, or null if ret is not 1.
     */
    @Override
    public byte[] getCardVersion() {
        LogUtils.debug("getCardVersion--");
        try {
            byte[] outData;
            byte[] out = new byte[256];
            int[] outLen = new int[2];
            int ret = CardsJni.getInstance().sdkRFMFUltralightGetVesion(out, outLen);
            LogUtils.debug("sdkRFMFUltralightGetVesion ret:{} outLen:{}", ret, outLen[0]);
            if (ret == 1) {
                outData = new byte[outLen[0]];
                System.arraycopy(out, 0, outData, 0, outLen[0]);
                return outData;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("getCardVersion error", e);
        }
        return null;
    }

    /**
     * Passes the key unchecked and maps native 1 to 0 and anything else, including an exception,
     * to -1.
     */
    @Override
    public int authorityForUltralightC(byte[] key) {
        LogUtils.debug("authorityForUltralightC--");
        try {
            int ret = CardsJni.getInstance().sdkRFMFUltralightCPWDAuth(key);
            LogUtils.debug("sdkRFMFUltralightCPWDAuth ret:{}", ret);
            if (ret == 1) {
                return 0;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("authorityForUltralightC error", e);
        }
        return -1;
    }

    /**
     * On success returns the whole 2-byte buffer the native call filled, otherwise null.
     */
    @Override
    public byte[] authorityForUltralightEV1(byte[] key) {
        LogUtils.debug("authorityForUltralightEV1--");
        try {
            byte[] outData = new byte[2];
            int ret = CardsJni.getInstance().sdkRFMFUltralightEV1PWDAuth(key, outData);
            LogUtils.debug("sdkRFMFUltralightEV1PWDAuth ret:{} outData:{}", ret, ByteUtils.byteArray2HexString(outData));
            if (ret == 1) {
                return outData;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("authorityForUltralightEV1 error", e);
        }
        return null;
    }

    @Override
    public byte[] read(byte address) {
        LogUtils.debug("read--address:{}", address);
        try {
            // The full 16-byte buffer is returned on success, with no trimming to a reported
            // length.
            byte[] outData = new byte[16];
            // Masked to 0..0xFF: a plain cast to char would sign-extend (byte)0x90 to 0xFF90.
            int ret = CardsJni.getInstance().sdkRFMFUltralightRead((char) (address & 0xFF), outData);
            LogUtils.debug("sdkRFMFUltralightRead ret:{} outData:{}", ret, ByteUtils.byteArray2HexString(outData));
            if (ret == 1) {
                return outData;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("read error", e);
        }
        return null;
    }

    @Override
    public byte[] fastRead(byte startAddress, byte endAddress) {
        LogUtils.debug("fastRead--startAddress:{} endAddress:{}", startAddress, endAddress);
        try {
            // Byte addresses above 0x7F are negative in Java and are rejected here. The buffer
            // holds 4 bytes per page from start to end, the end page included. For example, start
            // 4 and end 7 give 16 bytes, and equal addresses give one page.
            if ((startAddress < 0) || (endAddress < startAddress)) {
                LogUtils.error("parameters invalid");
                return null;
            }
            byte[] outData = new byte[(endAddress - startAddress + 1) * 4];
            // Both addresses are known to be nonnegative here, so the char casts keep their values
            // and need no mask.
            int ret = CardsJni.getInstance().sdkRFMFUltralightFastRead((char) startAddress, (char) endAddress, outData);
            LogUtils.debug("sdkRFMFUltralightFastRead ret:{} outData:{}", ret, ByteUtils.byteArray2HexString(outData));
            if (ret == 1) {
                return outData;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("fastRead error", e);
        }
        return null;
    }

    /**
     * Returns -2 for a negative address or for null or empty data, without calling native code.
     * The data length is otherwise passed through unchecked, and native 1 maps to 0 and anything
     * else to -1.
     */
    @Override
    public int write(byte address, byte[] blkData) {
        LogUtils.debug("write--address:{}", address);
        try {
            if ((address < 0)  || (blkData == null) || (blkData.length == 0)) {
                LogUtils.error("parameters invalid");
                return -2;
            }
            int ret = CardsJni.getInstance().sdkRFMFUltralightWrite((char) address, blkData);
            LogUtils.debug("sdkRFMFUltralightWrite ret:{}", ret);
            if (ret == 1) {
                return 0;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("write error", e);
        }
        return -1;
    }

    /**
     * Uses the same argument checks and return codes as write, but calls the native
     * compatibility-write function.
     */
    @Override
    public int writeWithCompatibility(byte address, byte[] blkData) {
        LogUtils.debug("writeWithCompatibility--address:{}", address);
        try {
            if ((address < 0)  || (blkData == null) || (blkData.length == 0)) {
                LogUtils.error("parameters invalid");
                return -2;
            }
            int ret = CardsJni.getInstance().sdkRFMFUltralightCompatibilityWrite((char) address, blkData);
            LogUtils.debug("sdkRFMFUltralightCompatibilityWrite ret:{}", ret);
            if (ret == 1) {
                return 0;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("writeWithCompatibility error", e);
        }
        return -1;
    }

    @Override
    public byte[] readCNT(byte address) {
        LogUtils.debug("readCNT--address:{}", address);
        try {
            // The counter value is returned as the raw 3-byte buffer. The address is not
            // range-checked in this method.
            byte[] outData = new byte[3];
            int ret = CardsJni.getInstance().sdkRFMFUltralightReadCNT((char) address, outData);
            LogUtils.debug("sdkRFMFUltralightReadCNT ret:{} outData:{}", ret, ByteUtils.byteArray2HexString(outData));
            if (ret == 1) {
                return outData;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("readCNT error", e);
        }
        return null;
    }

    @Override
    public int increaseCNT(byte address, int increment) {
        LogUtils.debug("increaseCNT--address:{} value:{}", address, increment);
        try {
            // A zero increment passes the check and reaches the native call, while only negative
            // values are rejected.
            if ((address < 0)  || (increment < 0)) {
                LogUtils.error("parameters invalid");
                return -2;
            }
            int ret = CardsJni.getInstance().sdkRFMFUltralightIncrCNT((char) address, increment);
            LogUtils.debug("sdkRFMFUltralightIncrCNT ret:{}", ret);
            if (ret == 1) {
                return 0;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("increaseCNT error", e);
        }
        return -1;
    }

    @Override
    public byte[] readSIG() {
        LogUtils.debug("readSIG--");
        try {
            // The whole 32-byte buffer is returned on success, and outLen is only logged.
            byte[] outData = new byte[32];
            byte[] outLen = new byte[1];
            int ret = CardsJni.getInstance().sdkRFMFUltralightReadSig(outData, outLen);
            LogUtils.debug("sdkRFMFUltralightReadSig ret:{} outLen:{}", ret, outLen[0]);
            if (ret == 1) {
                return outData;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("readSIG error", e);
        }
        return null;
    }

    @Override
    public byte[] checkTearingEvent(byte address) {
        LogUtils.debug("checkTearingEvent--");
        try {
            // The tearing status comes back as a single byte filled by the native call.
            byte[] outData = new byte[1];
            int ret = CardsJni.getInstance().sdkRFMFUltralightCheckTearingEvent((char) address, outData);
            LogUtils.debug("sdkRFMFUltralightCheckTearingEvent ret:{} outData:{}", ret, ByteUtils.byteArray2HexString(outData));
            if (ret == 1) {
                return outData;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("checkTearingEvent error", e);
        }
        return null;
    }

    @Override
    public byte[] commandVCSL(byte[] iid, byte[] pcsdCaps) {
        LogUtils.debug("commandVCSL--");
        try {
            // Both arrays must be non-null and non-empty, otherwise null is returned before any
            // native call.
            if ((iid == null) || (pcsdCaps == null) || (iid.length == 0) || (pcsdCaps.length == 0)) {
                LogUtils.error("Parameters invalid");
                return null;
            }
            byte[] outData = new byte[1];
            int ret = CardsJni.getInstance().sdkRFMFUltralightVCSL(iid, pcsdCaps, outData);
            LogUtils.debug("sdkRFMFUltralightVCSL ret:{} outData:{}", ret, ByteUtils.byteArray2HexString(outData));
            if (ret == 1) {
                return outData;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("commandVCSL error", e);
        }
        return null;
    }

    @Override
    public byte[] exchangeCmd(byte[] cmd) {
        LogUtils.debug("exchangeCmd send:{}", ByteUtils.byteArray2HexString(cmd));
        try {
            byte[] wParam = new byte[256];
            // The native return value is the reply length in the 256-byte wParam. Any value above
            // 0 counts as success, and 0 or a negative value gives null. For example, a return of
            // 5 yields a new array holding wParam[0] to wParam[4].
            int ret = CardsJni.getInstance().sdkRFCmdPassThrought(1, cmd, cmd.length, wParam, wParam.length);
            LogUtils.debug("exchangeCmd sdkRFCmdPassThrought ret:{} outLen:{}",ret);
            if (ret > 0) {
                byte[] data = new byte[ret];
                System.arraycopy(wParam, 0, data, 0, ret);
                LogUtils.debug("exchangeCmd receive:{}",ByteUtils.byteArray2HexString(data));
                return data;
            }
        } catch (UnsatisfiedLinkError | Exception e) {
            LogUtils.error("exchangeCmd error", e);
        }

        return null;
    }
}
