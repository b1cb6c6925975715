/*
 * Tracks one capture session per intent id and turns the data chunks it receives into the result
 * returned to the capturing caller. addEntry registers a session whose behavior, chosen from the
 * caller's flags and URI, decides where data goes: nowhere, a memory buffer returned as a bitmap,
 * the caller's URI, or a new MediaStore video. handleResult then writes chunks, truncates,
 * finishes or aborts, and finishing sends a result code and extras through the stored
 * ResultReceiver. Both public methods post to one single-thread executor, so all map and stream
 * access happens on that thread in call order, and addEntry must come before that id's results.
 */
package org.chromium.arc.intent_helper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import libcore.io.IoUtils;

import org.chromium.arc.mojom.IntentHelperInstance;

/**
 * Send back the result of capture intents.
 */
public final class ArcCameraResultHandler {
    private static final String TAG = "ArcCameraResultHandler";

    /**
     * The "behavior" of certain kind of intent, which tells whether it can handle data, and if so
     * where the data should go.
     */
    enum IntentBehavior {
        // This kind of intent will not handle the data.
        NOT_HANDLE_DATA, // Data should be discarded
        // The behavior of this kind of intent is to take an image and return the data.
        IMAGE_NOT_SAVE, // Do not save data, but return it to the caller as a bitmap.
        IMAGE_SAVE_TO_SPECIFIED, // Save the data to the file user specified.
        // The behavior of this kind of intent is to take a video and the data is saved to a file.
        VIDEO_SAVE_TO_SPECIFIED, // Save videos to the file user specified.
        VIDEO_SAVE_TO_DEFAULT, // Save videos to default location.
    }

    /**
     * Created lazily on the executor thread and only touched there, so it needs no locking; keys
     * are intent ids, and an entry is removed once its session finishes or aborts.
     */
    private HashMap<Integer, IntentEntry> mIntentEntries = null;
    /**
     * A single worker thread runs the tasks in order, so an entry added by addEntry is visible to
     * any handleResult posted after it.
     */
    private final Executor mBackgroundExecutor = Executors.newSingleThreadExecutor();
    private final ContentResolver mContentResolver;

