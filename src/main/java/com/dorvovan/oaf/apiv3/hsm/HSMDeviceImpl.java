/*
 * Provides terminal identity, custom-info storage, pinpad RSA key operations and SM2/SM3
 * operations by calling static native functions on Ddi and turning their status codes and output
 * buffers into Java results. A native status of 0 means success throughout. Outputs come back
 * through preallocated arrays, with one-element int arrays used as out-parameters for handles and
 * lengths, and results are trimmed to a returned length where the native call gives one. Pinpad
 * methods open a device handle and close it before checking the status. SM methods wrap each
 * operation in ddi_innerkey_open and ddi_innerkey_close. No state is carried between calls.
 */
package com.dorvovan.oaf.apiv3.hsm;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;

public class HSMDeviceImpl implements HSMDevice {


    /**
     * Inclusive upper bound for SM key indices: range-checked methods accept 0..15 and reject 16
     * or any negative index.
     */
    private static final int SMKEY_MAX_IDX    = 15;

    private Context mContext;

    public HSMDeviceImpl(Context context) {
        mContext = context;
    }

    /**
     * 获取终端序列号（底层库不支持时会抛出异常，已经用try-catch拦截并采用通用接口处理）
     *
     * @param ucType 模式 0 或 1
     * @param input  如果ucType为0，输入长度必须为6；如果ucType为1，输入长度必须为16
     * @return tusn数据：{终端类型，终端序列号，mac}
     */
    @Override
    public TusnData getTUSN(int ucType, byte[] input) {
        TusnData tusnData = new TusnData();


        try {
            // 1、读取终端信息，解析终端类型和终端序列号
            byte[] tmpTerminfo_head = new byte[256];

            // On status 0 the buffer is read as two length-prefixed fields. The byte at offset 39
            // gives the terminal-type length, with the type starting at 40. The position then
            // moves by a fixed 4 to 44, whose byte gives the TUSN length, with the TUSN starting
            // at 45. For example, byte 39 = 2 and byte 44 = 16 give type = bytes 40..41 and TUSN =
            // bytes 45..60. A negative length byte makes copyOfRange throw, and the catch below
            // handles it.
            int ret1 = Ddi.ddi_get_pci_unipay_terminfo(tmpTerminfo_head, ucType);

            LogUtils.debug("ddi_get_pci_unipay_terminfo {}", ByteUtils.byteArray2HexString(tmpTerminfo_head));
            if (0 == ret1) {
                int fieldLen;
                int pos_slen = 0;

                pos_slen += 39;
                fieldLen = tmpTerminfo_head[pos_slen];
                pos_slen += (1);
                byte[] terminalTypeBytes = Arrays.copyOfRange(tmpTerminfo_head, pos_slen, pos_slen+fieldLen);
                pos_slen +=4;
                fieldLen = tmpTerminfo_head[pos_slen];
                pos_slen +=1;
                byte[] tusnBytes = Arrays.copyOfRange(tmpTerminfo_head, pos_slen, pos_slen+fieldLen);

                // An empty type field falls back to "04", the same value the failure paths use.
                if(terminalTypeBytes.length > 0){
                    tusnData.terminalType = new String(terminalTypeBytes);
                } else {
                    tusnData.terminalType = "04";
                }
                tusnData.tusn = new String(tusnBytes);
            } else {
                // When the terminal-info call fails, the type defaults to "04" and the TUSN comes
                // from ddi_sys_read_dsn. If that read also fails, tusn is not assigned.
                tusnData.terminalType = "04";
                byte[] tmpTerminfo = new byte[64];
                int ret2= Ddi.ddi_sys_read_dsn(tmpTerminfo);
                if(ret2==0){
                    tusnData.tusn = ByteUtils.asciiByteArray2String(tmpTerminfo);
                }
            }

            //2、calculate diversified mac ,if input is null, the code below will not be executed
            if (input != null) {
                // ucType 0 needs exactly 6 input bytes and gets an 8-byte output buffer; ucType 1
                // needs exactly 16 and gets 16. A wrong length returns null for the whole call,
                // discarding the type and TUSN read above. Any other ucType skips the length check
                // and uses 16.
                int checklen;
                if (ucType == 0)
                    checklen = 8;
                else
                    checklen = 16;
                byte[] tmpciphermac = new byte[checklen];   // 8 for checkvalue, 16 as reserved
                byte[] tmpciphermac_len = new byte[4];      // 4 should be enough

                int len = 0;
                if (ucType == 0) {
                    len = input.length;
                    if (len != 6)
                        return null;
                } else if (1 == ucType) {
                    len = input.length;
                    if (len != 16)
                        return null;
                }
                int ret3 = Ddi.ddi_get_pci_unipay_cipher_info(input,
                        input.length, tmpciphermac, tmpciphermac_len, ucType);
                LogUtils.debug("{}", ret3);
                // mac is the whole fixed-size buffer, not trimmed to a returned length. A nonzero
                // status leaves mac unassigned, while type and TUSN are still returned.
                if (ret3 == 0) {
                    tusnData.mac = tmpciphermac;
                }
            }
        } catch (Exception|NoSuchMethodError|UnsatisfiedLinkError e){
            tusnData.terminalType = "04";
            byte[] tmpTerminfo = new byte[64];
            int ret2= Ddi.ddi_sys_read_dsn(tmpTerminfo);
            if(ret2==0){
                tusnData.tusn = ByteUtils.asciiByteArray2String(tmpTerminfo);
            }
        }
        return tusnData;
    }

