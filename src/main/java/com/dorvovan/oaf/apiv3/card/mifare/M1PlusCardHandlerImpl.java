package com.dorvovan.oaf.apiv3.card.mifare;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.dorvovan.libcards.CardsJni;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;

/**
 * DESCRIPTION  : operate m1 plus card
 */
@SuppressWarnings("unused")
public class M1PlusCardHandlerImpl implements M1PlusCardHandler {

    /**
     * @param context context
     */
    public M1PlusCardHandlerImpl(Context context) {
    }

    /***
     * active m1 card
     * @return return false if card error
     */
    @Override
    public boolean active() {
        try {
            // active goes through Ddi, so success here is 0, while the CardsJni calls below report
            // success as 1.
            int ret = Ddi.ddi_rf_activate();
            LogUtils.debug("activate return:{}", ret);
            return ret == 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            // The error itself is not logged, and any exception or native link error just yields
            // false.
            LogUtils.debug("active ");
            LogUtils.debug("active fail");
            return false;
        }
    }

    /**
     * mifare plus init
     * @param protectStatus  protection mode, 3 or 4
     * @return
     * 0 -success
     * -1 -fail
     * -2 -invalid parameter
     */
    @Override
    public int MPInit(int protectStatus) {
        // Only protection modes 3 and 4 are accepted. Anything else returns -2 without touching
        // the card.
        if (protectStatus != 3 && protectStatus != 4) {
            return -2;
        }
        // Unlike active, the CardsJni methods catch nothing, so a missing native library throws to
        // the caller. Native 1 maps to 0, and every other value maps to -1.
        int ret = CardsJni.getInstance().sdkRFMFPInit(protectStatus);
        LogUtils.debug("sdkRFMFPInit ret:{}", ret);
        return ret == 1 ? 0 : -1;
    }

    /**
     * mifare plus read version
     * @return byte[] if null-fail,otherwise success
     */
    @Override
    public byte[] MPGetVersion() {
        // The native call fills the 128-byte buffer and reports the length in dstlen[0], and
        // copyOf trims to it, so 28 gives a 28-byte array. A length above 128 would pad with
        // zeros. Only the first dstlen slot is read.
        byte[] dst = new byte[128];
        int[] dstlen = new int[2];
        int ret = CardsJni.getInstance().sdkRFMFPGetVersion(dst, dstlen);
        LogUtils.debug("sdkRFMFPGetVersion ret:{}  dstLen:{}", ret, dstlen[0]);
        return (ret == 1) ? Arrays.copyOf(dst, dstlen[0]) : null;

    }

    /**
     * mifare read originality signature
     * @return byte[] if null-fail,otherwise success
     */
    @Override
    public byte[] MPGetOriginalitySig() {
        byte[] dst = new byte[128];
        int[] dstlen = new int[2];
        // Same buffer and trimming rule as MPGetVersion.
        int ret = CardsJni.getInstance().sdkRFMFPGetOriginalitySig(dst, dstlen);
        LogUtils.debug("sdkRFMFPGetOriginalitySig ret:{}  dstLen:{}", ret, dstlen[0]);
        return (ret == 1) ? Arrays.copyOf(dst, dstlen[0]) : null;
    }

    /**
     * mifare plus first verify
     * @param keyBN key address
     * @param authKey authority key
     * @param smMode verify mode, 0 or 1
     * @return
     * 0 -success
     * -1 -fail
     * -2 -invalid parameter
     */
    @Override
    public int MPAuthFirst(short keyBN, byte[] authKey, int smMode) {
        // authKey is only null-checked, and its length is not checked here.
        if (authKey == null ||
                (smMode != 0 && smMode != 1)) {
            return -2;
        }
        // smMode is narrowed to char for the JNI signature. The check above keeps it at 0 or 1, so
        // nothing is lost.
        int ret = CardsJni.getInstance().sdkRFMFPAuthFirst(keyBN, authKey, (char) smMode);
        LogUtils.debug("sdkRFMFPAuthFirst ret:{}", ret);
        return (ret == 1) ? 0 : -1;
    }

