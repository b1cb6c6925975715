/*
 * Resolves a list of content URIs into LaunchFileInfo records and passes them to the callback
 * once, in URI order, when run() finishes. Each URI gets its URL, a MIME type from the resolver or
 * its extension, a base name and a size. Name and size come from a ContentResolver query when it
 * answers, with the URI's last path segment and a file-descriptor stat as fallbacks. A file whose
 * size cannot be found as a positive number is left out, so the callback can receive fewer entries
 * than URIs, or none.
 */
package org.chromium.arc.intent_helper;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.android.internal.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.chromium.arc.mojom.LaunchFileInfo;
import org.chromium.mojo_base.mojom.FilePath;
import org.chromium.mojo_base.mojom.SafeBaseName;
import org.chromium.url.mojom.Url;

class FileMetadataFetcher implements Runnable {
    private static final String TAG = "FileMetadataFetcher";

    /**
     * A callback for {@link FileMetadataFetcher#run}.
     */
    interface Callback {
        /**
         * The callback is run when all files are fetched.
         */
        void run(List<LaunchFileInfo> files);
    }

    private final List<Uri> mUris;
    private final ContentResolver mContentResolver;
    private final Callback mCallback;

    FileMetadataFetcher(List<Uri> uris, ContentResolver contentResolver, Callback callback) {
        mUris = uris;
        mContentResolver = contentResolver;
        mCallback = callback;
    }

    @Override
    public void run() {
        // The callback is invoked exactly once per run, even with an empty list.
        final ArrayList<LaunchFileInfo> files = new ArrayList<>();
        for (Uri uri : mUris) {
            LaunchFileInfo file = getFileInfoFromContentResolver(uri);
            if (file == null) {
                continue;
            }
            files.add(file);
        }
        mCallback.run(files);
    }

    private LaunchFileInfo getFileInfoFromContentResolver(Uri uri) {
        // Returns null when no positive size can be found, which makes run() skip this URI.
        LaunchFileInfo file = new LaunchFileInfo();

        // Set URL and MIME type.
        file.contentUri = new Url();
        file.contentUri.url = uri.toString();
        file.type = getMimeType(uri);

        file.removedName = "";

        // The URI's last segment is the first guess at the name and is replaced when the cursor
        // supplies a display name.
        String filename = uri.getLastPathSegment();
        file.name = toBaseName(filename);

        // Zero marks the size as unknown so the stat fallback below will try.
        file.size = 0L;
        try (Cursor cursor = mContentResolver.query(uri,
                     new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null,
                     null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                // ContentResolver failed to resolve file name and size.
                Log.w(TAG, "Unable to resolve file from ContentResolver. Getting file name from "
                        + "URI.");
            } else {
                final int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // A missing column (index -1) or a null value keeps the name taken from the URI.
                if (nameIndex == -1 || cursor.isNull(nameIndex)) {
                    Log.w(TAG, "Cursor doesn't contain name.");
                } else {
                    filename = cursor.getString(nameIndex);
                    file.name = toBaseName(filename);
                }

                final int fileSizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (fileSizeIndex == -1 || cursor.isNull(fileSizeIndex)) {
                    Log.w(TAG, "Unable to get the file size from cursor.");
                } else {
                    file.size = cursor.getLong(fileSizeIndex);
                }
            }
        }
        // The name is null when the chosen string ends with a slash, e.g. a display name "docs/"
        // falls back to the default name.
        if (file.name == null) {
            // Use a default filename if we couldn't find a name in the URI.
            Log.w(TAG, "Unable to get file name from the URI string. Using default name.");
            file.name = toBaseName("UnknownFile");
        }

        // A reported size of zero is treated like a missing one: if the provider says 0 but the
        // descriptor stats 512 bytes, the size becomes 512; a truly empty file stays 0 and is
        // dropped.
        if (file.size <= 0) {
            file.size = getFileSizeFromStat(uri);
        }
        if (file.size <= 0) {
            Log.w(TAG, "Unable to get file size.");
            return null;
        }

        return file;
    }

    /**
     * Returns 0 when the descriptor is null, its stat size is negative (unknown), or opening or
     * closing it throws IOException.
     */
    private long getFileSizeFromStat(Uri uri) {
        try (ParcelFileDescriptor pfd = mContentResolver.openFileDescriptor(uri, "r")) {
            if (pfd != null) {
                long statSize = pfd.getStatSize();
                if (statSize > -1) return statSize;
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to stat shared file", e);
        }

        return 0L;
    }

    private String getMimeType(Uri uri) {
        String mimeType = mContentResolver.getType(uri);
        if (mimeType != null) {
            return mimeType;
        }

        Log.d(TAG, "Unable to resolve MIME type from ContentResolver. Trying file extension");
        // The extension is read from the whole URI string, not from the resolved display name.
        final String fileName = uri.toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);

        // Lowercasing lets an extension like "PDF" match the map's "pdf" entry.
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if (mimeType == null) {
            Log.d(TAG, "Unable to resolve MIME type from file extension. Using default value");
            // Set the generic MIME type if it's not possible to find one matching the file
            // extension.
            mimeType = "application/octet-stream";
        }
        return mimeType;
    }

    /**
     * Converts the last segment of the given path to a base file name.
     *
     * @param name The path to be converted to a base file name.
     * @return A base file name holding the part after the last slash, or null if the path ends
     *     with a slash.
     */
    @VisibleForTesting
    static SafeBaseName toBaseName(String name) {
        // Searches for the last slash character, e.g. "a/b/c.txt" gives index 3 and the name
        // "c.txt"; a string with no slash is used whole.
        int slashIndex = name.lastIndexOf('/');
        if (slashIndex != -1) {
            if (slashIndex == name.length() - 1) {
                return null;
            }
            name = name.substring(slashIndex + 1);
        }

        final SafeBaseName safeBaseName = new SafeBaseName();
        final FilePath filePath = new FilePath();
        filePath.path = name;
        safeBaseName.path = filePath;
        return safeBaseName;
    }
}
