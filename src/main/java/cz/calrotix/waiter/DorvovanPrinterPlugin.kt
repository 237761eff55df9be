/*
 * Prints a receipt on the terminal's built-in printer from a list of JSON line objects sent by
 * JavaScript. printReceipt initialises the printer, sets gray level and typeface, appends every
 * line to the print buffer and then starts printing. The call is settled by a failed init, build
 * or start step, or otherwise by the print listener. The device engine is fetched on first use and
 * cached for the plugin's lifetime.
 */
package cz.calrotix.waiter

import android.graphics.Typeface
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.dorvovan.oaf.apiv3.APIProxy
import com.dorvovan.oaf.apiv3.DeviceEngine
import com.dorvovan.oaf.apiv3.device.printer.AlignEnum
import com.dorvovan.oaf.apiv3.device.printer.BarcodeFormatEnum
import com.dorvovan.oaf.apiv3.device.printer.GrayLevelEnum
import com.dorvovan.oaf.apiv3.device.printer.OnPrintListener
import org.json.JSONObject

/**
 * Tiskne účtenku přímo na vestavěnou tiskárnu terminálu přes Dorvovan SDK
 * (`com.dorvovan.oaf.apiv3`). Řádky úlohy jsou typu `text`, `row`, `feed`
 * a `barcode`.
 */
@CapacitorPlugin(name = "DorvovanPrinter")
class DorvovanPrinterPlugin : Plugin() {
    /**
     * Filled lazily by engine(), so the SDK engine is obtained only once per plugin instance.
     */
    private var deviceEngine: DeviceEngine? = null

    private fun engine(): DeviceEngine {
        if (deviceEngine == null) {
            deviceEngine = APIProxy.getDeviceEngine(context)
        }
        return deviceEngine!!
    }

    /**
     * Unknown or missing alignment values fall back to left.
     */
    private fun alignFor(value: String?): AlignEnum = when (value) {
        "center" -> AlignEnum.CENTER
        "right" -> AlignEnum.RIGHT
        else -> AlignEnum.LEFT
    }

    @PluginMethod
    fun printReceipt(call: PluginCall) {
        // A missing lines array becomes empty, so only the init and startPrint steps run.
        val lines = call.getArray("lines") ?: JSArray()
        val printer = engine().printer

        val initResult = printer.initPrinter()
        // A non-zero code from initPrinter counts as failure, and the code is passed on in the
        // rejection.
        if (initResult != 0) {
            call.reject("Tiskárnu terminálu se nepodařilo inicializovat (kód $initResult).")
            return
        }

        printer.setGray(GrayLevelEnum.LEVEL_3)
        printer.setTypeface(Typeface.DEFAULT)

        try {
            for (i in 0 until lines.length()) {
                val line: JSONObject = lines.getJSONObject(i)
                // getString throws when type is missing, which lands in the catch below, while an
                // unknown type is skipped. For feed, lines is multiplied by 24, so lines: 2 passes
                // 48.
                when (line.getString("type")) {
                    "text" -> {
                        val fontSize = line.optInt("fontSize", 16)
                        val bold = line.optBoolean("bold", false)
                        // getString throws JSONException when align or text is absent, so a text
                        // line without align rejects the whole job.
                        val align = alignFor(line.getString("align"))
                        printer.appendPrnStr(
                            line.getString("text") ?: "",
                            fontSize,
                            align,
                            bold
                        )
                    }
                    "row" -> printer.appendPrnStr(
                        line.optString("left", ""),
                        line.optString("right", ""),
                        line.optInt("fontSize", 16),
                        line.optBoolean("bold", false)
                    )
                    "feed" -> printer.feedPaper(line.optInt("lines", 1) * 24)
                    "barcode" -> {
                        val value = line.optString("value", "")
                        // Empty barcode values are skipped rather than appended.
                        if (value.isNotEmpty()) {
                            printer.appendBarcode(
                                value, 2, 80, 0,
                                BarcodeFormatEnum.CODE_128,
                                AlignEnum.CENTER
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception while building rejects the call before startPrint is reached, so
            // nothing is printed.
            call.reject("Sestavení tiskové úlohy selhalo: ${e.message}")
            return
        }

        // The listener settles the call asynchronously: result code 0 resolves with printed: true,
        // and any other code rejects.
        val startResult = printer.startPrint(true, object : OnPrintListener {
            override fun onPrintResult(resultCode: Int) {
                if (resultCode == 0) {
                    val ret = JSObject()
                    ret.put("printed", true)
                    call.resolve(ret)
                } else {
                    call.reject("Tisk se nezdařil (kód $resultCode) — zkontrolujte papír.")
                }
            }
        })
        // startPrint's own return code is checked separately, and a non-zero value means the job
        // did not start.
        if (startResult != 0) {
            call.reject("Tisk se nepodařilo spustit (kód $startResult).")
        }
    }
}
