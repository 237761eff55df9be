package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentNumEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureKeyComponentEntryListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureManagerPwdListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.PinpadSecureKeyLayoutEntity;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryLenEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECustomizedEncryptionEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;

/**
 * <h>PinPad Interface</h>
 * <p>This class provides the API to interact with PinPad</p>
 */

public interface PinPad {

    /**
     *
     * <h>Method Summary</h>
     *
     * @param pinPadTypeEnum:
     *         type of PinPad,Built-in PinPad and external PinPad
     * @return :
     *    initialization result
     * @see PinPadTypeEnum
     * @description: init the PinPad
     */
    int initPinPad(PinPadTypeEnum pinPadTypeEnum);

    /**
     *
     * <h>Method Summary</h>
     *
     *
     * @return :
     *    boolean,true : PinPad is busy,false:PinPad is idle
     *
     * @description: judge pinpad if busy
     */
    boolean isInputting();

    /**
     *
     * <h>Method Summary</h>
     *
     * @description:  cancel loading key
     */
    void cancelLoadKey();

    /**
     *
     * <h>Method Summary</h>
     *
     *
     * @return
     *    isSupportBlindInput
     *
     * @description:  get PinPad capability
     */
    @Deprecated
    int getBlindPinPadCapability();

    /**
     *
     * <h>Method Summary</h>
     *
     * @param pinPadListener:
     *         listener of input
     * @return :
     *    action
     * @description: start input
     */
    int inputText(int maxlen,  OnPinPadInputListener pinPadListener, InputModeEnum inputModeEnum);

    /**
     *
     * <h>Method Summary</h>
     *
     * @param type:
     *         type of manual input,individual letter and the whole letter
     * @param pinPadListener:
     *         listener of input
     * @return :
     *    action
     * @see   OnPinPadManualInputListener
     * @description: start manual input
     */
    int manualInput(int type, OnPinPadManualInputListener pinPadListener);

    /**
     *
     * <h>Method Summary</h>
     *
     * @param retryTimes:
     *            times of retrying
     * @param keyIndex:
     *            index of storing PIN key
     * @param pan:
     *            card number
     * @param panLen:
     *            length of PIN
     * @param keyType:
     *            type of the algorithm
     * @param pinPadListener:
     *            listener of PinPad
     * @return :
     *     result of input online PIN
     * @see :PinAlgorithmModeEnum, OnPinPadInputListener
     * @description: input online PIN
     */
    int inputOnlinePin(int[] retryTimes , int keyIndex, byte[] pan, int panLen, PinAlgorithmModeEnum keyType,
                       OnPinPadInputListener pinPadListener);

    /**
     *
     * <h>Method Summary</h>
     *
     * @param retryTimes:
     *            times of retrying
     * @param keyIndex:
     *            index of storing PIN key
     * @param pan:
     *            card number
     * @param panLen:
     *            length of PIN
     * @param keyType:
     *            type of the algorithm
     * @param pinPadListener:
     *            listener of PinPad
     * @return :
     *     result of input online PIN
     * @see : PinAlgorithmModeEnum,OnPinPadInputListener
     * @description: input online PIN
     */
    int inputOnlinePin(int[] retryTimes , int keyIndex, String pan, int panLen, PinAlgorithmModeEnum keyType,
                           OnPinPadInputListener pinPadListener);

    /**
     * Same arguments as the String-PAN inputOnlinePin plus a timeout placed between panLen and
     * keyType. retryTimes is an array, and Java passes arrays by reference, so the implementation
     * can write a value into it that the caller then reads.
     */
    int PccInputOnlinePin(int[] retryTimes, int keyIndex, String pan, int panLen, int timeout, PinAlgorithmModeEnum keyType,
                          OnPinPadInputListener pinPadListener);

