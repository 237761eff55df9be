package com.dorvovan.external.protocol;

/**
 * One frame of the signature pad's protocol. On the wire: stx(02) commandId len(2, big-endian)
 * data etx(03) lrc, where lrc is the XOR of the bytes from commandId to etx.
 */
public class ElecSignFrameData {
    public byte stx = 0x02;
    public byte commandId;
    public byte[] data;
    public byte etx = 0x03;
}
