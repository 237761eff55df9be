/*
 * A mutable holder with a getter and a setter for each of its nineteen fields and no logic or
 * checks, so any value is stored as given, including nulls and negative amounts. It has no
 * constructor or field initialisers, so a new instance starts with every int and long at zero and
 * every string and the enum at null. A caller fills it field by field before putting it in the
 * list for setAidParaList; getAidList returns a list of the same type.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * One AID's parameters, as setAidParaList turns them into the kernel's TLV and getAidList reads them back.
 */
public class AidEntity {
    /**
     * Kept as a string rather than bytes. Nothing here checks its characters or length, unlike
     * delOneAid, which takes the AID as a byte array.
     */
    private String aid;
    private int asi;
    private String appVerNum;
    /**
     * The three action codes are separate strings with no length or format check. Setting one
     * leaves the other two as they were, which is null on a new instance.
     */
    private String tacDefault;
    private String tacOnline;
    private String tacDenial;
    /**
     * The amount fields are plain longs with no unit, sign or range check, so a negative value is
     * kept unchanged.
     */
    private long floorLimit;
    private long threshold;
    /**
     * Percentages are plain ints. Nothing here limits them to 0 to 100, or keeps targetPercent at
     * or below maxTargetPercent.
     */
    private int maxTargetPercent;
    private int targetPercent;
    /**
     * Named in capitals, so its accessors are getDDOL and setDDOL rather than the camel case used
     * by the other fields.
     */
    private String DDOL;
    private int onlinePinCap;
    private long transLimit;
    private long contactlessCvmLimit;
    private long contactlessTransLimit;
    private long contactlessFloorLimit;
    /**
     * A string here, while EmvTransConfigurationEntity holds its transaction type as a single
     * byte.
     */
    private String transType;
    /**
     * Null until set. AidEntryModeEnum's comment ties the stored value to the constant's ordinal,
     * so reordering that enum would change what an existing AID entry means.
     */
    private AidEntryModeEnum aidEntryModeEnum;
    private int extendedSelection;

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public int getAsi() {
        return asi;
    }

    public void setAsi(int asi) {
        this.asi = asi;
    }

    public String getAppVerNum() {
        return appVerNum;
    }

    public void setAppVerNum(String appVerNum) {
        this.appVerNum = appVerNum;
    }

    public String getTacDefault() {
        return tacDefault;
    }

    public void setTacDefault(String tacDefault) {
        this.tacDefault = tacDefault;
    }

    public String getTacOnline() {
        return tacOnline;
    }

    public void setTacOnline(String tacOnline) {
        this.tacOnline = tacOnline;
    }

    public String getTacDenial() {
        return tacDenial;
    }

    public void setTacDenial(String tacDenial) {
        this.tacDenial = tacDenial;
    }

    public long getFloorLimit() {
        return floorLimit;
    }

    public void setFloorLimit(long floorLimit) {
        this.floorLimit = floorLimit;
    }

    public long getThreshold() {
        return threshold;
    }

    public void setThreshold(long threshold) {
        this.threshold = threshold;
    }

    public int getMaxTargetPercent() {
        return maxTargetPercent;
    }

    public void setMaxTargetPercent(int maxTargetPercent) {
        this.maxTargetPercent = maxTargetPercent;
    }

    public int getTargetPercent() {
        return targetPercent;
    }

    public void setTargetPercent(int targetPercent) {
        this.targetPercent = targetPercent;
    }

    public String getDDOL() {
        return DDOL;
    }

    public void setDDOL(String DDOL) {
        this.DDOL = DDOL;
    }

    public int getOnlinePinCap() {
        return onlinePinCap;
    }

    public void setOnlinePinCap(int onlinePinCap) {
        this.onlinePinCap = onlinePinCap;
    }

    public long getTransLimit() {
        return transLimit;
    }

    public void setTransLimit(long transLimit) {
        this.transLimit = transLimit;
    }

    public long getContactlessCvmLimit() {
        return contactlessCvmLimit;
    }

    public void setContactlessCvmLimit(long contactlessCvmLimit) {
        this.contactlessCvmLimit = contactlessCvmLimit;
    }

    public long getContactlessTransLimit() {
        return contactlessTransLimit;
    }

    public void setContactlessTransLimit(long contactlessTransLimit) {
        this.contactlessTransLimit = contactlessTransLimit;
    }

    public long getContactlessFloorLimit() {
        return contactlessFloorLimit;
    }

    public void setContactlessFloorLimit(long contactlessFloorLimit) {
        this.contactlessFloorLimit = contactlessFloorLimit;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public AidEntryModeEnum getAidEntryModeEnum() {
        return aidEntryModeEnum;
    }

    public void setAidEntryModeEnum(AidEntryModeEnum aidEntryModeEnum) {
        this.aidEntryModeEnum = aidEntryModeEnum;
    }

    public int getExtendedSelection() {
        return extendedSelection;
    }

    public void setExtendedSelection(int extendedSelection) {
        this.extendedSelection = extendedSelection;
    }
}
