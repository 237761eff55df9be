package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Result of {@link CardReader#searchCard}. onCardInfo is called once per search, on the search's
 * own thread: retCode 0 with the card found, -5999 for a swipe with track errors (the tracks read
 * are still given), -3 when the search timed out (cardInfo null). A search ended by stopSearch
 * reports nothing. onSwipeIncorrect is called for each swipe the reader could not take (the search
 * goes on).
 */
public interface OnCardInfoListener {

    void onCardInfo(int retCode, CardInfoEntity cardInfo);

    void onSwipeIncorrect();
}
