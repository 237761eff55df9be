/*
 * Part of the stand-in for the EMV level-2 kernel (a native part, see EmvCore): a RuPay service's
 * common parameters.
 */
package com.dorvovan.libpboc;

public class InnerRupayServiceCommParam {
    public byte[] serviceId = new byte[2];
    public byte[] serviceQualifier = new byte[5];
    public byte[] serviceData = new byte[128];
    public byte serviceDataLen;
    public byte[] PRMissKey = new byte[16];
}
