/*
 * Checks TLV encoding and decoding through TlvUtils and ByteUtils. One test builds a CAPK-style
 * record and reads each tag back. The other shows that a missing tag or a truncated value yields
 * an empty list, not an error.
 */
package com.dorvovan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The TLV rules the EMV AID and CAPK lists rest on (built with getTLVData, read back with decodingTLV). */
@RunWith(RobolectricTestRunner.class)
public class TlvRulesTest {

    @Test
    public void capkTlvRoundTripsWithLongLengthsAndTwoByteTags() {
        // 248 bytes is over 127, so the length takes the long form 81 F8, as the prefix check
        // below expects.
        byte[] modulus = new byte[248];
        Arrays.fill(modulus, (byte) 0xA5);
        String tlv = ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9f06", ByteUtils.hexString2ByteArray("A000000003")))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df02", modulus))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df14", null))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df04", new byte[]{0x03}));
        // Upper-cased so the startsWith check and the DF04 lookup run on one case; decodingTLV
        // still returns lower-case hex, as the 9F06 check shows, and matches tags in either case.
        tlv = tlv.toUpperCase();

        assertTrue(tlv.startsWith("9F0605A000000003DF0281F8A5A5"));
        assertEquals("a000000003", TlvUtils.decodingTLV(tlv, "9f06").get(0));
        assertEquals(ByteUtils.byteArray2HexString(modulus), TlvUtils.decodingTLV(tlv, "df02").get(0));
        // A null value encodes as an empty field and reads back as an empty string.
        assertEquals("", TlvUtils.decodingTLV(tlv, "df14").get(0));
        assertEquals("03", TlvUtils.decodingTLV(tlv, "DF04").get(0));
    }

    @Test
    public void absentTagOrBrokenDataGivesAnEmptyList() {
        List<String> none = TlvUtils.decodingTLV("9F0605A000000003", "df01");
        assertTrue(none.isEmpty());
        // the length says 5 bytes but only 2 follow
        assertTrue(TlvUtils.decodingTLV("9F0605A000", "9f06").isEmpty());
    }
}
