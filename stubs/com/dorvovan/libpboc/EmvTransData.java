/*
 * Part of the stand-in for the EMV level-2 kernel (a native part, see EmvCore): one transaction as
 * the kernel takes it: amounts as 12 ASCII digits, trace number, date and time as BCD, codes as
 * ASCII; channelType 0 contact, 1 contactless.
 */
package com.dorvovan.libpboc;

public class EmvTransData {
    public byte[] traceNo;
    public byte[] transAmt;
    public byte[] cashbackAmt;
    public byte[] transDate;
    public byte[] transTime;
    public byte[] merName;
    public byte[] merId;
    public byte[] termId;
    public byte[] countryCode;
    public byte[] currencyCode;
    public byte[] masterContactNoCvmLimit;
    public byte[] visaContactNoCvmLimit;
    public byte procType;
    public byte b9C;
    public byte isSupportEC;
    public byte channelType;
    public byte isForceOnline;
    public byte isDefaultEC;
    public byte supportQpassTypes;
    public byte ucEmvContactSetConfig;
    public byte ucEmvContactSetTerminalDecisionForGAC;
    public byte isQpbocForceOnline;
    public byte isSupportCDCVM;
    public byte isSupportQpassFreePwd;
    public byte isQpbocForGlobal;
    public byte isSupportMasterContactQPS;
    public byte isSupportVisaContactQPS;
    public byte isPaywaveCashPassProcessRestrict;
    public byte isPaywaveCashBackPassProcessRestrict;
    public byte isExpressPaySeePhoneTapCardAgain;
    public byte ucDpasVersion;
    public byte isCpaceKernelTriggerPinEnter;
    public byte isContactlessSupportSelectApp;
    public byte isTransitFlag;
    public byte ucSupportCtDataStorage;
}