    /**
     *
     * <h>Method Summary</h>
     *
     * @param retryTimes:
     *            times of retrying
     * @param keyIndex:
     *            index of storing PIN key
     * @param panLen:
     *            length of PIN
     * @param keyType:
     *            type of the algorithm
     * @param pinPadListener:
     *            pinpad listener
     * @return :
     *     result of input online PIN
     * @see : PinAlgorithmModeEnum,OnPinPadInputListener
     * @description: input online PIN, not provide card number
     */
    int inputOnlinePinP2PE(int[] retryTimes , int keyIndex, int panLen, PinAlgorithmModeEnum keyType,
                           OnPinPadInputListener pinPadListener);

    /**
     *
     * <h>Method Summary</h>
     *
     * @param retryTimes:
     *            times of retrying
     * @param keyIndex:
     *            index of storing PIN key
     * @param dataLen:
     *            length of identity_data
     * @param identityData:
     *            identity_data，default is the last 12 characters,excluding check digit
     * @param pinPadListener:
     *            pinpad listener
     * @return :
     *     result of input online PIN
     * @see : OnPinPadInputListener
     * @description: input online PIN, EPS API
     */
    int inputOnlinePinEps(int[] retryTimes , int keyIndex, byte[] identityData, int dataLen, OnPinPadInputListener pinPadListener);


    /**
     *
     * <h>Method Summary</h>
     *
     * @param lithuaniaKeyIndex:
     *            index of storing PIN key
     * @param timeOutMs:
     *            TimeOut，unit：s
     * @param identityData:
     *            identity_data，default is the last 12 characters,excluding check digit
     * @return :
     *     result
     * @description: cal pinblock, EPS API
     */
    byte[] EpsCalPinBlock(int lithuaniaKeyIndex, int[] timeOutMs, byte[] identityData);

    /**
     * Reports through OnEpsPinPadInputListener rather than OnPinPadInputListener, so a listener
     * written for the other PIN entry methods does not fit here. Unlike inputOnlinePinEps, it
     * takes a timeout and no identity data.
     */
    int EpsInputOnlinePin(int[] retryTimes, int keyIndex, int timeout, OnEpsPinPadInputListener pinPadListener);

    /**
     * status is an array, so the implementation can hand a value back through it as well as
     * through the returned int.
     */
    int EpsClosePinpad(int[] status);

    /**
     *
     * <h>Method Summary</h>
     *
     * @param timeOutMs:
     *            timeout,unit: s
     * @param pinPadListener:
     *            listener of PinPad
     * @return :
     *    result of input offline PIN,it does not determine the correct PIN
     * @see : OnPinPadInputListener
     * @description: input offline PIN
     */
    int inputOfflinePin(int[] retryTimes , int timeOutMs, OnPinPadInputListener pinPadListener);

    /**
     *
     * <h>Method Summary</h>
     *
     * @param timeOutMs:
     *            TimeOut,unit:s
     * @param pinPadCardListener:
     *            pinpad card listener
     * @return :
     *    result of inputting card number
     * @see : OnPinPadCardNumberInputListener
     * @description: input card number on Pinpad
     */
    int inputCardNumber(int timeOutMs, OnPinPadCardNumberInputListener pinPadCardListener);

    /**
     *
     * <h>Method Summary</h>
     *
     * @param keyIndex:
     *            order of the PinPad's key
     * @param workKeyTypeEnum:
     *            type of PinPad key
     * @param data:
     *            key data
     * @param dataLen:
     *            key length
     * @return :
     *    result of writing key
     * @description: write work key
     */
    int writeWKey(int keyIndex, WorkKeyTypeEnum workKeyTypeEnum, byte[] data, int dataLen);

    /**
     *
     * <h>Method Summary</h>
     *
     * @param data:
     *            key result
     * @param dataLen:
     *            data length
     * @param keyVersion:
     *            key version
     * @return :
     *    result of setting
     * @description: write key into pinpad
     */
    int writeMKey(int keyIndex,  byte[] data, int dataLen, int keyVersion);

    /**
     *
     * <h>Method Summary</h>
     *
     * @param dataLen:
     *            data length
     * @param keyVersion:
     *            key version
     * @return :
     *    result of setting
     * @description: write key into pinpad
     */
    int writeMkeyByTek(int keyIndex,  byte[] data, int dataLen, int keyVersion);

