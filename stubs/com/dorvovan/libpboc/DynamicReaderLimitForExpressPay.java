/*
 * Part of the stand-in for the EMV level-2 kernel (a native part, see EmvCore): an ExpressPay dynamic
 * reader limit record (limits as BCD amounts with their lengths).
 */
package com.dorvovan.libpboc;

public class DynamicReaderLimitForExpressPay {
    public byte enable;
    public byte supportRCTLCheck;
    public byte supportCVMLimitCheck;
    public byte supportFloorLimitCheck;
    public byte[] appProgID = new byte[16];
    public byte transLimitlen;
    public byte[] transLimit = new byte[6];
    public byte CVMLimitlen;
    public byte[] CVMLimit = new byte[6];
    public byte FloorLimitlen;
    public byte[] FloorLimit = new byte[6];
}
