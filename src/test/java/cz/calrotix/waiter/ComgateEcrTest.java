/*
 * Tests the ComgateEcr plugin end to end. Each test starts MainActivity with the payment app
 * registered, sends a call through the Capacitor bridge and runs the main looper. It then plays
 * the payment app's answer to the intent the activity started for result. Assertions check that
 * intent's action, its URI without the query and the JSON in its "data" query parameter, and then
 * how the call resolves or rejects. A call that goes to the payment app stays saved until that
 * answer is delivered, so answers are always given after call returns.
 */
package cz.calrotix.waiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import sim.payapp.PaymentAppActivity.Outcome;

/** ComgateEcr's jobs through MainActivity, the bridge and the payment app. */
@RunWith(RobolectricTestRunner.class)
public class ComgateEcrTest {

    private MainActivity activity;

    @Before
    public void start() {
        activity = HostExample.start().get();
    }

    /**
     * Sends one call with no callback and runs the looper until the call is settled or saved, for
     * at most 5 seconds. settle removes settled calls from the list it gets, so it needs a mutable
     * copy.
     */
    private PluginCall call(String method, String json) throws InterruptedException {
        PluginCall call = activity.getBridge().call("ComgateEcr", method, json, null);
        HostExample.settle(new ArrayList<>(Collections.singletonList(call)), 5000);
        return call;
    }

    /**
     * The payload travels as JSON text in the "data" query parameter; getQueryParameter decodes
     * it, so characters such as & # % in invoiceNumber (case P-3) come back as they were sent.
     */
    private static JSONObject data(Uri uri) throws Exception {
        return new JSONObject(uri.getQueryParameter("data"));
    }

    @Test
    public void payGoesToThePaymentAppAndResolvesItsAnswer() throws Exception {
        // No ecrVersion is given, so the v4 ECR path is expected.
        PluginCall pay = call("pay", "{\"transactionId\":\"P-1\",\"amount\":12900,\"currencyCode\":203}");
        // The call is kept open while the payment app runs; nothing resolves before its answer.
        assertTrue(pay.isSaved());
        Intent sent = HostExample.answerAsPaymentApp(activity, Outcome.APPROVE);

        assertEquals("switchio.pay.ECR", sent.getAction());
        Uri uri = sent.getData();
        assertEquals("app://switchiopay/api/main/v4/payment", uri.buildUpon().clearQuery().build().toString());
        JSONObject data = data(uri);
        assertEquals("P-1", data.getString("transactionId"));
        assertEquals(12900, data.getInt("amount"));
        // The plugin must fill in defaults the caller left out: tipAmount 0 and an empty
        // invoiceNumber.
        assertEquals(0, data.getInt("tipAmount"));
        assertEquals(203, data.getInt("currencyCode"));
        assertEquals("", data.getString("invoiceNumber"));

        assertTrue(pay.isSettled());
        assertNull(pay.getErrorMessage());
        // The result carries the payment app's answer as a JSON string under "raw", not as
        // separate fields.
        JSONObject raw = new JSONObject(pay.getResult().getString("raw"));
        assertEquals("payment", raw.getString("operation"));
        assertEquals("P-1", raw.getString("transactionId"));
        assertEquals(12900, raw.getInt("amount"));
        assertEquals("approved", raw.getString("result"));
    }

