/*
 * Part of the stand-in for the EMV level-2 kernel (a native part, see EmvCore): a paywave dynamic
 * reader limit record (limits as 6-byte BCD amounts).
 */
package com.dorvovan.libpboc;

public class DynamicReaderLimit {
    public byte appProgIDlen;
    public byte[] appProgID = new byte[16];
    public byte[] paywaveRCP = new byte[1];
    public byte[] paywaveTransLimit = new byte[6];
    public byte[] paywaveCVMLimit = new byte[6];
    public byte[] paywaveFloorLimit = new byte[6];
}
