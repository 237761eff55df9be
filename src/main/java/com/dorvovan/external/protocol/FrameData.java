package com.dorvovan.external.protocol;

/**
 * One frame of the 0x01/0x03 ("zero one") protocol the PIN pad, the number keypad and the reader
 * speak. On the wire:
 * <ul>
 * <li>frameId 0x12 (normal): 01 12 cmd1 len(1) data 03 sum</li>
 * <li>frameId 0x15 (long): 01 15 cmd1 len(2, big-endian) data 03 sum</li>
 * <li>frameId 0x13 (control): 01 13 cmd1 sum, with no data</li>
 * </ul>
 * sum is the low byte of the sum of every byte before it. cmd2 is not sent: on a received frame
 * it is the first data byte (the sub-command the reply echoes), 0 when there is no data.
 */
public class FrameData {
    public static final byte FRAME_NORMAL = 0x12;
    public static final byte FRAME_CONTROL = 0x13;
    public static final byte FRAME_LONG = 0x15;

    public byte header = 0x01;
    public byte frameId;
    public byte cmd1;
    public byte cmd2;
    public byte[] data;
    public byte end = 0x03;
}
