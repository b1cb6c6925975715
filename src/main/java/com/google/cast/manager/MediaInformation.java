/*
 * Holds a content type, an optional duration and optional nested MediaMetadata. A negative
 * duration means unknown and is stored as null. Writing encodes a null duration as -1, and the
 * constructor turns it back into null. The metadata is written with writeParcelable, so it may be
 * null and is rebuilt through MediaMetadata's CREATOR.
 */
package com.google.cast.manager;

import android.os.Parcel;
import android.os.Parcelable;

import org.chromium.base.annotations.JNINamespace;

/**
 * Representation of basic media information.
 */

@JNINamespace("chromecast::receiver::jni")
public class MediaInformation implements Parcelable {
    private final String mContentType;
    private final Double mDuration;
    private final MediaMetadata mMediaMetadata;

    MediaInformation(String contentType, double duration, MediaMetadata mediaMetadata) {
        mContentType = contentType;
        // Any negative value becomes null, e.g. the -1 written for a missing duration; zero stays
        // a real duration.
        mDuration = duration < 0 ? null : duration;
        mMediaMetadata = mediaMetadata;
    }

    // Following methods are for the Parcelable implementation.

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mContentType);
        dest.writeDouble(mDuration == null ? -1 : mDuration);
        // writeParcelable records the class as well as the contents, which is why reading needs a
        // class loader and why a null metadata round-trips as null.
        dest.writeParcelable(mMediaMetadata, 0);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("\tMediaInformation\n");
        str.append("\t\tContent type: ");
        str.append(mContentType);
        str.append("\n");
        // A missing duration prints no line at all, rather than an empty value.
        if (mDuration != null) {
            str.append("\t\tDuration: ");
            str.append(mDuration);
            str.append("\n");
        }
        if (mMediaMetadata != null) {
            str.append(mMediaMetadata.toString());
        }
        return str.toString();
    }

    public static final Parcelable.Creator<MediaInformation> CREATOR =
            new MediaInformationCreator();

    private static final class MediaInformationCreator implements
            Parcelable.Creator<MediaInformation> {
        @Override
        public MediaInformation createFromParcel(Parcel in) {
            String contentType = in.readString();
            // Fields are read in the order writeToParcel wrote them.
            double duration = in.readDouble();
            MediaMetadata mediaMetadata = in.readParcelable(MediaMetadata.class.getClassLoader());
            MediaInformation mediaInformation = new MediaInformation(contentType, duration,
                    mediaMetadata);
            return mediaInformation;
        }

        public MediaInformation[] newArray(int size) {
            return new MediaInformation[size];
        }
    }
}
