/*
 * Holds the data of an emulated tag: fixed identification and capability bytes, plus a 2048-byte
 * NDEF file whose first two bytes give the message length big-endian. The constructor fills that
 * file with a default message. set_ntag_block later overwrites the file from offset 2 and rewrites
 * the length prefix, and current_file starts as NO_FILE.
 */
package com.dorvovan.oaf.apiv3.card.ndef;

public class T4T {
    static byte[] NFCID1 = { 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47};
    byte[] SENS_RES = { 0x44, 0x00};
    byte SEL_RES = 0x20;
    byte[] ATS_HistoricalByte = {0x54, 0x79, 0x70, 0x65, 0x20, 0x32, 0x20, 0x54, 0x61, 0x67, 0x2e};
    byte[] capability_container = {(byte)0x00, (byte)0x0F, (byte)0x20, (byte)0x00, 0x40, 0x00, 0x40, 0x04, 0x06, (byte)0xE1, 0x04, 0x01, (byte)0xC8, 0x00, 0x00};
    byte[] ndef_file = new byte[2048];
    RTD mRTD = new RTD();

    public final static int NO_FILE = 0;
    public final static int CC_FILE = 1;
    public final static int NDEF_FILE = 2;
    int current_file = NO_FILE;

    T4T()
    {
        current_file = NO_FILE;

        byte[] Header = new byte[2];
        // default NDEF message: a single text record "hello" (language "en")
        byte[] n = {(byte)0xD1, 0x01, 0x08, 0x54, 0x02, 0x65, 0x6E, 0x68, 0x65, 0x6C, 0x6C, 0x6F};

        Header[0] = 0x00;
        Header[1] = 0x0c;
        // The prefix 0x000C is 12, the length of n, which is copied in directly after it.
        System.arraycopy(Header, 0, ndef_file, 0, 2);
        System.arraycopy(n, 0, ndef_file, 2, n.length);
    }

    public void set_ntag_block(byte[] data, int len)
    {
        // len must be at most 2046, or writing at i + 2 runs past ndef_file and throws
        // ArrayIndexOutOfBoundsException.
        if(len > 0) {
            for (int i = 0; i < len; i++) {
                ndef_file[i + 2] = data[i];
            }

            // The stored length comes from data[2] plus 4, not from len; for the default message's
            // third byte 0x08 that gives 12, so bytes 0 and 1 become 0x00 and 0x0C.
            len = (data[2] & 0xFF) + 4;
            ndef_file[0] = (byte) (len >> 8);
            ndef_file[1] = (byte) (len);
        }
    }
}
