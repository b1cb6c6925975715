/*
 * Holds a player state, the current playback time and the media being played. PlayerStatus groups
 * the state and time inside this object. Writing stores the state's numeric id, not its name.
 * Reading maps the id back through PlayerState.fromId, which throws on an unknown id, so one bad
 * value fails the whole read. MediaInformation is nested with writeParcelable.
 */
package com.google.cast.manager;

import android.os.Parcel;
import android.os.Parcelable;

import org.chromium.base.annotations.JNINamespace;

/**
 * Status for media.
 */
@JNINamespace("chromecast::receiver::jni")
public class MediaStatus implements Parcelable {
    private final PlayerStatus mPlayerStatus;
    private final MediaInformation mMediaInformation;

    /**
     * Player status information.
     */
    public class PlayerStatus {
        /**
         * Non-static inner class with a private constructor: only MediaStatus creates it, and each
         * instance is tied to its MediaStatus.
         */
        private final PlayerState mPlayerState;
        private final double mCurrentTime;

        private PlayerStatus(PlayerState playerState, double currentTime) {
            mPlayerState = playerState;
            mCurrentTime = currentTime;
        }

        public PlayerState getPlayerState() {
            return mPlayerState;
        }

        public double getCurrentTime() {
            return mCurrentTime;
        }
    }

    /**
     * Enumeration of the possible player states.
     */
    public enum PlayerState {
        PLAYER_STATE_IDLE(0),
        PLAYER_STATE_PLAYING(1),
        PLAYER_STATE_BUFFERING(2),
        PLAYER_STATE_PAUSED(3),
        PLAYER_STATE_UNKNOWN(4);

        private final int mId;

        private PlayerState(int id) {
            mId = id;
        }

        /**
         * Linear search over the five constants. An id with no match, e.g. 7, throws
         * IllegalArgumentException instead of mapping to PLAYER_STATE_UNKNOWN.
         */
        private static PlayerState fromId(int id) {
            for (PlayerState state : values()) if (state.mId == id) return state;
            throw new IllegalArgumentException("Invalid player state.");
        }
    }

    MediaStatus(PlayerState playerState, double currentTime, MediaInformation mediaInformation) {
        mPlayerStatus = new PlayerStatus(playerState, currentTime);
        mMediaInformation = mediaInformation;
    }

    // Following methods are for the Parcelable implementation.

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Unlike the other classes here, the enum travels by mId, so ids must stay stable while
        // constant names may change.
        dest.writeInt(mPlayerStatus.getPlayerState().mId);
        dest.writeDouble(mPlayerStatus.getCurrentTime());
        // Written after the double, and read back in the same position with MediaInformation's
        // class loader.
        dest.writeParcelable(mMediaInformation, 0);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        // Indentation nests the output: this header at level zero, MediaInformation at one tab,
        // its metadata at two and three.
        str.append("MediaStatus\n");
        str.append("\tState: ");
        str.append(mPlayerStatus.getPlayerState());
        str.append("\n");
        str.append("\tCurrent time: ");
        str.append(mPlayerStatus.getCurrentTime());
        str.append("\n");
        str.append(mMediaInformation.toString());
        return str.toString();
    }

    public static final Parcelable.Creator<MediaStatus> CREATOR = new MediaStatusCreator();

    private static final class MediaStatusCreator implements Parcelable.Creator<MediaStatus>  {
        @Override
        public MediaStatus createFromParcel(Parcel in) {
            int playerState = in.readInt();
            double currentTime = in.readDouble();
            MediaInformation mediaInformation = in.readParcelable(
                    MediaInformation.class.getClassLoader());
            // The reads were taken into locals first, which keeps their order fixed and matching
            // writeToParcel.
            MediaStatus mediaStatus = new MediaStatus(
                    PlayerState.fromId(playerState),  // player state
                    currentTime,  // current time
                    mediaInformation);
            return mediaStatus;
        }

        public MediaStatus[] newArray(int size) {
            return new MediaStatus[size];
        }
    }
}
