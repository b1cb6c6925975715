/*
 * Tests how ArcIntentHelperService handles intents that arrive through onStartCommand while a host
 * is connected: URLs, settings actions, trusted web activities and WebAPK shares, assorted system
 * actions, wallpaper data and camera capture. Each request goes through ServiceTestBase.start, and
 * the test then reads the host calls recorded by HostDouble or the calls recorded by
 * AndroidDouble. Some paths finish later, such as probing an HTTP URL served by a local
 * HttpServer, so those tests poll with waitFor, which keeps idling the main looper. The shadows in
 * the Config annotation apply to every test here.
 */
package org.chromium.arc.intent_helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.chromium.arc.mojom.IntentHelperInstance;
import org.chromium.arc.mojom.LaunchIntent;
import org.chromium.url.mojom.Url;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Jobs 2 to 6: intents that Android sends to the service while the host is connected. */
@Config(shadows = {AndroidDouble.class, WallpaperDouble.class})
public class StartCommandTest extends ServiceTestBase {
    // Set only by tests that call serve; stopServer stops it after each test.
    private HttpServer mServer;

    @Override
    void beforeCreate() {
        // Clears AndroidDouble's static record before the service starts, since static state
        // outlives a test instance.
        AndroidDouble.clear();
    }

    @After
    public void stopServer() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    // Polls up to 500 times, sleeping 10 ms and idling the main looper each time, about five
    // seconds in all, then fails with "timed out" if the condition still does not hold. A
    // condition that already holds returns at once with no sleep.
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Serves one path on 127.0.0.1: a 200, or a 302 to location when it is given. */
    private String serve(String location) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // returned URL.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches every path, so this handler serves the "/page" URL it hands out.
        mServer.createContext("/", exchange -> {
            if (location != null) {
                exchange.getResponseHeaders().add("Location", location);
            }
            // A length of -1 sends no response body; only the status and the Location header
            // matter.
            exchange.sendResponseHeaders(location == null ? 200 : 302, -1);
            exchange.close();
        });
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/page";
    }

    private List<String> grantedPackages() {
        final List<String> packages = new ArrayList<>();
        for (Object[] call : AndroidDouble.calls("grantUriPermission")) {
            // Joins the third and fourth recorded arguments; the assertions expect the package
            // name first and the URI second.
            packages.add(call[2] + " " + call[3]);
        }
        return packages;
    }

    // Job 2
    @Test
    public void contentUrlOpensInTheHostAfterTheDocumentsUiIsGrantedIt() {
        // A content URL is expected to go to the host, with the documents UI package granted
        // access to it.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.example.docs/doc/1")));

        assertEquals("content://com.example.docs/doc/1", host.last("onOpenUrl")[0]);
        assertEquals(Arrays.asList("com.android.documentsui content://com.example.docs/doc/1"),
                grantedPackages());
    }

    @Test
    public void httpUrlIsProbedThenOpened() throws Exception {
        // The local server answers 200; the URL reaches the host only after the probe, so the test
        // waits for it.
        final String url = serve(null);

        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

        waitFor(() -> host.last("onOpenUrl") != null);
        assertEquals(url, host.last("onOpenUrl")[0]);
    }

    @Test
    public void redirectToAnIntentUrlStartsTheAppThatHandlesIt() throws Exception {
        // The zxing app with host "scan" matches the intent URL that the redirect points to.
        installApp("com.example.scanner", "com.example.scanner.Scan", null,
                viewFilter("zxing", "scan"));
        final String url = serve("intent://scan/#Intent;scheme=zxing;end");

        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.scanner", "com.example.scanner.Scan"),
                started.getComponent());
        // Once an app handles the redirect, the host is not asked to open any URL.
        assertNull(host.last("onOpenUrl"));
    }

    @Test
    public void redirectToAnUnhandledIntentUrlOpensItsFallback() throws Exception {
        final String url = serve("intent://scan/#Intent;scheme=zxing;"
                + "S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fget;end");

        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

        waitFor(() -> host.last("onOpenUrl") != null);
        assertEquals("https://example.com/get", host.last("onOpenUrl")[0]);
    }

    @Test
    public void chromeUrlIsRefused() {
        // Robolectric throws on Log.wtf by default; turning that off keeps any wtf log made while
        // refusing the URL from failing the test.
        ShadowLog.setWtfIsFatal(false);

        start(new Intent(Intent.ACTION_VIEW, Uri.parse("chrome://settings")));

        assertNull(host.last("onOpenUrl"));
        assertNull(host.last("onOpenChromePage"));
    }

    // Job 3
    @Test
    public void settingsActionsAndUrlsOpenTheirPage() {
        start(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("about:history")));

        // The Bluetooth settings action is expected to give page 3 and about:history page 32;
        // neither goes through onOpenUrl.
        assertEquals(3, host.calls("onOpenChromePage").get(0)[0]);
        assertEquals(32, host.calls("onOpenChromePage").get(1)[0]);
        assertNull(host.last("onOpenUrl"));
    }

    // Job 4
    @Test
    public void trustedWebActivityOpensAsWebApp() {
        // The trusted web activity extra makes the URL open as a web app rather than as a plain
        // URL.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/"))
                .putExtra("android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", true));

        assertEquals("https://app.example/", host.last("onOpenWebApp")[0]);
    }

    @Test
    public void webApkShareOpensTheAppWithItsStartUrlAndTheFiles() throws Exception {
        final Bundle metaData = new Bundle();
        metaData.putString("org.chromium.webapk.shell_apk.startUrl", "https://app.example/start");
        // The WebAPK's start URL comes from this metadata, not from the webapp_url extra.
        installApp("org.chromium.webapk.a1", "org.chromium.webapk.a1.Share", metaData);
        final File file = new File(app.getCacheDir(), "photo.png");
        // 123 zero bytes, so the reported file size can be checked exactly.
        Files.write(file.toPath(), new byte[123]);

        start(new Intent("com.google.android.apps.chrome.webapps.WebappManager.ACTION_START_WEBAPP")
                .putExtra("org.chromium.chrome.browser.webapk_package_name",
                        "org.chromium.webapk.a1")
                .putExtra("org.chromium.chrome.browser.webapp_url", "https://app.example/share")
                .putExtra("org.chromium.webapk.selected_share_target_activity_class_name",
                        "org.chromium.webapk.a1.Share")
                .putExtra(Intent.EXTRA_TEXT, "look")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));

        // The launch is reported after start returns, so the test polls for it.
        waitFor(() -> host.last("onOpenAppWithIntent") != null);
        final Object[] call = host.last("onOpenAppWithIntent");
        // The app opens at its metadata start URL; the share URL, the text and the file travel in
        // the LaunchIntent as a SEND.
        assertEquals("https://app.example/start", ((Url) call[0]).url);
        final LaunchIntent launch = (LaunchIntent) call[1];
        assertEquals(Intent.ACTION_SEND, launch.action);
        assertEquals("https://app.example/share", launch.data.url);
        assertEquals("look", launch.extraText);
        assertEquals(1, launch.files.length);
        assertEquals("photo.png", launch.files[0].name.path.path);
        assertEquals(123, launch.files[0].size);
    }

    // Job 5
    @Test
    public void otherActionsReachTheHost() {
        start(new Intent("android.intent.action.VIEW_DOWNLOADS"));
        start(new Intent(Intent.ACTION_SET_WALLPAPER));
        start(new Intent(Settings.ACTION_SOUND_SETTINGS));
        start(new Intent("org.chromium.arc.intent_helper.close"));
        start(new Intent("org.chromium.arc.intent_helper.showGlobalActions"));
        start(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        // Only the last six names are compared, so calls recorded before these starts don't
        // matter; their order must match the order of the starts.
        assertEquals(Arrays.asList("onOpenDownloads", "openWallpaperPicker", "openVolumeControl",
                "closeCameraApp", "onOpenGlobalActions", "onCloseSystemDialogs"),
                host.names().subList(host.names().size() - 6, host.names().size()));
    }

    @Test
    public void attachedImageBecomesTheWallpaper() throws Exception {
        final File file = new File(app.getCacheDir(), "sky.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // A real 5x7 PNG, so the file holds an image that can be decoded.
            Bitmap.createBitmap(5, 7, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WallpaperDouble.wallpaper = null;

        start(new Intent(Intent.ACTION_ATTACH_DATA, Uri.fromFile(file)));

        // Robolectric's MediaStore hands back a bitmap of its own making for the loaded image.
        assertNotNull(WallpaperDouble.wallpaper);
    }

    @Test
    public void globalActionsAreOnlyLoggedForHostsBeforeVersion49() {
        service.close();
        // Re-inits at version 48, where the next two actions are expected to produce no host call.
        service.init(host.host(), 48, () -> {});
        host.clear();

        start(new Intent("org.chromium.arc.intent_helper.showGlobalActions"));
        start(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        assertFalse(host.names().contains("onOpenGlobalActions"));
        assertFalse(host.names().contains("onCloseSystemDialogs"));
    }

    @Test
    public void requestsWithoutAHostAreDropped() {
        // After close, the start has no host to reach, so host.calls stays empty.
        service.close();
        host.clear();

        start(new Intent("android.intent.action.VIEW_DOWNLOADS"));

        assertTrue(host.calls.isEmpty());
    }

    // Job 6
    @Test
    public void cameraPhotoComesBackToTheAppAsABitmap() throws Exception {
        final ActivityController<CameraIntentHelperActivity> camera = Robolectric.buildActivity(
                CameraIntentHelperActivity.class, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        // Creating the helper activity starts the service with an intent, which the test then
        // delivers itself.
        camera.create();
        final Intent toService = shadowOf(app).getNextStartedService();
        assertEquals(ArcIntentHelperService.class.getName(),
                toService.getComponent().getClassName());

        start(toService);

        final Object[] launch = host.last("launchCameraApp");
        // The launch arguments are checked as one list, the last being the helper activity's task
        // id.
        assertEquals(Arrays.asList(0, 0, true, true, false, camera.get().getTaskId()),
                Arrays.asList(launch));

        final Bitmap photo = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        final List<Boolean> answers = new ArrayList<>();
        final IntentHelperInstance.HandleCameraResultResponse answer = answers::add;
        // The PNG is sent in two pieces, its first 10 bytes and then the rest, each with 2 as the
        // second argument; a last call with 0 and an empty array follows.
        service.handleCameraResult(0, 2, Arrays.copyOf(bytes, 10), answer);
        service.handleCameraResult(0, 2, Arrays.copyOfRange(bytes, 10, bytes.length), answer);
        service.handleCameraResult(0, 0, new byte[0], answer);

        waitFor(() -> camera.get().isFinishing());
        // Each of the three calls is answered true, and the activity finishes with RESULT_OK and a
        // bitmap of the photo's width, 4, in "imageData".
        assertEquals(Arrays.asList(true, true, true), answers);
        assertEquals(Activity.RESULT_OK, shadowOf(camera.get()).getResultCode());
        final Bitmap result =
                shadowOf(camera.get()).getResultIntent().getParcelableExtra("imageData");
        assertNotNull(result);
        assertEquals(4, result.getWidth());
    }
}
