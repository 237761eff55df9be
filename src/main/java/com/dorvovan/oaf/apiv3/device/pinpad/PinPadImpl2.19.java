package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.libtr34.Tr34Process;
import com.obmelio.ddiinterface.Ddi;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;

class PinPadImpl2 implements PinPad {
    interface OnInputPinListener {
        void onInputResult(int result);
        void onSendKey(byte key);
    }

    @Override
    public byte[] tr34RemoteKeyLoadRequest(int randomLen) {
        LogUtils.debug("tr34RemoteKeyLoadRequest----randomLen:{}", randomLen);
        // The random length must be 0-127. Anything outside that range returns null without
        // calling Tr34Process.
        if (randomLen < 0 || randomLen > 127) {
            return null;
        }
        return Tr34Process.tr34KeyToken2PassRequest(randomLen);
    }

    @Override
    public byte[] tr34RemoteKeyLoadResponse(int[] keyIdxArray, byte[] inData) {
        LogUtils.debug("tr34RemoteKeyLoadResponse----keyIdxArray:{}", Arrays.toString(keyIdxArray));
        // Null or empty inputs return null before any TR-34 processing.
        if (keyIdxArray == null || keyIdxArray.length <= 0 || inData == null || inData.length <= 0) {
            return null;
        }
        return Tr34Process.tr34KeyToken2PassResponse(keyIdxArray, inData);
    }

