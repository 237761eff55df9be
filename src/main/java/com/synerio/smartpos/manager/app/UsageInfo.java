package com.synerio.smartpos.manager.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Parcelable snapshot of one package's usage over a collection interval. toDateString treats the
 * time values as milliseconds since Jan 1 1970, because it passes them straight to Date.
 */
public class UsageInfo implements Parcelable {

    public UsageInfo(String packageName, long beginTimeStamp, long endTimeStamp, long lastTimeUsed,
                 long totalTimeInForeground, int launchCount) {
        mPackageName = packageName;
        mBeginTimeStamp = beginTimeStamp;
        mEndTimeStamp = endTimeStamp;
        mLastTimeUsed = lastTimeUsed;
        mTotalTimeInForeground = totalTimeInForeground;
        mLaunchCount = launchCount;
    }

    /**
     * Package name of an application.
     */
    String mPackageName;

    public String getPackageName() {
        return mPackageName;
    }
    /**
     * The beginning time stamp of time interval since when the stats are collected.
     * <p>
     * Note:This timestamp is wall clock time since Jan 1 1970.
     */
    long mBeginTimeStamp;

    public long getBeginTimeStamp() {
        return mBeginTimeStamp;
    }
    /**
     * The ending time stamp of time interval since when the stats are collected.
     */
    long mEndTimeStamp;

    public long getEndTimeStamp() {
        return mEndTimeStamp;
    }
    /**
     * The last time this package was used. Note: This timestamp is wall clock time since Jan 1 1970.
     */
    long mLastTimeUsed;

    public long getLastTimeUsed() {
        return mLastTimeUsed;
    }
    /**
     * Total time this package spent in foreground.
     */
    long mTotalTimeInForeground;

    public long getTotalTimeInForeground() {
        return mTotalTimeInForeground;
    }
    /**
     * The number of times that package was launched.
     */
    int mLaunchCount;

    public int getLaunchCount() {
        return mLaunchCount;
    }

    /**
     * createFromParcel must read in exactly the order writeToParcel writes: String, four longs,
     * then int. Adding or reordering a field on only one side shifts every later value.
     */
    public static final Creator<UsageInfo> CREATOR = new Creator<UsageInfo>() {
        @Override
        public UsageInfo createFromParcel(Parcel source) {
            return new UsageInfo(source.readString(), source.readLong(),source.readLong(),source.readLong(),source.readLong(),source.readInt());
        }

        @Override
        public UsageInfo[] newArray(int size) {
            return new UsageInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mPackageName);
        parcel.writeLong(mBeginTimeStamp);
        parcel.writeLong(mEndTimeStamp);
        parcel.writeLong(mLastTimeUsed);
        parcel.writeLong(mTotalTimeInForeground);
        parcel.writeInt(mLaunchCount);
    }

    @Override
    public String toString() {
        // The total foreground time is printed as a raw number, and mEndTimeStamp is not printed.
        return "packageName:" + mPackageName +" launchCount:" + mLaunchCount + " totalTime:" + mTotalTimeInForeground + " LastTimeUsed:" +
                toDateString(mLastTimeUsed) + " BeginTimeStamp:" + toDateString(mBeginTimeStamp);
    }

    /**
     * Formats in the device's default time zone. A new SimpleDateFormat is built on each call
     * because that class is not thread-safe. Example: 0 prints as 1970-01-01 00:00:00 only when
     * the zone is UTC.
     */
    private String toDateString(long time) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(time);
        return simpleDateFormat.format(date);
    }
}
