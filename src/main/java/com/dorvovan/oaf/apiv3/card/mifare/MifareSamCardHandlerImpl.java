/*
 * Runs host authentication against a SAM in a chosen PSAM slot through CardsJni. It returns the
 * native result code and the two 16-byte session keys in a MifareSamCardEntity.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.dorvovan.libcards.CardsJni;

public class MifareSamCardHandlerImpl implements MifareSamCardHandler {

    /**
     * The no-arg constructor is private, so callers must use the Context constructor, which keeps
     * nothing.
     */
    private MifareSamCardHandlerImpl() {
    }

    public MifareSamCardHandlerImpl(Context context) {
    }

    @Override
    public MifareSamCardEntity authHostAV2(PSAMCardSlotEnum slotEnum, byte[] samAuthKey, byte keyNo, byte keyVer, byte hostMode) {
        LogUtils.debug("authHostAV2 slotEnum:{} keyNo:{} keyVer:{} hostMode:{}", slotEnum,
                Integer.toHexString(keyNo), Integer.toHexString(keyVer), Integer.toHexString(hostMode));
        MifareSamCardEntity entity = new MifareSamCardEntity();
        // Invalid input yields an entity with result -2 and null keys, and no native code is
        // called.
        if (slotEnum == null || samAuthKey == null || samAuthKey.length == 0) {
            entity.setResult(-2);
            return entity;
        }

        try {
            byte[] sesKeyEnc = new byte[16];
            byte[] sesKeyMac = new byte[16];
            int ret = CardsJni.getInstance().sdkICMifareSAMAuthHostAV2(slotEnum.getSlot(), samAuthKey, keyNo,
                    keyVer, hostMode, sesKeyEnc, sesKeyMac );
            LogUtils.debug("sdkRFMifareSAM_AuthHostAV2 ret:{}", ret);
            // The native status is returned unmapped, and the key buffers are included whatever
            // its value, so callers should check getResult before using the keys.
            return new MifareSamCardEntity(ret, sesKeyEnc, sesKeyMac);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("authHostAV2 error", e);
        }
        // This line is reached only after a caught error, when the entity still has its default
        // result -1 and null keys.
        return entity;
    }
}
