/*
 * Part of the stand-in for the EMV level-2 kernel (a native part, see EmvCore): a RuPay non-legacy
 * acquirer PRM key.
 */
package com.dorvovan.libpboc;

public class InnerRupayPRMACQKEY_NL {
    public byte keyIndex;
    public byte[] PRMacqKey = new byte[16];
    public byte[] PRMacqKCV = new byte[3];
}
