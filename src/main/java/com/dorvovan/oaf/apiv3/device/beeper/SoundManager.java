package com.dorvovan.oaf.apiv3.device.beeper;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.dorvovan.common.LogUtils;

/**
 * Key beep through the loudspeaker, for terminals that have no beeper of their own.
 */
public class SoundManager {
    private ToneGenerator mToneGenerator;

    public SoundManager() {
        try {
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
        } catch (RuntimeException e) {
            LogUtils.error("SoundManager: no tone generator: {}", e.getMessage());
        }
    }

    /** Plays a short beep of the given length in milliseconds. */
    public void beep(int durationMs) {
        if (mToneGenerator != null) {
            mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, durationMs);
        }
    }
}
