package cz.calrotix.waiter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.obmelio.camera.Camera;
import com.obmelio.printer.PrintHead;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sim.payapp.PaymentAppActivity;

/**
 * The host example: starts MainActivity under Robolectric and plays the web page and the world
 * outside the app from the calls file named by -Dcalls, printing each result, rejection and event.
 * Run: mvn -o -q test -Dtest=HostExample -Dcalls=examples/calls.txt
 *
 * Lines: "Plugin.method {json}" (a plugin call; "Plugin.addListener {"eventName":...}" listens),
 * "key NAME|CODE" (press a hardware key), "camera grant|deny" (answer the camera permission),
 * "camera show CODE" / "camera away", "payapp approve|decline|cancel" (the payment app answers the
 * intent the app started), "paper out|in|show", "wait MS". The static helpers serve the tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\s*(.*)");
    private final List<PluginCall> mOpen = new ArrayList<>();

    /** Installs the payment app and starts MainActivity (created, started, resumed, visible). */
    static ActivityController<MainActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName payApp = new ComponentName(PaymentAppActivity.PACKAGE, PaymentAppActivity.class.getName());
        pm.addActivityIfNotPresent(payApp);
        pm.addIntentFilterForActivity(payApp, filter("switchio.pay.ECR", "app"));
        pm.addIntentFilterForActivity(payApp, filter(Intent.ACTION_SENDTO, "paya"));
        ComponentName permissions = new ComponentName(app.getPackageManager().getPermissionControllerPackageName(), "GrantPermissionsActivity");
        pm.addActivityIfNotPresent(permissions);
        pm.addIntentFilterForActivity(permissions, filter(PackageManager.ACTION_REQUEST_PERMISSIONS, null));
        shadowOf(app).checkActivities(true);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static IntentFilter filter(String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        return filter;
    }

    static void pressKey(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** The user answers the camera permission; a request that is out gets the answer. */
    static void answerCamera(Activity activity, boolean grant) {
        String[] camera = {Manifest.permission.CAMERA};
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(camera);
        }
        Intent request = nextStarted(activity, PackageManager.ACTION_REQUEST_PERMISSIONS);
        if (request != null) {
            Intent answer = new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, camera)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                            new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        }
    }

    /** The payment app runs on the intent the app started for it and its answer goes back; returns that intent. */
    static Intent answerAsPaymentApp(Activity activity, PaymentAppActivity.Outcome outcome) {
        Intent request = nextStarted(activity, null);
        if (request != null) {
            PaymentAppActivity.outcome = outcome;
            ShadowActivity payApp = shadowOf(Robolectric.buildActivity(PaymentAppActivity.class, new Intent(request)).create().get());
            shadowOf(activity).receiveResult(request, payApp.getResultCode(), payApp.getResultIntent());
        }
        return request;
    }

    /** The next intent the activity started for result with this action (null: one for the payment app); others before it are dropped. */
    private static Intent nextStarted(Activity activity, String action) {
        PackageManager pm = activity.getPackageManager();
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            boolean match = action != null ? action.equals(started.intent.getAction())
                    : PaymentAppActivity.PACKAGE.equals(pm.resolveActivity(started.intent, 0).activityInfo.packageName);
            if (match) {
                return started.intent;
            }
        }
        return null;
    }

    /** Runs the main looper until each open call is answered or parked (a parked one stays open), for at most maxMs. */
    static void settle(List<PluginCall> calls, long maxMs) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            calls.removeIf(PluginCall::isSettled);
            if (calls.stream().allMatch(PluginCall::isSaved)) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        for (String raw : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] w = line.split("\\s+", 2);
            String arg = w.length > 1 ? w[1] : "";
            Matcher call = CALL.matcher(line);
            if (call.matches()) {
                boolean listen = call.group(2).equals("addListener");
                PluginCall c = activity.getBridge().call(call.group(1), call.group(2), call.group(3), HostExample::print);
                if (!listen) {
                    mOpen.add(c);
                }
            } else if (w[0].equals("key")) {
                pressKey(activity, KeyEvent.keyCodeFromString(arg.matches("\\d+") ? arg : "KEYCODE_" + arg));
            } else if (line.equals("camera grant") || line.equals("camera deny")) {
                answerCamera(activity, arg.equals("grant"));
            } else if (w[0].equals("camera")) {
                Camera.show(arg.startsWith("show ") ? arg.substring(5) : null);
            } else if (w[0].equals("payapp")) {
                if (answerAsPaymentApp(activity, PaymentAppActivity.Outcome.valueOf(arg.toUpperCase())) == null) {
                    System.out.println("  (the payment app was not started)");
                }
            } else if (line.equals("paper out")) {
                PrintHead.takePaperOut();
            } else if (line.equals("paper in")) {
                PrintHead.putPaperBack();
            } else if (line.equals("paper show")) {
                System.out.print(PrintHead.tearOff());
            } else if (w[0].equals("wait")) {
                Thread.sleep(Long.parseLong(arg));
            } else {
                System.out.println("  (unknown line)");
            }
            settle(mOpen, 3000);
        }
        controller.pause().stop().destroy();
        System.out.println("(app closed)");
    }

    private static void print(PluginCall call, JSObject data, String error) {
        String name = call.getPluginName() + "." + call.getMethodName();
        if (call.getMethodName().equals("addListener")) {
            System.out.println("  event " + call.getPluginName() + "." + call.getString("eventName") + " " + data);
        } else if (error == null) {
            System.out.println("  " + name + " resolved " + data);
        } else {
            System.out.println("  " + name + " rejected: " + error);
        }
    }
}