    @Override
    public int getBlindPinPadCapability() {

        // Stays -1 if the native call throws, including an Error such as a missing library.
        int ret = -1;
        try {
            ret = Ddi.ddi_sys_pin_blind_support();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        LogUtils.debug("getBlindPinPadCapability----ret:{}", ret);
        return ret;
    }

    @Override
    public boolean isP2PEMode() {

        int isP2PE = -1;
        try {
            isP2PE = Ddi.ddi_sys_get_sred_state();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        LogUtils.debug("isP2PEMode isP2PE :{}", isP2PE);
        // Only a state of 0 means P2PE mode. Any other value or a failed call reads as false.
        return isP2PE == 0 ? true : false;
    }

    @Override
    public boolean isP2PEAppInWhitelist() {
        int iswhitelist = -1;
        try {
            iswhitelist = Ddi.ddi_sys_check_app_sred_whitelist();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        LogUtils.debug("isP2PEAppInWhitelist iswhitelist :{}", iswhitelist);
        // Only 0 means whitelisted. A failed native call reads as false.
        return iswhitelist == 0 ? true : false;
    }

    public RSAPublicKey parseRSAPublicKey(byte[] asn1KeyData)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Expects DER SubjectPublicKeyInfo bytes. Other encodings throw InvalidKeySpecException.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(asn1KeyData);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return (RSAPublicKey) keyFactory.generatePublic(keySpec);
    }

    @Override
    public byte[] getTransportKey(int transportKeyIndex, TransportKeyTypeEnum transportKeyTypeEnum,
                                  String rsaPublicKey, TransportKeyEncryptionPaddingModeEnum paddingModeEnum, byte[] kcv) {

        // Returns null on any bad argument, device failure or missing cipher tag.
        // transportKeyIndex must be 0-9, and rsaPublicKey is a hex string.
        if (kcv == null || rsaPublicKey == null || rsaPublicKey.length()<=0 ||
                transportKeyIndex < 0 || transportKeyIndex > 9 || transportKeyTypeEnum == null || paddingModeEnum == null) {
            LogUtils.debug("getTransportKey parameter error");
            return null;
        }
        int MODE = 0;
        try {
            int[] len = new int[1];
            int[] devHandle = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return null;
            }
            // The hex must decode to DER X.509 SubjectPublicKeyInfo, or an exception is thrown,
            // caught below, and null is returned.
            RSAPublicKey rsaPublicKeyStruct = parseRSAPublicKey(ByteUtils.hexString2ByteArray(rsaPublicKey));
            if (rsaPublicKeyStruct == null) {
                LogUtils.debug("===============getTransportKey public key format error===========");
                return null;
            }

            // The byte length comes from the hex digits of the modulus. For a 2048-bit modulus
            // that is 512 digits, so 256 bytes, and blockLen is 0x01 0x00.
            String rsaPublicModulus = rsaPublicKeyStruct.getModulus().toString(16);
            int rsaPublicLen = (rsaPublicModulus.getBytes().length) / 2;
            byte[] blockLen = ByteUtils.short2ByteArrayHigh((short) rsaPublicLen);

            LogUtils.debug("getTransportKey rsaPublicLen:{}", rsaPublicLen);
            LogUtils.debug("getTransportKey blockLen:{}", ByteUtils.byteArray2HexString(blockLen));
            LogUtils.debug("getTransportKey rsaPublicModulus:{}", rsaPublicModulus);

            // send data
            byte[] tmpResult = new byte[512];
            byte[] data = new byte[1024];
            int i = 0;
            data[i++] = 0x01;
            data[i++] = blockLen[0];
            data[i++] = blockLen[1];
            System.arraycopy(ByteUtils.hexString2ByteArray(rsaPublicModulus), 0, data, i, rsaPublicLen);
            i += rsaPublicLen;
            data[i++] = 0x02;
            data[i++] = 0x00;
            data[i++] = 0x01;
            data[i++] = (byte)transportKeyIndex;
            data[i++] = 0x03;
            data[i++] = 0x00;
            data[i++] = 0x01;
            // Each field is tag, two-byte big-endian length, value. The enum ordinals go to the
            // device as-is, so reordering the constants of TransportKeyTypeEnum or
            // TransportKeyEncryptionPaddingModeEnum changes the command.
            data[i++] = (byte)transportKeyTypeEnum.ordinal();
            data[i++] = 0x06;
            data[i++] = 0x00;
            data[i++] = 0x01;
            data[i++] = (byte)paddingModeEnum.ordinal();

            LogUtils.debug("getTransportKey Len:{} data:{}", i, ByteUtils.byteArray2HexString(Arrays.copyOf(data, i)));

            // Command 0x22 with sub-command 1 requests the transport key. Only devHandle[0] is
            // passed on.
            ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 0x22, 1, i, data, len, tmpResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
            LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
            LogUtils.debug("ddi_pinpad_deal_cmd len:{}", len[0]);

            // The device is closed before the reply is parsed, whatever the command returned.
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(MODE, devHandle));
            if (ret == 0) {
                // Replies shorter than 6 bytes are treated as no result, and null is returned.
                if (len[0] >= 6) {
                    byte[] outData = Arrays.copyOfRange(tmpResult, 0, len[0]);
                    LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                    Map<Byte, String> tlvData = PinPadUtils.parseDealCmdTlvData(outData);
                    if(tlvData.size() > 0){
                        String tmp = tlvData.get((byte)0x05);
                        if(tmp != null){
                            // The KCV is written into the caller's array. Only min(kcv.length,
                            // reply length) bytes are copied, and any remaining caller bytes keep
                            // their old values.
                            byte[] bKcv = ByteUtils.hexString2ByteArray(tmp);

                            int kcvLen = 0;
                            if(kcv.length > bKcv.length ) {
                                kcvLen = bKcv.length;
                            } else {
                                kcvLen = kcv.length;
                            }
                            System.arraycopy(bKcv, 0, kcv, 0, kcvLen);
                            LogUtils.debug("getTransportKey kcvLen:{}", kcvLen);
                            LogUtils.debug("getTransportKey bKcv:{}", ByteUtils.byteArray2HexString(kcv));
                        }
                        // Tag 0x04 carries the encrypted transport key. Without it the method
                        // returns null even when a KCV was copied.
                        tmp = tlvData.get((byte)0x04);
                        if(tmp != null){
                            LogUtils.debug("getTransportKey tmp 0x04:{}", tmp);
                            byte[] cipher = ByteUtils.hexString2ByteArray(tmp);
                            LogUtils.debug("getTransportKey cipher:{}", ByteUtils.byteArray2HexString(cipher));
                            return cipher;
                        }
                    }
                }
            }
            return null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int dukptKeyInjectByTransportKey(int transportKeyIndex, int dukptKeyIndex,
                                            DukptAESGenerateKeyTypeEnum generateKeyType, DukptKeyTypeEnum keyType,
                                            CipherTypeEnum cipherType, byte[] encryptedKey, byte[] ksn,
                                            byte[] kcvIPEK) {

        // Returns -2 for bad arguments, -1 if the device cannot be opened or a call throws, the
        // device status on command failure, and 0 on success. The transport key index is 0-9 and
        // the DUKPT index is 0-19.
        if (keyType == null || encryptedKey == null || generateKeyType == null ||
                encryptedKey.length <= 0 || generateKeyType == null || transportKeyIndex < 0 ||
                transportKeyIndex > 9 || dukptKeyIndex < 0 || dukptKeyIndex > 19 || cipherType == null ||
                kcvIPEK == null) {
            return -2;
        }
        int MODE = 0;
        try {
            int[] len = new int[1];
            int[] devHandle = new int[10];// output
            int ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return -1;
            }

            // send data
            byte[] data = new byte[512];
            byte[] tmpResult = new byte[128];
            int i = 0;
            data[i++] = 0x01;
            data[i++] = 0x00;
            data[i++] = 0x01;
            // Indexes 0-19 are split into a bank (tag 0x01) and a slot 0-9 (tag 0x02). For
            // example, 13 gives bank 1, slot 3.
            if (dukptKeyIndex < 10) {
                data[i++] = 0x00;
            }else{
                data[i++] = 0x01;
            }
            data[i++] = 0x02;
            data[i++] = 0x00;
            data[i++] = 0x01;
            if (dukptKeyIndex < 10) {
                // DUKPT index
                data[i++] = (byte)dukptKeyIndex;
            }else{
                // DUKPT index
                data[i++] = (byte)(dukptKeyIndex-10);
            }
            data[i++] = 0x03;
            data[i++] = 0x00;
            data[i++] = 0x01;
            data[i++] = (byte)generateKeyType.ordinal();

            data[i++] = 0x04;
            data[i++] = 0x00;
            data[i++] = 0x01;
            // IPEK is sent as 1, and every other key type as 2.
            if(keyType == DukptKeyTypeEnum.IPEK){
                data[i++] = 0x01;
            }else{
                data[i++] = 0x02;
            }
            // The KSN field is sent only for a KSN of at least 10 bytes. Otherwise tag 0x05 is
            // left out entirely.
            if(ksn != null && ksn.length >= 10) {
                data[i++] = 0x05;
                byte[] ksnLen = ByteUtils.short2ByteArrayHigh((short)ksn.length);
                data[i++] = ksnLen[0];
                data[i++] = ksnLen[1];
                System.arraycopy(ksn, 0,  data, i, ksn.length);
                i += ksn.length;
            }

            byte[] blockLen = ByteUtils.short2ByteArrayHigh((short)encryptedKey.length);
            LogUtils.debug("getTransportKey rsaPublicLen:{}", encryptedKey.length);
            LogUtils.debug("getTransportKey blockLen:{}", ByteUtils.byteArray2HexString(blockLen));

            data[i++] = 0x06;
            data[i++] = blockLen[0];
            data[i++] = blockLen[1];
            System.arraycopy(encryptedKey, 0, data, i, encryptedKey.length);
            i += encryptedKey.length;

            data[i++] = 0x07;
            data[i++] = 0x00;
            data[i++] = 0x01;
            // The cipherType ordinal goes to the device as-is, so its constant order must not
            // change.
            data[i++] = (byte)cipherType.ordinal();

            data[i++] = 0x08;
            data[i++] = 0x00;
            data[i++] = 0x01;
            data[i++] = (byte)transportKeyIndex;

            LogUtils.debug("dukptKeyInjectByTransportKey Len:{} data:{}", i, ByteUtils.byteArray2HexString(Arrays.copyOf(data, i)));

            // Sub-command 2 of command 0x22 injects the DUKPT key.
            ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 0x22, 2, i, data, len, tmpResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);

            LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(MODE, devHandle));
            if (ret == 0) {
                if (len[0] >= 6) {
                    byte[] outData = Arrays.copyOfRange(tmpResult, 0, len[0]);
                    LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                    Map<Byte, String> tlvData = PinPadUtils.parseDealCmdTlvData(outData);
                    if(tlvData.size() > 0){
                        String tmp = tlvData.get((byte)0x09);
                        if(tmp != null){
                            byte[] bKcv = ByteUtils.hexString2ByteArray(tmp);

                            int kcvLen = 0;
                            if(kcvIPEK.length > bKcv.length ) {
                                kcvLen = bKcv.length;
                            } else {
                                kcvLen = kcvIPEK.length;
                            }
                            System.arraycopy(bKcv, 0, kcvIPEK, 0, kcvLen);
                            LogUtils.debug("getTransportKey bKcv:{}", ByteUtils.byteArray2HexString(kcvIPEK));
                        }
                    }
                }
            } else {
                // A non-zero device status is passed back unchanged. A missing KCV tag still
                // counts as success (0).
                return ret;
            }
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public byte[] readDeviceCert(int certIndex, int certType) {
        try {
            if (certIndex < 0 || certType < 0) {
                LogUtils.debug("readDeviceCert Param_In_Invalid");
                return null;
            }

            // The certificate is read into a 4 KB buffer and returned trimmed to the reported
            // length. Failure or a zero length gives null.
            byte[] data = new byte[4*1024];
            int[] dataLen = new int[1];
            int rlt = Ddi.ddi_get_rki_cert(certIndex,certType,dataLen,data);
            LogUtils.debug("ddi_get_rki_cert rlt:{}", rlt);
            LogUtils.debug("ddi_get_rki_cert dataLen[0]:{}", dataLen[0]);
            if(rlt == 0 && dataLen[0] > 0){
                byte[] certData = new byte[dataLen[0]];
                System.arraycopy(data, 0, certData, 0, dataLen[0]);
                return certData;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

@Override
public int saveDeviceCert(int certIndex, int certType, int data_len,byte[] data) {
    try {
        // data_len must be 1 to data.length. Invalid arguments give -2, and any device failure or
        // exception gives -1.
        if (certIndex < 0 || certType < 0|| data_len <= 0 || data == null || data.length <= 0 || data_len > data.length) {
            return -2;
        }

        int rlt = Ddi.ddi_save_rki_cert(certIndex,certType,data_len,data);
        LogUtils.debug("ddi_save_rki_cert rlt:{}", rlt);
        if(rlt == 0){
            return 0;
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
    return -1;
}

    enum LocalEvent {
        NORMAL,
        CONFIRM,
        CANCEL,
        CLEAR,
        TIMEOUT,
        ERROR
    }
}
