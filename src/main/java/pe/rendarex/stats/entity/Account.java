package pe.rendarex.stats.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The device account, shared between the apps that embed the SDK.
 */
public class Account implements Parcelable {
    /** Values of boolean columns. */
    public static final int DB_TRUE = 1;
    public static final int DB_FALSE = 0;

    public final String deviceId;
    public final String password;
    public final boolean temporary;

    public Account(String deviceId, String password, boolean temporary) {
        this.deviceId = deviceId;
        this.password = password;
        this.temporary = temporary;
    }

    protected Account(Parcel in) {
        deviceId = in.readString();
        password = in.readString();
        // Any int other than DB_TRUE reads as false.
        temporary = in.readInt() == DB_TRUE;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(password);
        // Fields are written in the order the Parcel constructor reads them. Changing one order
        // without the other mixes up deviceId and password.
        dest.writeInt(temporary ? DB_TRUE : DB_FALSE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Account> CREATOR = new Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            return new Account(in);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
}
