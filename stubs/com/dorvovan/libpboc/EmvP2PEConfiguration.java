/*
 * Part of the stand-in for the EMV level-2 kernel (a native part, see EmvCore): the SRED (P2PE)
 * configuration the kernel applies to the card data it reads.
 */
package com.dorvovan.libpboc;

public class EmvP2PEConfiguration {
    public byte aesDukptMode;
    public byte keyType;
    public byte keyArea;
    public byte keyIndex;
    public byte algType;
    public byte reqMode;
    public byte cipherMode;
    public byte[] piv = new byte[16];
    public byte sredMode;
    public byte bExpirationEnc;
    public byte cardNoTopLen;
    public byte cardNoLastLen;
    public byte track2LeftAppendDataLen;
    public byte[] track2LeftAppendData;
    public byte track2RightAppendDataLen;
    public byte[] track2RightAppendData;
    public byte track2PaddingMode;
    public byte track2PaddingData;
    public byte track1LeftAppendDataLen;
    public byte[] track1LeftAppendData;
    public byte track1RightAppendDataLen;
    public byte[] track1RightAppendData;
    public byte track1PaddingMode;
    public byte track1PaddingData;
    public byte panLeftAppendDataLen;
    public byte[] panLeftAppendData;
    public byte panRightAppendDataLen;
    public byte[] panRightAppendData;
    public byte panPaddingMode;
    public byte panPaddingData;
}
