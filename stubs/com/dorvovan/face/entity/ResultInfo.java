/*
 * Stand-in for the face-detection service's result parcelable (another program): where the face
 * was found in the camera image. Host-facing: getFaceRect() (the tests read where the face was
 * found).
 */
package com.dorvovan.face.entity;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public class ResultInfo implements Parcelable {

    private final Rect faceRect;

    public ResultInfo(Rect faceRect) {
        this.faceRect = new Rect(faceRect);
    }

    /** @return the face's bounds in the camera image, in pixels */
    public Rect getFaceRect() {
        return new Rect(faceRect);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        faceRect.writeToParcel(dest, flags);
    }
}