    public ArcCameraResultHandler(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    /**
     * Per-session state: the stream is opened lazily on the first non-empty write and replaced on
     * truncation, and mUri starts as the caller's URI but is replaced by the MediaStore entry for
     * default-location videos, which a truncation deletes.
     */
    private class IntentEntry {
        private final ResultReceiver mResultReceiver;
        private final IntentBehavior mBehavior;
        private OutputStream mStream;
        private Uri mUri;

        public IntentEntry(
                ResultReceiver resultReceiver,
                boolean shouldHandleResult,
                boolean isVideo,
                Uri uri) {
            // A "ResultReceiver.send" with code "-1" and an optional "Bundle" to deliver extra
            // data on success, and with code "0" on failure.
            mResultReceiver = resultReceiver;

            // If a URI is specified by the intent, save data there.
            mUri = uri;

            // Example: shouldHandleResult true, isVideo false and uri null gives IMAGE_NOT_SAVE,
            // while the same with a URI gives IMAGE_SAVE_TO_SPECIFIED; when shouldHandleResult is
            // false the other arguments never affect the behavior.
            if (!shouldHandleResult) {
                mBehavior = IntentBehavior.NOT_HANDLE_DATA;
            } else if (uri != null) {
                mBehavior = isVideo ? IntentBehavior.VIDEO_SAVE_TO_SPECIFIED :
                    IntentBehavior.IMAGE_SAVE_TO_SPECIFIED;
            } else {
                mBehavior = isVideo ? IntentBehavior.VIDEO_SAVE_TO_DEFAULT :
                    IntentBehavior.IMAGE_NOT_SAVE;
            }
        }

        public boolean saveData(byte[] data) {
            // An empty chunk returns true before the behavior check, so it never throws even for
            // NOT_HANDLE_DATA and never opens a stream; an IMAGE_NOT_SAVE session that only ever
            // gets empty chunks reaches finish with no stream.
            if (data.length == 0) {
                // It is allowed to save nothing and just return.
                return true;
            }

            // handleResult only calls saveData after shouldSaveData returns true, so this
            // exception is not reached through it.
            if (mBehavior == IntentBehavior.NOT_HANDLE_DATA) {
                throw new IllegalArgumentException(
                    "This kind of intent does not support saving data.");
            }
            // Calls arrive on the executor thread, so this only fails for a caller running on the
            // main thread.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                throw new IllegalStateException("Cannot save videos on UI thread.");
            }

            try {
                // The first non-empty chunk opens the stream, so for VIDEO_SAVE_TO_DEFAULT the
                // MediaStore entry is created only once data actually arrives.
                if (mStream == null) {
                    initStream();
                }
                mStream.write(data);
            } catch (IOException e) {
                Log.e(TAG, "Unable to write data to stream.", e);
                return false;
            }
            return true;
        }

        /**
         * Closing first ends the current stream; the in-memory and specified-URI cases then get a
         * fresh stream from initStream so later chunks start over, and if reopening fails mStream
         * stays null, so the next saveData tries to open it again.
         */
        public void truncateData() {
            closeStream();

            switch (mBehavior) {
                // The partial MediaStore entry is deleted and no new stream is opened here; the
                // next non-empty saveData calls initStream, which inserts a new entry.
                case VIDEO_SAVE_TO_DEFAULT:
                    deleteCreatedFile();
                    break;
                case NOT_HANDLE_DATA:
                    // No stream is created.
                    break;
                case IMAGE_NOT_SAVE:
                case IMAGE_SAVE_TO_SPECIFIED:
                case VIDEO_SAVE_TO_SPECIFIED:
                    try {
                        initStream();
                    } catch (IOException e) {
                        Log.wtf(TAG, "Failed to truncate data when reinitializing stream", e);
                    }
                    break;
                default:
                    Log.wtf(TAG, "Unknown behavior: " + mBehavior);
                    break;
            }
        }

        public boolean shouldSaveData() {
            return mBehavior != IntentBehavior.NOT_HANDLE_DATA;
        }

        /**
         * Always sends exactly one result: the code starts as RESULT_CANCELED with no extras, only
         * a successful branch raises it, and the finally block sends it on every path, including
         * the early return when success is false.
         */
        public void finish(Context context, boolean success) {
            int resultCode = Activity.RESULT_CANCELED;
            Bundle extra = null;

            try {
                if (!success) {
                    // No matter whether the data has been handled, if failure occurs before finish
                    // (i.e. success = false), enclosed data should be discarded.
                    return;
                }
                switch (mBehavior) {
                    case NOT_HANDLE_DATA:
                        resultCode = Activity.RESULT_OK;
                        break;
                    case VIDEO_SAVE_TO_SPECIFIED:
                        // The stream is already opened for the file specified by user, so
                        // nothing should be performed here.
                        resultCode = Activity.RESULT_OK;
                        break;
                    // mUri here is the MediaStore entry created by initStream, or null if no data
                    // was written since the start or the last truncation.
                    case VIDEO_SAVE_TO_DEFAULT:
                        // When video is saved to default location, return a uri is
                        // expected and the file needs to be visible in Camera.
                        extra = new Bundle();
                        extra.putParcelable("videoUri", mUri);
                        context.sendBroadcast(
                                new Intent("android.hardware.action.NEW_VIDEO", mUri));
                        resultCode = Activity.RESULT_OK;
                        break;
                    case IMAGE_NOT_SAVE:
                        // Return the Bitmap to the caller.
                        if (mStream == null) {
                            // No data could be provided.
                            Log.e(TAG, "No data could be delievered.");
                        } else {
                            byte[] data = ((ByteArrayOutputStream)mStream).toByteArray();
                            // 204800 is 200 × 1024 bytes; for example a 250000-byte capture
                            // exceeds it, so nothing is decoded and the caller gets
                            // RESULT_CANCELED with no extras.
                            if (data.length > 204800) {
                                // Too much data may lead to TransactionTooLargeException in the
                                // context of Binder IPC.
                                Log.e(TAG, "Too much data to transact: " + data.length);
                            } else {
                                // decodeByteArray returns null instead of throwing when the bytes
                                // are not a decodable image, which the next check turns into a
                                // cancelled result.
                                final Bitmap bitmap =
                                        BitmapFactory.decodeByteArray(data, 0, data.length);
                                if (bitmap == null) {
                                    // It happens when the received data is broken.
                                    Log.e(TAG, "Failed to deliver captured image.");
                                } else {
                                    extra = new Bundle();
                                    extra.putParcelable("imageData", bitmap);
                                    resultCode = Activity.RESULT_OK;
                                }
                            }
                        }
                        break;
                    case IMAGE_SAVE_TO_SPECIFIED:
                        // The stream is already opened for the file specified by user, so
                        // nothing should be performed here.
                        resultCode = Activity.RESULT_OK;
                        break;
                    default:
                        Log.wtf(TAG, "Unknown behavior: " + mBehavior);
                        break;
                }
            } finally {
                mResultReceiver.send(resultCode, extra);
                closeStream();
                if (!success) {
                    // On failure the session's data is discarded through truncateData, which
                    // reopens a stream for the in-memory and specified-URI cases; the session
                    // ends here, so that stream is closed again.
                    truncateData();
                    closeStream();
                }

                // Release the permission regardless of the result.
                if (mUri != null && mBehavior != IntentBehavior.VIDEO_SAVE_TO_DEFAULT) {
                    context.revokeUriPermission(mUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
        }

        /**
         * NOT_HANDLE_DATA falls to the default case and leaves mStream null.
         */
        private void initStream() throws IOException {
            switch (mBehavior) {
                case VIDEO_SAVE_TO_DEFAULT:
                    // The new row is named by getVideoFileName and placed under DCIM/Camera;
                    // insert returns the URI that finish later hands back as "videoUri".
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.DISPLAY_NAME, getVideoFileName());
                    values.put(MediaStore.Video.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_DCIM + "/Camera");
                    mUri = mContentResolver.insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    mStream = mContentResolver.openOutputStream(mUri);
                    break;
                case IMAGE_NOT_SAVE:
                    // The data is kept in memory, since it is returned as a bitmap on finish.
                    mStream = new ByteArrayOutputStream();
                    break;
                case VIDEO_SAVE_TO_SPECIFIED:
                case IMAGE_SAVE_TO_SPECIFIED:
                    mStream = mContentResolver.openOutputStream(mUri);
                    break;
                default:
                    break;
            }
        }

        /**
         * Builds "VID_", then the local date and time as year, month, day, underscore, hour,
         * minute, second, then ".mp4"; two calls within the same second return the same string.
         */
        private String getVideoFileName() {
            final String filenameTimeFormat = "yyyyMMdd_HHmmss";
            LocalDateTime now = LocalDateTime.now();
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(filenameTimeFormat);
            return "VID_" + now.format(formatter) + ".mp4";
        }

        /**
         * closeQuietly swallows close errors, and nulling the field lets saveData and finish
         * detect that no stream is open.
         */
        private void closeStream() {
            IoUtils.closeQuietly(mStream);
            mStream = null;
        }

        private void deleteCreatedFile() {
            if (mUri == null) {
                return;
            }
            mContentResolver.delete(mUri, null, null);
            mUri = null;
        }
    }

    /**
     * The work runs on the executor; a second addEntry for an id that already has an entry is
     * ignored with a warning, keeping the first entry, its receiver and its URI.
     */
    public void addEntry(Context context,
            final int intentId, final ResultReceiver resultReceiver,
            final boolean shouldHandleCaptureResult, final boolean isVideo,
            final Uri uri) {
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mIntentEntries == null) {
                    mIntentEntries = new HashMap<Integer, IntentEntry>();
                }
                if (mIntentEntries.containsKey(intentId)) {
                    Log.w(TAG, "The handler for this intent already exists: " + intentId);
                    return;
                }
                if (uri != null) {
                    // Grants this package write access to the caller's URI so the content resolver
                    // can open it; finish revokes it.
                    context.grantUriPermission(
                            context.getPackageName(), uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                IntentEntry entry = new IntentEntry(
                        resultReceiver, shouldHandleCaptureResult, isVideo, uri);
                // In principle, no existed entry can be found with intentId.
                mIntentEntries.put(intentId, entry);
            }
        });
    }

