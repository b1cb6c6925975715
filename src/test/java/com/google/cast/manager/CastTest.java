/*
 * Checks that the cast parcelables read back what they write and describe themselves. roundTrip
 * writes a value, reads it through its CREATOR and writes the copy again, so equal bytes show that
 * the read and write orders agree. status builds the nested MediaStatus used by both the round
 * trip and the toString check. A hand-written Parcel shows that an unaccepted player state stops
 * the read.
 */
package com.google.cast.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 30: the cast parcelables cross a Parcel and describe themselves. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    /** Writes the value, reads it back with creator and returns the bytes of both writes. */
    private static <T extends Parcelable> byte[][] roundTrip(T value, Parcelable.Creator<T> creator) {
        final Parcel first = Parcel.obtain();
        value.writeToParcel(first, 0);
        // Rewinds so the CREATOR reads from the first byte written; without it the read would
        // start at the end of the data.
        first.setDataPosition(0);
        final T copy = creator.createFromParcel(first);
        final Parcel second = Parcel.obtain();
        copy.writeToParcel(second, 0);
        // Both buffers are marshalled before the Parcels are recycled, since recycling releases
        // them.
        final byte[][] bytes = {first.marshall(), second.marshall()};
        first.recycle();
        second.recycle();
        return bytes;
    }

    private static MediaStatus status() {
        // The null subtitle, album artist and composer and the -1 disc number appear as empty
        // fields in the expected description.
        final MediaMetadata metadata = new MediaMetadata(MediaMetadata.Type.MUSIC_TRACK_MEDIA_METADATA,
                "Song", null, "2020", "Album", null, "Artist", null, 3, -1);
        metadata.attachImage(new Image("https://example.com/a.png", 640, 480));
        // The null dimension leaves this image's description line without a size, as the expected
        // Image 1 line shows.
        metadata.attachImage(new Image("https://example.com/b.png", null, 10));
        return new MediaStatus(MediaStatus.PlayerState.PLAYER_STATE_PAUSED, 12.5,
                new MediaInformation("audio/mp3", -1, metadata));
    }

    @Test
    public void parcelablesSurviveARoundTrip() {
        final byte[][] cast = roundTrip(new CastStatus(CastStatus.CastState.CAST_STATE_READY_TO_CAST,
                "app-id", "Player", true, "Living room"), CastStatus.CREATOR);
        assertArrayEquals(cast[0], cast[1]);
        final byte[][] media = roundTrip(status(), MediaStatus.CREATOR);
        assertArrayEquals(media[0], media[1]);
    }

    @Test
    public void mediaStatusDescribesItsNestedParts() {
        final Parcel parcel = Parcel.obtain();
        status().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        // Each nesting level adds one tab, and the image made with 640 and 480 prints as 480x640.
        assertEquals("MediaStatus\n"
                + "\tState: PLAYER_STATE_PAUSED\n"
                + "\tCurrent time: 12.5\n"
                + "\tMediaInformation\n"
                + "\t\tContent type: audio/mp3\n"
                + "\t\tMediaMetadata\n"
                + "\t\t\tType: MUSIC_TRACK_MEDIA_METADATA\n"
                + "\t\t\tTitle: Song\n"
                + "\t\t\tSubtitle: \n"
                + "\t\t\tRelease date: 2020\n"
                + "\t\t\tAlbum name: Album\n"
                + "\t\t\tAlbum artist: \n"
                + "\t\t\tArtist: Artist\n"
                + "\t\t\tComposer: \n"
                + "\t\t\tTrack number: 3\n"
                + "\t\t\tDisc number: \n"
                + "\t\t\tImage 0: https://example.com/a.png (480x640)\n"
                + "\t\t\tImage 1: https://example.com/b.png\n",
                MediaStatus.CREATOR.createFromParcel(parcel).toString());
    }

    @Test
    public void unknownPlayerStateFailsTheRead() {
        final Parcel parcel = Parcel.obtain();
        // Follows the layout MediaStatus reads: a player state int, the current time, then the
        // nested media information, here null. Since 7 is not accepted as a player state,
        // createFromParcel throws.
        parcel.writeInt(7);
        parcel.writeDouble(0);
        parcel.writeParcelable(null, 0);
        parcel.setDataPosition(0);

        assertThrows(IllegalArgumentException.class,
                () -> MediaStatus.CREATOR.createFromParcel(parcel));
    }
}
