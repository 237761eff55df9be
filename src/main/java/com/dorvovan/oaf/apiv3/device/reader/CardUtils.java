package com.dorvovan.oaf.apiv3.device.reader;

import com.obmelio.ddiinterface.struct.StrPiccAInfo;

/**
 * Slot numbers as the driver counts them, and card types told apart by the type A answers.
 */
public class CardUtils {

    private CardUtils() {
    }

    /**
     * The driver's ICC/PSAM slot number: ICC1-3 are 0-2, PSAM1-4 are 3-6. SWIPE and RF have none
     * (-1).
     */
    public static int getFactSlotNo(CardSlotTypeEnum slotType) {
        if (slotType == null) {
            return -1;
        }
        switch (slotType) {
            case ICC1:
                return 0;
            case ICC2:
                return 1;
            case ICC3:
                return 2;
            case PSAM1:
                return 3;
            case PSAM2:
                return 4;
            case PSAM3:
                return 5;
            case PSAM4:
                return 6;
            default:
                return -1;
        }
    }

    /**
     * Card type by the SAK of a type A card; null for a SAK that names none of them.
     */
    public static RfCardTypeEnum getRfCardType(byte sak) {
        switch (sak & 0xff) {
            case 0x00:
                return RfCardTypeEnum.ULTRALIGHT;
            case 0x08:
            case 0x09:
            case 0x88:
                return RfCardTypeEnum.S50;
            case 0x18:
                return RfCardTypeEnum.S70;
            case 0x20:
                return RfCardTypeEnum.TYPE_A_CPU;
            case 0x28:
                return RfCardTypeEnum.S50_PRO;
            case 0x38:
                return RfCardTypeEnum.S70_PRO;
            default:
                return null;
        }
    }

    /**
     * NXP family of a type A card by SAK and ATQA (ATQA bytes as sent, low byte first); null when
     * they name none.
     */
    public static RfCardNxpTypeEnum getNxpCardType(StrPiccAInfo info) {
        int sak = info.getSak() & 0xff;
        byte[] atqa = info.getAtqa();
        int atqaValue = atqa == null || atqa.length < 2 ? 0 : ((atqa[1] & 0xff) << 8) | (atqa[0] & 0xff);
        if ((sak & 0x02) != 0) {
            return null;
        }
        if ((sak & 0x08) != 0) {
            if ((sak & 0x10) != 0) {
                return RfCardNxpTypeEnum.MIFARE_CLASSIC_4K;
            }
            return (sak & 0x01) != 0 ? RfCardNxpTypeEnum.MIFARE_MINI : RfCardNxpTypeEnum.MIFARE_CLASSIC_1K;
        }
        if ((sak & 0x10) != 0) {
            return (sak & 0x01) != 0 ? RfCardNxpTypeEnum.MIFARE_PLUS_4K_SL2 : RfCardNxpTypeEnum.MIFARE_PLUS_2K_SL2;
        }
        if ((sak & 0x20) != 0) {
            return atqaValue == 0x0344 ? RfCardNxpTypeEnum.MIFARE_DESFIRE : RfCardNxpTypeEnum.ISO14443_4;
        }
        if (sak == 0x00) {
            return RfCardNxpTypeEnum.MIFARE_ULTRALIGHT;
        }
        return null;
    }
}
