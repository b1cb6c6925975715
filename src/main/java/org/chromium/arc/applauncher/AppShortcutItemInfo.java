/*
 * Carries one app shortcut across Binder as a Parcelable. writeToParcel flattens the fields in a
 * fixed order, and the private Parcel constructor, reached through CREATOR, reads them back in
 * exactly that order. Each of the three PNG arrays is stored as a length followed by its bytes,
 * with the bytes skipped when the length is 0. Both sides must therefore keep the same field order
 * and the same length rule.
 */
package org.chromium.arc.applauncher;

import android.os.Parcel;
import android.os.Parcelable;

public class AppShortcutItemInfo implements Parcelable {

    private AppShortcutItemInfo(Parcel in) {
        shortcutId = in.readString();
        shortLabel = in.readString();
        // Read with readValue to mirror writeValue in writeToParcel, which boxes the boolean.
        isAdaptiveIcon = (Boolean)in.readValue(null);

        // A count of 0 gives an empty, non-null array and reads no bytes, matching the skipped
        // write. A count of 3 allocates byte[3] and fills it.
        int count = in.readInt();
        iconPng = new byte[count];
        if (count != 0) {
            in.readByteArray(iconPng);
        }

        count = in.readInt();
        foregroundIconPng = new byte[count];
        if (count != 0) {
            in.readByteArray(foregroundIconPng);
        }

        count = in.readInt();
        backgroundIconPng = new byte[count];
        if (count != 0) {
            in.readByteArray(backgroundIconPng);
        }

        packageName = in.readString();
        type = in.readInt();
        rank = in.readInt();
    }

    public static final Creator<AppShortcutItemInfo> CREATOR =
            new Creator<AppShortcutItemInfo>() {
        public AppShortcutItemInfo createFromParcel(Parcel in) {
            return new AppShortcutItemInfo(in);
        }

        public AppShortcutItemInfo[] newArray(int size) {
            return new AppShortcutItemInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(shortcutId);
        out.writeString(shortLabel);
        out.writeValue(isAdaptiveIcon);

        // All three arrays must be non-null here, because their lengths are read unconditionally.
        out.writeInt(iconPng.length);
        if (iconPng.length != 0) {
            out.writeByteArray(iconPng);
        }

        out.writeInt(foregroundIconPng.length);
        if (foregroundIconPng.length != 0) {
            out.writeByteArray(foregroundIconPng);
        }

        out.writeInt(backgroundIconPng.length);
        if (backgroundIconPng.length != 0) {
            out.writeByteArray(backgroundIconPng);
        }

        out.writeString(packageName);
        out.writeInt(type);
        out.writeInt(rank);
    }

    public final String shortcutId;
    public final String shortLabel;
    public boolean isAdaptiveIcon;
    public final byte[] iconPng;
    public final byte[] foregroundIconPng;
    public final byte[] backgroundIconPng;
    public final String packageName;
    public int type;
    public int rank;
}
