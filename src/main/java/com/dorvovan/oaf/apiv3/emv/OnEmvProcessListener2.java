package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;

import java.util.List;

/**
 * Steps of an EMV transaction started by {@link EmvHandler2#emvProcess}. Each prompt is answered
 * through the matching onSet*Response of the handler; the transaction ends with onFinish.
 */
public interface OnEmvProcessListener2 {
    /** Several applications match: answer with onSetSelAppResponse(index into appInfoList). */
    void onSelApp(List<String> appNameList, List<CandidateAppInfoEntity> appInfoList, boolean isFirstSelect);

    /** The card number read from the card: answer with onSetConfirmCardNoResponse. */
    void onConfirmCardNo(CardInfoEntity cardInfo);

    /** The card holder's PIN is needed: answer with onSetPinInputResponse (or V2). */
    void onCardHolderInputPin(boolean isOnlinePin, int leftTimes);

    /** The transaction goes online: answer with onSetOnlineProcResponse and the host's answer. */
    void onOnlineProc();

    /** The contactless card must be tapped again: answer with onSetContactlessTapCardResponse. */
    void onContactlessTapCardAgain();

    /**
    * The application is selected (kernel data may be set now): answer with
    * onSetTransInitBeforeGPOResponse. */
    void onTransInitBeforeGPO();

    /** The result: 0 approved, -8019 online, other negative codes declined or failed. */
    void onFinish(int retCode, EmvProcessResultEntity entity);

    /** A message for the card holder: answer with onSetPromptResponse. */
    void onPrompt(PromptEnum promptEnum);

    /** The card may be removed: answer with onSetRemoveCardResponse. */
    void onRemoveCard();
}