    /**
     * 读取自定义信息
     *
     * @param index 索引
     * @return 结果
     */
    @Override
    public String readCustomInfo(int index) {
        // A negative index or any failure returns null. The reported length is accepted only up to
        // the 128-byte buffer: a length of 20 returns the first 20 bytes decoded with the platform
        // default charset, while a length of 200 returns null.
        if (index < 0) {
            return null;
        }
        try {
            byte[] info = new byte[128];
            int[] len = new int[1];
            int ret = Ddi.ddi_read_custom_info(index, info, len);
            if (ret == 0) {
                if (len[0] > info.length) {
                    return null;
                } else {
                    return new String(Arrays.copyOfRange(info, 0, len[0]));
                }
            } else {
                return null;
            }
        } catch (Exception|NoSuchMethodError|UnsatisfiedLinkError e) {
            return null;
        }
    }

    /**
     * 写入自定义信息
     *
     * @param index 索引
     * @param info  自定义信息
     * @return 结果
     */
    @Override
    public int writeCustomInfo(int index, String info) {
        // Any nonzero native status maps to -1. A null info makes getBytes throw
        // NullPointerException, which the catch turns into -1. Bytes use the platform default
        // charset, the same one readCustomInfo decodes with.
        if (index < 0) {
            return -1;
        }
        try {
            byte[] infoTmp = info.getBytes();
            int ret = Ddi.ddi_write_custom_info(index, infoTmp, infoTmp.length);
            return ret == 0 ? 0 : -1;
        } catch (Exception|NoSuchMethodError|UnsatisfiedLinkError e) {
            return -1;
        }
    }

    /***********************************RSA start********************************************************************************/
    /**
     * 读取密钥公钥信息
     *
     * @param keyType 密钥类型
     * @param groupIndex 组索引
     * @param keyIndex 密钥索引
     * @return 公钥, 如果失败返回null
     */
    @Override
    public byte[] readPublicKey(int keyType, int groupIndex, int keyIndex) {
        int[] handle = new int[1];
        int[] dataLen = new int[1];
        byte[] data = new byte[2048];

        // If opening fails the method returns at once with no close. Otherwise the device is
        // closed before the status is checked, so it is released on success and failure alike. The
        // result is the first dataLen[0] bytes of the 2048-byte buffer.
        int ret = Ddi.ddi_pinpad_opendevice(0, handle);
        if(ret != 0)
            return null;

        ret = Ddi.ddi_pinpad_getrsadata(handle[0], keyType, groupIndex, keyIndex, dataLen, data);
        Ddi.ddi_pinpad_closedevice(0, handle);

        if(ret != 0)
            return null;

        return Arrays.copyOfRange(data, 0, dataLen[0]);
    }

    /**
     * 读取密钥信息
     *
     * @param keyType 密钥类型
     * @param groupIndex 组索引
     * @param keyIndex 密钥索引
     * @return 密钥数据, 如果失败返回null
     */
    @Override
    public byte[] readSecretInfo(int keyType, int groupIndex, int keyIndex) {
        // 获取密钥信息
        int[] handle = new int[1];
        int[] dataLen = new int[1];
        byte[] data = new byte[2048];

        int ret = Ddi.ddi_pinpad_opendevice(0, handle);
        if(ret != 0)
            return null;

        // keyIndex is narrowed to a byte before the native call, so e.g. 300 is sent as 44. Apart
        // from that, the open/call/close pattern and trimming match readPublicKey.
        ret = Ddi.ddi_pinpad_readsigninfo(handle[0], keyType, (byte) keyIndex, dataLen, data);
        Ddi.ddi_pinpad_closedevice(0, handle);

        if(ret != 0)
            return null;

        return Arrays.copyOfRange(data, 0, dataLen[0]);
    }

