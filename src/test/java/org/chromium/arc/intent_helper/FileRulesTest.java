/*
 * Drives the camera result handler through whole capture sessions and checks the file metadata
 * fetcher against a content provider double. Each session is opened with addEntry for a request id
 * and fed chunks through send. It ends with a result delivered to receiver, whose code and bundle
 * the tests then read, and any writes land in FilesProvider files under the cache directory.
 * FilesProvider keeps its rows, types and descriptors in static collections, so setUp empties them
 * before every test.
 */
package org.chromium.arc.intent_helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.chromium.arc.mojom.LaunchFileInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The camera result handler's behaviours and the file metadata fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ArcCameraResultHandler handler =
            new ArcCameraResultHandler(app.getContentResolver());
    /**
     * One entry per handleResult answer, in order; send counts entries to know the handler has
     * replied.
     */
    private final List<Boolean> answers = new ArrayList<>();
    /**
     * Starts at a value that is neither RESULT_OK nor RESULT_CANCELED, so a result that never
     * arrives cannot pass an assertion by accident.
     */
    private int resultCode = Integer.MIN_VALUE;
    private Bundle resultData;
    /**
     * With a null handler, ResultReceiver.send runs onReceiveResult on the sending thread, so both
     * fields are set as soon as the handler reports.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int code, Bundle data) {
            resultCode = code;
            resultData = data;
        }
    };

    @Before
    public void setUp() {
        FilesProvider.rows.clear();
        FilesProvider.types.clear();
        FilesProvider.opened.clear();
        // The same double is registered for MediaStore.AUTHORITY too, so videos the handler
        // inserts into the media store become cache files the test can read back.
        Robolectric.setupContentProvider(FilesProvider.class, "files.test");
        Robolectric.setupContentProvider(FilesProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Waits because handleResult may reply later. expected is taken before the call, so an answer
     * that comes at once is still counted: with four answers recorded, the wait ends at five.
     */
    private void send(int id, int action, byte[] data) throws Exception {
        final int expected = answers.size() + 1;
        handler.handleResult(app, id, action, data, answers::add);
        StartCommandTest.waitFor(() -> answers.size() == expected);
    }

    /**
     * A real 3 by 2 PNG, so a test can check that the decoded bitmap keeps its width of 3.
     */
    private static byte[] png() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void photoForTheCallersUriIsWrittenAfterTruncation() throws Exception {
        final Uri output = Uri.parse("content://files.test/out.jpg");
        handler.addEntry(app, 1, receiver, true, false, output);

        // The expected file is traced from these calls: {1,2,3} is written, action 3 drops it,
        // then {4,5} and the final {6} leave {4,5,6}.
        send(1, 2, new byte[] {1, 2, 3});
        send(1, 3, null);
        send(1, 2, new byte[] {4, 5});
        send(1, 0, new byte[] {6});

        assertEquals(Activity.RESULT_OK, resultCode);
        assertArrayEquals(new byte[] {4, 5, 6}, Files.readAllBytes(FilesProvider.file(output).toPath()));
        // A send after the session has ended is answered false, as the fifth entry of the expected
        // list shows.
        send(1, 0, null);
        assertEquals(List.of(true, true, true, true, false), answers);

        // An aborted session leaves no descriptor open.
        final Uri aborted = Uri.parse("content://files.test/aborted.jpg");
        handler.addEntry(app, 2, receiver, true, false, aborted);
        send(2, 2, new byte[] {1});
        send(2, 1, null);
        assertEquals(Activity.RESULT_CANCELED, resultCode);
        // Every descriptor the provider opened, including the one for the aborted session, must be
        // closed by now.
        for (ParcelFileDescriptor descriptor : FilesProvider.opened) {
            assertFalse(descriptor.getFileDescriptor().valid());
        }
    }

    @Test
    public void photoWithoutUriComesBackAsABitmapUnlessItIsTooLarge() throws Exception {
        handler.addEntry(app, 1, receiver, true, false, null);
        send(1, 0, png());
        assertEquals(Activity.RESULT_OK, resultCode);
        // The width 3 is the one png() drew, so the bytes came back decoded as a bitmap.
        assertEquals(3, ((Bitmap) resultData.getParcelable("imageData")).getWidth());

        handler.addEntry(app, 3, receiver, true, false, null);
        // A payload of 204801 bytes is expected to be refused: the result is cancelled and carries
        // no bundle.
        send(3, 0, new byte[204801]);
        assertEquals(Activity.RESULT_CANCELED, resultCode);
        assertNull(resultData);
    }

    @Test
    public void videoIsSavedToTheMediaStoreAndAnnounced() throws Exception {
        handler.addEntry(app, 4, receiver, true, true, null);

        send(4, 2, new byte[] {1});
        send(4, 3, null);
        send(4, 2, new byte[] {7, 8});
        // An empty final chunk still ends the session. The file holds only {7, 8} because action 3
        // dropped the earlier {1}.
        send(4, 0, new byte[0]);

        assertEquals(Activity.RESULT_OK, resultCode);
        final Uri video = resultData.getParcelable("videoUri");
        assertArrayEquals(new byte[] {7, 8}, Files.readAllBytes(FilesProvider.file(video).toPath()));
        // The truncated entry is gone, and so is the entry of an aborted video.
        handler.addEntry(app, 5, receiver, true, true, null);
        send(5, 2, new byte[] {9});
        send(5, 1, null);
        // Only one file starting with "inserted" may remain, the video returned above.
        assertEquals(List.of(video.getLastPathSegment()), videoFiles());
        final android.content.Intent announced =
                shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.hardware.action.NEW_VIDEO", announced.getAction());
        assertEquals(video, announced.getData());
    }

    @Test
    public void abortedOrDataLessSessionsEndWithoutData() throws Exception {
        handler.addEntry(app, 5, receiver, true, false, null);
        send(5, 2, png());
        send(5, 1, null);
        assertEquals(Activity.RESULT_CANCELED, resultCode);

        // This entry is added with false in the place the other tests pass true. Though it is sent
        // PNG bytes, its session ends RESULT_OK with no bundle.
        handler.addEntry(app, 6, receiver, false, false, null);
        send(6, 2, png());
        send(6, 0, null);
        assertEquals(Activity.RESULT_OK, resultCode);
        assertNull(resultData);
    }

    @Test
    public void fileMetadataFallsBackToThePathTheStatAndTheExtension() throws Exception {
        // The mapping is registered in lower case while the file is named B.TXT. Because
        // text/plain is expected, the extension must be matched without regard to case.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        FilesProvider.rows.put("a.pdf", new Object[] {"Report.pdf", 10L});
        FilesProvider.types.put("a.pdf", "application/pdf");
        // The row has no name and size 0. The expected "B.TXT text/plain 5" takes the name from
        // the path and the size from the 5-byte file written next.
        FilesProvider.rows.put("B.TXT", new Object[] {null, 0L});
        Files.write(new File(app.getCacheDir(), "B.TXT").toPath(), new byte[5]);
        // A name ending in "/" is expected to give way to "UnknownFile", and with no type set the
        // type becomes application/octet-stream.
        FilesProvider.rows.put("c.bin", new Object[] {"dir/", 3L});
        // "empty" has no row and zero bytes and is left out, so three of the four URIs come back.
        Files.write(new File(app.getCacheDir(), "empty").toPath(), new byte[0]);
        final List<Uri> uris = new ArrayList<>();
        for (String name : new String[] {"a.pdf", "B.TXT", "c.bin", "empty"}) {
            uris.add(Uri.parse("content://files.test/docs/" + name));
        }
        final List<List<LaunchFileInfo>> fetched = new ArrayList<>();

        new FileMetadataFetcher(uris, app.getContentResolver(), fetched::add).run();

        final List<LaunchFileInfo> files = fetched.get(0);
        assertEquals(3, files.size());
        assertEquals("Report.pdf application/pdf 10", describe(files.get(0)));
        assertEquals("B.TXT text/plain 5", describe(files.get(1)));
        assertEquals("UnknownFile application/octet-stream 3", describe(files.get(2)));
        assertEquals("content://files.test/docs/a.pdf", files.get(0).contentUri.url);
    }

    /**
     * Lists the cache files made through FilesProvider.insert, whose segments start with
     * "inserted".
     */
    private List<String> videoFiles() {
        final List<String> names = new ArrayList<>();
        for (String name : app.getCacheDir().list()) {
            if (name.startsWith("inserted")) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Puts path name, MIME type and size on one line, so one assertion compares a whole entry.
     */
    private static String describe(LaunchFileInfo file) {
        return file.name.path.path + " " + file.type + " " + file.size;
    }
}
