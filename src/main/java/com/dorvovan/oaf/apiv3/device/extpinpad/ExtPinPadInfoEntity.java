/*
 * Holds the four version strings that the external PIN pad reports, each set and read on its own.
 * A version that is never set reads back as null, because nothing gives the fields a default.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

/**
 * Versions the external PIN pad reports: boot, core, application and hardware.
 */
public class ExtPinPadInfoEntity {
    /**
     * The setters store each string as given, with no parsing or check, so an empty version stays
     * empty.
     */
    private String bootVersion;
    private String coreVersion;
    private String appVersion;
    private String hardwareVersion;

    public String getBootVersion() {
        return bootVersion;
    }

    public void setBootVersion(String bootVersion) {
        this.bootVersion = bootVersion;
    }

    public String getCoreVersion() {
        return coreVersion;
    }

    public void setCoreVersion(String coreVersion) {
        this.coreVersion = coreVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }
}