    /**
     * 数据运算（加密或解密）
     *
     * @param keyType 密钥类型
     * @param groupIndex 组索引
     * @param keyIndex 密钥索引
     * @param in 要运算的数据
     * @param inputdatalen 数据长度
     * @return 运算结果, 如果失败返回null
     */
    @Override
    public byte[] cipher(int keyType, int groupIndex, int keyIndex, byte[] in, int inputdatalen) {
        int[] handle = new int[1];
        int[] dataLen = new int[1];
        byte[] data = new byte[2048];
        int ret = Ddi.ddi_pinpad_opendevice(0, handle);
        if (ret != 0)
            return null;
        // inputdatalen is passed as given rather than taken from in.length; the output is trimmed
        // to dataLen[0].
        ret = Ddi.ddi_pinpad_rsacaldata(handle[0], keyType, groupIndex, (byte) keyIndex, inputdatalen, in, dataLen, data);
        Ddi.ddi_pinpad_closedevice(0, handle);

        if(ret != 0)
            return null;

        return Arrays.copyOfRange(data, 0, dataLen[0]);
    }

    /**
     * 检查密钥是否存在
     *
     * @param keyType 密钥类型
     * @param groupIndex 组索引
     * @param keyIndex 密钥索引
     * @return 是否存在
     */
    @Override
    public boolean isKeyExist(int keyType, int groupIndex, int keyIndex) {
        int[] handle = new int[1];
        int ret = Ddi.ddi_pinpad_opendevice(0, handle);
        if (ret != 0)
            return false;

        // Any failure, including failing to open the device, reads as "not present"; only status 0
        // returns true.
        ret = Ddi.ddi_pinpad_querykey(handle[0], keyType, groupIndex, (byte) keyIndex);
        Ddi.ddi_pinpad_closedevice(0, handle);

        return ret == 0;
    }
    /*********************************************RSA end********************************************************************************/


    /*********************************************SM2/SM3********************************************************************************/

    /**
     * 更新密钥集中指定 SM2 密钥的公钥部分
     *
     * @param keyIndex  密钥索引号
     * @param publicKey 公钥
     * @return 0 成功，-1 失败
     */
    @Override
    public int sm2UpdatePublicKey(int keyIndex, byte[] publicKey) {
        int ret;
        // Keypair mode 0 is the one used for a public-key update; a one-byte array fills the
        // private-key argument.
        Ddi.ddi_innerkey_open();
        byte[] prvkey = {0x00};
        ret = Ddi.ddi_innerkey_nes_sm2_gen_keypair(0, keyIndex, publicKey, prvkey);
        Ddi.ddi_innerkey_close();
        if (ret != 0) {
            return -1;
        }
        return 0;
    }

    /**
     * 更新密钥集中指定 SM2 密钥的私钥部分
     *
     * @param keyIndex   密钥索引号，取值范围 0~15
     * @param privateKey 私钥
     * @return 0 成功，-1 失败或索引号超出范围
     */
    @Override
    public int sm2UpdatePrivateKey(int keyIndex, byte[] privateKey) {
        int ret;
        if (keyIndex < 0 || keyIndex > SMKEY_MAX_IDX) {
            return -1;
        }
        Ddi.ddi_innerkey_open();
        byte[] pubkey = {0x00};
        // Mode 1 carries privateKey, with a one-byte array in the public-key argument.
        ret = Ddi.ddi_innerkey_nes_sm2_gen_keypair(1, keyIndex, pubkey, privateKey);
        Ddi.ddi_innerkey_close();

        if (ret != 0) {
            return -1;
        }
        return 0;
    }


