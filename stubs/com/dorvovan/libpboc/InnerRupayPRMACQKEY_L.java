/*
 * Part of the stand-in for the EMV level-2 kernel (a native part, see EmvCore): the RuPay legacy
 * acquirer PRM key.
 */
package com.dorvovan.libpboc;

public class InnerRupayPRMACQKEY_L {
    public byte[] PRMacqKey = new byte[16];
    public byte[] PRMacqKCVPermanent = new byte[3];
    public byte[] PRMacqKCVTemporary = new byte[3];
}
