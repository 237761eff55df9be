/*
 * Tests NumberDevice, a USB keypad with a line display, against a simulated peer plugged in next
 * to a simulated PIN pad. Key frames reach the callbacks through the main looper, which
 * Robolectric runs only when idled, so the helper loops alternate idling with short sleeps. The
 * tests cover opening and closing, display, backlight and icon settings, and key input with
 * cancel. The keypad is a singleton and is closed after each test.
 */
package com.dorvovan.external.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorvovan.external.UsbBusShadow;
import com.dorvovan.external.utils.DeviceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import sim.usb.NumberPeer;
import sim.usb.PinPadPeer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbBusShadow.class)
public class NumberDeviceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NumberDevice keypad = NumberDevice.getInstance();
    private NumberPeer peer;

    @Before
    public void setUp() {
        peer = new NumberPeer();
        UsbBusShadow.plugIn(context, new PinPadPeer(), peer);
    }

    @After
    public void tearDown() {
        keypad.close();
    }

    /** Runs the main looper until the condition holds (key frames are delivered on it). */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 10 ms, about two seconds, and then returns whether or not the
        // condition holds; the assertions that follow report a miss.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Presses the key, each time waiting up to two seconds for it to arrive, until it does. */
    private void pressUntil(byte key, java.util.function.BooleanSupplier arrived) throws InterruptedException {
        // At most five presses, each followed by up to two seconds of idling, so a press lost
        // before the keypad listens is retried.
        for (int i = 0; i < 5 && !arrived.getAsBoolean(); i++) {
            peer.press(key);
            idleUntil(arrived);
        }
    }

    @Test
    public void opensOnItsUsbIdsOrAGivenLinkAndCloses() {
        assertEquals(0, keypad.open(context));
        assertFalse(keypad.isDeviceClosed());
        assertArrayEquals(NumberPeer.VERSION, keypad.getVersion());
        keypad.close();
        assertTrue(keypad.isDeviceClosed());
        // A closed keypad refuses display writes with -1.
        assertEquals(-1, keypad.setLineDisplay(1, 0, 0, "closed"));
        assertEquals(0, keypad.open(DeviceHelper.getUsbCdc(context, 0x294A, 0x8B01)));
        assertArrayEquals(NumberPeer.VERSION, keypad.getVersion());
    }

    @Test
    public void displayBacklightIconsAndClear() {
        assertEquals(0, keypad.open(context));
        // Non-ASCII text must arrive on the peer unchanged.
        assertEquals(0, keypad.setLineDisplay(1, 0, 1, "合计 12.50"));
        assertEquals(0, keypad.setLineDisplay(2, 0, 0, "Thanks"));
        assertEquals("合计 12.50", peer.line(1));
        // An alignment value of 3 is rejected as a bad argument with -2.
        assertEquals(-2, keypad.setLineDisplay(1, 0, 3, "bad align"));
        assertEquals(0, keypad.setBackLightAndKeypadTone((byte) 5, true));
        assertEquals(5, peer.brightness());
        assertTrue(peer.keyTone());
        // The first flag sets bit 0 of the icon mask and the second leaves its bit clear, giving
        // 0x01; the last argument is the number of signal bars.
        assertEquals(0, keypad.setIconDisplay(true, false, 3));
        assertEquals(0x01, peer.icons());
        assertEquals(3, peer.signalBars());
        keypad.clearScreen(1);
        assertNull(peer.line(1));
        assertEquals("Thanks", peer.line(2));
        keypad.clearScreen(0);
        assertNull(peer.line(2));
    }

    @Test
    public void keyAndNumberInputAndCancel() throws Exception {
        assertEquals(0, keypad.open(context));
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // getInputKey blocks, so it runs on a worker thread while this thread presses keys and
        // checks the future.
        Future<Byte> key = worker.submit(() -> keypad.getInputKey(3000));
        // a key pressed before the keypad listens is lost: press until one arrives
        pressUntil((byte) '7', key::isDone);
        assertEquals('7', (int) key.get());
        worker.shutdown();

        List<Object> got = new CopyOnWriteArrayList<>();
        // A successful frame carries the key at data[3]; any other ret is stored as the number
        // itself, so errors show up in the list.
        assertEquals(0, keypad.inputNumber(3000, (ret, data) -> got.add(ret == 0 ? (Object) (char) data[3] : ret)));
        pressUntil((byte) '1', () -> !got.isEmpty());
        peer.press((byte) '2');
        idleUntil(() -> got.size() == 2);
        assertEquals(List.of('1', '2'), got);
        // cancelInput ends the input, so the '3' pressed after it reaches no callback and the
        // count stays 2.
        keypad.cancelInput();
        Thread.sleep(100);
        peer.press((byte) '3');
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, got.size());

        // the key pressed while no one listened waits in the link for the next input
        assertEquals(0, keypad.inputNumber(100, (ret, data) -> got.add(ret == 0 ? (Object) (char) data[3] : ret)));
        // The new input should give two callbacks within its short 100 ms timeout.
        idleUntil(() -> got.size() == 4);
        assertEquals(4, got.size());
        // One callback is the stored '3' and the other is -3; containsAll leaves their order open.
        assertTrue(got.subList(2, 4).containsAll(List.of('3', -3)));
    }
}
