package com.dorvovan.oaf.apiv3.device.reader;

/**
 * One monitor's report: the code and card to hand to the search's listener.
 */
class SlotResult {
    final int code;
    final CardInfoEntity cardInfo;
    final OnCardInfoListener listener;

    SlotResult(int code, CardInfoEntity cardInfo, OnCardInfoListener listener) {
        this.code = code;
        this.cardInfo = cardInfo;
        this.listener = listener;
    }
}