    /**
     * 更新密钥集中指定 SM2 密钥的公私钥
     *
     * @param keyIndex 密钥索引号，取值范围 0~15
     * @param publicKey 公钥
     * @param privateKey 私钥
     * @return 0 成功，-1 失败或索引号超出范围
     */
    @Override
    public int sm2UpdateKeypair(int keyIndex, byte[] publicKey, byte[] privateKey) {
        int ret;
        if (keyIndex < 0 || keyIndex > SMKEY_MAX_IDX) {
            return -1;
        }
        Ddi.ddi_innerkey_open();
        // Mode 3 passes both keys in a single call.
        ret = Ddi.ddi_innerkey_nes_sm2_gen_keypair(3, keyIndex, publicKey, privateKey);
        Ddi.ddi_innerkey_close();


        if (ret != 0) {
            return -1;
        }
        return 0;
    }

    /**
     * 生成 SM2 公私钥对
     *
     * @param keyIndex 密钥索引号，取值范围 0~15
     * @return 0 成功，-1 失败，-2 索引号超出范围
     */
    @Override
    public int sm2GenKeypair(int keyIndex) {
        int ret;
        if (keyIndex < 0 || keyIndex > SMKEY_MAX_IDX) {
            // An out-of-range index returns -2 here, while the update methods return -1 for the
            // same case.
            return -2;
        }

        Ddi.ddi_innerkey_open();
        byte[] pubkey = {0x00};
        byte[] prvkey = {0x00};
        // Mode 4 with two one-byte arrays; nothing is copied back to the caller, and only the
        // status is reported.
        ret = Ddi.ddi_innerkey_nes_sm2_gen_keypair(4, keyIndex, pubkey, prvkey);
        Ddi.ddi_innerkey_close();

        if (ret != 0) {
            return -1;
        }

        return 0;
    }

    /**
     * 使用 SM2 公钥加密
     *
     * @param publicKeyIndex 公钥密钥索引号，取值范围 0~15
     * @param plain          待加密的明文数据
     * @return 密文数据，失败返回null
     */
    @Override
    public byte[] sm2Encrypt(int publicKeyIndex, byte[] plain) {
        byte[] cipher;
        int ret;

        if (publicKeyIndex < 0 || publicKeyIndex > SMKEY_MAX_IDX) {
            return null;
        }

        // Bad index or empty plaintext returns null before the key store is opened, so no
        // open/close pair happens for rejected input.
        if (plain == null || plain.length == 0) {
            return null;
        }

        // 密文比明文多 96 字节
        cipher = new byte[plain.length + 96];
        int cipher_out_len[] = new int[1];
        Ddi.ddi_innerkey_open();
        ret = Ddi.ddi_innerkey_nes_sm2_encrypt(publicKeyIndex, plain, plain.length, cipher, cipher_out_len);
        Ddi.ddi_innerkey_close();
        if (ret != 0) {
            return null;
        }

        // For example, 32 plaintext bytes give a 128-byte buffer, which is returned only up to
        // cipher_out_len[0].
        return Arrays.copyOfRange(cipher, 0, cipher_out_len[0]);
    }

    /**
     * 使用 SM2 密钥集中指定索引号的私钥对数据进行解密
     *
     * @param privateKeyIndex 私钥密钥索引号，取值范围 0~15
     * @param cipher          密文数据
     * @return 明文数据，失败返回null
     */
    @Override
    public byte[] sm2Decrypt(int privateKeyIndex, byte[] cipher) {
        byte[] plain;
        int ret;

        if (privateKeyIndex < 0 || privateKeyIndex > SMKEY_MAX_IDX) {
            return null;
        }

        // Ciphertext shorter than 96 bytes returns null. Exactly 96 bytes gives a zero-length
        // output buffer, and 128 bytes give a 32-byte buffer that is then trimmed to
        // plain_out_len[0].
        if (cipher == null || cipher.length == 0 || cipher.length < 96) {
            return null;
        }
        plain = new byte[cipher.length - 96];
        int plain_out_len[] = new int[1];
        Ddi.ddi_innerkey_open();
        ret = Ddi.ddi_innerkey_nes_sm2_decrypt(privateKeyIndex, cipher, cipher.length, plain, plain_out_len);
        Ddi.ddi_innerkey_close();

        if (ret != 0) {
            return null;
        }

        return Arrays.copyOfRange(plain, 0, plain_out_len[0]);
    }

