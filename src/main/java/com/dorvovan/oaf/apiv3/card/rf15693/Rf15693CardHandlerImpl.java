/*
 * Drives an ISO 15693 contactless tag reader, turning each tag command into a call on one of two
 * native back ends. The constructor reads the device model properties and sets the shared static
 * flag enableNewLogical. When that flag is false (model N5s in any case, or exactly N5), every tag
 * command issues a Ddi ioctl with a fixed opcode and hand-packed parameter buffers; otherwise it
 * calls the matching CardsJni method. open, close and isCardExist use Ddi directly on both paths
 * to power the field, tear it down and poll for a card. Reads return byte arrays or an entity, or
 * null on failure; writes and control commands return 0 on success and a negative code otherwise.
 */
package com.dorvovan.oaf.apiv3.card.rf15693;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.libcards.CardsJni;
import com.dorvovan.oaf.apiv3.Utils;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;

/**
 * Each tag command method, from getCardInfo onward, catches Exception, NoSuchMethodError and
 * UnsatisfiedLinkError, so a missing native library or symbol yields null or -1 instead of
 * reaching the caller.
 */
public class Rf15693CardHandlerImpl implements Rf15693CardHandler {


    /**
     * Opcodes for the legacy path, passed as the first argument to Ddi.ddi_rf_ioctl_for_java; each
     * tag command method uses exactly one of them.
     */
    private final static int DDI_RF_CTL_15693_GET_SYSINFO = 0x28;
    private final static int DDI_RF_CTL_15693_GET_SAFETY_INFO = 0x29;
    private final static int DDI_RF_CTL_15693_WRITE_SINGLE_BLOCK = 0x2a;
    private final static int DDI_RF_CTL_15693_WRITE_MULTI_BLOCK = 0x2b;
    private final static int DDI_RF_CTL_15693_READ_SINGLE_BLOCK = 0x2c;
    private final static int DDI_RF_CTL_15693_READ_MULTI_BLOCK = 0x2d;
    private final static int DDI_RF_CTL_15693_SELECT_TAG = 0x2e;
    private final static int DDI_RF_CTL_15693_KEEP_CALM = 0x2f;
    private final static int DDI_RF_CTL_15693_RESET_READY = 0x30;
    private final static int DDI_RF_CTL_15693_LOCK_BLOCK = 0x31;
    private final static int DDI_RF_CTL_15693_WRITE_AFI = 0x32;
    private final static int DDI_RF_CTL_15693_LOCK_AFI = 0x33;
    private final static int DDI_RF_CTL_15693_WRITE_DSFID = 0x34;
    private final static int DDI_RF_CTL_15693_LOCK_DSFID = 0x35;
    /**
     * Legacy ioctl results are compared with RF15693_CMD_EXEC_SUCCESS (0); nonzero results are
     * logged and, for int-returning commands, mapped by convertErrorCode.
     */
    private final static int RF15693_CMD_EXEC_SUCCESS = 0x00;    // the operation is success
    private final static int RF15693_CMD_NOT_SUPPORT = 0x01;    // the command not supported
    private final static int RF15693_CMD_NOT_IDENTIFY = 0x02;    // the command is not identified
    private final static int RF15693_CMD_NOT_SUPPORT_OPTION = 0x03;    // the command not support option
    private final static int RF15693_CMD_ERRCODE_NOT_SUPPORT = 0x0f;    // the command failed with an unsupported err-code

    private final static int RF15693_CMD_BLOCK_NOT_EXIST = 0x10;    // the block specified by the command not exist
    private final static int RF15693_CMD_BLOCK_LOCKED = 0x12;    // the block specified by the command is locked already
    private final static int RF15693_CMD_BLOCK_CANNOT_LCOK_AGAIN = 0x11;    // the block specified by the command cannot lock again
    private final static int RF15693_CMD_BLOCK_PROGROM_FAIL = 0x13;    // the block specified by the command cannot programming
    private final static int RF15693_CMD_BLOCK_LOCK_FAIL = 0X14;    // the block specified by the command cannot locked
    private final static int RF15693_CMD_OTHER_ERR = 0x15;    // the command failed with another err-code
    private final static int RF15693_RESPONSE_SUCCESS = 0;    // response success
    private final static int RF15693_RESPONSE_FAILURE = 1;    // response failure
    private final static int RF15693_PARAM_ERROR = 0x20;
    private final static int RF15693_CMD_EXEC_FAILURE = 0xFF;// the operation is failed

