package com.dorvovan.oaf.apiv3.emv;

/**
 * One transaction for emvProcess: amounts, date and time, merchant and terminal, entry mode and the
 * brand settings.
 */
public class EmvTransConfigurationEntity {
    private EmvEntryModeEnum emvEntryModeEnum;
    private EmvProcessFlowEnum emvProcessFlowEnum;
    private byte emvTransType;
    private String transAmount;
    private String cashbackAmount;
    private String transDate;
    private String transTime;
    private String traceNo;
    private byte[] merName;
    private String merId;
    private String termId;
    private String countryCode;
    private String currencyCode;
    private boolean isContactForceOnline;
    private byte emvContactSetConfig;
    private EmvTerminalDecisionForFirstGAC terminalDecisionForFirstGAC;
    private boolean isContactSupportDataStorage;
    private boolean isContactlessSupportSelectApp;
    private boolean isContactlessTransitFlag;
    private boolean isSupportFasterEMV;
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

    public void setEmvProcessFlowEnum(EmvProcessFlowEnum emvProcessFlowEnum) {
        this.emvProcessFlowEnum = emvProcessFlowEnum;
    }

    public byte getEmvTransType() {
        return emvTransType;
    }

    public void setEmvTransType(byte emvTransType) {
        this.emvTransType = emvTransType;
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

    public void setCashbackAmount(String cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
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

    public void setMerName(byte[] merName) {
        this.merName = merName;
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

    public void setContactForceOnline(boolean isContactForceOnline) {
        this.isContactForceOnline = isContactForceOnline;
    }

    public byte getEmvContactSetConfig() {
        return emvContactSetConfig;
    }

    public void setEmvContactSetConfig(byte emvContactSetConfig) {
        this.emvContactSetConfig = emvContactSetConfig;
    }

    public EmvTerminalDecisionForFirstGAC getTerminalDecisionForFirstGAC() {
        return terminalDecisionForFirstGAC;
    }

    public void setTerminalDecisionForFirstGAC(EmvTerminalDecisionForFirstGAC terminalDecisionForFirstGAC) {
        this.terminalDecisionForFirstGAC = terminalDecisionForFirstGAC;
    }

    public boolean isContactSupportDataStorage() {
        return isContactSupportDataStorage;
    }

    public void setContactSupportDataStorage(boolean isContactSupportDataStorage) {
        this.isContactSupportDataStorage = isContactSupportDataStorage;
    }

    public boolean isContactlessSupportSelectApp() {
        return isContactlessSupportSelectApp;
    }

    public void setContactlessSupportSelectApp(boolean isContactlessSupportSelectApp) {
        this.isContactlessSupportSelectApp = isContactlessSupportSelectApp;
    }

    public boolean isContactlessTransitFlag() {
        return isContactlessTransitFlag;
    }

    public void setContactlessTransitFlag(boolean isContactlessTransitFlag) {
        this.isContactlessTransitFlag = isContactlessTransitFlag;
    }

    public boolean isSupportFasterEMV() {
        return isSupportFasterEMV;
    }

    public void setSupportFasterEMV(boolean isSupportFasterEMV) {
        this.isSupportFasterEMV = isSupportFasterEMV;
    }

    public EmvExternalReaderCfgEntity getExternalReaderCfgEntity() {
        return externalReaderCfgEntity;
    }

    public void setExternalReaderCfgEntity(EmvExternalReaderCfgEntity externalReaderCfgEntity) {
        this.externalReaderCfgEntity = externalReaderCfgEntity;
    }

    public UnionPayTransDataEntity getUnionPayTransDataEntity() {
        return unionPayTransDataEntity;
    }

    public void setUnionPayTransDataEntity(UnionPayTransDataEntity unionPayTransDataEntity) {
        this.unionPayTransDataEntity = unionPayTransDataEntity;
    }

    public MasterCardTransDataEntity getMasterCardTransDataEntity() {
        return masterCardTransDataEntity;
    }

    public void setMasterCardTransDataEntity(MasterCardTransDataEntity masterCardTransDataEntity) {
        this.masterCardTransDataEntity = masterCardTransDataEntity;
    }

    public VisaTransDataEntity getVisaTransDataEntity() {
        return visaTransDataEntity;
    }

    public void setVisaTransDataEntity(VisaTransDataEntity visaTransDataEntity) {
        this.visaTransDataEntity = visaTransDataEntity;
    }

    public AmexTransDataEntity getAmexTransDataEntity() {
        return amexTransDataEntity;
    }

    public void setAmexTransDataEntity(AmexTransDataEntity amexTransDataEntity) {
        this.amexTransDataEntity = amexTransDataEntity;
    }

    public DPASTransDataEntity getDpasTransDataEntity() {
        return dpasTransDataEntity;
    }

    public void setDpasTransDataEntity(DPASTransDataEntity dpasTransDataEntity) {
        this.dpasTransDataEntity = dpasTransDataEntity;
    }

    public CpaceTransDataEntity getCpaceTransDataEntity() {
        return cpaceTransDataEntity;
    }

    public void setCpaceTransDataEntity(CpaceTransDataEntity cpaceTransDataEntity) {
        this.cpaceTransDataEntity = cpaceTransDataEntity;
    }
}
