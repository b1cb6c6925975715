/*
 * Holds a snapshot of the cast state: a state enum, details of the running application and the
 * device name. Parcelable lets it cross process boundaries. writeToParcel stores it as a flat
 * sequence: state name, app id, display name, idle flag as a byte, device name. CREATOR reads the
 * same sequence back through the public constructor, which rebuilds the nested ApplicationDetails.
 */
package com.google.cast.manager;

import android.os.Parcel;
import android.os.Parcelable;

import org.chromium.base.annotations.JNINamespace;

/**
 * Detailed status of cast state.
 */
@JNINamespace("chromecast::receiver::jni")
public class CastStatus implements Parcelable {
    private final CastState mCastState;
    private final ApplicationDetails mApplicationDetails;
    private final String mDeviceName;

    /**
     * States that the cast process can be in.
     */
    public enum CastState {
        /**
         * Parceling stores the constant's name(), not mId, so renaming a constant breaks reading
         * Parcels written before the rename.
         */
        CAST_STATE_NOT_SET_UP(0),
        CAST_STATE_OFFLINE(1),
        CAST_STATE_READY_TO_CAST(2),
        CAST_STATE_SUSPENDED(3),
        CAST_STATE_UNKNOWN(4);

        private final int mId;

        private CastState(int id) {
            mId = id;
        }
    }

    /**
     * Details about the application currently being cast.
     */
    public final class ApplicationDetails {
        private final String mAppId;
        private final String mDisplayName;
        private final boolean mIsIdleScreen;

        ApplicationDetails(String appId, String displayName, boolean isIdleScreen) {
            mAppId = appId;
            mDisplayName = displayName;
            mIsIdleScreen = isIdleScreen;
        }

        /**
         * @return The application id.
         */
        public String getAppId() {
            return mAppId;
        }

        /**
         * @return The application display name.
         */
        public String getDisplayName() {
            return mDisplayName;
        }

        /**
         * @return Whether the application is running the idle screen.
         */
        public boolean isIdleScreen() {
            return mIsIdleScreen;
        }
    }

    public CastStatus(CastState castState, String appId, String displayName, boolean isIdleScreen,
            String deviceName) {
        mCastState = castState;
        mApplicationDetails = new ApplicationDetails(appId, displayName, isIdleScreen);
        mDeviceName = deviceName;
    }

    // Following methods are for the Parcelable implementation.

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order here must match the argument order in createFromParcel exactly. Parcel
        // fields carry no names, so a swap silently misassigns strings.
        dest.writeString(mCastState.name());
        dest.writeString(mApplicationDetails.getAppId());
        dest.writeString(mApplicationDetails.getDisplayName());
        // The boolean travels as 1 or 0; reading treats any non-zero byte as true.
        dest.writeByte((byte) (mApplicationDetails.isIdleScreen() ? 1 : 0));
        dest.writeString(mDeviceName);
    }

    public static final Parcelable.Creator<CastStatus> CREATOR =
            new Parcelable.Creator<CastStatus>() {
        public CastStatus createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads consume the fields in the order
            // they were written. valueOf throws IllegalArgumentException for a name that no
            // constant has.
            CastStatus status = new CastStatus(CastState.valueOf(in.readString()),
                    in.readString(), in.readString(), in.readByte() != 0, in.readString());
            return status;
        }

        public CastStatus[] newArray(int size) {
            return new CastStatus[size];
        }
    };
}
