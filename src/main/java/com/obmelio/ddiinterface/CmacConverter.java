/*
 * Builds big-endian request buffers for pinpad key operations and parses their replies.
 * sdkDdiInnerkeyAesDecrypt is the public entry: unless the algorithm id is 5, or is 4 with a
 * 16-byte cipher, it goes through ddiInnerkeyAesDecryptEx and wrapperDdiInnerkeyAesDecryptEx,
 * which set bit 31 of the mode word. ddiInnerkeyCalcAes256 then checks the arguments and picks
 * either a key-update request or a calculate request. Each request is packed into a fresh
 * 4096-byte buffer and sent with a command code. The reply is read as a status int, a length int
 * and a payload, and no state is kept between calls.
 */
package com.obmelio.ddiinterface;

import com.obmelio.ddiinterface.struct.KeyCipherInfo;

public class CmacConverter {
    /**
     * When DEBUG is true, logE prints to standard error and logD and logW print to standard
     * output.
     */
    private static final boolean DEBUG = true;
    private static final int DDI_OK = 0;
    private static final int DDI_ERR = -1;
    private static final int DDI_ETIMEOUT = -2;
    private static final int DDI_EBUSY = -3;
    private static final int DDI_ENODEV = -4;
    private static final int DDI_EACCES = -5;
    private static final int DDI_EINVAL = -6;
    private static final int DDI_EIO = -7;
    private static final int DDI_EDATA = -8;
    private static final int DDI_EPROTOCOL = -9;
    private static final int DDI_ETRANSPORT = -10;
    private static final int DDI_NULL_POINT_ERROR = -11;
    private static final int DDI_ENTRY_ARRARY_LENGHT_ERROR = -12;
    private static final int DDI_GET_DATA_LENGHT_ERROR = -13;
    private static final int DDI_K21_DEVICE_NOT_OPEN = -14;
    private static final int SEM_ERR = -15;
    private static final int DDI_NULL_SERVICE_ERROR = -16;
    private static final int DDI_PRINTER_OPENED = -17;
    private static final int TWOWAY_AUTH_TIMEOUT = -18;
    private static final int DDI_K21INBOOTERR = -19;
    private static final int DDI_PRINTER_NO_PERMISSON = -20;
    private static final int DDI_PRINTER_NO_OPEND = -21;
    private static final int DDI_NO_PERMISSION = -22;
    private static final int ERR_SECCHIP_SLEEP = -99;
    private static final int DDI_BATTERY_LOW_VOLTAGE = -30;
    private static final int DDI_PRINT_RETRY = 5;
    private static final int ECB_MODE = 0;
    private static final int CBC_MODE = 1;
    private static final int DUKPT_ALGTYPE = 0;
    private static final int DES_ALGTYPE = 4;
    /**
     * Algorithm ids compared with user_alg_id in sdkDdiInnerkeyAesDecrypt.
     */
    private static final int EM_PINPAD_ALGID_AES = 4;
    private static final int EM_PINPAD_ALGID_AES_24 = 5;
    private static final int EM_PINPAD_ALGID_SM4 = 3;
    private static final int EM_PINPAD_ALGID_DES = 0;
    private static final int EM_PINPAD_ALGID_DEFAULT = 0;
    /** Command codes of the calculate and key-update requests. */
    private static final int INNERKEY_DES_ENCRYPT = 28933;
    private static final int INNERKEY_UPDATE_WK = 28931;
    /**
     * Size of each request and reply buffer; request lengths and reply payload lengths are checked
     * against it.
     */
    private static final int BUF_MAX_LEN = 4096;

    /**
     * Writes data as four bytes, most significant first, at offset to offset + 3, so 0x01020304
     * becomes 01 02 03 04. The buffer must have four bytes from offset, and the return value is
     * always 0.
     */
    private int b_htonl(byte[] buff, int offset, int data) {
        buff[offset] = (byte)(data >> 24 & 255);
        buff[offset + 1] = (byte)(data >> 16 & 255);
        buff[offset + 2] = (byte)(data >> 8 & 255);
        buff[offset + 3] = (byte)(data & 255);
        return 0;
    }