    /**
     * 使用 SM2 密钥集中指定索引号的私钥对数据进行签名
     *
     * @param keyIndex     私钥密钥索引号，取值范围 0~15
     * @param id           ID
     * @param data         待签名数据
     * @return 签名数值，失败返回null
     */
    @Override
    public byte[] sm2Sign(int keyIndex, byte[] id, byte[] data) {
        byte[] out_sign;
        int ret;
        if (keyIndex < 0 || keyIndex > SMKEY_MAX_IDX) {
            return null;
        }

        if (data == null || data.length == 0) {
            return null;
        }

        if (id == null || id.length == 0) {
            return null;
        }
        // The signature buffer is fixed at 64 bytes and returned whole; no output length comes
        // back from the native call.
        out_sign = new byte[64];
        Ddi.ddi_innerkey_open();
        ret = Ddi.ddi_innerkey_nes_sm2_sign(keyIndex, id, id.length, data, data.length, out_sign);
        Ddi.ddi_innerkey_close();

        if (ret != 0) {
            return null;
        }

        return out_sign;
    }

    /**
     * 使用 SM2 密钥集中指定索引号的公钥对签名做验签
     *
     * @param publicKeyIndex 密钥索引号，取值范围 0~15
     * @param id             ID
     * @param data 源数据
     * @param sign 待校验的签名数值
     * @return 0 成功，-1 失败，-2 参数错误
     */
    @Override
    public int sm2Verify(int publicKeyIndex, byte[] id, byte[] data, byte[] sign) {
        int ret;

        // Parameter problems return -2 before the key store is opened, and any nonzero native
        // status returns -1, so callers can tell bad input from a failed check.
        if (publicKeyIndex < 0 || publicKeyIndex > SMKEY_MAX_IDX) {
            return -2;
        }

        if (data == null || data.length == 0) {
            return -2;
        }

        if (id == null || id.length == 0) {
            return -2;
        }

        if (sign == null || sign.length == 0) {
            return -2;
        }

        Ddi.ddi_innerkey_open();
        ret = Ddi.ddi_innerkey_nes_sm2_verify(publicKeyIndex, id, id.length, data, data.length, sign);
        Ddi.ddi_innerkey_close();

        if (ret != 0) {
            return -1;
        }

        return 0;
    }

    /**
     * 删除密钥集中指定索引号的密钥
     *
     * @param index 密钥索引号，取值范围 0~15
     * @return 0 成功，-1 失败，-2 索引号超出范围
     */
    @Override
    public int sm2DeleteKey(int index) {
        if (index < 0 || index > SMKEY_MAX_IDX) {
            return -2;
        }

        // The key store is closed before the status is mapped, so it is closed on both outcomes.
        Ddi.ddi_innerkey_open();
        int ret = Ddi.ddi_innerkey_nes_sm2_delete_key(index);

        Ddi.ddi_innerkey_close();
        return ret == 0 ? 0 : -1;
    }

