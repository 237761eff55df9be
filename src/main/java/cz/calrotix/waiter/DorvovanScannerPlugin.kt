/*
 * Drives the terminal's camera code scanner from JavaScript and pushes each decoded value to
 * listeners as a scanResult event. startScan first secures the camera permission, then doStartScan
 * builds the config and calls initScanner. A single SDK listener starts the scan, settles the call
 * and forwards later results. A static instance set in load lets code outside the plugin emit
 * hardwareScanKey events through notifyHardwareKey, and stopScan or destruction halts the scanner.
 */
package cz.calrotix.waiter

import android.Manifest
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.dorvovan.oaf.apiv3.APIProxy
import com.dorvovan.oaf.apiv3.DeviceEngine
import com.dorvovan.oaf.apiv3.device.scanner.OnScannerListener
import com.dorvovan.oaf.apiv3.device.scanner.Scanner
import com.dorvovan.oaf.apiv3.device.scanner.ScannerCfgEntity

/**
 * Skener kódů terminálu přes Dorvovan SDK (`com.dorvovan.oaf.apiv3`), s kamerou
 * a náhledem. Výsledky chodí posluchačům `scanResult`, fyzické klávesy
 * předané přes [notifyHardwareKey] posluchačům `hardwareScanKey`.
 */
@CapacitorPlugin(
    name = "DorvovanScanner",
    permissions = [Permission(alias = "camera", strings = [Manifest.permission.CAMERA])]
)
class DorvovanScannerPlugin : Plugin() {
    private var deviceEngine: DeviceEngine? = null
    private var scanner: Scanner? = null

    // V bulk (kontinuálním) módu se skener po výsledku nezastavuje.
    private var bulkMode = false

    override fun load() {
        super.load()
        // Registers this object for notifyHardwareKey, and the most recently loaded instance
        // replaces any earlier one.
        instance = this
    }

    override fun handleOnDestroy() {
        // The static reference is cleared only if it still points here, so a newer instance stays
        // registered.
        if (instance === this) instance = null
        scanner?.stopScan()
        scanner = null
        super.handleOnDestroy()
    }

    private fun engine(): DeviceEngine {
        if (deviceEngine == null) {
            deviceEngine = APIProxy.getDeviceEngine(context)
        }
        return deviceEngine!!
    }

    @PluginMethod
    fun startScan(call: PluginCall) {
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            // The string names the @PermissionCallback method below, and the call resumes there
            // after the user answers.
            requestPermissionForAlias("camera", call, "onCameraPermissionResult")
            return
        }
        doStartScan(call)
    }

    @PermissionCallback
    private fun onCameraPermissionResult(call: PluginCall) {
        if (getPermissionState("camera") == PermissionState.GRANTED) {
            doStartScan(call)
        } else {
            call.reject("Bez svolení k fotoaparátu nelze kódy skenovat.")
        }
    }

    private fun doStartScan(call: PluginCall) {
        // Kept in a field because the listener reads it when each result arrives, so a later
        // startScan also changes the behaviour of a scan already running.
        bulkMode = call.getBoolean("bulkMode", false) ?: false
        // Defaults are an interval of 500 and a 60 second timeout, passed to the config and to
        // startScan respectively.
        val interval = call.getInt("interval", 500) ?: 500
        val timeoutSeconds = call.getInt("timeoutSeconds", 60) ?: 60

        val cfg = ScannerCfgEntity().apply {
            setBulkMode(bulkMode)
            setInterval(interval)
            setAutoFocus(true)
            setNeedPreview(true)
        }

        val listener = object : OnScannerListener {
            // The call is resolved here once scanning starts, and later results reach JavaScript
            // only as events.
            override fun onInitResult(resultCode: Int) {
                if (resultCode != 0) {
                    call.reject("Nepodařilo se inicializovat skener terminálu (kód $resultCode).")
                    return
                }
                // If scanner is null then started is null, which is not 0, so the call is rejected
                // with code null.
                val started = scanner?.startScan(timeoutSeconds, this)
                if (started == 0) {
                    val ret = JSObject()
                    ret.put("started", true)
                    call.resolve(ret)
                } else {
                    call.reject("Skener se nepodařilo spustit (kód $started).")
                }
            }

            override fun onScannerResult(resultCode: Int, data: String?) {
                // `ok` jen při kódu 0 a neprázdných datech.
                val result = JSObject()
                result.put("resultCode", resultCode)
                result.put("value", data ?: "")
                // Code 0 with empty data sends ok false, as does any non-zero code.
                result.put("ok", resultCode == 0 && !data.isNullOrEmpty())
                notifyListeners("scanResult", result)

                if (!bulkMode) {
                    // Single mód: po prvním výsledku skener zastavit.
                    scanner?.stopScan()
                }
            }
        }

        // scanner is assigned before initScanner so that onInitResult can call startScan on it.
        scanner = engine().getScanner()
        scanner?.initScanner(cfg, listener)
    }

    @PluginMethod
    fun stopScan(call: PluginCall) {
        // This resolves even when no scanner exists, so calling it without an active scan still
        // succeeds.
        scanner?.stopScan()
        call.resolve()
    }

    companion object {
        private var instance: DorvovanScannerPlugin? = null

        /** Pošle kód fyzické klávesy posluchačům `hardwareScanKey`. */
        fun notifyHardwareKey(keyCode: Int) {
            val data = JSObject()
            data.put("keyCode", keyCode)
            // Nothing is sent while no plugin instance is loaded.
            instance?.notifyListeners("hardwareScanKey", data)
        }
    }
}
