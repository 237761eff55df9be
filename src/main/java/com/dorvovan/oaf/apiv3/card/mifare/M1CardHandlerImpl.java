/*
 * Performs contactless card operations through the Ddi RF ioctl driver: reading the card UID,
 * authenticating a block with a key, reading and writing raw 16-byte blocks or integer values, and
 * incrementing, decrementing or copying a value block. Each method checks its entity, makes one
 * driver call and translates the driver's return code into this class's own codes. Callers see the
 * raw driver status only for 8, which the block methods pass through. readUid returns the UID as a
 * hex string, the same form authority decodes from AuthEntity.uid. Errors from the native calls
 * are caught and turned into error codes, so a missing driver library never throws to the caller.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

import android.content.Context;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrMfAuth;

import java.util.Arrays;

public class M1CardHandlerImpl implements M1CardHandler {

    private Context mContext = null;

    private final String TAG = "M1CardHandlerService";

    public M1CardHandlerImpl(Context context) {
        mContext = context;
    }

    /**
     * read uid of the card
     * @return return serial no, return null if read card error
     */
    @Override
    public String readUid() {
        try {
            byte[] uidBuffer = new byte[64];
            // The driver fills a 64-byte buffer, and a nonzero return means no UID was read, so
            // null is returned.
            int ret = Ddi.ddi_rf_ioctl_Uid(uidBuffer);
            if (0 == ret) {
                // first byte holds the uid length
                int len = uidBuffer[0];
                // This skips the length byte: with a length of 4, indices 1 to 4 are kept and the
                // result is 8 hex characters.
                uidBuffer = Arrays.copyOfRange(uidBuffer, 1, 1 + len);
                return ByteUtils.byteArray2HexString(uidBuffer);
            } else {
                return null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Authority on the card
     * @param entity authentication param entity
     */
    @Override
    public int authority(AuthEntity entity) {
        // -2 is the invalid-parameter code used throughout this class, and a null entity is
        // rejected before any driver call.
        if (null == entity) {
            return -2;
        }
        try {
            M1KeyTypeEnum keyType = entity.keyType;
            String m1SN = entity.uid;
            int blkNo = entity.blkNo;
            // Block numbers above 255 are rejected because the number is narrowed to a single byte
            // for the driver.
            byte[] pwd = entity.pwd;
            //检查参数
            if (blkNo > 0xFF
                    || null == keyType
                    || TextUtils.isEmpty(m1SN)
                    || null == pwd) {
                return -2;
            }
            LogUtils.debug("keyType:" + keyType + "\n" +
                    "serialNo:" + m1SN + "\n" +
                    "blkNo:" + blkNo);
            StrMfAuth mfauth = new StrMfAuth();
            // Key type A selects auth mode byte 96, and any other key type selects 97.
            if (keyType == M1KeyTypeEnum.KEYTYPE_A) {
                mfauth.setAuthmode((byte) 96);
            } else {
                mfauth.setAuthmode((byte) 97);
            }
            mfauth.setBlock((byte) blkNo);
            mfauth.setKey(pwd);
            // The UID string must be hex, as produced by readUid, since it is converted back to
            // bytes for the driver.
            mfauth.setUid(ByteUtils.hexString2ByteArray(m1SN));

            int ret2 = Ddi.ddi_rf_ioctl_Mf_Auth(mfauth);
            LogUtils.debug("ddi_rf_ioctl_Mf_Auth return:{}", ret2);
            // Driver -7 becomes -4 and -6 becomes -2, and every other failure becomes -10301. The
            // same -10301 is returned when a native call throws, so authentication failures use a
            // different code from the block operations, which use -1.
            if (0 == ret2) {
                return 0;
            } else if (-7 == ret2) {
                return -4;
            } else if (-6 == ret2) {
                return -2;
            } else {
                return -10301;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -10301;
        }
    }

    /**
     * read block on the card
     * @param entity read block param entity
     */
    @Override
    public int readBlock(BlockEntity entity) {
        if (null == entity) {
            return -2;
        }
        try {
            int blkNo = entity.blkNo;
            // This is the output buffer for one 16-byte block, filled by the driver.
            byte[] blkValue = new byte[16];
            if (blkNo > 0xFF) {
                return -2;
            }

            // The block number is narrowed to a byte, so 200 is passed as the byte 0xC8.
            int ret = Ddi.ddi_rf_ioctl_readRaw((byte) blkNo, blkValue);
            LogUtils.debug("ddi_rf_ioctl_readRaw return:{}", ret);
            if (ret == 0) {
                LogUtils.debug("blkValue:{}", ByteUtils.byteArray2HexStringWithSpace(blkValue));
                // Entity data is set only on success, so after a failure the entity keeps whatever
                // it held before.
                entity.setBlkData(blkValue);
                return 0;
            } else if (-7 == ret) {
                return -4;
            } else if (-6 == ret) {
                return -2;
            } else if (ret == 8) {
                return ret;
            } else {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * read block value on the card
     * @param entity  read block param entity
     */
    @Override
    public int readBlockValue(BlockEntity entity) {
        if (null == entity) {
            return -2;
        }
        try {
            int blkNo = entity.blkNo;
            if (blkNo > 0xFF) {
                return -2;
            }

            // This one-element array is an out-parameter through which the driver returns the
            // block's integer value.
            int[] value = new int[1];
            int ret = Ddi.ddi_rf_ioctl_readValue((byte) blkNo, value);
            LogUtils.debug("ddi_rf_ioctl_readValue return:{}", ret);
            if (ret == 0) {
                LogUtils.debug("blkValue:{}", value[0]);
                entity.setBlkValue(value[0]);
                return 0;
            } else if (-7 == ret) {
                return -4;
            } else if (-6 == ret) {
                return -2;
            } else if (ret == 8) {
                return ret;
            } else {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * write block on the card
     * @param entity write block param entity
     */
    @Override
    public int writeBlock(BlockEntity entity) {
        if (null == entity) {
            return -2;
        }
        try {
            int blkNo = entity.blkNo;
            byte[] blkData = entity.getBlkData();
            // Null or empty data is rejected before the driver call, and any other length is left
            // to the driver.
            if (blkNo > 0xFF || null == blkData || blkData.length <= 0) {
                return -2;
            }

            int ret = Ddi.ddi_rf_ioctl_writeRaw((byte) blkNo, blkData);
            LogUtils.debug("ddi_rf_ioctl_writeRaw return:{}", ret);
            if (ret == 0) {
                return 0;
            } else if (-7 == ret) {
                return -4;
            } else if (-6 == ret) {
                return -2;
            } else if (ret == 8) {
                return ret;
            } else {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * write block value on the card
     * @param entity write block param entity
     */
    @Override
    public int writeBlockValue(BlockEntity entity) {
        if (null == entity) {
            return -2;
        }
        try {
            int blkNo = entity.blkNo;
            if (blkNo > 0xFF) {
                return -2;
            }

            // The value written comes from getBlkValue, and no range check is applied to it.
            int ret = Ddi.ddi_rf_ioctl_writeValue((byte) blkNo, entity.getBlkValue());
            LogUtils.debug("ddi_rf_ioctl_writeValue return:{}", ret);
            if (ret == 0) {
                return 0;
            } else if (-7 == ret) {
                return -4;
            } else if (-6 == ret) {
                return -2;
            } else if (ret == 8) {
                return ret;
            } else {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * operate block value on the card
     * @param entity operate block param entity
     */
    @Override
    public int operateBlock(BlockEntity entity) {
        if (null == entity) {
            return -2;
        }
        try {
            int blkNo = entity.blkNo;
            // desBlkNo is validated even for increment and decrement, where it is not used, so an
            // out-of-range destination rejects those operations too.
            int updBlkNo = entity.desBlkNo;
            M1CardOperTypeEnum operType = entity.operType;
            if (blkNo > 0xFF
                    || updBlkNo > 0xFF
                    || null == operType) {
                return -2;
            }

            int ret;
            // INCREMENT and DECREMENT pass the entity's value together with the block. Any other
            // operation type calls the backup function, which copies from blkNo to desBlkNo.
            if (operType == M1CardOperTypeEnum.INCREMENT) {
                ret = Ddi.ddi_rf_ioctl_incValue((byte) blkNo, entity.getBlkValue());
                LogUtils.debug("ddi_rf_ioctl_incValue return:{}", ret);
            } else if (operType == M1CardOperTypeEnum.DECREMENT) {
                ret = Ddi.ddi_rf_ioctl_decValue((byte) blkNo, entity.getBlkValue());
                LogUtils.debug("ddi_rf_ioctl_decValue return:{}", ret);
            } else {
                ret = Ddi.ddi_rf_ioctl_baclupValue((byte) blkNo, (byte) updBlkNo);
                LogUtils.debug("ddi_rf_ioctl_baclupValue return:{}", ret);
            }
            if (ret == 0) {
                return 0;
            } else if (-7 == ret) {
                return -4;
            } else if (-6 == ret) {
                return -2;
            } else if (ret == 8) {
                return ret;
            } else {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }
}
