/*
 * Runs Ultralight C card operations through the single native entry point
 * Ddi.ddi_rf_ioctl_for_java, and each method picks its operation with one of the control codes
 * below. A method packs its input into lParam and passes lplen as that input's length. The native
 * side fills wParam with any reply and writes the reply length to wplen[0]. Every call builds new
 * buffers, so calls share no state. Native status codes are either mapped to 0, -1, -2 or -4, or
 * turned into a byte array or null.
 */
package com.dorvovan.oaf.apiv3.card.ultralight;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

public class UltralightCCardHandlerImpl implements UltralightCCardHandler {
    /**
     * Control codes sent as the first ioctl argument to select the native operation.
     */
    private static final int DDI_RF_CTL_ULC_WRITE_BLOCK = 0x3d;
    private static final int DDI_RF_CTL_ULC_READ_BLOCK = 0x3c;
    private static final int DDI_RF_CTL_ULC_AUTH = 0x3e;
    private static final int DDI_RF_CTL_ULC_EXCHANGE = 0x3f;
    private Context mContext;

    public UltralightCCardHandlerImpl(Context context) {
        mContext = context;
    }

    /**
     * Authenticates with a 16-byte key and returns 0 on success, -2 for a short key or native -6,
     * -4 for native -7, and -1 for anything else.
     */
    @Override
    public int authority(byte[] pwdData) {
        try {
            byte lParam[] = new byte[100];
            int wplen[] = new int[10];
            byte wParam[] = new byte[1024];
            // Only the first 16 bytes of pwdData are copied and announced, so any extra bytes are
            // ignored.
            int lplen = 16;

            int ret;
            // A short key is rejected before any native call. A null key throws at .length, and
            // the catch below turns that into -1.
            if (pwdData.length < 16) {
                LogUtils.error("write_data length error");
                return -2;
            }

            System.arraycopy(pwdData, 0, lParam, 0, 16);

            ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_ULC_AUTH, lplen, lParam, wplen, wParam);
            if (0 != ret) {
                LogUtils.error("ulc_auth_key error," + "ret = " + ret);
            }

            // Example: a native -6 returns -2, the same code a short key gets, so callers cannot
            // tell those two cases apart.
            if (ret == 0) {
                return 0;
            } else if (ret == -7) {
                return -4;
            } else if (ret == -6) {
                return -2;
            } else {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        // Reached only through the catch, which also covers a missing native library or method.
        return -1;
    }

    /**
     * Reads the block at address and returns exactly as many bytes as the native side reports in
     * wplen[0], or null on a nonzero status or an exception.
     */
    @Override
    public byte[] readBlock(byte address) {
        try {
            byte lParam[] = new byte[100];
            int wplen[] = new int[10];
            byte wParam[] = new byte[1024];
            int lplen = 1;
            byte[] data;

            int ret;

            lParam[0] = address;

            ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_ULC_READ_BLOCK, lplen, lParam, wplen,
                    wParam);
            if (0 != ret) {
                LogUtils.error("ulc_read_block error," + "ret = " + ret);
                return null;
            }

            LogUtils.debug("read data len:{}", wplen[0]);
            // wParam holds 1024 bytes, so a larger reported length makes the copy throw, and the
            // catch then returns null.
            data = new byte[wplen[0]];
            System.arraycopy(wParam, 0, data, 0,  wplen[0]);
            return data;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the first 4 bytes of writeData to the block at address, using the same return codes
     * as authority.
     */
    @Override
    public int writeBlock(byte address, byte[] writeData) {
        try {
            byte lParam[] = new byte[100];
            int wplen[] = new int[10];
            byte wParam[] = new byte[1024];
            int lplen = 1;

            int ret;

            lParam[0] = address;

            if (writeData.length < 4) {
                LogUtils.error("write_data length error");
                return -2;
            }

            // Here wplen[0] carries the input data length into the native call, while readBlock
            // uses it for the reply length.
            wplen[0] = 4;
            System.arraycopy(writeData, 0, wParam, 0, 4);

            ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_ULC_WRITE_BLOCK, lplen, lParam, wplen,
                    wParam);
            if (0 != ret) {
                LogUtils.error("ulc_write_block error," + "ret = " + ret);
            }

            // Same status mapping as authority: 0, then -7 to -4, -6 to -2, and everything else to
            // -1.
            if (ret == 0) {
                return 0;
            } else if (ret == -7) {
                return -4;
            } else if (ret == -6) {
                return -2;
            } else {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Sends a raw command and returns the reply bytes, or null on a nonzero status or an
     * exception.
     */
    @Override
    public byte[] exchangeCmd(byte[] cmd) {
        try {
            byte lParam[] = new byte[100];
            int wplen[] = new int[10];
            byte wParam[] = new byte[1024];
            int lplen = cmd.length;
            byte[] data;

            int ret;

            // lParam gets a 4-byte length prefix and then the command, and the total length is
            // lplen + 4. For example, a 3-byte command fills bytes 0 to 3 with its length and
            // bytes 4 to 6 with the command, and 7 is passed. A command longer than 96 bytes
            // overflows the 100-byte lParam, the copy throws, and null is returned.
            System.arraycopy(ByteUtils.int2ByteArray(lplen), 0, lParam, 0, 4);
            System.arraycopy(cmd, 0, lParam, 4, lplen);
            LogUtils.debug("lParam:{}", ByteUtils.byteArray2HexString(lParam));
            ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_ULC_EXCHANGE, lplen + 4, lParam, wplen,
                    wParam);
            if (0 != ret) {
                LogUtils.error("ulc_exchange_cmd error," + "ret = " + ret);
                return null;
            }

            LogUtils.debug("exchange cmd len:{}", wplen[0]);
            // The reply is trimmed to wplen[0] bytes, as in readBlock.
            data = new byte[wplen[0]];
            System.arraycopy(wParam, 0, data, 0,  wplen[0]);
            return data;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }
}
