/*
 * Holds one transaction's inputs for emvProcess. Only the entry mode, amount, date, time, trace
 * number, merchant ID, terminal ID, country code and currency code have setters. The other
 * eighteen fields have only getters, so on a new instance they keep Java defaults: false for the
 * flags, zero for the bytes, and null for the enums, merName, cashbackAmount and the brand
 * entities.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * One transaction for emvProcess: amounts, date and time, merchant and terminal, entry mode and the
 * brand settings.
 */
public class EmvTransConfigurationEntity {
    /**
     * EmvEntryModeEnum's comment says the ordinal is the kernel channel, so the order of its
     * constants matters.
     */
    private EmvEntryModeEnum emvEntryModeEnum;
    private EmvProcessFlowEnum emvProcessFlowEnum;
    /**
     * A single byte with no range check, unlike RupayTransType, whose constants each carry their
     * own byte.
     */
    private byte emvTransType;
    /**
     * Amounts, date, time and trace number are strings. This class checks neither their format nor
     * their length.
     */
    private String transAmount;
    private String cashbackAmount;
    private String transDate;
    private String transTime;
    private String traceNo;
    /**
     * Held as bytes rather than a string, so the text encoding is fixed by whoever fills it.
     * Unlike merId, it has no setter.
     */
    private byte[] merName;
    private String merId;
    private String termId;
    private String countryCode;
    private String currencyCode;
    /**
     * This and the other getter-only flags read false on a new instance.
     */
    private boolean isContactForceOnline;
    private byte emvContactSetConfig;
    /**
     * EmvTerminalDecisionForFirstGAC has exactly one constant, so any non-null value here is
     * DECISION_KERNEL.
     */
    private EmvTerminalDecisionForFirstGAC terminalDecisionForFirstGAC;
    private boolean isContactSupportDataStorage;
    private boolean isContactlessSupportSelectApp;
    private boolean isContactlessTransitFlag;
    private boolean isSupportFasterEMV;
    /**
     * Each brand entity is null until filled, and nothing here creates them. Code that reads them
     * must therefore allow for null.
     */
    private EmvExternalReaderCfgEntity externalReaderCfgEntity;
    private UnionPayTransDataEntity unionPayTransDataEntity;
    private MasterCardTransDataEntity masterCardTransDataEntity;
    private VisaTransDataEntity visaTransDataEntity;
    private AmexTransDataEntity amexTransDataEntity;
    private DPASTransDataEntity dpasTransDataEntity;
    private CpaceTransDataEntity cpaceTransDataEntity;

    public EmvEntryModeEnum getEmvEntryModeEnum() {
        return emvEntryModeEnum;
    }

    public void setEmvEntryModeEnum(EmvEntryModeEnum emvEntryModeEnum) {
        this.emvEntryModeEnum = emvEntryModeEnum;
    }

    public EmvProcessFlowEnum getEmvProcessFlowEnum() {
        return emvProcessFlowEnum;
    }

    public byte getEmvTransType() {
        return emvTransType;
    }

    public String getTransAmount() {
        return transAmount;
    }

    public void setTransAmount(String transAmount) {
        this.transAmount = transAmount;
    }

    public String getCashbackAmount() {
        return cashbackAmount;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public String getTraceNo() {
        return traceNo;
    }

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
    }

    public byte[] getMerName() {
        return merName;
    }

    public String getMerId() {
        return merId;
    }

    public void setMerId(String merId) {
        this.merId = merId;
    }

    public String getTermId() {
        return termId;
    }

    public void setTermId(String termId) {
        this.termId = termId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public boolean isContactForceOnline() {
        return isContactForceOnline;
    }

    public byte getEmvContactSetConfig() {
        return emvContactSetConfig;
    }

    public EmvTerminalDecisionForFirstGAC getTerminalDecisionForFirstGAC() {
        return terminalDecisionForFirstGAC;
    }

    public boolean isContactSupportDataStorage() {
        return isContactSupportDataStorage;
    }

    public boolean isContactlessSupportSelectApp() {
        return isContactlessSupportSelectApp;
    }

    public boolean isContactlessTransitFlag() {
        return isContactlessTransitFlag;
    }

    public boolean isSupportFasterEMV() {
        return isSupportFasterEMV;
    }

    public EmvExternalReaderCfgEntity getExternalReaderCfgEntity() {
        return externalReaderCfgEntity;
    }

    public UnionPayTransDataEntity getUnionPayTransDataEntity() {
        return unionPayTransDataEntity;
    }

    public MasterCardTransDataEntity getMasterCardTransDataEntity() {
        return masterCardTransDataEntity;
    }

    public VisaTransDataEntity getVisaTransDataEntity() {
        return visaTransDataEntity;
    }

    public AmexTransDataEntity getAmexTransDataEntity() {
        return amexTransDataEntity;
    }

    public DPASTransDataEntity getDpasTransDataEntity() {
        return dpasTransDataEntity;
    }

    public CpaceTransDataEntity getCpaceTransDataEntity() {
        return cpaceTransDataEntity;
    }
}
