/*
 * Tests what MainActivity handles itself: hardware key events forwarded to DorvovanScanner's
 * hardwareScanKey listeners, and the camera permission request that startScan makes before
 * scanning. Each test starts its own activity through HostExample and drives it directly with key
 * events and permission answers.
 */
package cz.calrotix.waiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.KeyEvent;

import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** MainActivity's own jobs: hardware keys to the scanner's listeners, and the camera permission before a scan. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Waits until the call is settled or saved, for up to 5 seconds; the list is a mutable copy
     * because settle removes settled calls.
     */
    private static PluginCall call(MainActivity activity, String plugin, String method, String json) throws InterruptedException {
        PluginCall call = activity.getBridge().call(plugin, method, json, null);
        HostExample.settle(new ArrayList<>(Collections.singletonList(call)), 5000);
        return call;
    }

    @Test
    public void aNonSystemKeyArrivesOncePerPressAndSystemKeysDoNot() {
        MainActivity activity = HostExample.start().get();
        List<Integer> keys = new ArrayList<>();
        // Collects the keyCode of each event in arrival order.
        activity.getBridge().call("DorvovanScanner", "addListener", "{\"eventName\":\"hardwareScanKey\"}",
                (c, data, error) -> keys.add(data.optInt("keyCode")));

        HostExample.pressKey(activity, KeyEvent.KEYCODE_F1);
        // A first down, a repeated down (repeat count 1) and an up for ENTER: the expected list
        // has ENTER once, as F1 has from its down and up, so only the first down of a press is
        // forwarded.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 1));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
        // None of these system keys may produce an event.
        for (int system : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_APP_SWITCH,
                KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_POWER, KeyEvent.KEYCODE_VOLUME_UP,
                KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE}) {
            HostExample.pressKey(activity, system);
        }
        HostExample.pressKey(activity, KeyEvent.KEYCODE_A);

        assertEquals(Arrays.asList(KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_A), keys);
    }

    @Test
    public void startScanAsksForTheCameraFirst() throws Exception {
        MainActivity activity = HostExample.start().get();

        // No permission is granted yet, so the call waits while a request for CAMERA alone is
        // made.
        PluginCall denied = call(activity, "DorvovanScanner", "startScan", "{\"timeoutSeconds\":2}");
        assertTrue(denied.isSaved());
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // A denial settles the waiting call with no result.
        HostExample.answerCamera(activity, false);
        assertTrue(denied.isSettled());
        assertNull(denied.getResult());

        // The next attempt asks again; granting resolves it with started true once the looper has
        // run.
        PluginCall granted = call(activity, "DorvovanScanner", "startScan", "{\"timeoutSeconds\":2}");
        assertTrue(granted.isSaved());
        HostExample.answerCamera(activity, true);
        HostExample.settle(new ArrayList<>(Collections.singletonList(granted)), 5000);
        assertTrue(granted.getResult().getBoolean("started"));

        // With the permission held, startScan resolves at once, without saving the call or
        // starting a permission request.
        PluginCall again = call(activity, "DorvovanScanner", "startScan", "{\"timeoutSeconds\":2}");
        assertFalse(again.isSaved());
        assertTrue(again.getResult().getBoolean("started"));
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        // Stops the running scan before the test ends.
        call(activity, "DorvovanScanner", "stopScan", "{}");
    }
}
