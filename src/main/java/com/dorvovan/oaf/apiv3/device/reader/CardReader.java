package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;

import java.util.HashSet;

/**
 * The terminal's card reader: searches the contact, contactless and magnetic stripe slots for a
 * card, and opens, closes and queries a slot. Return codes: 0 success, negative errors.
 */
public interface CardReader {

    /**
     * Starts searching the given slots (no PSAM slot) and returns at once: 0 started, -2 bad
     * arguments, -1 failure. The result comes once through the listener. timeout is in seconds,
     * 0 searches until a card is found or stopSearch is called.
     */
    int searchCard(HashSet<CardSlotTypeEnum> slotTypes, int timeout, OnCardInfoListener listener);

    void stopSearch();

    void open(CardSlotTypeEnum cardSlotType);

    void close(CardSlotTypeEnum cardSlotType);

    boolean isCardExist(CardSlotTypeEnum cardSlotType);

    boolean isCardExist(CardSlotTypeEnum cardSlotType, int checkTimes);

    RfCardTypeEnum getRfCardType(CardSlotTypeEnum cardSlotType);

    RfCardNxpTypeEnum getRfCardNxpType();

    int getRfCardInfo(TypeAInfoEntity typeAInfo);

    int getRfCardInfo(TypeBInfoEntity typeBInfo);

    void setETU(CardSlotTypeEnum cardSlotType, int val);

    void setSupportFelica(boolean enable);

    void setFelicaSystemCode(byte[] code);

    void setFelicaRequestCode(byte code);

    void setReadOnlyOneCardType(RfCardTypeEnum rfCardTypeEnum);

    void setMagReaderRawData(boolean enable);

    int setSearchReader(ReaderTypeEnum readerTypeEnum);

    int setSearchReader(ReaderTypeEnum readerTypeEnum, boolean isBeep);

    int setSupportExtendedTypeBCard(CardTypeBExtendedEntity cardTypeBExtendedEntity);

    String getRfDriverVersion();

    String getIccDriverVersion();

    int setP2PEConfiguration(P2PEConfiguration securityConfiguration);

    int setRfIdleModeConfiguration(int rfPowerOnTime, int rfPowerOffTime);
}
