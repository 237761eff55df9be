package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Card helpers shared by the reader and the card handlers.
 */
public class CardUtils {

    private CardUtils() {
    }

    /**
     * The driver's number of a contact slot: ICC1-3 are 0-2, PSAM1-4 are 3-6. SWIPE and RF are
     * no contact slot and give -1.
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
}
