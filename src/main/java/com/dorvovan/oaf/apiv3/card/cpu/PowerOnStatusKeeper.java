package com.dorvovan.oaf.apiv3.card.cpu;

import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;

import java.util.EnumMap;
import java.util.Map;

/**
 * Remembers which slots hold a powered (activated) card, shared by the card search, the CPU card
 * handlers and the EMV handler. A slot marked pre-powered was activated by the card search, so
 * the first activation asked for afterwards has nothing left to do.
 */
public class PowerOnStatusKeeper {
    private static final PowerOnStatusKeeper INSTANCE = new PowerOnStatusKeeper();

    private final Map<CardSlotTypeEnum, Boolean> mPowerOn = new EnumMap<>(CardSlotTypeEnum.class);
    private final Map<CardSlotTypeEnum, Boolean> mPrePowerOn = new EnumMap<>(CardSlotTypeEnum.class);

    private PowerOnStatusKeeper() {
    }

    public static PowerOnStatusKeeper getInstance() {
        return INSTANCE;
    }

    /** Forgets every slot's status (a new card search starts). */
    public synchronized void initPowerOnStatus() {
        mPowerOn.clear();
        mPrePowerOn.clear();
    }

    public synchronized void setStatus(CardSlotTypeEnum slot, boolean powerOn) {
        setStatus(slot, powerOn, false);
    }

    public synchronized void setStatus(CardSlotTypeEnum slot, boolean powerOn, boolean prePowerOn) {
        mPowerOn.put(slot, powerOn);
        mPrePowerOn.put(slot, powerOn && prePowerOn);
    }

    public synchronized boolean isPowerOn(CardSlotTypeEnum slot) {
        return Boolean.TRUE.equals(mPowerOn.get(slot));
    }

    public synchronized boolean isPrePowerOn(CardSlotTypeEnum slot) {
        return Boolean.TRUE.equals(mPrePowerOn.get(slot));
    }
}