    /**
     * mifare plus second verify
     * @param keyBN key address
     * @param authKey authority key
     * @return
     * 0 -success
     * -1 -fail
     * -2 -invalid parameter
     */
    @Override
    public int MPAuthNonFirst(short keyBN, byte[] authKey) {
        if (authKey == null) {
            return -2;
        }
        int ret = CardsJni.getInstance().sdkRFMFPAuthNonFirst(keyBN, authKey);
        LogUtils.debug("sdkRFMFPAuthNonFirst ret:{}", ret);
        return (ret == 1) ? 0 : -1;

    }

    /**
     * mifare reset authority
     * @return
     * 0 -success
     * -1 -fail
     */
    @Override
    public int MPResetAuth() {
        int ret = CardsJni.getInstance().sdkRFMFPResetAuth();
        LogUtils.debug("MPResetAuth ret:{}", ret);
        return (ret == 1) ? 0 : -1;
    }

    /**
     * mifare write personalization data
     * @param keyBN key address
     * @param data personalization data
     * @return
     * 0 -success
     * -1 -fail
     * -2 -invalid parameter
     */
    @Override
    public int MPWritePersonal(short keyBN, byte[] data) {
        if (data == null) {
            return -2;
        }
        // data.length is passed explicitly, and an empty array passes the null check.
        int ret = CardsJni.getInstance().sdkRFMFPWritePerso(keyBN, data, data.length);
        LogUtils.debug("MPWritePersonal ret:{}", ret);
        return (ret == 1) ? 0 : -1;
    }

    /**
     * mifare commit personalization
     * @param securityLevel security level, 1 or 3
     *
     * @return
     * 0 -success
     * -1 -fail
     * -2 -invalid parameter
     */
    @Override
    public int MPCommitPersonal(int securityLevel) {

        // Only security levels 1 and 3 are accepted.
        if (!(securityLevel == 1 ||
                securityLevel == 3)) {
            return -2;
        }

        int ret = CardsJni.getInstance().sdkRFMFPCommitPerso((char) securityLevel);
        LogUtils.debug("MPCommitPersonal ret:{}", ret);
        return (ret == 1) ? 0 : -1;
    }

    /**
     * 读数据
     * @param BNr 块地址
     * @param blockNum 读块数量
     * @param cmdNoMac 0 or 1
     * @param plain 0 or 1
     * @param respMac 0 or 1
     * @return byte null-fail， other-success
     */
    @Override
    public byte[] MPRead(short BNr, int blockNum, int cmdNoMac, int plain, int respMac) {
        // blockNum 0 is refused, and every flag must be 0 or 1. Errors here return null rather
        // than -2.
        if (blockNum == 0 ||
                (cmdNoMac != 0 && cmdNoMac != 1) ||
                (plain != 0 && plain != 1) ||
                (respMac != 0 && respMac != 1)) {
            LogUtils.debug("Parameters error");
            return null;
        }

        // Each block is 16 bytes, so blockNum 3 allocates 48. The whole buffer is returned on
        // success, without a length from the native side.
        byte[] pData = new byte[blockNum * 16];
        int ret = CardsJni.getInstance().sdkRFMFPRead(BNr, (char) blockNum, (char) cmdNoMac, (char) plain, (char) respMac, pData, pData.length);
        LogUtils.debug("sdkRFMFPRead ret:{}", ret);
        return (ret == 1) ? pData : null;
    }

    /**
     * 写数据
     * @param BNr 块地址
     * @param blockNum 写块数量
     * @param plain 0 or 1
     * @param respMac 0 or 1
     * @param pData Data
     * @return returnDate  0 success，-1 fail, -2 invalid parameter
     */
    @Override
    public int MPWrite(short BNr, int blockNum, int plain, int respMac, byte[] pData) {
        // pData's length is not checked against blockNum * 16 and is passed as is.
        if (blockNum == 0 || pData == null ||
                (plain != 0 && plain != 1) ||
                (respMac != 0 && respMac != 1)) {
            LogUtils.debug("Parameters error");
            return -2;
        }

        int ret = CardsJni.getInstance().sdkRFMFPWrite(BNr, (char) blockNum, (char) plain, (char) respMac, pData, pData.length);
        LogUtils.debug("sdkRFMFPWrite ret:{}", ret);
        return (ret == 1) ? 0 : -1;
    }

