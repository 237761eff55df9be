package androidx.activity.result;

import android.content.Intent;

/**
 * Stand-in for androidx.activity (not served here): the result code and data an activity started
 * for result returned.
 */
public final class ActivityResult {
    private final int mResultCode;
    private final Intent mData;

    public ActivityResult(int resultCode, Intent data) {
        mResultCode = resultCode;
        mData = data;
    }

    public Intent getData() {
        return mData;
    }
}