    /**
     *
     * <h>Method Summary</h>
     *
     * @param keyIndex:
     *            order of PinPad's key
     * @param workKeyTypeEnum:
     *            type of work key
     * @return :
     *    true : delete success，false : delete failed
     * @description: delete key of PinPad
     */
    boolean deleteWKey(int keyIndex, WorkKeyTypeEnum workKeyTypeEnum);

    /**
     *
     * @param keyIndex:
     *                order of PinPad key
     * @return :
     *    true : delete success，false : delete failed
     *
     * @description:delete key of PinPad
     */
    boolean deleteMKey(int keyIndex);

    /**
     *
     * @param original:
     *            data need to be encrypted
     * @param lenOfData:
     *            length of encrypted data
     * @param keyIndex:
     *            order of PinPad key
     * @return :
     *    encrypt result
     * @description: encrypted key
     */
    byte[]  encryptByMKey(int keyIndex, byte[] original, int lenOfData);

    /**
     *
     * @param antion:
     *            source data
     * @param lenOfData:
     *            data length
     * @param keyIndex:
     *                order of PinPad key
     * @return :
     *    encrypt result
     * @description: encrypt data
     */
    byte[]  calcByWKey(int keyIndex,  WorkKeyTypeEnum workKeyTypeEnum, byte[] antion, int lenOfData, CalcModeEnum calcModeEnum);

    /**
     * This overload takes no work key type. The Javadoc that follows belongs to the two-argument
     * form.
     */
    boolean isKeyExist(int keyIndex);

    /**
     *
     * <h>Method Summary</h>
     *
     * @param keyIndex:
     *            order of PinPad key
     * @return :
     *     true：existed，false：not existed
     * @description: check if key existed
     */

    boolean isKeyExist(int keyIndex,  WorkKeyTypeEnum workKeyTypeEnum);


    /**
     *
     * @param original:
     *            source data which need to be calculated
     * @param length:
     *            length of source data
     * @param keyIndex:
     *                order of PinPad key
     * @return :
     *   calculation result
     * @description: calculate data
     */
    byte[]  calcByAuk(int keyIndex, byte[] original, int length, DesKeyModeEnum keyModeEnum, CalcModeEnum calcModeEnum);

    /**
     *
     * <h>Method Summary</h>
     *
     * @param authKey:
     *            key for authentication
     * @param nSourceLen:
     *            length of data need to be encrypted
     * @param ecbType:
     *            mode of encryption
     * @param keyIndex:
     *                order of PinPad key
     * @return :
     *    encryption result
     */
    byte[]  desByWKey(int keyIndex, WorkKeyTypeEnum keyTypeEnum, byte[] authKey, int nSourceLen, DesKeyModeEnum ecbType, CalcModeEnum encryptType);


    /**
     *
     * <h>Method Summary</h>
     *
     * @param keyTypeEnum:
     *            type of key
     * @param keyIndex:
     *            order of PinPad key
     * @return :
     *    check value of the key
     * @description: get check value of the key
     */
    byte[]  calcWKeyKCV(int keyIndex, WorkKeyTypeEnum keyTypeEnum);

    /**
     *
     * <h>Method Summary</h>
     *
     * @param pData:
     *            source data for encryption
     * @param lenOfData:
     *            length of source data for encryption
     * @param keyIndex:
     *            order of key
     * @return :
     *    encryption result
     * @description: encrypt card number
     */
    byte[]  accountEncrypt(int keyIndex, DukptKeyModeEnum dukptKeyModeEnum, byte[] pData, int lenOfData, DesAlgorithmModeEnum algorithmModeEnum, byte[] iv);

    /**
     *
     * <h>Method Summary</h>
     *
     * @param keyIndex:
     *            key index
     * @return :
     *    status code of key loading
     */

