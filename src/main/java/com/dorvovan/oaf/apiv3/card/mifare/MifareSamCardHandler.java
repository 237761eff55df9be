package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * A MIFARE SAM (AV2) in a PSAM slot.
 */
public interface MifareSamCardHandler {

    /**
     * Host authentication with the SAM's key keyNo/keyVer. The entity holds the result (1 from
     * the card library on success, -2 bad parameter) and the session keys for encryption and MAC.
     */
    MifareSamCardEntity authHostAV2(PSAMCardSlotEnum slotEnum, byte[] samAuthKey, byte keyNo, byte keyVer, byte hostMode);
}