    private Context mContext;
    /**
     * Static, so the value set by the most recently constructed instance governs every instance;
     * volatile so a value written by a constructor on one thread is seen by calls on another.
     */
    private static volatile boolean enableNewLogical = true;

    public Rf15693CardHandlerImpl(Context context) {
        mContext = context;
        // The product model is passed as the fallback value for ro.xgd.type, so a device without
        // that property is judged by its product model.
        String model = Utils.getProperty("ro.product.model", "");
        String xgdmodel = Utils.getProperty("ro.xgd.type", model);
        LogUtils.debug("current model:{}", xgdmodel);

        // The legacy Ddi ioctl path is used only for N5s (case-insensitive) or exactly N5. For
        // example, "n5s" selects legacy but "n5" selects the CardsJni path, because the second
        // check is case-sensitive.
        enableNewLogical = !("N5s".equalsIgnoreCase(xgdmodel) || "N5".equals(xgdmodel));
        LogUtils.debug("enableNewLogical:{}", enableNewLogical);
    }

    @Override
    public boolean open() {
        LogUtils.debug("open contactless slot");
        // The result of ddi_rf_open is not checked; success depends only on ddi_rf_poweron
        // returning 0.
        Ddi.ddi_rf_open();
        int ret = Ddi.ddi_rf_poweron(15);
        LogUtils.debug("ddi_rf_poweron ret:{}", ret);
        return ret == 0;
    }

    @Override
    public void close() {
        LogUtils.debug("close contactless slot");
        // Tears down in the reverse order of open, with poweroff before close; none of the three
        // results is checked.
        Ddi.ddi_rf_remove();
        Ddi.ddi_rf_poweroff();
        Ddi.ddi_rf_close();
    }

    @Override
    public boolean isCardExist() {
        // Only status values above 1 count as a card present; 0, 1 and negative results all give
        // false.
        int result = Ddi.ddi_rf_get_status();
        LogUtils.debug("ddi_rf_get_status {}", result);
        return result > 1;
    }