    int loadKeyByCom(int eKeyIndex, int keyIndex);
    /**
     *
     * <h>Method Summary</h>
     *
     * @param keyIndex:
     *            key index
     * @param source:
     *            source data
     * @return :
     *    HMAC result
     * @description: calculate HMAC
     */
    byte[]  calHmac(int keyIndex, byte[] source);

    /**
     *
     * <h>Method Summary</h>
     *
     *
     * @return
     *     status of deleting
     * @description: format Pinpad
     */
    boolean format();

    /**
     *
     * <h>Method Summary</h>
     *
     *
     * @return
     *     status of cancel
     * @description: cancel input
     */
    boolean cancelInput();

    /**
     *
     * <h>Method Summary</h>
     *
     * @param songNumber:
     *                    buffer for the random number
     * @return : result
     * @description: get random number
     */
    int getRandomNum(byte[] songNumber);


    /**
     * Carries no DUKPT or DES key mode argument. Use one of the four-argument overloads when that
     * mode has to be passed explicitly.
     */
    byte[]  calcMac(int keyIndex,   MacAlgorithmModeEnum algorithmModeEnum, byte[] source);

    /**
     * This overload and the next differ only in the type of the third argument. A literal null in
     * that position does not compile because the call is ambiguous, so cast it to DukptKeyModeEnum
     * or DesKeyModeEnum.
     */
    byte[]  calcMac(int keyIndex,  MacAlgorithmModeEnum algorithmModeEnum, DukptKeyModeEnum dukptKeyModeEnum, byte[] input);

    byte[]  calcMac(int keyIndex, MacAlgorithmModeEnum macAlgorithmModeEnum, DesKeyModeEnum desKeyModeEnum, byte[] original);

    /**
     * Has no return value, so this call gives the caller no status for the chosen mode.
     */
    void setDukptAlgorithmMode(DukptAlgorithmModeEnum dukptAlgorithmModeEnum);

    /**
     * keyIndex and keyVersion are both plain ints. Swapping them still compiles, so keep this
     * order.
     */
    int dukptKeyInject(int keyIndex, DukptKeyTypeEnum keyTypeEnum, byte[] keyData, int keyVersion, byte[] ksn);

    /**
     * dukptKsnIncrease returns void. Reading this value before and after that call is how its
     * effect shows through this interface.
     */
    byte[]  dukptCurrentKsn(int keyIndex);

    /**
     * Returns void. dukptKsnIncreaseV2 has the same name stem but returns an int status that can
     * be checked.
     */
    void dukptKsnIncrease(int keyIndex);

    /**
     * Short overload without a cipher mode or IV. The six-argument form adds DesAlgorithmModeEnum
     * and iv after length.
     */
    byte[]  dukptEncrypt(int keyIndex, DukptKeyModeEnum dukptKeyModeEnum, byte[] original, int length);

    byte[]  dukptEncrypt(int keyIndex, DukptKeyModeEnum dukptKeyModeEnum, byte[] original, int length, DesAlgorithmModeEnum desAlgorithmModeEnum, byte[] iv);

    /**
     * Argument order differs from dukptEncrypt: DesAlgorithmModeEnum comes before DukptKeyModeEnum
     * here, and dataLen sits between the data and iv. The enum types stop a swapped enum pair from
     * compiling, but dataToDecrypt and iv are both byte[], so swapping those two still compiles.
     */
    byte[]  dukptDecrypt(int keyIndex, DesAlgorithmModeEnum desAlgorithmModeEnum, DukptKeyModeEnum dukptKeyModeEnum, DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum, byte[] dataToDecrypt, int dataLen, byte[] iv);

    /**
     * Has no return value, so a mode the device rejects is not visible to the caller here.
     */
    void setCipherMode(CipherModeEnum cipherModeEnum);

    /**
     * Also void, so no status comes back for the chosen algorithm mode.
     */
    void setAlgorithmMode(AlgorithmModeEnum algorithmModeEnum);

