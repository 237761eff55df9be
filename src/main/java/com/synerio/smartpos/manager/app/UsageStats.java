/*
 * Parcelable holder for one package's usage, with four string fields: package name, launch count,
 * total time and collection date. createFromParcel reads the strings in the same order
 * writeToParcel writes them, and the two orders must be kept in step when a field is added or
 * moved.
 */
package com.synerio.smartpos.manager.app;

import android.os.Parcel;
import android.os.Parcelable;

public class UsageStats  implements Parcelable {

    public UsageStats(String packagename, String launch_count, String total_time, String collect_date) {
        this.packageName = packagename;
        this.launchCount = launch_count;
        this.totalTime = total_time;
        this.collectDate = collect_date;
    }

    public String getPackageName() {
        return packageName;
    }
    public String getLaunchCount() {
        return launchCount;
    }
    public String getTotalTime() {
        return totalTime;
    }
    public String getCollectDate() {
        return collectDate;
    }


   String packageName;
   String launchCount;
   String totalTime;
   String collectDate;

    public static final Creator<UsageStats> CREATOR = new Creator<UsageStats>() {
        @Override
        public UsageStats createFromParcel(Parcel source) {
            // The argument order matches the write order below: package name, launch count, total
            // time, collect date.
            return new UsageStats(source.readString(), source.readString(),source.readString(),source.readString());
        }

        @Override
        public UsageStats[] newArray(int size) {
            return new UsageStats[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(packageName);
        parcel.writeString(launchCount);
        parcel.writeString(totalTime);
        parcel.writeString(collectDate);
    }


}