    /**
     * callback.call sits in the finally block, so it reports exactly once: false for an unknown id
     * or a failed write, and true otherwise, including for action values that match no case.
     */
    public void handleResult(Context context,
            final int intentId, final int action, final byte[] data,
            final IntentHelperInstance.HandleCameraResultResponse callback) {
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = true;
                try {
                    final IntentEntry entry = mIntentEntries == null ?
                            null : mIntentEntries.get(intentId);
                    if (entry == null) {
                        Log.e(TAG, "No intent entry is found: " + intentId);
                        success = false;
                        return; // finally will do "callback.call(false)".
                    }
                    switch (action) {
                        case 0:
                            // Finish session.
                            if (entry.shouldSaveData() && data != null) {
                                success = entry.saveData(data);
                            }
                            entry.finish(context, success);
                            mIntentEntries.remove(intentId);
                            break;
                        case 2:
                            // Save a fragment of data.
                            if (entry.shouldSaveData() && data != null) {
                                success = entry.saveData(data);
                                if (!success) {
                                    // Truncate stream first.
                                    entry.finish(context, false);
                                    mIntentEntries.remove(intentId);
                                }
                            }
                            break;
                        case 3:
                            // Truncate the saved data.
                            entry.truncateData();
                            break;
                        case 1:
                            // Abort and close the stream.
                            entry.finish(context, false);
                            mIntentEntries.remove(intentId);
                            break;
                    }
                } finally {
                    callback.call(success);
                }
            }
        });
    }
}