    /**
     * checkValue travels with checkMode and checkLen as plain ints. Nothing in the signature ties
     * checkLen to checkValue.length, so the caller has to keep them consistent.
     */
    int generateSessionKey(int keyIndex, WorkKeyTypeEnum workKeyTypeEnum, byte[] keyData, byte[] ksn, byte[] checkValue, int checkMode, int checkLen, CalcModeEnum calcModeEnum);

    /**
     * encryptDataType is a plain int, not an enum, so the compiler does not restrict its values.
     */
    byte[] encryptTrackData(int keyIndex, byte[] inData, int encryptDataType);

    /**
     *
     * <h>Method Summary</h>
     *
     * @param posOnlinePinListener:
     *            callback,pin input listener
     * @return :
     *    input online pin result
     * @description:  input online pin
     */
    int inputPinExternal(int keyIndex, int maxPinLen, int timeout, String cardNo, int encryptType, OnPinPadInputListener posOnlinePinListener);

    /**
     *
     * @param content : string need to be signature
     * @param timeoutSeconds : timeout
     * @param signatureListener : signatureListerner
     * @return : result
     * @description : signature
     */
    int elecSignature(String content, int timeoutSeconds, OnSignatureListener signatureListener);

    /**
     *
     * <h>Method Summary</h>
     *
     * @param keyIndex:
     *      order of key
     * @param rsaKeyLenEnum:
     *      length of key
     * @return :
     *     generation result
     * @description:generate RSA key pair；
     */
    int rsaGenerateKeyPair(int keyIndex, RSAKeyLenEnum rsaKeyLenEnum);

    /**
     *
     * <h>Method Summary</h>
     *
     * @param keyIndex:
     *            order of key
     * @return :
     *    pubic key of RSA
     * @description: get RSA pubic key
     */
    byte[]  rsaGetPublicKey(int keyIndex);

    /**
     *
     * <h>Method Summary</h>
     *
     * @param keyIndex:
     *            key index
     * @param keyTypeEnum:
     *            type of key
     * @param keyLenEnum:
     *            length of key
     * @param keyValue:
     *            key result
     * @return :
     *    status of loading RSA key
     * @description: loading RSA key
     */
    int rsaLoadKey(int keyIndex, RSAKeyTypeEnum keyTypeEnum, RSAKeyLenEnum keyLenEnum, byte[] keyValue);

    /**
     *
     * <h>Method Summary</h>
     *
     * @param keyIndex:
     *            key index
     * @param rsaKeyTypeEnum:
     *            type of key
     * @param calcModeEnum:
     *            calculation mode
     * @param inData:
     *            dat input
     * @return :
     *    result of RSA calculation
     * @description: RSA calculation
     */
    byte[]  rsaCalcData(int keyIndex, RSAKeyTypeEnum rsaKeyTypeEnum, CalcModeEnum calcModeEnum, boolean isEncrypt, byte[] inData);

    /**
     *
     * <h>Method Summary</h>
     *
     * @param number:
     *            number of certificate
     * @param certificate:
     *            certificate
     * @return :
     *    the process of saving certificate
     * @description: save certificate
     */

    int saveDeviceCert(int number, int certificateType, int certificateLen, byte[] certificate);

    /**
     *
     * <h>Method Summary</h>
     *
     * @param certNumber:
     *            number of certificate
     * @return :
     *    certificate read
     * @description: read certificate
     */
    byte[] readDeviceCert(int certNumber, int certificateType);

    /**
     *
     * <h>Method Summary</h>
     *
     *
     * @return :
     *    serial number of external  PinPad
     * @description: get serial number of external PinPad
     */

    String externalPinPadGetSn();

    /**
     *
     * <h>Method Summary</h>
     *
     * @param backgroundColor background color to be displayed
     *
     * @description: set background to be displayed on the external PinPad
     */
    int externalPinPadDisp(int backgroundColor, int timeout, boolean wait, byte[] bmp0);

    /**
     *
     * <h>Method Summary</h>
     *
     * @param comCfg :serial port parameter
     *
     * @return :
     *    init result
     * @description: initialize external pinpad by serial port
     */
    int initExternalPinPadComm(int comPort, SerialCfgEntity comCfg);

