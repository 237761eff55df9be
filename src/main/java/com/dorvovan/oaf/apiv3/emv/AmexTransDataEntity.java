package com.dorvovan.oaf.apiv3.emv;

/**
 * American Express settings of a transaction.
 */
public class AmexTransDataEntity {
    private boolean isExpressPaySeePhoneTapCardAgain;

    public boolean isExpressPaySeePhoneTapCardAgain() {
        return isExpressPaySeePhoneTapCardAgain;
    }
}