    /**
     * SM3 哈希运算
     *
     * @param data 待hash的数据
     * @return 运算后的哈希值，失败返回null
     */
    @Override
    public byte[] sm3Hash(byte[] data) {
        byte[] hash;

        if (data == null || data.length == 0) {
            return null;
        }

        Ddi.ddi_innerkey_open();

        // Data is fed in 64-byte packages into one 32-byte hash buffer shared by every call. Up to
        // 64 bytes uses a single TOTAL call. 65..128 bytes use FIRST on bytes 0..63 and LAST on
        // the rest. Longer data uses FIRST, then MID packages, then LAST with the remaining 1..64
        // bytes. Each error path closes the key store before returning null.
        int packageLen = 64;
        int ret;
        hash = new byte[32];

        //获取运算数据 长度
        if (data.length <= packageLen) { // 数据小于等于 一包
            // The mode byte is the enum ordinal, so the declaration order of Sm3GroupModeEnum
            // decides the value the native side receives.
            ret = Ddi.ddi_innerkey_nes_sm3_hash((byte) Sm3GroupModeEnum.SM3_TOTAL.ordinal(), data, data.length, hash);
            if (ret != 0) {
                LogUtils.error("Sm3GroupModeEnum.SM3_TOTAL  ret = {}", ret);
                Ddi.ddi_innerkey_close();
                return null;
            }
        } else if (data.length <= packageLen * 2) { // 数据小于等于两包
            ret = Ddi.ddi_innerkey_nes_sm3_hash((byte) Sm3GroupModeEnum.SM3_FIRST.ordinal(), data, packageLen, hash);
            if (ret != 0) {
                LogUtils.error("Sm3GroupModeEnum.SM3_FIRST  ret = {}", ret);
                Ddi.ddi_innerkey_close();
                return null;
            }

            byte[] tmpArray = Arrays.copyOfRange(data, packageLen, data.length);
            ret = Ddi.ddi_innerkey_nes_sm3_hash((byte) Sm3GroupModeEnum.SM3_LAST.ordinal(), tmpArray, tmpArray.length, hash);
            if (ret != 0) {
                LogUtils.error("Sm3GroupModeEnum.SM3_LAST  ret = {}", ret);
                Ddi.ddi_innerkey_close();
                return null;
            }
        } else { // 大包
            // For 200 bytes: FIRST covers 0..63 and MID covers 64..127 and 128..191. At offset 192
            // the break test passes (200 <= 256), so LAST gets 192..199. For exactly 192 bytes the
            // loop stops at offset 128 and LAST takes a full 64 bytes, 128..191. The loop always
            // runs at least once because this branch needs more than 128 bytes.
            int offset = 0;
            ret = Ddi.ddi_innerkey_nes_sm3_hash((byte) Sm3GroupModeEnum.SM3_FIRST.ordinal(), data, packageLen, hash);
            if (ret != 0) {
                LogUtils.error("Sm3GroupModeEnum.SM3_FIRST  ret = {}", ret);
                Ddi.ddi_innerkey_close();
                return null;
            }
            offset += packageLen;

            while (true) {
                byte[] tmpArray = Arrays.copyOfRange(data, offset, offset + packageLen);
                LogUtils.error("offset {}, data = {}", offset, new String(tmpArray));
                ret = Ddi.ddi_innerkey_nes_sm3_hash((byte) Sm3GroupModeEnum.SM3_MID.ordinal(), tmpArray, packageLen, hash);
                if (ret != 0) {
                    LogUtils.error("Sm3GroupModeEnum.SM3_MID  ret = {}", ret);
                    Ddi.ddi_innerkey_close();
                    return null;
                }
                offset += packageLen;

                if (data.length <= offset + packageLen) {
                    break;
                }
            }

            byte[] tmpArray = Arrays.copyOfRange(data, offset, data.length);
            LogUtils.error("offset {}, data = {} data len = {}", offset, new String(tmpArray), tmpArray.length);
            ret = Ddi.ddi_innerkey_nes_sm3_hash((byte) Sm3GroupModeEnum.SM3_LAST.ordinal(), tmpArray, tmpArray.length, hash);
            if (ret != 0) {
                LogUtils.error("Sm3GroupModeEnum.SM3_FIRST  ret = {}", ret);
                Ddi.ddi_innerkey_close();
                return null;
            }
        }

        Ddi.ddi_innerkey_close();
        return hash;
    }

    /**
     * SM3 哈希运算
     *
     * @param groupMode 分组模式
     * @param data      待hash的数据
     * @return 运算后的哈希值，失败返回null
     */
    @Override
    public byte[] sm3Hash(Sm3GroupModeEnum groupMode, byte[] data) {
        byte[] hash;

        // Sends the whole array in one call with the caller's mode and does no 64-byte splitting,
        // so package sizing and mode order are left to the caller.
        if (groupMode == null || data == null || data.length == 0) {
            return null;
        }

        Ddi.ddi_innerkey_open();
        hash = new byte[32];
        int ret = Ddi.ddi_innerkey_nes_sm3_hash((byte) groupMode.ordinal(), data, data.length, hash);
        Ddi.ddi_innerkey_close();

        if (ret != 0) {
            return null;
        }

        return hash;
    }

    /**
     * 使用密钥集中指定索引号的公钥和 ID 对数据做哈希运算，得到哈希值
     *
     * @param keyIndex 公钥密钥索引号，取值范围 0~15
     * @param id       计算哈希使用的 ID 值
     * @param data     哈希源数据
     * @return 运算后的哈希值，失败返回null
     */
    @Override
    public byte[] sm3IdHash(int keyIndex, byte[] id, byte[] data) {
        byte[] hash;
        int ret;

        // Index, id and data are checked before the key store is opened; the fixed 32-byte hash is
        // returned whole.
        if (keyIndex < 0 || keyIndex > SMKEY_MAX_IDX) {
            return null;
        }

        if (id == null || id.length == 0) {
            return null;
        }

        if (data == null || data.length == 0) {
            return null;
        }

        Ddi.ddi_innerkey_open();
        hash = new byte[32];
        ret = Ddi.ddi_innerkey_nes_sm3_id_hash(keyIndex, id, id.length, data, data.length, hash);
        Ddi.ddi_innerkey_close();

        if (ret != 0) {
            return null;
        }

        return hash;
    }

}