    /**
     *
     * <h>Method Summary</h>
     *
     * @param comm :communication interface
     *
     * @return :
     *          init result
     * @description: initialize external pinpad by communication interface
     */
    int initExternalPinPadComm(CommInterface comm);

    /**
     *
     * <h>Method Summary</h>
     *
     *
     * @return
     *   isDualMode
     * @description: is external PinPad
     */
    boolean isExistExtPinPad();

    /**
     * @param customizedEncryptionEntity : customized encryption parameters
     * @return
     *    the cipherText after get
     * @description get the cipherText of payment
     */
    byte[]  P2PEGetCustomizedCipherText(P2PECustomizedEncryptionEntity customizedEncryptionEntity);

    /**
     * save key encryption key
     * @param keyIndex : the index of key
     * @param keyData : key value
     * @param dataLen : length of key
     * @param modeEnum : algorithm mode
     * @return
     *    the result of saving key
     * @description injected key
     */
    int writeKek(int keyIndex, byte[] keyData, int dataLen, int verifyMode,
                 DecryptKeyAlgorithmEnum modeEnum);

    /**
     * Takes no length argument, unlike writeGkmKey. It also places gkmMkIndex between keyData and
     * verifyMode, and since both are ints, swapping them compiles.
     */
    int writeBseedKey(int version,   byte[] keyData,int gkmMkIndex, int verifyMode);

    /**
     * write A kek encrypt G kek
     * @param version : key index
     * @param keyData : key data
     * @param dataLen : key length
     * @return
     *   result
     * @description injected key
     */
    int writeGkmKey(int version, byte[] keyData,   int dataLen, int verifyMode);

    /**
     * write key with key encryption key
     * @param keyIndex : key index
     * @param keyData : key data
     * @param dataLen : key length
     * @param workKeyTypeEnum : key type
     * @param modeEnum : algorithm mode
     * @return
     *    the result of saving key into PinPad
     * @description injected key
     */
    int writeWKeyByKek(int keyIndex, byte[] keyData, int dataLen, int kekIndex, WorkKeyTypeEnum workKeyTypeEnum, DecryptKeyAlgorithmEnum modeEnum);

    /**
     * Like writeBseedKey, this has no length argument beside keyData. gkmMKIndex comes last.
     */
    int writeAesWkey(int keyIndex, WorkKeyTypeEnum workKeyType,  byte[] keyData, int gkmMKIndex);

    /**
     * Returns bytes, where the injectTr31Key overloads return an int status. The explicit public
     * modifier is implied for interface members and changes nothing.
     */
    public byte[] injectTR31WK(int keyIndex,  byte[] keyData);
    /**
     * Takes no arguments, so the signature gives no index or key data to choose what is written.
     */
    public byte[] writeSecureEntryKey();

