package pe.rendarex.stats.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The SDK embedded in one app: its package and whether it is active.
 */
public class SdkInfo implements Parcelable {
    public final String packageName;
    public final boolean active;

    public SdkInfo(String packageName, boolean active) {
        this.packageName = packageName;
        this.active = active;
    }

    protected SdkInfo(Parcel in) {
        packageName = in.readString();
        // Read in the order writeToParcel writes. Any nonzero int counts as active.
        active = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(active ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SdkInfo> CREATOR = new Creator<SdkInfo>() {
        @Override
        public SdkInfo createFromParcel(Parcel in) {
            return new SdkInfo(in);
        }

        @Override
        public SdkInfo[] newArray(int size) {
            return new SdkInfo[size];
        }
    };
}
