/*
 * Stand-in for the terminal's payment app (another program), which the ComgateEcr plugin drives by
 * ECR intents: action "switchio.pay.ECR" with app://switchiopay/api/main/v<N>/<op>?data=<json>
 * (ECR 4 and up), or ACTION_SENDTO with paya://<op>[_v<N>][?data=<json>] (ECR 1 to 3). It does
 * the operation on its own journal and answers RESULT_OK with a JSON result in the extra
 * "transaction_result" (ECR 4 and up) or "data" (ECR 1 to 3): the operation, the request's
 * transaction, amount and currency echoed, and "result" (approved / declined / reversed /
 * not_found). Operations: payment, refund, reversal (of originalTransactionId, else of
 * transactionId), closure / closing_batch (count and net total of the batch since the last
 * closing), transaction_status (the journal's record of transactionId). A cancel at the terminal
 * answers RESULT_CANCELED with no data.
 *
 * Host-facing members (play the world outside): PACKAGE (its package name, to register it with the
 * package manager), outcome (what happens at the terminal on the request it is started with:
 * APPROVE, DECLINE (the card is refused), CANCEL (the user cancels)).
 */
package sim.payapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PaymentAppActivity extends Activity {

    public enum Outcome { APPROVE, DECLINE, CANCEL }

    public static final String PACKAGE = "sim.payapp";
    public static volatile Outcome outcome = Outcome.APPROVE;

    private static final Map<String, JSONObject> sJournal = new HashMap<>();
    private static final List<String> sBatch = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (outcome == Outcome.CANCEL || uri == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        boolean v4 = "app".equals(uri.getScheme());
        String op = v4 ? uri.getLastPathSegment() : uri.getHost().replaceFirst("_v\\d+$", "");
        try {
            String data = uri.getQueryParameter("data");
            JSONObject result = run(op, new JSONObject(data == null ? "{}" : data), outcome == Outcome.APPROVE);
            Intent answer = new Intent();
            answer.putExtra(v4 ? "transaction_result" : "data", result.toString());
            setResult(RESULT_OK, answer);
        } catch (JSONException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static synchronized JSONObject run(String op, JSONObject request, boolean approve) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("operation", op);
        for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
            String key = keys.next();
            result.put(key, request.get(key));
        }
        String id = request.optString("transactionId", null);
        switch (op) {
            case "payment":
            case "refund":
                result.put("result", approve ? "approved" : "declined");
                sJournal.put(id, result);
                if (approve) {
                    sBatch.add(id);
                }
                break;
            case "reversal":
                JSONObject original = sJournal.get(request.optString("originalTransactionId", id));
                boolean reversible = approve && original != null && "approved".equals(original.optString("result"));
                if (reversible) {
                    original.put("result", "reversed");
                    result.put("amount", original.get("amount"));
                    result.put("currencyCode", original.get("currencyCode"));
                }
                result.put("result", reversible ? "approved" : "declined");
                break;
            case "closure":
            case "closing_batch":
                result.put("result", approve ? "approved" : "declined");
                if (!approve) {
                    break;
                }
                int count = 0;
                long total = 0;
                for (String done : sBatch) {
                    JSONObject tx = sJournal.get(done);
                    if ("approved".equals(tx.optString("result"))) {
                        count++;
                        total += ("refund".equals(tx.optString("operation")) ? -1 : 1) * tx.optLong("amount");
                    }
                }
                sBatch.clear();
                result.put("count", count);
                result.put("total", total);
                break;
            case "transaction_status":
                JSONObject tx = sJournal.get(id);
                result.put("result", tx == null ? "not_found" : tx.optString("result"));
                if (tx != null) {
                    result.put("transaction", new JSONObject(tx.toString()));
                }
                break;
            default:
                result.put("result", "unsupported");
        }
        return result;
    }
}
