/*
 * Declares the handler's operations and holds no state of its own. A transaction starts with
 * emvProcess, which takes the configuration entity and a listener. Each listener prompt is
 * answered through the matching onSet*Response method. Parameter tables are loaded through
 * initTermConfig, setAidParaList, setCAPKList and the dynamic reader limit setters. They can be
 * counted, read back or deleted through the list, count and del methods. Kernel data can be read
 * through getTlv and getTlvByTags and written with setTlv.
 */
package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECustomizedEncryptionEntity;

import java.util.List;

/**
 * The EMV service: terminal, AID and CAPK parameters, the card transaction (results through
 * {@link OnEmvProcessListener2}, answers through the onSet*Response methods), kernel data and the
 * contactless and brand settings. Return codes: 0 success, negative errors.
 */
public interface EmvHandler2 {
    /**
     * The int returned here is separate from the transaction's result, which arrives later through
     * the listener's onFinish.
     */
    int emvProcess(EmvTransConfigurationEntity transData, OnEmvProcessListener2 listener);
    void emvProcessCancel();
    void emvProcessAbort();
    int initTermConfig(byte[] cfgTlv);
    <T> int setAidParaList(List<T> aidParaTlvList);
    int setDynamicReaderLimitListForPaywave(List<DynamicReaderLimitEntity> drlEntityList);
    int setDynamicReaderLimitListForExpressPay(List<DynamicReaderLimitEntity> drlEntityList);
    /**
     * An overload of the previous method that also takes one entry outside the list as a default.
     */
    int setDynamicReaderLimitListForExpressPay(DynamicReaderLimitEntity defaultDrlEntity, List<DynamicReaderLimitEntity> drlEntityList);
    <T> int setCAPKList(List<T> capkTlvList);
    /**
     * The tag is given as raw bytes, and pathId chooses between kernel data and card data.
     */
    byte[] getTlv(byte[] tag, EmvDataSourceEnum pathId);
    int setTlv(byte[] tag, byte[] value);
    int clearLog();
    /**
     * The int is an index into the appInfoList that onSelApp supplied.
     */
    void onSetSelAppResponse(int selResult);
    void onSetTransInitBeforeGPOResponse(boolean isSuccess);
    void onSetConfirmCardNoResponse(boolean isConfirm);
    void onSetRemoveCardResponse();
    void onSetOnlineProcResponse(int retCode, EmvOnlineResultEntity result);
    /**
     * There are two forms of the PIN answer: this one takes a confirm flag, and the V2 form takes
     * an int status. Both carry the bypass flag.
     */
    void onSetPinInputResponse(boolean isConfirm, boolean isBypass);
    void onSetPinInputResponseV2(int pinStatus, boolean isBypass);
    void onSetContactlessTapCardResponse(boolean isSuccess);
    void onSetPromptResponse(boolean isConfirm);
    void delAllAid();
    void delAllCapk();
    /**
     * Both delete methods report through their boolean return. A key is identified by its RID
     * bytes together with the same int index that CapkEntity's capkIdx holds.
     */
    boolean delOneAid(byte[] aid);
    boolean delOneCapk(byte[] rid, int capkIdx);
    String getTlvByTags(String[] tags);
    void emvDebugLog(boolean isEnable);
    EmvModeEnum getEmvContactlessMode();
    EmvCvmResultEnum getEmvCvmResult();
    boolean getSignNeed();
    int getAidListNum();
    int getCapkListNum();
    List<AidEntity> getAidList();
    List<CapkEntity> getCapkList();
    /**
     * Here, and in the other contactless AID methods, the length is passed as a separate byte next
     * to the array.
     */
    int contactlessSetAidFirstSelect(byte aidLen, byte[] aid);
    void setPureImplOptions(byte options);
    int setPureKernelCapab(byte[] capab);
    byte[] getPureKernelCapab();
    int setPureMTOL(byte[] MTOL);
    int setPureTransTypeValueForAAT(byte transTypeValue);
    int setContactAAC();
    void initReader(ReaderTypeEnum readerTypeEnum, int comNo);
    void setMbContactlessCheckPpseResponse(boolean isSupport);
    PayWaveResultEntity getPayWaveResult();
    boolean isPagoBancomatBTS();
    int setDigitBANCOMATKernelId(byte[] aid, byte[] kernelId);
    byte[] getEmvContactlessKernelId();
    CardInfoEntity getEmvCardDataInfo();
    void setJcbContactlessTIP(byte[] terminalInterchangeProfile);
    byte[] getJcbContactlessTIP();
    void setRupayTransType(RupayTransType transType);
    int contactlessAppendAidIntoKernel(EmvCardBrandEnum emvCardBrandEnum, byte aidLen, byte[] aid);
    int contactlessConfigKernelId(EmvCardBrandEnum emvCardBrandEnum, byte kernelLen, byte[] kernelId);
    BancomatSwitchInterfaceEnum getBancomatSwitchInterface();
    /**
     * The length is passed separately from the array as an int.
     */
    int setOfflineEncipherPinPkData(byte[] data, int dataLen);
    int setContactlessSupportSPI(boolean isSupport);
    int contactlessSupportAppSelectCallback(boolean isSupport);
    int contactlessConfigFilterAidForAppSelection(byte aidLen, byte[] aid);
    int setRupayServiceConfiguration(RupayServiceConfigurationEntity serviceConfigurationEntity);
    void setRupayParameter(RupayParameterEntity rupayParameter);
    void setRupayForceOnline(boolean isForceOnline);
    void contactlessAppendAidIntoKernelFirst(boolean isFirst);
    EmvContactlessCardTypeEnum getEmvContactlessCardType();
    int setPayPassForceEmvMode();
    /**
     * The tag length is passed after the tag as a byte.
     */
    int configPrivateTag(byte[] privateTag, byte privateTagLen);
    EmvApduCommandEntity getLastApduCommand();
    byte[] P2PEGetCustomizedCipherText(P2PECustomizedEncryptionEntity encryptionEntity);
}