    /**
     * Change Pinpad keyboard mode
     * @param mode keyboard mode
     */
    void setPinKeyboardMode(PinKeyboardModeEnum mode);
    /**
     * These keyboard setters return void, so a mode the device rejects is not reported from them.
     */
    void setPinKeyboardClearMode(PinKeyboardClearModeEnum mode);
    void setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum mode);
    void setPinKeyboardViewMode(PinKeyboardViewModeEnum mode);
    /**
     * Unlike the keyboard setters above, the secure key entry calls return an int status that the
     * caller can check.
     */
    int setPinPadSecureKeyEntryMode(SecureKeyEntryModeEnum mode);
    /**
     * componentNum, keyType and keyLen are enums with fixed values. keyIndex is a plain int whose
     * range the signature does not fix.
     */
    int initPinPadSecureKeyEntry(boolean isFirstComponent, int keyIndex, SecureEntryKeyTypeEnum keyType, KeyComponentNumEnum componentNum, SecureKeyEntryLenEnum keyLen);
    int inputSecureKeyComponent(int timeout, KeyComponentInputMode inputMode, OnPinpadSecureKeyComponentEntryListener listener);
    int inputSecureManagerPwd(int timeout, ManagerPwdInputMode inputMode, OnPinpadSecureManagerPwdListener listener);
    int exitPinPadSecureKeyEntryMode();

    /**
     * pinpad key layout require
     * @param pinpadLayout
     */
    byte[] setBlindPinPadLayout(PinpadLayoutEntity pinpadLayout);
    /**
     * The layout setters return byte[] rather than an int status. setPinpadSecureKeyEntryLayout
     * takes PinpadSecureKeyLayoutEntity instead of PinpadLayoutEntity.
     */
    byte[] setPinpadLayout(PinpadLayoutEntity pinpadLayout);
    byte[] setManualInputCardNoLayout(PinpadLayoutEntity pinpadLayout);
    byte[] setPinpadSecureKeyEntryLayout(PinpadSecureKeyLayoutEntity pinpadLayout);
    void setBlindPinPadOnHoverListener(OnHoverListener listener);
    int setManualEntryTypeMode(P2PEManualEntryTypeEnum entryType);

    boolean isP2PEAppInWhitelist();
    /**
     * Three-argument overload of writeMKey without keyVersion. The four-argument form adds
     * keyVersion as the last argument.
     */
    int writeMKey(int keyIndex, byte[] keyData, int dataLen);
    /**
     * keyVersion, kekIndex and verifyMode are consecutive ints, so a swapped pair still compiles.
     * Keep this order.
     */
    int writeMkeyBySecretData(int keyIndex, AlgorithmModeEnum algorithmModeEnum, int keyVersion, int kekIndex, int verifyMode, byte[] secretData, int dataLen);

    /**
     * use for writing Kbpk key into PinPad
     * @param keyIndex : the index of store the key in pinpad
     * @param keyData : key result
     * @param version : key version
     * @return
     *   result of loading key
     */
    int injectKBPK(int keyIndex, byte[] keyData, int version);

    /**
     * use for writing TR31 key into PinPad
     * @param keyIndex : the key index on PinPad
     * @param version : key version
     * @param data : key data
     * @param checkValue : check value of the key
     * @return
     *    result of loading into PinPad
     * @description  inject TR31 key
     */
    int injectTr31Key(int keyIndex, int version,byte[] data, byte[] checkValue );
    /**
     * Adds a KBPKTypeEnum in front. Otherwise the argument order matches injectTr31Key(int, int,
     * byte[], byte[]).
     */
    int injectTr31Key(KBPKTypeEnum kbpkType,int keyIndex, int version,byte[] data, byte[] checkValue);
    /**
     * Has the same argument shape as injectTr31Key(int, int, byte[], byte[]). The two are told
     * apart only by name, so calling the wrong one still compiles.
     */
    int injectTr31KeyWithTMK(int keyIndex, int keyVersion, byte[] data,  byte[] checkValue);

    /**
     * use in saving TR31 key
     * @param keyIndex : the key index on PinPad
     * @param keyVersion : key version
     * @param data : key data
     * @param keyKsn : ksn of key
     * @param checkValue : check value of the key
     * @return
     *    result of saving the TR31 key
     * @description injected key
     */
    @Deprecated
    int injectTr31Key(int keyIndex, int keyVersion,byte[] data, byte[] keyKsn, byte[] checkValue);

    /**
     * tak is a String, while key material elsewhere in this interface is byte[]. version is a
     * plain int first.
     */
    byte[] getTransportKey(int version, TransportKeyTypeEnum keyType,String tak, TransportKeyEncryptionPaddingModeEnum paddingMode, byte[] ksn);

    /**
     * data, ksn and kcv are three byte[] in a row, and keyIndex and keyVersion are adjacent ints,
     * so swapped arguments still compile.
     */
    int dukptKeyInjectByTransportKey(int keyIndex, int keyVersion,DukptAESGenerateKeyTypeEnum generateKeyType, DukptKeyTypeEnum dukptKeyType, CipherTypeEnum cipherType,byte[] data, byte[] ksn, byte[] kcv);

    /**
     * TR-34
     * @return the TR-34 get RootCert request
     * @description : tr34 get RootCert request
     */
    byte[] tr34BindCertRequest();

    /**
     * TR-34
     * @param data : RootCert response data
     * @return the result of TR-34 get RootCert request
     * @description : tr34 write RootCert
     */
    int tr34BindCertResponse( byte[] data);

    /**
     * TR-34
     * @param masterKeyIndex : master key index
     * @return return the TR-34 remote key load request
     * @description : tr34 remote key load request
     */
    byte[] tr34RemoteKeyLoadRequest(int masterKeyIndex);

    /**
     * TR-34
     * @param errorCode：Write result for TR-34
     * @param data : write the value of TR-34
     * @return the value of TR-34 after remote key load
     * @description : tr34 remote key load response
     */
    byte[] tr34RemoteKeyLoadResponse(int[] errorCode, byte[] data);

    /**
     * TR-34 clear RootCert request
     * @param masterKeyIndex：the masterKeyIndex of writing TR34
     * @return return the TR-34 clear RootCert
     * @description : tr34 clear RootCert request
     */
    byte[] tr34UnbindCertRequest(int masterKeyIndex);

    /**
     * TR-34 clear RootCert response
     * @param data：the data after sign
     * @return
     *    result of clearing RootCert
     * @description : tr34 clear RootCert
     */
    int tr34UnbindCertResponse(byte[] data);

    /**
     * TR-34 get Version for RootCert
     * @return
     * <li> getted the Version response
     * @description : tr34 get the Version
     */
    String tr34GetVersion();

    /**
     * inject rsa key
     * @param pemBuffer : pem data
     * @return
     * <li> result of injection
     * @description : inject rsa public key
     */
    String usInjectRsaPK(byte[] pemBuffer);

    /**
     * @param index : Representation stored in the pinpad index
     * @param keyType : dukpt key type
     * @param aesGenerateKeyType : AES generate key type
     * @param keyData : key data
     * @param ksn : ksn data
     * @return
     * <li> result of injection
     */
    int usInjectCipherKey(int index, DukptKeyTypeEnum keyType, DukptAESGenerateKeyTypeEnum aesGenerateKeyType,  byte[] keyData, byte[] ksn);

    /**
     * Unlike dukptDecrypt, this takes no DukptAESGenerateKeyTypeEnum, and InDataLen comes between
     * cipherText and iv.
     */
    byte[] dukptDecryptV2(int masterKeyIndex, DesAlgorithmModeEnum modeEnum, DukptKeyModeEnum dukptKeyModeEnum, byte[] cipherText, int InDataLen, byte[] iv);

    /**
     * Returns an int status, unlike dukptKsnIncrease.
     */
    int dukptKsnIncreaseV2(int masterKeyIndex);

    /**
     * void, so no status comes back for the given iv. The signature does not fix its length.
     */
    void setCipherInitializationVector(byte[] iv);

    boolean isP2PEMode();

    /**
     * void, so no status comes back for the chosen generate key type.
     */
    void setDukptAESGenerateKeyType(DukptAESGenerateKeyTypeEnum aesGenerateKeyType);

    /**
     * tr31Material is passed without a separate length argument.
     */
    int dukptKeyInjectWithTR31(int dukptIndex, int keyVersion, byte[] tr31Material);

    /**
     * keyIndex and Delimiter are adjacent plain ints, so swapping them compiles. The three enum
     * arguments each accept only their own type.
     */
    int dukptCipherKeyInject(int keyIndex, int Delimiter, WorkKeyTypeEnum workKeyTypeEnum, DukptKeyTypeEnum dukptKeyTypeEnum, CalcModeEnum calcModeEnum, byte[] keyMsg, byte[] ksn);

    /**
     * deleteIndex has to be supplied even when isAllDeleteKey is true, because the signature
     * cannot omit it.
     */
    int dukptDeleteKey(boolean isAllDeleteKey, int deleteIndex);

}
