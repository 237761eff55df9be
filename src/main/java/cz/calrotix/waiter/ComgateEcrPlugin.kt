/*
 * Turns Capacitor calls for card payment, refund, reversal, batch closing and transaction status
 * into Intents for the terminal payment app, and hands its reply back to JavaScript. Each plugin
 * method checks its arguments and builds a JSON payload. sendEcrIntent then reads ecrVersion, has
 * buildUri encode the operation and payload as a URI, and launches the Intent for a result. The
 * answer arrives later in ecrResult, which resolves the same PluginCall with the raw result string
 * without parsing it.
 */
package cz.calrotix.waiter

import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONObject

/**
 * Komunikuje s terminálovou appkou Switchio Pay přes Intent API: používá schéma
 * `app://switchiopay/api/main/v<N>/<action>` pro ECR v4 a výš, nebo legacy
 * `paya://` schéma pro ECR v1–v3. Verzi posílá volající jako `ecrVersion`
 * (výchozí 4).
 *
 * Celé async přes `startActivityForResult` + [ActivityCallback] —
 * terminálová appka vrací výsledek v extras Intent-u.
 */
@CapacitorPlugin(name = "ComgateEcr")
class ComgateEcrPlugin : Plugin() {

    private fun buildUri(op: String, ecrVersion: Int, dataJson: String?, legacyOp: String = op): Uri {
        return if (ecrVersion >= 4) {
            val builder = Uri.Builder()
                .scheme("app")
                .authority("switchiopay")
                .path("/api/main/v$ecrVersion/$op")
            // appendQueryParameter percent-encodes the JSON itself, so no manual encoding is
            // needed on this branch.
            if (dataJson != null) builder.appendQueryParameter("data", dataJson)
            builder.build()
        } else {
            val suffix = if (ecrVersion == 1) "" else "_v$ecrVersion"  // v1 = bez suffixu (legacy), v2+ = _v<N>
            val base = "paya://$legacyOp$suffix"
            // Here the URI is assembled as a string, so the JSON must be escaped with Uri.encode
            // before it is appended.
            Uri.parse(if (dataJson != null) "$base?data=${Uri.encode(dataJson)}" else base)
        }
    }

    private fun sendEcrIntent(call: PluginCall, op: String, dataJson: String?, legacyOp: String = op) {
        // The ?: 4 also covers a null result, so a call without ecrVersion is treated as version
        // 4.
        val ecrVersion = call.getInt("ecrVersion", 4) ?: 4
        val uri = buildUri(op, ecrVersion, dataJson, legacyOp)
        val action = if (ecrVersion >= 4) "switchio.pay.ECR" else Intent.ACTION_SENDTO
        val intent = Intent(action, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
        try {
            // The string names the @ActivityCallback method, and Capacitor looks the callback up
            // by that name, so renaming ecrResult means changing it here too.
            startActivityForResult(call, intent, "ecrResult")
        } catch (e: Exception) {
            // If the launch fails, for example because no activity handles the Intent, the call is
            // rejected at once and no result callback follows.
            call.reject("Platební aplikace terminálu (Switchio Pay) nereaguje na ECR Intent — je na tomhle zařízení nainstalovaná?", e)
        }
    }

    @PluginMethod
    fun pay(call: PluginCall) {
        // getInt returns null for a missing value, and the check below rejects the call before any
        // Intent is built.
        val transactionId = call.getString("transactionId")
        val amount = call.getInt("amount")
        val currencyCode = call.getInt("currencyCode")
        if (transactionId == null || amount == null || currencyCode == null) {
            call.reject("Chybí transactionId, amount nebo currencyCode.")
            return
        }
        // Tip and invoice number are optional and default to 0 and an empty string, so the payment
        // payload always carries all five keys.
        val tipAmount = call.getInt("tipAmount") ?: 0
        val data = JSONObject().apply {
            put("transactionId", transactionId)
            put("amount", amount)
            put("tipAmount", tipAmount)
            put("currencyCode", currencyCode)
            put("invoiceNumber", call.getString("invoiceNumber", "") ?: "")
        }
        sendEcrIntent(call, "payment", data.toString())
    }

    @PluginMethod
    fun refund(call: PluginCall) {
        val transactionId = call.getString("transactionId")
        val amount = call.getInt("amount")
        val currencyCode = call.getInt("currencyCode")
        if (transactionId == null || amount == null || currencyCode == null) {
            call.reject("Chybí transactionId, amount nebo currencyCode.")
            return
        }
        val data = JSONObject().apply {
            put("transactionId", transactionId)
            put("amount", amount)
            put("currencyCode", currencyCode)
            put("invoiceNumber", call.getString("invoiceNumber", "") ?: "")
        }
        sendEcrIntent(call, "refund", data.toString())
    }

    @PluginMethod
    fun reversal(call: PluginCall) {
        val transactionId = call.getString("transactionId")
        if (transactionId == null) {
            call.reject("Chybí transactionId.")
            return
        }
        val data = JSONObject().apply {
            put("transactionId", transactionId)
            val originalTransactionId = call.getString("originalTransactionId")
            // originalTransactionId is included only when the caller supplies it.
            if (originalTransactionId != null) put("originalTransactionId", originalTransactionId)
        }
        sendEcrIntent(call, "reversal", data.toString())
    }

    @PluginMethod
    fun closing(call: PluginCall) {
        // Uzávěrka má v4 akci `closure`, legacy (v1–v3) `closing_batch`; payload se neposílá
        // (`null` = žádný `?data=`).
        sendEcrIntent(call, "closure", null, legacyOp = "closing_batch")
    }

    @PluginMethod
    fun transactionStatus(call: PluginCall) {
        val transactionId = call.getString("transactionId")
        if (transactionId == null) {
            call.reject("Chybí transactionId.")
            return
        }
        val data = JSONObject().apply { put("transactionId", transactionId) }
        sendEcrIntent(call, "transaction_status", data.toString())
    }

    @ActivityCallback
    private fun ecrResult(call: PluginCall?, result: ActivityResult) {
        // Capacitor passes null when it no longer holds the saved call, and then there is nothing
        // to resolve.
        if (call == null) return
        val extras = result.data
        // The string comes from the transaction_result extra, falling back to data. The activity
        // result code is not checked, so only the presence of a non-empty string decides success.
        val raw = extras?.getStringExtra("transaction_result") ?: extras?.getStringExtra("data")
        if (raw.isNullOrEmpty()) {
            call.reject("Switchio Pay nevrátila žádný výsledek (zrušeno uživatelem, nebo appka na terminálu chybí).")
            return
        }
        // Výsledek se předává v raw tvaru, parsuje ho volající.
        val ret = JSObject()
        ret.put("raw", raw)
        call.resolve(ret)
    }
}