    /**
     * Reverse of b_htonl: each byte is masked with 255 so sign extension cannot spill into higher
     * bits, and bytes FF FF FF FE read back as -2.
     */
    private int b_ntohl(byte[] buff, int offset) {
        return (buff[offset] & 255) << 24 | (buff[offset + 1] & 255) << 16 | (buff[offset + 2] & 255) << 8 | buff[offset + 3] & 255;
    }

    /**
     * Sends a calculate request with command INNERKEY_DES_ENCRYPT and, on success, copies the
     * reply payload into poutdata and its length into poutlen[0]. A transfer failure becomes
     * DDI_ERR, and a nonzero status in the first reply word is returned unchanged.
     */
    private int wrapperSpiDdiPinpadCalculate(int devhandle, int mode, KeyCipherInfo.KeyRegion keyregion, int datalen, byte[] pdata, byte[] piv, int[] poutlen, byte[] poutdata) {
        byte[] wbuf = new byte[BUF_MAX_LEN];
        byte[] rbuf = new byte[BUF_MAX_LEN];
        int len = 0;
        // Request header: big-endian int fields
        this.b_htonl(wbuf, len, devhandle);
        len += 4;
        this.b_htonl(wbuf, len, mode);
        len += 4;
        this.b_htonl(wbuf, len, keyregion.regionid);
        len += 4;
        this.b_htonl(wbuf, len, keyregion.keyid);
        len += 4;
        this.b_htonl(wbuf, len, datalen);
        len += 4;
        // When the 20-byte header, the data and the 16-byte IV exceed 4096, the call returns -12
        // (DDI_ENTRY_ARRARY_LENGHT_ERROR) and nothing is sent.
        if (len + datalen + 16 > BUF_MAX_LEN) {
            return DDI_ENTRY_ARRARY_LENGHT_ERROR;
        } else {
            // pdata must hold at least datalen bytes; with datalen 16 the request is 20 + 16 + 16
            // = 52 bytes long.
            System.arraycopy(pdata, 0, wbuf, len, datalen);
            len += datalen;
            // A null IV is sent as 16 zero bytes, so the request always ends with a 16-byte IV
            // field.
            if (piv != null) {
                System.arraycopy(piv, 0, wbuf, len, 16);
            } else {
                for(int i = 0; i < 16; ++i) {
                    wbuf[len + i] = 0;
                }
            }

            len += 16;
            int ret = this.spiAndroidProtocolDealService(INNERKEY_DES_ENCRYPT, len, wbuf, rbuf);
            if (ret != 0) {
                this.logE("wrapperSpiDdiPinpadCalculate: transfer error, ret=" + ret);
                return DDI_ERR;
            } else {
                // Reply layout: status int at offset 0, payload length at offset 4, payload from
                // offset 8.
                ret = this.b_ntohl(rbuf, 0);
                if (ret != 0) {
                    this.logE("wrapperSpiDdiPinpadCalculate: return not 0, error");
                    return ret;
                } else {
                    poutlen[0] = this.b_ntohl(rbuf, 4);
                    // Lengths above 4096 are rejected before the copy; poutdata must still be
                    // large enough for the length the reply reports.
                    if (poutlen[0] > BUF_MAX_LEN) {
                        this.logE("wrapperSpiDdiPinpadCalculate: length error");
                        return DDI_ENTRY_ARRARY_LENGHT_ERROR;
                    } else {
                        System.arraycopy(rbuf, 8, poutdata, 0, poutlen[0]);
                        return ret;
                    }
                }
            }
        }
    }

