/*
 * Declares the operations of an external PIN pad reached over a serial port, which initExtPinPad
 * sets up from a port number and a SerialCfgEntity. The methods cover device control (mode switch,
 * serial number, beeper, LEDs, LCD text, images and QR codes) and key loading (master and work
 * keys, DUKPT groups, KBPK and TR-31 blocks). They also cover cryptographic calls that use stored
 * keys by index or group, and keypad input of PINs, text and amounts. Some operations come as two
 * overloads, one returning its result and one reporting through a listener.
 */
package com.dorvovan.oaf.apiv3.device.extpinpad;

import com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAESGenerateKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.KBPKTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.MacAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.OnPinPadInputListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;

public interface ExtPinPad {


    /**
     * @param comPort
     * @param serialCfg
     * 初始化PinPad设备
     */
    void initExtPinPad(int comPort, SerialCfgEntity serialCfg);

    /**
     *
     * @return int
     * 外置密码键盘模式切换
     * @param isSwitch 是否切换模式
     */
    int extPinPadChangeMode(boolean isSwitch);

    /**
     * @return String
     * 获取外置密码键盘的sn
     */
    String extPinPadGetSn();

    /**
     * 终端返回主界面
     */
    void backToMainScreen();

    /**
     *
     * @return int
     * 设置蜂鸣器音量
     */
    int setBeepVolume(int volume);

    /**
     *
     * @return int
     * 设置LED灯
     */
    int setLedLight(boolean led1, boolean led2, boolean led3, boolean led4);

    /**
     *
     * @return int
     * 外置密码键盘密钥回显
     */
    int extPinPadKeyEcho(byte[] echo,int  length);

    /**
     * Returns nothing, so the echo outcome reaches the caller only through the listener, unlike
     * the int-returning overload above.
     */
    void extPinPadKeyEcho(byte[] echo,int  length, OnExtPinPadKeyEchoListener listener);



    /**
     * beep(int) takes a duration and beep(boolean) an on/off flag; only the argument's type
     * decides which overload runs.
     */
    void beep(int duration);


    /**
     * Loads a DUKPT initial key and its KSN into a numbered group; the other DUKPT methods address
     * a key by the same pair of groupNum and algMode.
     */
    int dukptInjectKey(int groupNum, DukptAlgorithmModeEnum algMode, DukptAESGenerateKeyTypeEnum aesGenerateKeyTypeEnum,
                                 DukptKeyTypeEnum keyType, byte[] InitialKey, byte[] initKsn);

    /**
     * Advancing the KSN is a separate call; dukptGetKsn reads the current value for the same group
     * and mode.
     */
    int dukptIncreaseKsn(int groupNum, DukptAlgorithmModeEnum algMode);

    byte[] dukptGetKsn(int groupNum, DukptAlgorithmModeEnum algMode);

    int dukptInputPin(int groupNum, DukptAlgorithmModeEnum algMode, DukptAESGenerateKeyTypeEnum genKeyType,
                               PinAlgorithmModeEnum algorithmMode, String panBlock, int timeout, int numlen, int max,
                               OnExtPinPadInputPinListener listener);

    /**
     * Raw-int form of the overload above: algMode, genKeyType and pinAlgMode are plain ints
     * instead of enums, and it adds LCD alignment, a line and display bytes.
     */
    int dukptInputPin(int groupNum, int algMode, int genKeyType, int pinAlgMode, String panBlock, int timeout,
                               int pinMinLen, int pinMaxLen, LcdAlignEnum align, int line, byte[] displayData,
                               OnExtPinPadInputPinListener listener);

    byte[] dukptCalcMac(int groupNum, DukptAlgorithmModeEnum algMode, DukptAESGenerateKeyTypeEnum genKeyType,
                                 MacAlgorithmModeEnum macAlg, byte[] data);

    byte[] dukptEncrypt(int groupNum, DukptAlgorithmModeEnum algMode, ExtPinPadCipherModeEnum cipherMode, byte[] inputData, byte[] IV);