    /**
     * increment value
     * @param BNr block address
     * @param value  Increased value
     * @param transfer 0 or 1
     * @param respMac 0 or 1
     *@return returnDate  0 success，-1 fail, -2 invalid parameter
     */
    @Override
    public int MPIncValue(short BNr, int value, int transfer, int respMac) {
        // Only the two flags are validated, and value goes to the card without a range check.
        if ((transfer != 0 && transfer != 1)
                || (respMac != 0 && respMac != 1)) {
            return -2;
        }
        int ret = CardsJni.getInstance().sdkRFMFPIncValue(BNr, value, (char) transfer, (char) respMac);
        LogUtils.debug("sdkRFMFPIncValue ret:{}", ret);
        return (ret == 1) ? 0 : -1;
    }

    /**
     * decrement value
     * @param  BNr block address
     * @param  value  deduction
     * @param  transfer 0 or 1
     * @param  respMac 0 or 1
     *@return returnDate  0 success，-1 fail, -2 invalid parameter
     */
    @Override
    public int MPDecValue(short BNr, int value, int transfer, int respMac) {
        // Same checks as MPIncValue, with value as the amount subtracted.
        if ((transfer != 0 && transfer != 1)
                || (respMac != 0 && respMac != 1)) {
            return -2;
        }
        int ret = CardsJni.getInstance().sdkRFMFPDecValue(BNr, value, (char) transfer, (char) respMac);
        LogUtils.debug("sdkRFMFPDecValue ret:{}", ret);
        return (ret == 1) ? 0 : -1;
    }

    /**
     * Transaction commit
     * @param BNr  block address
     * @param respMac 0 or 1
     * @return returnDate  0 success，-1 fail, -2 invalid parameter
     *
     */
    @Override
    public int MPTransfer(short BNr, int respMac) {
        if (respMac != 0 && respMac != 1) {
            return -2;
        }
        int ret = CardsJni.getInstance().sdkRFMFPTransfer(BNr, (char) respMac);
        LogUtils.debug("MPTransfer ret:{}", ret);
        return (ret == 1) ? 0 : -1;
    }

    /**
     * write value（to wallet data block）
     * @param BNr block address
     * @param value value
     * @return returnDate  0 success，-1 fail
     */
    @Override
    public int MPWriteValue(short BNr, int value) {
        int ret = CardsJni.getInstance().sdkRFMFPWriteValue(BNr, value);
        LogUtils.debug("sdkRFMFPWriteValue ret:{}", ret);
        return (ret == 1) ? 0 : -1;
    }

    /**
     * read value（from wallet data block）
     * @param BNr   block address
     * @return
     * the value on success, otherwise -1
     */
    @Override
    public int MPReadValue(short BNr) {
        // Only the first of the two slots is read.
        int[] Values = new int[2];
        int ret = CardsJni.getInstance().sdkRFMFPReadValue(BNr, Values);
        LogUtils.debug("sdkRFMFPWriteValue ret:{}", ret);
        return (ret == 1) ? Values[0] : -1;
    }

    /**
     * @param pIid card uid
     * @param pRndq terminal random number
     * @param lenCap plaintext data length
     * @param pOut Cryptograms
     * @param VCMACKey MAC key
     * @param VCEncKey Encrypt key
     * @return 0 success，-1 fail
     */
    @Override
    public int MPVcSupportLast(byte[] pIid, byte[] pRndq, char lenCap, byte[] pOut, byte[] VCMACKey, byte[] VCEncKey) {
        // No argument is checked, so nulls and lengths go straight to the native call.
        int ret = CardsJni.getInstance().sdkRFMFPVcSupportLast(pIid, pRndq, lenCap, pOut, VCMACKey, VCEncKey);
        LogUtils.debug("sdkRFMFPVcSupportLast ret:{}", ret);
        return (ret == 1) ? 0 : -1;
    }

    /**
     * @function deselect card
     */
    @Override
    public int MPDeselect(){
        int ret = CardsJni.getInstance().sdkRFMFPDeselect();
        LogUtils.debug("sdkRFMFPDeselect ret:{}", ret);
        return (ret == 1) ? 0 : -1;
    }
}