    @Override
    public Rf15693CardEntity getCardInfo() {
        try {
            Rf15693CardEntity entity;
            // Both branches fill the same entity fields but parse different buffer layouts
            // returned by different native calls.
            if (!enableNewLogical) {
                entity = new Rf15693CardEntity();

                // Legacy ioctl convention used throughout: lParam carries lplen input bytes,
                // wplen[0] carries the data length in and out, and wParam is the data buffer. Here
                // no input bytes are sent.
                byte[] lParam = new byte[100];
                int[] wplen = new int[10];
                byte[] wParam = new byte[1024];
                wplen[0] = 0;
                int lplen = 0;
                int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_GET_SYSINFO, lplen, lParam, wplen, wParam);
                // Any nonzero ioctl result ends the method with null, and the entity created above
                // is discarded.
                if (ret != RF15693_CMD_EXEC_SUCCESS) {
                    LogUtils.error("getCardInfo error ret = " + ret);
                    return null;
                }
                int totalBlockNum = 0;
                // Legacy layout: byte 0 info flag, bytes 1-8 UID, 9 DSFID, 10 AFI, 11-12 block
                // count high byte first, 13-14 block size high byte first, 15 IC reference.
                LogUtils.debug("wParam:{}", ByteUtils.byteArray2HexString(Arrays.copyOf(wParam, 32)));
                entity.setInfoFlag(wParam[0]);
                byte[] card_uid = new byte[8];
                System.arraycopy(wParam, 1, card_uid, 0, 8);
                entity.setCardUid(card_uid);
                entity.setDsfid((wParam[9]));
                entity.setAfi((wParam[10]));

                // Masking after the shift stops sign extension. wParam[11]=0x01 and
                // wParam[12]=0x1C give 0x0100+0x1C = 284, and a high byte of 0x80 contributes
                // 0x8000 rather than a negative number.
                totalBlockNum += ((wParam[11] << 8) & 0xff00);
                totalBlockNum += (wParam[12] & 0xff);
                entity.setTotalBlockNum(totalBlockNum);
                int singleBlockSize = 0;
                singleBlockSize += ((wParam[13] << 8) & 0xff00);
                singleBlockSize += (wParam[14] & 0xff);
                entity.setSingleBlockSize(singleBlockSize);
                entity.setIcReference(wParam[15]);
            } else {
                int ret;
                byte[] out = new byte[512];
                // The CardsJni reply lands in a 512-byte buffer, and only its first 20 bytes are
                // logged.
                ret = CardsJni.getInstance().sdkRF15693ReadSystemInfo(out);
                LogUtils.debug("sdkRF15693ReadSystemInfo ret:{}", ret);
                int count = 0;
                // Only a return of exactly 1 counts as success; any other value, or a length of
                // zero or less, gives null.
                if (ret == 1) {
                    // Java evaluates the arguments left to right, so out[0] and out[1] form the
                    // length and count is 2 afterward. The length is checked for positivity only.
                    int len = ByteUtils.byte2int(out[count++], out[count++]);
                    LogUtils.debug("len:{}", len);
                    if (len <= 0) {
                        return null;
                    }
                    LogUtils.debug("data:{}", ByteUtils.byteArray2HexString(Arrays.copyOf(out, 20)));
                } else {
                    return null;
                }
                entity = new Rf15693CardEntity();
                // skip one byte after the length
                count++;
                // After the skip, count is 3: flag at out[3], UID at out[4..11], DSFID out[12],
                // AFI out[13], block count out[14], block size out[15], IC reference out[16].
                entity.setInfoFlag(out[count++]);

                byte[] card_uid = new byte[8];
                System.arraycopy(out, count, card_uid, 0, 8);
                count += 8;
                entity.setCardUid(card_uid);
                entity.setDsfid((out[count++]));
                entity.setAfi((out[count++]));
                // Unlike the legacy path, block count and block size are single bytes, and the
                // entity gets each byte plus one: 0x1B gives 28 blocks and 0x03 gives a 4-byte
                // block. Masking makes 0xFF give 256 instead of 0.
                entity.setTotalBlockNum((out[count++]&0xff)+1);
                entity.setSingleBlockSize((out[count++]&0xff)+1);
                entity.setIcReference(out[count++]);
            }
            return entity;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("getCardInfo error", e);
        }
        return null;
    }

    @Override
    public byte[] getCardSecInfo(byte blockStart, byte blocksNum) {
        try {
            if (!enableNewLogical) {
                // Sends the first block and the block count as two input bytes; the reply length
                // comes back in wplen[0].
                byte[] lParam = new byte[100];
                int[] wplen = new int[10];
                byte[] wParam = new byte[1024];
                wplen[0] = 0;
                int lplen = 2;

                lParam[0] = blockStart;
                lParam[1] = blocksNum;
                int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_GET_SAFETY_INFO, lplen, lParam, wplen, wParam);
                if (ret != RF15693_CMD_EXEC_SUCCESS) {
                    LogUtils.error("nfc_15693_get_card_SecInfo error ret = " + ret);
                    return null;
                }
                LogUtils.debug("return data len:{}", wplen[0]);
                // The returned array is exactly as long as the ioctl reports, so an empty reply
                // gives an empty array rather than null.
                byte[] infoData = new byte[wplen[0]];
                System.arraycopy(wParam, 0, infoData, 0, wplen[0]);
                return infoData;
            } else {
                int ret;
                // Sized to one byte per requested block plus one, so blocksNum 3 gives 4 bytes.
                // Masking treats 0xFF as 255, which gives 256.
                byte[] outData = new byte[(blocksNum&0xff)+1];
                LogUtils.debug("blockStart:{} blocksNum:{}", blockStart&0xff, blocksNum&0xff);
                ret = CardsJni.getInstance().sdkRF15693ReadSafetyInfo((char) (blockStart&0xff), (char) (blocksNum&0xff),outData);
                LogUtils.debug("sdkRF15693ReadSafetyInfo ret:{}", ret);
                if (ret == 1) {
                    LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                    return outData;
                } else {
                    return null;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.debug("getCardSecInfo error", e);
            return null;
        }
    }

    @Override
    public int writeSingleBlock(byte blockSize, byte blockNum, byte[] writeData) {
        try {
            // Both paths require at least 4 bytes; null or shorter data returns -2 before any
            // native call.
            if (writeData == null || writeData.length < 4) {
                LogUtils.error("write_data length error");
                return -2;
            }
            if (enableNewLogical) {
                int ret;
                // The CardsJni path passes the whole array together with blockSize, so more than 4
                // bytes can reach it. Only a return of 1 gives 0.
                ret = CardsJni.getInstance().sdkRF15693Write((char) (blockSize&0xff), (char) (blockNum&0xff),writeData);
                LogUtils.debug("sdkRF15693Write ret:{}", ret);

                if (ret == 1) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                byte[] lParam = new byte[100];
                int[] wplen = new int[10];
                byte[] wParam = new byte[1024];
                int lplen = 2;

                // The legacy path sends blockSize and blockNum as the two parameter bytes and
                // exactly the first 4 data bytes, regardless of blockSize.
                lParam[0] = blockSize;
                lParam[1] = blockNum;
                wplen[0] = 4;
                System.arraycopy(writeData, 0, wParam, 0, 4);
                int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_WRITE_SINGLE_BLOCK, lplen, lParam, wplen, wParam);
                if (ret != RF15693_CMD_EXEC_SUCCESS) {
                    LogUtils.error("write_single_block error,ret = " + ret);
                }
                // Nonzero results were logged above but still go through convertErrorCode, so a
                // success of 0 returns 0.
                return convertErrorCode(ret);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("writeSingleBlock error", e);
            return -1;
        }
    }

    @Override
    public byte[] readSingleBlock(byte blockSize, byte blockNum) {
        try {
            if (enableNewLogical) {
                int ret;
                // The output holds blockSize bytes read as unsigned, so 0x04 gives 4 bytes and
                // 0x80 gives 128; a blockSize of 0 gives an empty array.
                byte[] outData = new byte[blockSize&0xff];
                ret = CardsJni.getInstance().sdkRF15693Read((char) (blockSize&0xff), (char) (blockNum&0xff), outData);
                LogUtils.debug("sdkRF15693Read ret:{}", ret);

                if (ret == 1) {
                    return outData;
                } else {
                    return null;
                }
            } else {
                byte[] lParam = new byte[100];
                int[] wplen = new int[10];
                byte[] wParam = new byte[1024];
                // On success the legacy path returns the first 4 bytes of wParam, whatever
                // blockSize or the reported wplen[0].
                byte[] readData = new byte[4];
                int lplen = 2;

                lParam[0] = blockSize;
                lParam[1] = blockNum;
                int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_READ_SINGLE_BLOCK, lplen, lParam, wplen, wParam);
                if (ret != RF15693_CMD_EXEC_SUCCESS) {
                    LogUtils.error("read_single_block error,ret = " + ret);
                    return null;
                }
                LogUtils.debug("wpLen:{}", wplen[0]);
                System.arraycopy(wParam, 0, readData, 0, 4);
                return readData;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("readSingleBlock error", e);
            return null;
        }
    }

    @Override
    public int writeMultiBlock(byte blockSize, byte blockStart, byte blocksNum, byte[] writeData) {
        try {
            if (enableNewLogical) {
                int ret;
                // All three counts are masked to 0-255 before the char cast, and only a return of
                // 1 counts as success.
                ret = CardsJni.getInstance().sdkRF15693WriteMulti((char)(blockSize&0xff),(char)(blockStart&0xff),(char)(blocksNum&0xff), writeData);
                LogUtils.debug("sdkRF15693WriteMulti ret:{}", ret);

                if (ret == 1) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                byte[] lParam = new byte[100];
                int[] wplen = new int[10];
                byte[] wParam = new byte[1024];
                wplen[0] = 0;
                int lplen = 3;

                lParam[0] = blockSize;
                lParam[1] = blockStart;
                lParam[2] = blocksNum;
                // The whole writeData array goes into wParam with its length in wplen[0]. Null
                // data throws a NullPointerException and data over 1024 bytes throws an
                // IndexOutOfBoundsException; both are caught below and return -1.
                wplen[0] = writeData.length;
                System.arraycopy(writeData, 0, wParam, 0, writeData.length);

                int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_WRITE_MULTI_BLOCK, lplen, lParam, wplen, wParam);
                if (ret != RF15693_CMD_EXEC_SUCCESS) {
                    LogUtils.error("write_multi_block error,ret = " + ret);
                }
                return convertErrorCode(ret);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("writeMultiBlock error", e);
            return -1;
        }
    }

    @Override
    public byte[] readMultiBlock(byte blockSize, byte blockStart, byte blocksNum) {
        try {
            if (enableNewLogical) {
                int ret;
                // The expected size is blockSize times blocksNum as unsigned values, so 4 and 8
                // give 32 bytes; if either is 0 the buffer is empty.
                byte[] outData = new byte[(blockSize&0xff) * (blocksNum&0xff)];
                ret = CardsJni.getInstance().sdkRF15693ReadMulti((char)(blockSize&0xff), (char)(blockStart&0xff), (char)(blocksNum&0xff), outData);
                LogUtils.debug("sdkRF15693ReadMulti ret:{}", ret);

                if (ret == 1) {
                    LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                    return outData;
                } else {
                    return null;
                }
            } else {
                byte[] lParam = new byte[100];
                int[] wplen = new int[10];
                byte[] wParam = new byte[1024];
                wplen[0] = 0;
                int lplen = 3;

                lParam[0] = blockSize;
                lParam[1] = blockStart;
                lParam[2] = blocksNum;
                // Three parameter bytes in order: block size, first block, block count.
                int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_READ_MULTI_BLOCK, lplen, lParam, wplen, wParam);
                if (ret != RF15693_CMD_EXEC_SUCCESS) {
                    LogUtils.error("read_multi_block error,ret = " + ret);
                    return null;
                }
                LogUtils.debug("read data len: {}", wplen[0]);
                // The legacy reply is copied at the length reported in wplen[0], independent of
                // blockSize and blocksNum.
                byte[] readData = new byte[wplen[0]];
                System.arraycopy(wParam, 0, readData, 0, wplen[0]);
                return readData;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("readMultiBlock error", e);
            return null;
        }
    }

    @Override
    public int selectTag() {
        try {
            if (enableNewLogical) {
                int ret;
                // selectTag and the control commands after it share one shape. On the CardsJni
                // path a return of 1 becomes 0 and anything else -1; on the legacy path the ioctl
                // result goes through convertErrorCode.
                ret = CardsJni.getInstance().sdkRF15693Select();
                LogUtils.debug("sdkRF15693Select ret:{}", ret);

                if (ret == 1) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                byte[] lParam = new byte[100];
                int[] wplen = new int[10];
                byte[] wParam = new byte[1024];
                wplen[0] = 0;
                int lplen = 0;
                // No parameter bytes are sent; the command is identified by its opcode alone.
                int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_SELECT_TAG, lplen, lParam, wplen, wParam);
                if (ret != RF15693_CMD_EXEC_SUCCESS) {
                    LogUtils.error("select_tag error,ret = " + ret);
                }
                return convertErrorCode(ret);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("selectTag error", e);
            return -1;
        }
    }

    @Override
    public int keepCalm() {
        try {
            if (enableNewLogical) {
                int ret;
                ret = CardsJni.getInstance().sdkRF15693KeepCalm();
                LogUtils.debug("sdkRF15693KeepCalm ret:{}", ret);

                if (ret == 1) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                byte[] lParam = new byte[100];
                int[] wplen = new int[10];
                byte[] wParam = new byte[1024];
                wplen[0] = 0;
                int lplen = 0;
                // Same empty-parameter ioctl as selectTag, differing only in the opcode.
                int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_KEEP_CALM, lplen, lParam, wplen, wParam);
                if (ret != RF15693_CMD_EXEC_SUCCESS) {
                    LogUtils.error("keep_calm error,ret = " + ret);
                }
                return convertErrorCode(ret);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("keepCalm error", e);
            return -1;
        }
    }

    @Override
    public int resetReady() {
        try {
            if (enableNewLogical) {
                int ret;
                ret = CardsJni.getInstance().sdkRF15693ResetReady();
                LogUtils.debug("sdkRF15693ResetReady ret:{}", ret);

                if (ret == 1) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                byte[] lParam = new byte[100];
                int[] wplen = new int[10];
                byte[] wParam = new byte[1024];
                wplen[0] = 0;
                int lplen = 0;
                // Same empty-parameter ioctl as selectTag, differing only in the opcode.
                int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_RESET_READY, lplen, lParam, wplen, wParam);
                if (ret != RF15693_CMD_EXEC_SUCCESS) {
                    LogUtils.error("reset_ready error,ret = " + ret);
                }
                return convertErrorCode(ret);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("resetReady error", e);
            return -1;
        }
    }

    @Override
    public int lockBlock(byte blockNum) {
        try {
            if (enableNewLogical) {
                int ret;
                // The block number is masked to 0-255 before the char cast, so block 0x80 is sent
                // as 128.
                ret = CardsJni.getInstance().sdkRF15693LockBlock((char)(blockNum&0xff));
                LogUtils.debug("sdkRF15693LockBlock ret:{}", ret);

                if (ret == 1) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                byte[] lParam = new byte[100];
                int[] wplen = new int[10];
                byte[] wParam = new byte[1024];
                wplen[0] = 0;
                int lplen = 1;
                // The block number is the single parameter byte and is passed as the raw byte.
                lParam[0] = blockNum;
                int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_LOCK_BLOCK, lplen, lParam, wplen, wParam);
                if (ret != RF15693_CMD_EXEC_SUCCESS) {
                    LogUtils.error("lock_block error,ret = " + ret);
                }
                return convertErrorCode(ret);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("lockBlock error", e);
            return -1;
        }
    }

    @Override
    public int writeAfi(byte afi) {
        try {
            if (enableNewLogical) {
                int ret;
                // The AFI value is masked to unsigned before conversion to char, as with the block
                // numbers.
                ret = CardsJni.getInstance().sdkRF15693WriteAfi((char)(afi&0xff));
                LogUtils.debug("sdkRF15693WriteAfi ret:{}", ret);

                if (ret == 1) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                byte[] lParam = new byte[100];
                int[] wplen = new int[10];
                byte[] wParam = new byte[1024];
                wplen[0] = 0;
                int lplen = 1;
                // The AFI byte is the only input, so lplen is 1.
                lParam[0] = afi;
                int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_WRITE_AFI, lplen, lParam, wplen, wParam);
                if (ret != RF15693_CMD_EXEC_SUCCESS) {
                    LogUtils.error("write_afi error,ret = " + ret);
                }
                return convertErrorCode(ret);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("writeAfi error", e);
            return -1;
        }
    }

    @Override
    public int lockAfi() {
        try {
            if (enableNewLogical) {
                int ret;
                ret = CardsJni.getInstance().sdkRF15693LockAfi();
                LogUtils.debug("sdkRF15693LockAfi ret:{}", ret);

                if (ret == 1) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                byte[] lParam = new byte[100];
                int[] wplen = new int[10];
                byte[] wParam = new byte[1024];
                wplen[0] = 0;
                int lplen = 0;
                // Unlike writeAfi, no value is sent and lplen stays 0.
                int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_LOCK_AFI, lplen, lParam, wplen, wParam);
                if (ret != RF15693_CMD_EXEC_SUCCESS) {
                    LogUtils.error("lock_afi error,ret = " + ret);
                }
                return convertErrorCode(ret);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("lockAfi error", e);
            return -1;
        }
    }

    @Override
    public int writeDsfid(byte dsfid) {
        try {
            if (enableNewLogical) {
                int ret;
                ret = CardsJni.getInstance().sdkRF15693WriteDsfid((char)(dsfid&0xff));
                LogUtils.debug("sdkRF15693WriteDsfid ret:{}", ret);

                if (ret == 1) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                byte[] lParam = new byte[100];
                int[] wplen = new int[10];
                byte[] wParam = new byte[1024];
                wplen[0] = 0;
                int lplen = 1;
                // The DSFID byte is the only input, so lplen is 1.
                lParam[0] = dsfid;
                int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_WRITE_DSFID, lplen, lParam, wplen, wParam);
                if (ret != RF15693_CMD_EXEC_SUCCESS) {
                    LogUtils.error("write_dsfid error,ret = " + ret);
                }
                return convertErrorCode(ret);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("writeDsfid error", e);
            return -1;
        }
    }


    @Override
    public int lockDsfid() {
        try {
            if (enableNewLogical) {
                int ret;
                ret = CardsJni.getInstance().sdkRF15693LockDsfid();
                LogUtils.debug("sdkRF15693LockDsfid ret:{}", ret);

                if (ret == 1) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                byte[] lParam = new byte[100];
                int[] wplen = new int[10];
                byte[] wParam = new byte[1024];
                wplen[0] = 0;
                int lplen = 0;
                // No input bytes are sent; only the opcode distinguishes this command from
                // lockAfi.
                int ret = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_15693_LOCK_DSFID, lplen, lParam, wplen, wParam);
                if (ret != RF15693_CMD_EXEC_SUCCESS) {
                    LogUtils.error("lock_dsfid error,ret = " + ret);
                }
                return convertErrorCode(ret);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("lockDsfid error", e);
            return -1;
        }
    }
    /**
     * Maps legacy ioctl results to the int methods' return codes: 0 stays 0, -7 becomes -4, -6
     * becomes -2, and any other value, including positive codes, becomes -1. For example, an ioctl
     * result of 0x12 yields -1.
     */
    private int convertErrorCode(int result) {
        if (result == RF15693_CMD_EXEC_SUCCESS) {
            return 0;
        } else if (result == -7) {
            return -4;
        } else if (result == -6) {
            return -2;
        } else {
            return -1;
        }
    }
}
