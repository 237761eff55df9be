/*
 * Drives the platform facade from APIProxy against SystemInterfaceService and the Ddi,
 * DdiPlatform, DdiSys and GeneralDdi simulators, then reads their recorded state to check each
 * call. Every test except the first binds the service through connect, which waits for
 * initPlatform's callback on the main looper. tearDown resets the service and DdiSys after each
 * test. Calls that finish asynchronously, such as installs, uninstalls, general-method data and
 * network reports, are collected in blocking queues and read with a two-second timed poll. Most
 * checks expect 0 for success, -1 or -2 for refused input, and specific negative codes for
 * install, uninstall and boot-file failures.
 */
package com.dorvovan.oaf.apiv3.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.ServiceState;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.SystemServiceHelper;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.onMobileDataNetworkListener;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.DdiPlatform;
import com.obmelio.ddiinterface.DdiSys;
import com.obmelio.ddiinterface.GeneralDdi;
import com.synerio.smartpos.systemservice.SystemInterfaceService;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The platform's jobs through APIProxy.getDeviceEngine(context).getPlatform(), against the system
 * service stand-in and the simulated terminal. The failed bind runs first (a_), before any
 * successful bind of this process.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformTest {

    /**
     * Fetched anew before each test, along with platform.
     */
    private Application app;
    private Platform platform;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        platform = APIProxy.getDeviceEngine(app).getPlatform();
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so a failing test still resets the service and
        // DdiSys.
        SystemInterfaceService.reset();
        DdiSys.resetSys();
    }

    /** The system service is installed on this terminal; initPlatform must report 0. */
    private void connect() {
        // Builds and creates the service, then makes any bind to SystemInterfaceService.COMPONENT
        // receive its binder.
        SystemInterfaceService service = Robolectric.buildService(SystemInterfaceService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(SystemInterfaceService.COMPONENT, service.onBind(null));
        // Starts at 1 so that a callback which never runs fails the 0 check below; the callback
        // runs only once the main looper is idled.
        int[] result = {1};
        platform.initPlatform(r -> result[0] = r);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, result[0]);
    }

    private static <T> T next(BlockingQueue<T> q) throws InterruptedException {
        // Waits two seconds for each report; a null result fails the test with this message
        // instead of returning.
        T v = q.poll(2, TimeUnit.SECONDS);
        assertNotNull("no report from the service", v);
        return v;
    }

    private File file(String name, int size) throws IOException {
        File f = new File(app.getFilesDir(), name);
        // Writes size zero bytes; a size of 0 leaves an empty file, which updateBootAnimation
        // refuses.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    @Test
    public void a_initPlatformReportsAFailedBind() {
        // With the component unbindable, initPlatform reports INVALID_PARAM to the callback before
        // it returns, since no looper idle happens before the check.
        shadowOf(app).declareComponentUnbindable(SystemInterfaceService.COMPONENT);
        int[] result = {1};
        platform.initPlatform(r -> result[0] = r);
        assertEquals(SystemServiceHelper.INVALID_PARAM, result[0]);
    }

    @Test
    public void appsInstallUninstallForceStopAndGrant() throws Exception {
        connect();
        File apk = new File(app.getFilesDir(), "waiter-update.apk");
        // Copies the resource package from target/, resolved against the working directory, to
        // serve as the APK file to install.
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
        BlockingQueue<Integer> results = new LinkedBlockingQueue<>();

        // installApp returns 0 when it accepts the request, and the outcome arrives later through
        // the callback: 0 on success, -20103 for a missing file.
        assertEquals(0, platform.installApp(apk.getPath(), results::add));
        assertEquals(0, (int) next(results));
        assertEquals(0, platform.installApp(apk.getPath() + ".missing", results::add));
        assertEquals(-20103, (int) next(results));

        // Uninstalling the same package a second time reports -20201.
        assertEquals(0, platform.uninstallApp("cz.calrotix.waiter", results::add));
        assertEquals(0, (int) next(results));
        assertEquals(0, platform.uninstallApp("cz.calrotix.waiter", results::add));
        assertEquals(-20201, (int) next(results));

        assertEquals(0, platform.forceStopApp("cz.calrotix.waiter"));
        // A package name containing a semicolon and a space is refused with -2.
        assertEquals(-2, platform.forceStopApp("a; reboot"));
        // Granting succeeds for this app's own package and gives -1 for a package that is not
        // installed.
        assertEquals(0, platform.grantLogPermission(app.getPackageName()));
        assertEquals(-1, platform.grantLogPermission("com.example.absent"));
    }

    @Test
    public void firmwareAndBootFiles() throws Exception {
        connect();
        File image = file("system-update.zip", 64);
        // A successful firmware update records the image path and reboots once; a missing image
        // gives -2.
        assertEquals(0, platform.updateFirmware(image.getPath()));
        assertEquals(image.getPath(), SystemInterfaceService.getFirmwareUpdate());
        assertEquals(1, SystemInterfaceService.getRebootCount());
        assertEquals(-2, platform.updateFirmware(image.getPath() + ".missing"));

        File logo = file("logo.png", 64);
        File animation = file("bootanimation.zip", 64);
        assertEquals(0, platform.updateBootLogo(logo.getPath()));
        assertEquals(0, platform.updateBootAnimation(animation.getPath()));
        assertEquals(logo.getPath(), SystemInterfaceService.getBootLogo());
        assertEquals(animation.getPath(), SystemInterfaceService.getBootAnimation());
        // logo.txt holds the same 64 zero bytes as logo.png and differs only in its name, yet it
        // gives -20301; an empty animation zip gives -20302.
        assertEquals(-20301, platform.updateBootLogo(file("logo.txt", 64).getPath()));
        assertEquals(-20302, platform.updateBootAnimation(file("empty.zip", 0).getPath()));
        assertEquals(-2, platform.updateBootLogo(logo.getPath() + ".missing"));
    }

    @Test
    public void powerClockAndNtp() throws Exception {
        connect();
        assertEquals(0, platform.rebootDevice());
        assertEquals(1, SystemInterfaceService.getRebootCount());
        assertEquals(0, platform.shutDownDevice());
        assertTrue(SystemInterfaceService.isPoweredOff());

        // The time is 14 digits in the yyyyMMddHHmmss form.
        assertEquals(0, platform.setSystemClock("20270102030405"));
        long expected = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).parse("20270102030405").getTime();
        // The 5-second margin allows for time that passes between setting the clock and reading
        // it.
        assertTrue(Math.abs(SystemInterfaceService.currentTimeMillis() - expected) < 5000);
        assertEquals(-2, platform.setSystemClock("202701"));
        // Six digits are refused with -2 for their length, and a month of 13 is refused with -1.
        assertEquals(-1, platform.setSystemClock("20271302030405"));

        // The server name is stored in the persist.backup.ntpServer system property; a name
        // containing a semicolon gives -2.
        assertEquals(0, platform.setNtpServer("ntp.example.org"));
        assertEquals("ntp.example.org", SystemProperties.get("persist.backup.ntpServer"));
        assertEquals(-2, platform.setNtpServer("x;reboot"));
    }

    @Test
    public void usbAndNetwork() throws Exception {
        connect();
        assertEquals(0, platform.enableUsbCdc());
        // The CDC state reads back as it was set, and the fiscal USB setting is checked through
        // DdiPlatform's flag.
        assertTrue(platform.getUsbCdcStatus());
        assertEquals(0, platform.disableUsbCdc());
        assertFalse(platform.getUsbCdcStatus());
        assertEquals(0, platform.enableFiscalUsb(true));
        assertTrue(DdiPlatform.isFiscalUsbEnabled());
        assertEquals(0, platform.enableFiscalUsb(false));
        assertFalse(DdiPlatform.isFiscalUsbEnabled());

        assertEquals(0, platform.enableDataRoaming());
        // Each fallback value, 0 or 1, is the opposite of what the check expects, so an unwritten
        // setting fails.
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.DATA_ROAMING, 0));
        assertEquals(0, platform.disableDataRoaming());
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), Settings.Global.DATA_ROAMING, 1));
        // Mobile data is on before the listener is set, which is why the second report says
        // CONNECTED.
        assertEquals(0, platform.enableMobileData());

        BlockingQueue<Object> reports = new LinkedBlockingQueue<>();
        platform.setNetworkStatusListener(new onMobileDataNetworkListener() {
            @Override
            public void onStatusChanged(Map stateInfo) {
                reports.add(stateInfo);
            }

            @Override
            public void onStrengthChanged(Map signalStrengthInfo) {
            }

            @Override
            public void onServiceStatusChanged(int state, String operatorName) {
                reports.add(state);
            }
        });
        // Registering the listener delivers the current service state and then a status map.
        assertEquals(ServiceState.STATE_IN_SERVICE, next(reports));
        assertEquals("CONNECTED", ((Map) next(reports)).get("dataState"));

        // Each change below yields two reports, read in order; reports that are not checked are
        // still consumed with a bare next so that later reads stay aligned.
        assertEquals(0, platform.switchMobileDataNetwork(1));
        next(reports);
        assertEquals("1", ((Map) next(reports)).get("dataSlot"));
        // Slot 2 is refused with -1.
        assertEquals(-1, platform.switchMobileDataNetwork(2));

        assertEquals(0, platform.disableMobileData());
        next(reports);
        assertEquals("DISCONNECTED", ((Map) next(reports)).get("dataState"));

        assertEquals(0, platform.enableAirplaneMode());
        assertTrue(platform.getAirplaneModeStatus());
        assertEquals(ServiceState.STATE_POWER_OFF, next(reports));
        next(reports);

        // After stopNetworkStatusListener, leaving airplane mode must produce no report within 200
        // ms.
        platform.stopNetworkStatusListener();
        assertEquals(0, platform.disableAirplaneMode());
        assertFalse(platform.getAirplaneModeStatus());
        assertNull(reports.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void systemUi() {
        connect();
        // keys[i] pairs with the i-th disable and enable call and also serves as the assertion
        // message.
        String[] keys = {SystemInterfaceService.UI_HOME, SystemInterfaceService.UI_RECENTS,
                SystemInterfaceService.UI_POWER_KEY, SystemInterfaceService.UI_CONTROL_BAR};
        int[] disabled = {platform.disableHomeButton(), platform.disableTaskButton(),
                platform.disablePowerButton(), platform.disableControlBar()};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], 0, disabled[i]);
            assertTrue(keys[i], SystemInterfaceService.isDisabled(keys[i]));
        }
        int[] enabled = {platform.enableHomeButton(), platform.enableTaskButton(),
                platform.enablePowerButton(), platform.enableControlBar()};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], 0, enabled[i]);
            assertFalse(keys[i], SystemInterfaceService.isDisabled(keys[i]));
        }

        // Navigation-bar changes are observed only after the main looper runs, hence the idle
        // before each check.
        platform.hideNavigationBar();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SystemInterfaceService.isNavigationBarShown());
        platform.showNavigationBar();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SystemInterfaceService.isNavigationBarShown());
    }

    @Test
    public void generalMethodsBeeperBlindPinPadAndDriverSettings() throws Exception {
        connect();
        byte[] out = new byte[8];
        // For CMD_SLEEPORWAKEUP, input 0 leaves 0 in out[0] and input 1 leaves 1; the overload
        // with a data callback also delivers "awake" for input 1.
        assertEquals(0, platform.executeGeneralMethod(SystemServiceHelper.CMD_SLEEPORWAKEUP, new byte[]{0},
                new byte[0], out));
        assertEquals(0, out[0]);
        BlockingQueue<byte[]> data = new LinkedBlockingQueue<>();
        assertEquals(0, platform.executeGeneralMethod(SystemServiceHelper.CMD_SLEEPORWAKEUP, new byte[]{1},
                new byte[0], out, data::add));
        assertEquals(1, out[0]);
        assertEquals("awake", new String(next(data)));

        // Custom mode stores mode 1 and volume 60, and the system default mode stores mode 0.
        platform.setBeepMode(BeepVolumeModeEnum.BEEP_MODE_CUSTOM, 60);
        assertEquals(1, DdiPlatform.getBeepMode());
        assertEquals(60, DdiPlatform.getBeepVolume());
        platform.setBeepMode(BeepVolumeModeEnum.BEEP_MODE_SYSTEM_DEFAULT, 60);
        assertEquals(0, DdiPlatform.getBeepMode());

        BlindPinPadAudioEntity audio = new BlindPinPadAudioEntity();
        // An entity with no names set is accepted and sets sys.xgd.needUpdateAudioFile to "true";
        // once the OK sound is set to ok.ogg, the call returns false.
        assertTrue(platform.customBlindPinPadAudioFile(audio));
        assertEquals("true", SystemProperties.get("sys.xgd.needUpdateAudioFile"));
        audio.setOkAudioName("ok.ogg");
        assertFalse(platform.customBlindPinPadAudioFile(audio));
        // The flag is cleared first so that removeAllBlindPinPadAudioFile can be seen setting it
        // to "true".
        SystemProperties.set("sys.xgd.needUpdateAudioFile", "false");
        platform.removeAllBlindPinPadAudioFile();
        assertEquals("true", SystemProperties.get("sys.xgd.needUpdateAudioFile"));

        // isSupportBlindPinPad follows DdiSys's blind-PIN support value, treating 1 as true and 0
        // as false.
        DdiSys.setPinBlindSupport(1);
        assertTrue(platform.isSupportBlindPinPad());
        DdiSys.setPinBlindSupport(0);
        assertFalse(platform.isSupportBlindPinPad());

        // Turning the PIN-pad beep off writes one byte, 0, to custom info index 10.
        assertEquals(0, platform.enablePinpadBeep(false));
        byte[] info = new byte[4];
        int[] len = new int[1];
        assertEquals(0, Ddi.ddi_read_custom_info(10, info, len));
        assertEquals(1, len[0]);
        assertEquals(0, info[0]);

        // RKL is reported as supported while a certificate is set, and not once the certificate is
        // null.
        GeneralDdi.setRklCertificate(new byte[]{0x30, (byte) 0x82, 0x01});
        assertTrue(platform.isSupportRkl());
        GeneralDdi.setRklCertificate(null);
        assertFalse(platform.isSupportRkl());

        // ICC1 maps to PPS index 0 and PSAM1 to index 3; the RF and SWIPE slots are refused with
        // -2.
        assertEquals(0, platform.enableIccPsamPPSControl(true, CardSlotTypeEnum.ICC1));
        assertTrue(GeneralDdi.isPpsControlEnabled(0));
        assertEquals(-2, platform.enableIccPsamPPSControl(true, CardSlotTypeEnum.RF));
        assertEquals(0, platform.setIccPsamPPSBaudRate((byte) 0x96, CardSlotTypeEnum.PSAM1));
        assertEquals((byte) 0x96, GeneralDdi.getDefaultPpsBaud(3));
        assertEquals(-2, platform.setIccPsamPPSBaudRate((byte) 0x96, CardSlotTypeEnum.SWIPE));

        // With SRED on, resetSP returns 0 and the SRED state reads 1 afterwards.
        DdiSys.setSredState(true);
        assertEquals(0, platform.resetSP());
        assertEquals(1, Ddi.ddi_sys_get_sred_state());
    }
}
