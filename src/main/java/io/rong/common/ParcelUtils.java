package io.rong.common;

import android.os.Parcel;

/**
 * Parcel reads shared by the Parcelable models.
 */
public class ParcelUtils {

    /** Reads the next int, as written by Parcel.writeInt. */
    public static int readIntFromParcel(Parcel in) {
        return in.readInt();
    }
}
