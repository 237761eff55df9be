package com.dorvovan.oaf.apiv3.platform;

import com.dorvovan.oaf.apiv3.OnAppOperatListener;
import com.dorvovan.oaf.apiv3.PlatformGeneralCallback;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.onMobileDataNetworkListener;

/**
 * The terminal's platform settings: apps, firmware, power and time, USB, network, system UI,
 * beeper and the blind PIN pad. Most calls go to the terminal's system service, so
 * {@link #initPlatform} must have reported 0 first. Int results: 0 success, -2 a rejected
 * argument, other negative values errors.
 */
public interface Platform {

    /** Binds the system service; the result (0 or a negative code) comes through the listener. */
    void initPlatform(OnPlatformInitListener listener);

    /** Installs the APK at the path; 0 means the request was sent, the result comes later. */
    int installApp(String appPathFile, OnAppOperatListener listener);

    int uninstallApp(String appPackageName, OnAppOperatListener listener);

    int updateFirmware(String firmwareFilePath);

    int updateBootLogo(String logoFilePath);

    int updateBootAnimation(String animationFilePath);

    int shutDownDevice();

    int rebootDevice();

    int setNtpServer(String ntpServer);

    int forceStopApp(String packageName);

    int grantLogPermission(String packageName);

    int enableUsbCdc();

    int disableUsbCdc();

    boolean getUsbCdcStatus();

    int enableMobileData();

    int disableMobileData();

    int enableDataRoaming();

    int disableDataRoaming();

    int enableAirplaneMode();

    int disableAirplaneMode();

    boolean getAirplaneModeStatus();

    int enableHomeButton();

    int disableHomeButton();

    int enableTaskButton();

    int disableTaskButton();

    int enablePowerButton();

    int disablePowerButton();

    int enableControlBar();

    int disableControlBar();

    /** Runs a general command of the system service; outData receives its answer. */
    int executeGeneralMethod(int cmd, byte[] inParam, byte[] otherParam, byte[] outData);

    /** As above; the service reports later data through the callback. */
    int executeGeneralMethod(int cmd, byte[] inParam, byte[] otherParam, byte[] outData,
                             PlatformGeneralCallback generalCallback);

    void setBeepMode(BeepVolumeModeEnum beepMode, int volumeLevel);

    void showNavigationBar();

    void hideNavigationBar();

    void setNetworkStatusListener(onMobileDataNetworkListener listener);

    /** Makes the SIM card in the given slot carry mobile data. */
    int switchMobileDataNetwork(int mobileDataSlot);

    void stopNetworkStatusListener();

    /** Copies the named asset files to the terminal as the blind PIN pad's sounds. */
    boolean customBlindPinPadAudioFile(BlindPinPadAudioEntity audioEntity);

    void removeAllBlindPinPadAudioFile();

    int enableFiscalUsb(boolean enable);

    /** @param dateTime yyyyMMddHHmmss */
    int setSystemClock(String dateTime);

    boolean isSupportBlindPinPad();

    boolean isSupportRkl();

    int enableIccPsamPPSControl(boolean enable, CardSlotTypeEnum cardSlotTypeEnum);

    int setIccPsamPPSBaudRate(byte baudRate, CardSlotTypeEnum cardSlotTypeEnum);

    int enablePinpadBeep(boolean isEnable);

    int resetSP();
}