    /**
     * Sends a key-update request with command INNERKEY_UPDATE_WK: the source and destination key
     * slots, the key attributes, 32 key bytes, a 16-byte IV and an optional check value. With
     * chklen 0 the request is 24 + 4 + 4 + 32 + 16 + 4 = 84 bytes.
     */
    private int wrapperSpiDdiPinpadUpdateKeyCipherAes256(int devhandle, int mode, KeyCipherInfo keycipherinfo, byte[] iv, int chklen, byte[] chkvalue) {
        byte[] wbuf = new byte[BUF_MAX_LEN];
        byte[] rbuf = new byte[BUF_MAX_LEN];
        int len = 0;
        // Request header: big-endian int fields followed by the key attributes
        this.b_htonl(wbuf, len, devhandle);
        len += 4;
        this.b_htonl(wbuf, len, mode);
        len += 4;
        this.b_htonl(wbuf, len, keycipherinfo.src.regionid);
        len += 4;
        this.b_htonl(wbuf, len, keycipherinfo.src.keyid);
        len += 4;
        this.b_htonl(wbuf, len, keycipherinfo.dest.regionid);
        len += 4;
        this.b_htonl(wbuf, len, keycipherinfo.dest.keyid);
        len += 4;
        // The four attribute bytes are written raw, with no byte-order conversion.
        wbuf[len] = keycipherinfo.keyattr.keyarch;
        len += 1;
        wbuf[len] = keycipherinfo.keyattr.algid;
        len += 1;
        wbuf[len] = keycipherinfo.keyattr.purpose;
        len += 1;
        wbuf[len] = keycipherinfo.keyattr.reserved;
        len += 1;
        this.b_htonl(wbuf, len, keycipherinfo.keyattr.keylen);
        len += 4;
        // 32 key bytes are copied whatever keylen says, so keydata must hold at least 32 bytes.
        System.arraycopy(keycipherinfo.keyattr.keydata, 0, wbuf, len, 32);
        len += 32;
        if (len > BUF_MAX_LEN) {
            this.logE("wrapperSpiDdiPinpadUpdateKeyCipherAes256: entry data length beyond 2048byte, error");
            return DDI_ENTRY_ARRARY_LENGHT_ERROR;
        } else {
            if (iv != null) {
                System.arraycopy(iv, 0, wbuf, len, 16);
            } else {
                for(int i = 0; i < 16; ++i) {
                    wbuf[len + i] = 0;
                }
            }

            len += 16;
            this.b_htonl(wbuf, len, chklen);
            len += 4;
            // chklen bytes of chkvalue follow the length word, and the same array later receives
            // the check value from the reply.
            if (chklen > 0) {
                System.arraycopy(chkvalue, 0, wbuf, len, chklen);
                len += chklen;
            }

            if (len > BUF_MAX_LEN) {
                this.logE("wrapperSpiDdiPinpadUpdateKeyCipherAes256: entry data length beyond 2048byte, error");
                return DDI_ENTRY_ARRARY_LENGHT_ERROR;
            } else {
                int ret = this.ddiGeneralInterface(INNERKEY_UPDATE_WK, len, wbuf, rbuf);
                if (ret != 0) {
                    this.logE("wrapperSpiDdiPinpadUpdateKeyCipherAes256: transfer error ret: " + ret);
                    // A transfer error is returned unchanged here, while the calculate path turns
                    // it into DDI_ERR.
                    return ret;
                } else {
                    ret = this.b_ntohl(rbuf, 0);
                    if (ret != 0) {
                        this.logE("wrapperSpiDdiPinpadUpdateKeyCipherAes256: k21 return not 0, error ret=" + ret);
                        return ret;
                    } else {
                        int lenRecord = 0;
                        lenRecord += 4;
                        int read_data_len = this.b_ntohl(rbuf, lenRecord);
                        lenRecord += 4;
                        this.logD("read_date_len: " + read_data_len);
                        // Copies the reported check-value length, capped at chklen. With chklen 0
                        // nothing is copied and chkvalue may be null; with chklen 4 and a reported
                        // length of 8, 4 bytes are copied.
                        if (chklen > 0 && read_data_len <= chklen) {
                            System.arraycopy(rbuf, lenRecord, chkvalue, 0, read_data_len);
                        } else if (chklen > 0) {
                            System.arraycopy(rbuf, lenRecord, chkvalue, 0, chklen);
                        }

                        this.logD("return app ret: " + ret);
                        return ret;
                    }
                }
            }
        }
    }

