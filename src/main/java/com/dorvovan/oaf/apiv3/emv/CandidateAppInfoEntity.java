package com.dorvovan.oaf.apiv3.emv;

/**
 * One application offered for selection, as the kernel found it on the card (the handler fills
 * the fields).
 */
public class CandidateAppInfoEntity {
    byte[] aid;
    byte icti;
    String langPrefer;
    byte priority;
    String preferName;
    String appLabel;
    byte[] rfu;
}
