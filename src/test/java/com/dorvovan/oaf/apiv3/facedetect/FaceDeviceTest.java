/*
 * Exercises the face detector obtained from APIProxy against a FaceDetectService that Robolectric
 * runs in-process, and each test feeds that service a synthetic camera picture. A test first calls
 * init to load the model with a detect timeout, then calls startFaceDetect and reads what the
 * listener reports through the blocking queues in Results. Results from initModel arrive only
 * after the main looper is idled, while detect results are awaited with a timed poll.
 */
package com.dorvovan.oaf.apiv3.facedetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;

import com.dorvovan.face.core.service.FaceDetectService;
import com.dorvovan.face.entity.ResultInfo;
import com.dorvovan.oaf.apiv3.APIProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FaceDeviceTest {

    /**
     * Created anew in setUp for each test.
     */
    private FaceDevice face;

    /** What the SDK reports: init codes, and detect codes with their result. */
    private static class Results implements OnFaceDetectListener {
        final LinkedBlockingQueue<Integer> init = new LinkedBlockingQueue<>();
        /**
         * Each entry is {retCode, resultInfo}, so tests read r[0] as the code and r[1] as the
         * ResultInfo, which is null for failure codes such as -3.
         */
        final LinkedBlockingQueue<Object[]> detect = new LinkedBlockingQueue<>();

        @Override
        public void onInitResult(int retCode) {
            init.add(retCode);
        }

        @Override
        public void onDetectResult(int retCode, ResultInfo resultInfo) {
            detect.add(new Object[]{retCode, resultInfo});
        }

        /**
         * Waits up to 3 seconds, longer than the 150 and 2000 ms detect timeouts the tests use, so
         * a timeout report arrives before the poll gives up; a null poll fails the test instead of
         * returning.
         */
        Object[] nextDetect() throws InterruptedException {
            Object[] r = detect.poll(3, TimeUnit.SECONDS);
            assertNotNull("no detect result", r);
            return r;
        }
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // as on a device: unbinding does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Any bind to this component name receives the binder of a FaceDetectService created here,
        // so the detector talks to an in-process service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.dorvovan.face", "com.dorvovan.face.core.service.FaceDetectService"),
                Robolectric.setupService(FaceDetectService.class).onBind(null));
        face = APIProxy.getDeviceEngine(app).getFaceDevice();
        // Called before any test chooses its picture with its own showToCamera call.
        FaceDetectService.showToCamera(null);
    }

    @After
    public void tearDown() {
        face.stopFaceDetect();
        // Runs main-looper tasks queued by stopFaceDetect before the next test sets up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Results init(long detectTimeoutMs) {
        Results results = new Results();
        Bundle setting = new Bundle();
        setting.putLong("detectTimeoutMs", detectTimeoutMs);
        face.initModel(setting, results);
        // initModel's result is delivered through the main looper, so the non-blocking poll below
        // only finds it after this idle; a code other than 0 fails the calling test.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(0), results.init.poll());
        return results;
    }

    /** A grey 64x48 picture, with a skin-coloured box when face is given. */
    private static Bitmap picture(Rect face) {
        // For Rect(20, 10, 44, 40) the loops paint columns 20..43 and rows 10..39, a 24x30 box,
        // because right and bottom are exclusive.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(90, 90, 100));
        if (face != null) {
            for (int y = face.top; y < face.bottom; y++) {
                for (int x = face.left; x < face.right; x++) {
                    bitmap.setPixel(x, y, Color.rgb(220, 170, 140));
                }
            }
        }
        return bitmap;
    }

    @Test
    public void initModelAndVersion() {
        // Before initModel there is no version, so null is expected.
        assertNull(face.getVersion());
        init(1000);
        assertEquals("1.0.0", face.getVersion());
    }

    @Test
    public void detectsFace() throws Exception {
        Results results = init(2000);
        Rect where = new Rect(20, 10, 44, 40);
        FaceDetectService.showToCamera(picture(where));
        assertEquals(0, face.startFaceDetect(results));
        Object[] r = results.nextDetect();
        assertEquals(0, r[0]);
        // The reported rectangle must equal the painted box exactly.
        assertEquals(where, ((ResultInfo) r[1]).getFaceRect());
    }

    @Test
    public void noFaceTimesOut() throws Exception {
        // With only 150 ms allowed and no skin box, detection ends with -3 and no ResultInfo.
        Results results = init(150);
        FaceDetectService.showToCamera(picture(null));
        assertEquals(0, face.startFaceDetect(results));
        Object[] r = results.nextDetect();
        assertEquals(-3, r[0]);
        assertNull(r[1]);
    }

    @Test
    public void stopEndsDetection() throws Exception {
        // Starting before initModel gives -1, and a second start while one is running gives -3002.
        assertEquals(-1, face.startFaceDetect(new Results()));
        Results results = init(5000);
        assertEquals(0, face.startFaceDetect(results));
        assertEquals(-3002, face.startFaceDetect(results));
        face.stopFaceDetect();
        // Stopping reports -3001 to the running listener, and afterwards the version is null and
        // start returns -1 again, so stop also undoes initModel.
        assertEquals(-3001, results.nextDetect()[0]);
        assertNull(face.getVersion());
        assertEquals(-1, face.startFaceDetect(results));
    }
}
