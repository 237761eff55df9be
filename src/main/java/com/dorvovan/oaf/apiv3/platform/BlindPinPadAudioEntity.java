package com.dorvovan.oaf.apiv3.platform;

/**
 * Asset file names (.mp3 or .wav) of the blind PIN pad's sounds. An empty name leaves that
 * sound as it is.
 */
public class BlindPinPadAudioEntity {
    private String number5AudioName;
    private String leftAreaAudioName;
    private String centralAreaAudioName;
    private String rightAreaAudioName;
    private String cancelAudioName;
    private String clearAudioName;
    private String okAudioName;

    public String getNumber5AudioName() {
        return number5AudioName;
    }

    public String getLeftAreaAudioName() {
        return leftAreaAudioName;
    }

    public String getCentralAreaAudioName() {
        return centralAreaAudioName;
    }

    public String getRightAreaAudioName() {
        return rightAreaAudioName;
    }

    public String getCancelAudioName() {
        return cancelAudioName;
    }

    public String getClearAudioName() {
        return clearAudioName;
    }

    public String getOkAudioName() {
        return okAudioName;
    }

    public void setOkAudioName(String okAudioName) {
        this.okAudioName = okAudioName;
    }
}
