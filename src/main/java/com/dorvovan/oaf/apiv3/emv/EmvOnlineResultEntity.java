/*
 * The caller fills this and passes it to onSetOnlineProcResponse. rejCode, authCode and
 * recvField55 have setters, but terminalDecisionSecondGAC has only a getter, so it stays null on a
 * new instance.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * The host's answer to an online request: response code, authorisation code, field 55 and the second-
 * GAC decision.
 */
public class EmvOnlineResultEntity {
    private String rejCode;
    private String authCode;
    /**
     * Stored by reference, without a copy.
     */
    private byte[] recvField55;
    private EmvTerminalDecisionForSecondGAC terminalDecisionSecondGAC;

    public String getRejCode() {
        return rejCode;
    }

    public void setRejCode(String rejCode) {
        this.rejCode = rejCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public byte[] getRecvField55() {
        return recvField55;
    }

    public void setRecvField55(byte[] recvField55) {
        this.recvField55 = recvField55;
    }

    public EmvTerminalDecisionForSecondGAC getTerminalDecisionSecondGAC() {
        return terminalDecisionSecondGAC;
    }
}