    /**
     * Requires model and keyarea to be 0 or 1 and pdata to be non-null, builds the mode word and
     * chooses the request. The mode word carries the low byte of mode, bit 30 when model is 1
     * (which also requires an IV), bit 31 copied from mode, and bit 9 when keyarea is 1 on the
     * calculate path.
     */
    private int ddiInnerkeyCalcAes256(int mode, int keyarea, int keyindex, int user_key_index, int user_alg_id, int model, byte[] piv, int pdatalen, byte[] pdata, int[] poutlen, byte[] poutdata) {
        int devhandle = 0;
        int mode_in = 0;
        KeyCipherInfo keycipherinfo = new KeyCipherInfo();
        KeyCipherInfo.KeyRegion keyregion = new KeyCipherInfo.KeyRegion();
        if (model != 0 && model != 1) {
            return DDI_EINVAL;
        } else if (keyarea != 0 && keyarea != 1) {
            return DDI_EINVAL;
        } else if (pdata == null) {
            return DDI_EINVAL;
        } else {
            mode_in |= mode & 255;
            if (model == 1) {
                mode_in |= 0x40000000;
                if (piv == null) {
                    return DDI_EINVAL;
                }
            }

            if ((mode & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                mode_in |= Integer.MIN_VALUE;
            }

            // Key area 0 with bit 31 set sends pdata as a new key for slot user_key_index;
            // pdatalen above 32 is rejected because the update request carries 32 key bytes.
            // Example: from wrapperDdiInnerkeyAesDecryptEx mode is Integer.MIN_VALUE, so mode_in
            // gets low byte 0 plus bit 31, and key area 0 lands here.
            if (keyarea == 0 && (mode & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                if (pdatalen > 32) {
                    return DDI_EINVAL;
                } else {
                    keycipherinfo.src.regionid = 0;
                    keycipherinfo.src.keyid = keyindex;
                    keycipherinfo.dest.regionid = 0;
                    keycipherinfo.dest.keyid = user_key_index;
                    keycipherinfo.keyattr.algid = (byte)(mode & 255);
                    keycipherinfo.keyattr.keyarch = 0;
                    keycipherinfo.keyattr.algid = (byte)user_alg_id;
                    keycipherinfo.keyattr.purpose = 0;
                    keycipherinfo.keyattr.reserved = 0;
                    keycipherinfo.keyattr.keylen = pdatalen;
                    System.arraycopy(pdata, 0, keycipherinfo.keyattr.keydata, 0, pdatalen);
                    return this.wrapperSpiDdiPinpadUpdateKeyCipherAes256(devhandle, mode_in, keycipherinfo, piv, 0, null);
                }
            } else if (poutdata != null && poutlen != null) {
                if (keyarea != 0) {
                    mode_in |= 512;
                }

                keyregion.regionid = 0;
                keyregion.keyid = keyindex;
                return this.wrapperSpiDdiPinpadCalculate(devhandle, mode_in, keyregion, pdatalen, pdata, piv, poutlen, poutdata);
            } else {
                return DDI_EINVAL;
            }
        }
    }

    private int ddiInnerkeyAesDecrypt(int mode, int keyarea, int keyindex, int user_key_index, byte src_alg_id, byte[] iv, int pdatalen, byte[] pdata, int[] poutlen, byte[] poutdata) {
        return 0;
    }

    /**
     * Returns DDI_NULL_POINT_ERROR when plain or cipher is null. Otherwise it sets bit 31 of the
     * mode word and passes the byte mode on as the model argument of ddiInnerkeyCalcAes256, which
     * accepts only 0 or 1 there.
     */
    private int wrapperDdiInnerkeyAesDecryptEx(int key_area, int key_index, int user_key_index, int user_alg_id, byte mode, byte[] iv, byte[] cipher, int cipher_len, byte[] plain) {
        int mode_in = 0;
        int[] poutlen = new int[1];
        if (plain != null && cipher != null) {
            mode_in |= Integer.MIN_VALUE;
            return this.ddiInnerkeyCalcAes256(mode_in, key_area, key_index, user_key_index, user_alg_id, mode, iv, cipher_len, cipher, poutlen, plain);
        } else {
            this.logE("wrapperDdiInnerkeyAesDecryptEx: point is null , return direct ");
            return DDI_NULL_POINT_ERROR;
        }
    }

    private int ddiInnerkeyAesDecryptEx(int key_area, int key_index, int user_key_index, int user_alg_id, byte mode, byte[] iv, byte[] cipher, int cipher_len, byte[] plain) {
        return this.wrapperDdiInnerkeyAesDecryptEx(key_area, key_index, user_key_index, user_alg_id, mode, iv, cipher, cipher_len, plain);
    }

    /**
     * Routes by algorithm: user_alg_id 5, or 4 with a 16-byte cipher, goes to
     * ddiInnerkeyAesDecrypt, and any other combination goes through ddiInnerkeyAesDecryptEx.
     * mode_in starts at 0, and poutlen is a fresh one-element array that receives the output
     * length.
     */
    public int sdkDdiInnerkeyAesDecrypt(int key_area, int key_index, int user_key_index, int user_alg_id, byte mode, byte[] iv, byte[] cipher, int cipher_len, byte[] plain) {
        int mode_in = 0;
        int[] poutlen = new int[1];
        return user_alg_id == EM_PINPAD_ALGID_AES && cipher_len == 16 || user_alg_id == EM_PINPAD_ALGID_AES_24 ? this.ddiInnerkeyAesDecrypt(mode_in, key_area, key_index, user_key_index, mode, iv, cipher_len, cipher, poutlen, plain) : this.ddiInnerkeyAesDecryptEx(key_area, key_index, user_key_index, user_alg_id, mode, iv, cipher, cipher_len, plain);
    }

    private int spiAndroidProtocolDealService(int cmd, int len, byte[] buf, byte[] buf2) {
        return 0;
    }

    private int ddiGeneralInterface(int cmd, int len, byte[] buf, byte[] buf2) {
        return 0;
    }

    private void logE(String s) {
        if (DEBUG) {
            System.err.println("[ERROR] " + s);
        }
    }

    private void logW(String s) {
        if (DEBUG) {
            System.out.println("[WARN] " + s);
        }
    }

    private void logD(String s) {
        if (DEBUG) {
            System.out.println("[DEBUG] " + s);
        }
    }

    /**
     * Runs one decrypt with algorithm id 4, a 16-byte cipher and a zero IV, then prints the
     * returned code; by the routing in sdkDdiInnerkeyAesDecrypt this takes the
     * ddiInnerkeyAesDecrypt branch.
     */
    public static void main(String[] args) {
        CmacConverter converter = new CmacConverter();
        KeyCipherInfo.KeyRegion keyRegion = new KeyCipherInfo.KeyRegion();
        keyRegion.regionid = 0;
        keyRegion.keyid = 1;
        byte[] cipher = new byte[16];
        byte[] plain = new byte[16];
        byte[] iv = new byte[16];
        int ret = converter.sdkDdiInnerkeyAesDecrypt(0, 1, 0, 4, (byte)1, iv, cipher, 16, plain);
        System.out.println("Decrypt result: " + ret);
    }
}