    void beep(boolean isOpen);

    boolean isSupportTr31();

    /**
     * Looks up a key by index together with its work-key type, so the same index can be checked
     * for each type.
     */
    boolean isKeyExist(int index, WorkKeyTypeEnum keyType);

    ExtPinPadInfoEntity getExtPinPadInfo();

    /**
     * Takes only index, algorithm and the key in the array named pin; the next overload adds a
     * cipher mode, an int kcv and encKcv.
     */
    int writeMasterKey(int index, ExtPinPadKeyAlgTypeEnum algTypeEnum, byte[] pin);

    int writeMasterKey(int index, ExtPinPadKeyAlgTypeEnum algTypeEnum, ExtPinPadCipherModeEnum cipherModeEnum, int kcv, byte[] masterKey, byte[] encKcv);

    int writeWorkKey(int masterKeyIndex, WorkKeyTypeEnum workKeyTypeEnum, ExtPinPadKeyAlgTypeEnum algTypeEnum, ExtPinPadCipherModeEnum cipherModeEnum, byte[] data, byte[] kcv);

    int injectKBPK(ExtPinPadKeyAlgTypeEnum algTypeEnum, KBPKTypeEnum kbpkTypeEnum, int version, byte[] kbpk, byte[] kcv);

    byte[] calcByMasterKey(int keyIndex, ExtPinPadKeyAlgTypeEnum algTypeEnum,
                                  ExtPinPadCipherModeEnum cipherModeEnum, byte[] kcv, byte[] inputData);

    byte[] calcByWorkKey(int masterKeyIndex, WorkKeyTypeEnum workKeyTypeEnum, ExtPinPadKeyAlgTypeEnum algTypeEnum, ExtPinPadCipherModeEnum cipherModeEnum, byte[] kcv, byte[] iv, CalcModeEnum calcModeEnum);

    byte[] calcMac(int masterKeyIndex, MacAlgorithmModeEnum algorithmModeEnum, ExtPinPadCipherModeEnum cipherModeEnum, byte[] kcv, byte[] inputData);

    /**
     * Unlike dukptInputPin, panBlock sits between pinMinLen and pinMaxLen here, so positional
     * arguments must follow this order.
     */
    int inputPin(int workKeyIndexe, ExtPinPadKeyAlgTypeEnum algTypeEnum, PinAlgorithmModeEnum pinAlgorithmModeEnum, int timeout,
                         int pinMinLen, String panBlock, int pinMaxLen, OnExtPinPadInputPinListener listener);

    int injectTr31Key(int masterKeyIndex, KBPKTypeEnum kbpkTypeEnum, int keyUsage, byte[] kbpk, byte[] data, byte[] kcv);

    int inputOfflinePin(int timeout, int pinMinLen, int pinMaxLen, OnPinPadInputListener listener);


    int inputText(int timeout, LcdDisplayModeEnum displayMode, LcdAlignEnum align, int line,
                         OnExtPinPadInputTextListener listener);

    /**
     * This overload returns nothing and reports through the listener; the next one returns the
     * amount as a String and also takes a display mode.
     */
    void inputAmount(int timeout, int times, LcdAlignEnum align, int line, OnExtPinPadInputAmountListener listener);

    String inputAmount(int timeout, int times, LcdDisplayModeEnum displayMode, LcdAlignEnum align, int line);


    void lcdClean();

    int lcdShowImage(int x, int y, int alignWith, int alignHigh, String imgAddr);

    int lcdShowText(int x, int y, boolean isHighlight, LcdDisplayModeEnum displayMode, LcdAlignEnum align, byte[] data);

    int lcdShowQRCode(int x, int y, int alignWith, int alignHigh, String data);

    int loadDotMatrixImage(int loadPlace, int imgPosition, int imgWidth, int imgHigh,
                                         int loadType, DotMatrixImgNameEnum imgNum, byte[] imgData);

    int showDotMatrixImage(int imgWidth, int imgHigh, int showPosition, int height, DotMatrixImgNameEnum imgName);
}
