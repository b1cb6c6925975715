/*
 * Holds descriptive media metadata: a type, several optional strings, optional track and disc
 * numbers, and a growing list of images. The constructor takes only scalar fields; images are
 * added afterwards through attachImage, either from native code or while reading a Parcel. Track
 * and disc numbers use null for unknown, written as -1 and normalized back on read. toString
 * prints one tab-indented line per field, nested two levels under MediaInformation's output.
 */
package com.google.cast.manager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.chromium.base.annotations.CalledByNative;
import org.chromium.base.annotations.JNINamespace;

/**
 * Composite of song/video/image metadata.
 */
@JNINamespace("chromecast::receiver::jni")
public class MediaMetadata implements Parcelable {
    private final Type mType;
    private final String mTitle;
    private final String mSubtitle;
    private final String mReleaseDate;
    private final String mAlbumName;
    private final String mAlbumArtist;
    private final String mArtist;
    private final String mComposer;
    private final Integer mTrackNumber;
    private final Integer mDiscNumber;
    /**
     * The list reference is final but the list itself grows after construction. It always starts
     * empty.
     */
    private final List<Image> mImages;

    /**
     * Enumeration of all media metadata types.
     */
    public enum Type {
        /**
         * Parceling uses name(), so mId is not part of the wire format.
         */
        GENERIC_MEDIA_METADATA(0),
        MOVIE_MEDIA_METADATA(1),
        TV_SHOW_MEDIA_METADATA(2),
        MUSIC_TRACK_MEDIA_METADATA(3),
        PHOTO_MEDIA_METADATA(4);

        private final int mId;

        private Type(int id) {
            mId = id;
        }
    }

    MediaMetadata(Type type, String title, String subtitle, String releaseDate, String albumName,
            String albumArtist, String artist, String composer, Integer trackNumber,
            Integer discNumber) {
        mType = type;
        mTitle = title;
        mSubtitle = subtitle;
        mReleaseDate = releaseDate;
        mAlbumName = albumName;
        mAlbumArtist = albumArtist;
        mArtist = artist;
        mComposer = composer;
        // A negative or null value means unknown; this also turns the -1 read back from a Parcel
        // into null.
        mTrackNumber = trackNumber == null || trackNumber < 0 ? null : trackNumber;
        mDiscNumber = discNumber == null || discNumber < 0 ? null : discNumber;
        mImages = new ArrayList<Image>();
    }

    // Following methods are for the Parcelable implementation.

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType.name());
        dest.writeString(mTitle);
        dest.writeString(mSubtitle);
        dest.writeString(mReleaseDate);
        dest.writeString(mAlbumName);
        dest.writeString(mAlbumArtist);
        dest.writeString(mArtist);
        dest.writeString(mComposer);
        dest.writeInt(mTrackNumber == null ? -1 : mTrackNumber);
        dest.writeInt(mDiscNumber == null ? -1 : mDiscNumber);
        // Images go last as a typed list; the reader expects them after both integers and decodes
        // each with Image.CREATOR.
        dest.writeTypedList(mImages);
    }

    /**
     * Reached from native code as well as from createFromParcel; appends without checking for
     * duplicates or null.
     */
    @CalledByNative
    void attachImage(Image image) {
        mImages.add(image);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("\t\tMediaMetadata\n");
        appendField(str, "Type", mType);
        appendField(str, "Title", mTitle);
        appendField(str, "Subtitle", mSubtitle);
        appendField(str, "Release date", mReleaseDate);
        appendField(str, "Album name", mAlbumName);
        appendField(str, "Album artist", mAlbumArtist);
        appendField(str, "Artist", mArtist);
        appendField(str, "Composer", mComposer);
        appendField(str, "Track number", mTrackNumber);
        appendField(str, "Disc number", mDiscNumber);
        // Images are labelled from zero, e.g. "Image 0: url (480x640)", using Image.toString.
        for (int i = 0; i < mImages.size(); ++i) {
            appendField(str, String.format("Image %s", i), mImages.get(i));
        }
        return str.toString();
    }

    /**
     * A null value prints as an empty field, so every line appears even when the data is missing.
     */
    private <T> void appendField(StringBuilder str, String name, T value) {
        str.append("\t\t\t");
        str.append(name);
        str.append(": ");
        str.append(value == null ? "" : value.toString());
        str.append("\n");
    }

    public static final Parcelable.Creator<MediaMetadata> CREATOR =
            new MediaMetadataCreator();

    private static final class MediaMetadataCreator implements Parcelable.Creator<MediaMetadata> {
        public MediaMetadata createFromParcel(Parcel in) {
            // Argument order mirrors the write order. readInt yields a primitive that is boxed to
            // Integer, and -1 then becomes null in the constructor.
            MediaMetadata mediaMetadata = new MediaMetadata(
                    Type.valueOf(in.readString()),  // type
                    in.readString(),  // title
                    in.readString(),  // subtitle
                    in.readString(),  // release date
                    in.readString(),  // album name
                    in.readString(),  // album artist
                    in.readString(),  // artist
                    in.readString(),  // composer
                    in.readInt(),  // track number
                    in.readInt());  // disc number
            // The constructor does not take images, so they are read into a temporary list and
            // attached one by one in written order.
            List<Image> images = new ArrayList<Image>();
            in.readTypedList(images, Image.CREATOR);
            for (Image image : images) {
                mediaMetadata.attachImage(image);
            }
            return mediaMetadata;
        }

        public MediaMetadata[] newArray(int size) {
            return new MediaMetadata[size];
        }
    }
}
