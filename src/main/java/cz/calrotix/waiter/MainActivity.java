/*
 * Starts the Capacitor bridge with three custom plugins registered before it initialises, and
 * inspects every key event ahead of normal dispatch. The first press of any key outside the system
 * list is logged and passed to the scanner plugin, and every event still continues to default
 * handling.
 */
package cz.calrotix.waiter;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Keys that are never reported to the scanner.
     */
    private static final int[] IGNORED_KEYCODES = new int[] {
        KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME,
        KeyEvent.KEYCODE_APP_SWITCH, KeyEvent.KEYCODE_MENU,
        KeyEvent.KEYCODE_POWER, KeyEvent.KEYCODE_VOLUME_UP,
        KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Pluginy se registrují ručně, před super.onCreate().
        registerPlugin(ComgateEcrPlugin.class);
        registerPlugin(DorvovanScannerPlugin.class);
        registerPlugin(DorvovanPrinterPlugin.class);
        super.onCreate(savedInstanceState);
    }

    // Každou nesystémovou klávesu zalogujeme (tag "CalrotixHwKey") s keyCode/scanCode
    // a předáme ji skeneru.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the initial press counts. Key releases and auto-repeats from a held key (repeat
        // count 1, 2, …) are skipped, so one physical press reports once.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            final int keyCode = event.getKeyCode();
            boolean isSystemKey = false;
            for (int ignored : IGNORED_KEYCODES) if (ignored == keyCode) { isSystemKey = true; break; }
            if (!isSystemKey) {
                Log.d("CalrotixHwKey", "Hardwarová klávesa keyCode=" + keyCode + " scanCode=" + event.getScanCode());
                DorvovanScannerPlugin.Companion.notifyHardwareKey(keyCode);
            }
        }
        // Reporting does not consume the event, so Back, volume and scanned keys still reach the
        // WebView and the system.
        return super.dispatchKeyEvent(event);
    }
}
