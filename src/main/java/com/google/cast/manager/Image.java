/*
 * Holds an image URL with optional width and height. A missing or negative size is stored as null.
 * Writing encodes null as -1, and the constructor maps -1 back to null when reading.
 */
package com.google.cast.manager;

import android.os.Parcel;
import android.os.Parcelable;

import org.chromium.base.annotations.JNINamespace;

/**
 * Representation of a Cast Image.
 */
@JNINamespace("chromecast::receiver::jni")
public class Image implements Parcelable {
    private final String mUrl;
    private final Integer mWidth;
    private final Integer mHeight;

    Image(String url, Integer width, Integer height) {
        mUrl = url;
        // Normalizing negatives to null makes the -1 written for "unknown" round-trip: null is
        // written as -1, read back as -1, and becomes null again.
        mWidth = width == null || width < 0 ? null : width;
        mHeight = height == null || height < 0 ? null : height;
    }

    // Following methods are for the Parcelable implementation.

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUrl);
        dest.writeInt(mWidth == null ? -1 : mWidth);
        dest.writeInt(mHeight == null ? -1 : mHeight);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append(mUrl);
        // Prints height before width, e.g. url (480x640) for height 480 and width 640; the size is
        // omitted unless both are known.
        if (mHeight != null && mWidth != null) {
            str.append(" (");
            str.append(mHeight);
            str.append("x");
            str.append(mWidth);
            str.append(")");
        }
        return str.toString();
    }

    public static final Parcelable.Creator<Image> CREATOR = new ImageCreator();

    private static final class ImageCreator implements Parcelable.Creator<Image> {
        public Image createFromParcel(Parcel in) {
            Image image = new Image(in.readString(), in.readInt(), in.readInt());
            return image;
        }

        public Image[] newArray(int size) {
            return new Image[size];
        }
    }
}