    @Test
    public void eachOperationSendsItsUriAndDataForTheEcrVersion() throws Exception {
        String[][] cases = {
            // method, json, action, URI without query, data ("-" = no data)
            {"refund", "{\"transactionId\":\"R-1\",\"amount\":250,\"currencyCode\":978,\"invoiceNumber\":\"F9\",\"ecrVersion\":5}",
                "switchio.pay.ECR", "app://switchiopay/api/main/v5/refund",
                "{\"transactionId\":\"R-1\",\"amount\":250,\"currencyCode\":978,\"invoiceNumber\":\"F9\"}"},
            {"reversal", "{\"transactionId\":\"V-1\"}",
                "switchio.pay.ECR", "app://switchiopay/api/main/v4/reversal", "{\"transactionId\":\"V-1\"}"},
            {"reversal", "{\"transactionId\":\"V-2\",\"originalTransactionId\":\"P-9\",\"ecrVersion\":2}",
                Intent.ACTION_SENDTO, "paya://reversal_v2", "{\"transactionId\":\"V-2\",\"originalTransactionId\":\"P-9\"}"},
            {"closing", "{}", "switchio.pay.ECR", "app://switchiopay/api/main/v4/closure", "-"},
            {"closing", "{\"ecrVersion\":3}", Intent.ACTION_SENDTO, "paya://closing_batch_v3", "-"},
            {"transactionStatus", "{\"transactionId\":\"S-1\",\"ecrVersion\":1}",
                Intent.ACTION_SENDTO, "paya://transaction_status", "{\"transactionId\":\"S-1\"}"},
            {"pay", "{\"transactionId\":\"P-2\",\"amount\":5,\"currencyCode\":203,\"tipAmount\":1,\"ecrVersion\":2}",
                Intent.ACTION_SENDTO, "paya://payment_v2",
                "{\"transactionId\":\"P-2\",\"amount\":5,\"tipAmount\":1,\"currencyCode\":203,\"invoiceNumber\":\"\"}"},
            {"pay", "{\"transactionId\":\"P-3\",\"amount\":5,\"currencyCode\":203,\"invoiceNumber\":\"A&B #7 50%\",\"ecrVersion\":3}",
                Intent.ACTION_SENDTO, "paya://payment_v3",
                "{\"transactionId\":\"P-3\",\"amount\":5,\"tipAmount\":0,\"currencyCode\":203,\"invoiceNumber\":\"A&B #7 50%\"}"},
        };
        // All cases share one activity, so each one is answered before the next;
        // answerAsPaymentApp drops older started intents and takes the next one that resolves to
        // the payment app.
        for (String[] c : cases) {
            PluginCall call = call(c[0], c[1]);
            Intent sent = HostExample.answerAsPaymentApp(activity, Outcome.APPROVE);
            String label = c[0] + " " + c[1];
            assertNotNull(label, sent);
            assertEquals(label, c[2], sent.getAction());
            assertEquals(label, c[3], sent.getData().buildUpon().clearQuery().build().toString());
            // closing sends no query at all, not an empty data object.
            if (c[4].equals("-")) {
                assertNull(label, sent.getData().getQuery());
            } else {
                // Both sides pass through JSONObject, so spacing in the expected text does not
                // matter.
                assertEquals(label, new JSONObject(c[4]).toString(), data(sent.getData()).toString());
            }
            assertNotNull(label, call.getResult());
        }
    }

    @Test
    public void theAnswerIsTakenFromTransactionResultThenFromData() throws Exception {
        PluginCall legacy = call("transactionStatus", "{\"transactionId\":\"S-2\",\"ecrVersion\":3}");
        HostExample.answerAsPaymentApp(activity, Outcome.APPROVE);
        assertEquals("not_found", new JSONObject(legacy.getResult().getString("raw")).getString("result"));

        PluginCall both = call("transactionStatus", "{\"transactionId\":\"S-3\"}");
        // The answer is built by hand here so that one result intent carries both extras.
        Intent sent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(sent, Activity.RESULT_OK,
                new Intent().putExtra("data", "second").putExtra("transaction_result", "first"));
        // When both extras are present, transaction_result is taken over data.
        assertEquals("first", both.getResult().getString("raw"));
    }

    @Test
    public void missingFieldsRejectBeforeAnyIntent() throws Exception {
        // Each case lacks one required field: pay needs transactionId, amount and currencyCode,
        // refund needs currencyCode, reversal needs transactionId even when originalTransactionId
        // is given, and transactionStatus needs transactionId.
        String[][] cases = {
            {"pay", "{\"amount\":100,\"currencyCode\":203}"},
            {"pay", "{\"transactionId\":\"M-1\",\"currencyCode\":203}"},
            {"pay", "{\"transactionId\":\"M-1\",\"amount\":100}"},
            {"refund", "{\"transactionId\":\"M-2\",\"amount\":100}"},
            {"reversal", "{\"originalTransactionId\":\"M-3\"}"},
            {"transactionStatus", "{}"},
        };
        for (String[] c : cases) {
            PluginCall call = call(c[0], c[1]);
            assertTrue(c[0] + c[1], call.isSettled());
            assertNotNull(c[0] + c[1], call.getErrorMessage());
            // peek leaves the queue untouched; null shows that the rejection came before any
            // activity was started.
            assertNull(c[0] + c[1], shadowOf(activity).peekNextStartedActivityForResult());
        }
    }

    @Test
    public void aCancelledAnswerRejects() throws Exception {
        PluginCall pay = call("pay", "{\"transactionId\":\"C-1\",\"amount\":100,\"currencyCode\":203}");
        HostExample.answerAsPaymentApp(activity, Outcome.CANCEL);
        assertTrue(pay.isSettled());
        // A cancel rejects with a message and no result, and the call is released rather than left
        // saved.
        assertNull(pay.getResult());
        assertNotNull(pay.getErrorMessage());
        assertFalse(pay.isSaved());
    }
}
