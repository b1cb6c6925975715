/*
 * The static maps and list are shared by every authority this class is registered under and
 * persist across tests, so tests clear them first. query, getType and file all key on the last
 * path segment only. URIs with different directories or authorities but the same last segment
 * therefore meet the same entry and file.
 */
package org.chromium.arc.intent_helper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays another app's content provider: files under the cache directory by their last path
 * segment, with the rows and types a test gives, inserts that make new files and deletes that
 * remove them. It keeps every descriptor it opens.
 */
public class FilesProvider extends ContentProvider {
    /**
     * Each row must hold one value per column of the caller's projection, or MatrixCursor.addRow
     * throws.
     */
    static final Map<String, Object[]> rows = new HashMap<>();
    static final Map<String, String> types = new HashMap<>();
    static final List<ParcelFileDescriptor> opened = new ArrayList<>();

    static File file(Uri uri) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // An unknown segment gives a null cursor rather than an empty one.
        final Object[] row = rows.get(uri.getLastPathSegment());
        if (row == null) {
            return null;
        }
        final MatrixCursor cursor = new MatrixCursor(projection);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return types.get(uri.getLastPathSegment());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // New names are numbered by the rows count, which the next line raises: an empty map gives
        // inserted0, then inserted1.
        final Uri inserted = uri.buildUpon().appendPath("inserted" + rows.size()).build();
        rows.put(inserted.getLastPathSegment(), new Object[0]);
        return inserted;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            // Creating the file first lets modes without create, such as read-only, open a URI
            // nobody has written yet.
            file(uri).createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        final ParcelFileDescriptor descriptor =
                ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        // Kept so a test can check afterwards that every descriptor was closed.
        opened.add(descriptor);
        return descriptor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns 1 only when a file existed and was removed.
        return file(uri).delete() ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
