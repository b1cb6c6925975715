/*
 * Bridges an Android container and its host over a Mojo interface, in both directions. After
 * onCreate requests a bridge proxy, the host's init call stores the host proxy and its version. It
 * also registers package, factory-reset and preference receivers and pushes intent filters and
 * verified links to the host. Android intents arriving in onStartCommand become host calls that
 * open URLs, settings pages, web apps or the camera app. Host calls such as handleIntent,
 * requestUrlHandlerList, addPreferredPackage and sendBroadcast become Android intents,
 * PackageManager updates or system settings writes. The host proxy, its version and the
 * ServiceScope are guarded by the instance lock, and a handler query leaves candidate state that
 * addPreferredPackage later consumes.
 */
package org.chromium.arc.intent_helper;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.IActivityManager;
import android.app.Service;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PatternMatcher;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.IWindowManager;
import android.view.textclassifier.TextClassificationManager;

import androidx.core.content.FileProvider;

import com.android.arcvm.power.ArcvmPowerObserver;
import com.android.internal.annotations.GuardedBy;
import com.android.internal.annotations.VisibleForTesting;
import com.android.internal.util.Preconditions;
import com.google.android.collect.Sets;
import com.google.android.gsf.GoogleSettingsContract;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.chromium.arc.CancellationRelay;
import org.chromium.arc.FutureCallback;
import org.chromium.arc.accessibility.AccessibilityServicesUtil;
import org.chromium.arc.applauncher.IntentHelperUtils;
import org.chromium.arc.applauncher.IntentLauncher;
import org.chromium.arc.applauncher.WebAppHelper;
import org.chromium.arc.applauncher.util.DisplayIdTranslator;
import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.bridge.ArcService;
import org.chromium.arc.intent_helper.privacy.ArcLocationAccuracyModeChangeListener;
import org.chromium.arc.intent_helper.privacy.ArcLocationModeChangeListener;
import org.chromium.arc.intent_helper.privacy.ArcPrivacyHubSettingsReceiver;
import org.chromium.arc.intent_helper.tts.ArcTtsInstance;
import org.chromium.arc.mojom.AccessibilityFeatures;
import org.chromium.arc.mojom.ActivityIcon;
import org.chromium.arc.mojom.ActivityName;
import org.chromium.arc.mojom.ArcBridgeHost;
import org.chromium.arc.mojom.CaptionColor;
import org.chromium.arc.mojom.CaptionStyle;
import org.chromium.arc.mojom.ChromePage;
import org.chromium.arc.mojom.CustomTabSession;
import org.chromium.arc.mojom.IntentHandlerInfo;
import org.chromium.arc.mojom.IntentHelperHost;
import org.chromium.arc.mojom.IntentHelperInstance;
import org.chromium.arc.mojom.IntentInfo;
import org.chromium.arc.mojom.LaunchFileInfo;
import org.chromium.arc.mojom.LaunchIntent;
import org.chromium.arc.mojom.SupportedLinksPackage;
import org.chromium.arc.mojom.UrlWithMimeType;
import org.chromium.arc.mojom.WindowInfo;
import org.chromium.arc.util.IconParameters;
import org.chromium.arc.util.LocaleUtils;
import org.chromium.arc.util.PlayStoreSystemUpdateUtils;
import org.chromium.arc.util.ProvisioningUtils;
import org.chromium.mojo.system.MojoException;
import org.chromium.url.mojom.Url;
import org.chromium.webapk.lib.client.WebApkConstants;
import org.chromium.webapk.lib.client.WebApkValidator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles messages from ARC container to fire non-ARC related Chrome
 * intents. It also constructs ARC related chrome intents and returns them to
 * ARC.
 */
public class ArcIntentHelperService extends Service implements
        ArcService, IntentHelperInstance {
    /** The string name of this class. */
    private static final String TAG = "ArcIntentHelperService";

    /** a list of package names to avoid possible loops. */
    private static final HashSet<String> sSystemPackageDenyList = Sets.newHashSet(
        "org.chromium.arc.default_intent", "com.android.htmlviewer", "com.android.certinstaller",
        "com.google.android.contacts"
    );

    // Activities that are exempt from the spam mitigator.
    private static final HashSet<String> sSystemActivitySpamAllowlist = Sets.newHashSet(
        "org.chromium.arc.applauncher.InputMethodSettingsActivity"
    );


    // Packages that are exempt from the spam mitigator.
    private static final HashSet<String> sSystemPackageSpamAllowlist = Sets.newHashSet(
            "com.android.vending"
       );

    // Packages whose broadcast receivers may receive broadcasts sent from Chrome.
    private static final Set<String> sBroadcastReceiversPackageAllowlist = Sets.newHashSet(
        "org.chromium.arc.intent_helper"
    );

    // Schemes of redirected URLs that are handed back to Android.
    private static final Set<String> TO_BE_HANDLED_BY_ANDROID_LIST = Sets.newHashSet(
        "intent", "market"
    );

    /**
     * Extras key read by the SET_FONT_SCALE branch of sendBroadcast, from the Bundle that
     * convertJsonToBundle builds out of the host's JSON string.
     */
    private static final String KEY_FONT_SCALE = "scale";

    /**
     * Extras key read by the SET_PAGE_ZOOM branch of sendBroadcast; a missing or non-double value
     * reads as -1.0 and is rejected.
     */
    private static final String KEY_ZOOM_FACTOR = "zoomFactor";

    /**
     * Static so setArcBridgeSupportForTest can install a replacement before onCreate runs; while
     * it holds null, onCreate uses ArcBridgeSupport.getInstance instead.
     */
    private static final AtomicReference<ArcBridgeSupport> sArcBridgeSupportForTest =
            new AtomicReference<>();

    /**
     * The same binder is returned from every onBind, so in-process clients all reach this instance
     * through LocalBinder.getService.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Created in init only when the host version is at least 47; waitToGetPendingStatus hands it
     * packages whose domain verification is still undefined.
     */
    private IntentFilterVerificationStatusGetter mIntentFilterVerificationStatusGetter;
    /**
     * When non-null, the getPackageManager override returns it, so every package query and
     * preference write in this class goes to it.
     */
    private PackageManager mPackageManagerForTest;
    /**
     * Candidate list remembered by getHandlersForIntent when rememberSelection is true. It is kept
     * index-aligned with mPreviousResolveInfo by cacheAppCandidate, so index i in both lists
     * describes the same activity. addPreferredPackage reads it and forgetPreviousSelection clears
     * it.
     */
    private ArrayList<ComponentName> mPreviousComponentName = null;
    private ArrayList<ResolveInfo> mPreviousResolveInfo = null;
    /**
     * The intent whose handlers were last queried with rememberSelection; addPreferredPackage
     * rebuilds a preferred-activity filter from its action, categories and data.
     */
    private Intent mPreviousIntent = null;
    /**
     * Set only by init and only while null, so the first host wins; close clears it. When it is
     * null, most host-bound paths below return early or log instead of calling it.
     */
    private IntentHelperHost mIntentHelperHost = null;
    /**
     * Gates features by host version: at least 47 for verified-link reporting, 49 for global
     * actions and closing system dialogs, 50 for Android setting changes.
     */
    private int mIntentHelperHostVersion = 0;
    /**
     * Last state written by setAccessibilityHelperEnabled; it starts false, so a first request to
     * disable does nothing.
     */
    private boolean mAccessibilityHelperServiceEnabled = false;
    /**
     * When set, startActivity forwards to this context instead of the service's own.
     */
    private Context mStartActivityContextForTest;
    /**
     * Assigned in onCreate before the global proxy is read; setProxySettings uses it for every
     * proxy write.
     */
    private ConnectivityManager mConnectivityManager = null;

    // Keeps track information about recent intents by ARC in order to mitigate potential spam.
    private boolean mUiBypassedOnLastHandleIntentCall = false;
    /**
     * Together with mUiBypassedOnLastHandleIntentCall and mLastHandledUrlHash, records the last
     * call started by handleIntentWithWindowInfo. isArcSpamming compares each new call against all
     * three.
     */
    private ActivityName mLastHandledActivity = null;

    // Hash of the URL of the last handled intent, used to detect repeated calls.
    private int mLastHandledUrlHash = 0;

    // This is used to generate a unique request key for each camera intent handled by this class.
    private int mCameraIntentIdCounter = 0;
    /**
     * Created on the first camera intent and never cleared; until then handleCameraResult logs and
     * returns.
     */
    private ArcCameraResultHandler mCameraResultHandler = null;
    /**
     * Built in onCreate with its own two-thread pool and the system text classifier;
     * requestTextSelectionActions forwards to it.
     */
    private ChromeTextSelectionDelegate mChromeTextSelectionDelegate;

    /**
     * Created in onCreate and closed in onDestroy. Every receiver and observer registered by this
     * class is added to it so that onDestroy unregisters them; registerObservers aborts while it
     * is null.
     */
    @GuardedBy("this")
    private ServiceScope mServiceScope;

    /**
     * Passed to each FutureCallback created by openCustomTab; close and onConnectionError call
     * cancel(false) on it when the host goes away.
     */
    @GuardedBy("this")
    private final CancellationRelay mCancellationRelay = new CancellationRelay();

    /**
     * Created in onCreate and rebuilt by setStartActivityContextForTest;
     * handleIntentWithWindowInfo starts activities through it so the WindowInfo is applied.
     */
    private IntentLauncher mIntentLauncher;

    // A mapping between the package name and the corresponding verification status.
    private Map<String, Integer> mPreviousVerificationStatus = new HashMap<>();

    /**
     * Single thread, so FileMetadataFetcher jobs from openWebAppFromWebApk run one at a time;
     * ArcTtsInstance shares it. onDestroy shuts it down.
     */
    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * The two-thread pool of mChromeTextSelectionDelegate; onDestroy shuts it down.
     */
    private final ExecutorService mTextSelectionExecutorService = Executors.newFixedThreadPool(2);
    /**
     * Used for factory-reset broadcasts, the post-init Chrome app check, the ARCVM power observer
     * and the location accuracy listener.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Both listeners are created in registerObservers only when the privacy hub is managed by
     * Chrome and stay null otherwise, which syncInitialLocationSettingToChromeOS checks.
     */
    private ArcLocationModeChangeListener mLocationModeChangeListener = null;
    private ArcLocationAccuracyModeChangeListener mArcLocationAccuracyModeChangeListener = null;

    // Binder returned to clients binding to this service.
    public class LocalBinder extends Binder {
        /**
         * Lets a bound client in the same process call methods on the live service object
         * directly.
         */
        ArcIntentHelperService getService() {
            return ArcIntentHelperService.this;
        }
    }

    /**
     * Setup runs in a fixed order: proxy cleanup, developer settings, text selection, custom tabs,
     * the launcher and then the service scope. The bridge proxy is requested last, so
     * onBridgeReady and init always find these fields set.
     */
    @Override
    public void onCreate() {
        Log.i(TAG, "Starting service...");
        super.onCreate();
        // Returning here leaves every field at its default, including mServiceScope and
        // mIntentLauncher; the service stops itself and does no further setup.
        if (ProvisioningUtils.isTransitioning(/*context*/ this)) {
            Log.i(TAG, "Management transition is in progress. Start is delayed.");
            stopSelf();
            return;
        }

        // The validator must be initialised before the isValidWebApk checks used by the
        // verified-link methods.
        WebApkValidator.init(WebApkConstants.PUBLIC_KEY);
        mConnectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Remove a global proxy that is configured with a PAC file URL.
        ProxyInfo proxyInfo = mConnectivityManager.getGlobalProxy();
        // Only a global proxy with a PAC file URL is cleared; a fixed host and port proxy is left
        // as it is. Passing null to setProxySettings removes the global proxy.
        if (proxyInfo != null && proxyInfo.getPacFileUrl() != null) {
            setProxySettings(null);
        }

        // Detect whether this is a developer image where developer mode has been enabled.
        // If so, ensure developer options are enabled.
        boolean detected_developer_mode = (SystemProperties.getInt("ro.boot.dev_mode", 0) == 1);
        // The helper only writes when the setting is currently 0, so a non-developer boot never
        // turns developer options off once they are on.
        enableDevelopmentSettingsIfInDevMode(detected_developer_mode);

        PlayStoreSystemUpdateUtils.setSystemUpdateToDefaultState(this);

        // Generate ChromeTextSelectionDelegate that will act as our TextSelectionDelegate
        final TextClassificationManager tcm =
                this.getSystemService(TextClassificationManager.class);
        // The delegate receives the system TextClassifier; tcm is used directly, so
        // TextClassificationManager must be available at this point.
        mChromeTextSelectionDelegate =
                new ChromeTextSelectionDelegate(
                        this, mTextSelectionExecutorService, tcm.getTextClassifier());
        // Enable the custom tabs service only when custom tabs are enabled.
        getPackageManager().setComponentEnabledSetting(
                new ComponentName(this, ArcCustomTabsService.class),
                isCustomTabEnabled() ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                     : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        // Built after the system services above so IntentLauncher is ready before any host call
        // can reach handleIntentWithWindowInfo.
        mIntentLauncher = new IntentLauncher(this);

        synchronized (this) {
            // A second onCreate without an intervening onDestroy fails here, because onDestroy is
            // the only place that nulls the scope.
            Preconditions.checkState(mServiceScope == null);
            mServiceScope = new ServiceScope();
            if (!Build.HARDWARE.equals("cheets")) {
                // Observe ARCVM power properties only when the instance is running on ARCVM.
                mServiceScope.addCloseable(ArcvmPowerObserver.registerWith(
                        getContentResolver(), mMainHandler));
            }
        }
        // Request the bridge proxy, using the test instance of ArcBridgeSupport if one is set.
        Objects.requireNonNullElseGet(sArcBridgeSupportForTest.get(), ArcBridgeSupport::getInstance)
                .requestArcBridgeProxyAsync(getApplicationContext(), this, 27);
    }

    /**
     * Closing the scope unregisters every receiver from registerObservers and the ARCVM power
     * observer. Shutting the executors down lets queued metadata fetches and text selection
     * queries finish but rejects new ones.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "Stopping service...");
        synchronized (this) {
            if (mServiceScope != null) {
                // The scope can be null when onCreate returned early during a management
                // transition.
                mServiceScope.close();
            }
            mServiceScope = null;
        }
        mExecutorService.shutdown();
        mTextSelectionExecutorService.shutdown();
        super.onDestroy();
    }

    /**
     * The intent is ignored; every binding gets the same LocalBinder.
     */
    @Override
    public IBinder onBind(Intent unusedIntent) {
        return mBinder;
    }

    /**
     * Translates intents aimed at this service into host calls. Settings pages are tried first,
     * then anything convertible to a URL, then a fixed set of actions; unmatched actions are
     * silently ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a START_STICKY service; there is nothing
        // to handle.
        if (intent == null) {
            return START_STICKY;
        }
        final String action = intent.getAction();
        Log.i(TAG, "Handling " + action + "...");
        // Boot completion only needs the service to be running, which onCreate has already done.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            return START_STICKY;
        }

        // Everything below talks to the host, so it runs under the lock and only while a host is
        // connected; requests made before init or after close are dropped.
        synchronized (this) {
            if (mIntentHelperHost == null) {
                Log.i(TAG, "Mojo connection is not ready or lost");
                return START_STICKY;
            }

            // Checked before the URL conversion, so an intent that maps to a known Chrome page
            // never opens as a URL.
            final int chromePage = IntentToSettingsPageConverter.convertToSettingsPage(intent);
            if (ChromePage.isKnownValue(chromePage)) {
                openChromePageLocked(chromePage);
                return START_STICKY;
            }
            final String urlToOpen = IntentToUrlConverter.convertToUrlString(intent);
            if (urlToOpen != null) {
                final String scheme = intent.getScheme();
                // A WebAPK start intent opens the WebAPK's own start URL through
                // openWebAppFromWebApk, with urlToOpen carried as the launch data.
                if ("com.google.android.apps.chrome.webapps.WebappManager.ACTION_START_WEBAPP"
                        .equals(action)) {
                    openWebAppFromWebApk(urlToOpen, intent);
                } else if (Intent.ACTION_VIEW.equals(action)
                        && intent.getBooleanExtra(
                                "android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY",
                                false)) {
                    // A VIEW intent flagged as a trusted web activity opens as a web app instead
                    // of a plain URL.
                    openWebAppLocked(urlToOpen);
                } else if ((Intent.ACTION_VIEW.equals(action)
                                || "android.nfc.action.NDEF_DISCOVERED".equals(action))
                        && ("http".equals(scheme)
                                || "https".equals(scheme))) {
                    (new AsyncConnectionTester(this, intent)).execute();
                } else if (Intent.ACTION_VIEW.equals(action) && "chrome".equals(scheme)) {
                    // ARC apps should not try opening chrome:// URLs.
                    Log.wtf(TAG, "Attempted to open a chrome:// URL: " + urlToOpen);
                } else {
                    // Remaining URLs, such as file or content links, go to openUrlLocked, which
                    // first grants read access on content URIs.
                    openUrlLocked(urlToOpen);
                }
            } else if ("android.intent.action.VIEW_DOWNLOADS".equals(action)) {
                mIntentHelperHost.onOpenDownloads();
            } else if (Intent.ACTION_SET_WALLPAPER.equals(action)) {
                mIntentHelperHost.openWallpaperPicker();
                // Handle ATTACH_DATA by setting the given image as the wallpaper.
            } else if (Intent.ACTION_ATTACH_DATA.equals(action)) {
                // loadImageBitmap returns null for a missing URI or a failed load, in which case
                // the wallpaper is left unchanged.
                Bitmap bitmap = loadImageBitmap(intent.getData());
                if (bitmap != null) {
                    final WallpaperManager manager =
                            WallpaperManager.getInstance(getApplicationContext());
                    try {
                        manager.setBitmap(bitmap);
                    } catch (IOException e) {
                        Log.e(TAG, "cannot write wallpaper: ", e);
                    }
                }
            } else if (Settings.ACTION_SOUND_SETTINGS.equals(action)) {
                mIntentHelperHost.openVolumeControl();
            } else if ("org.chromium.arc.intent_helper.close".equals(action)) {
                mIntentHelperHost.closeCameraApp();
            } else if (IntentHelperUtils.isValidCameraAction(action)) {
                // handleCameraIntentLocked throws IllegalArgumentException when the intent has no
                // taskId extra, and the exception leaves onStartCommand.
                handleCameraIntentLocked(intent);
            } else if ("org.chromium.arc.intent_helper.showGlobalActions".equals(action)) {
                // Hosts older than version 49 do not receive this call; the request is only
                // logged.
                if (mIntentHelperHostVersion >= 49) {
                    mIntentHelperHost.onOpenGlobalActions();
                } else {
                    Log.e(TAG, "Not handling " + action + ", version too old: "
                          + mIntentHelperHostVersion);
                }
            } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                if (mIntentHelperHostVersion >= 49) {
                    mIntentHelperHost.onCloseSystemDialogs();
                } else {
                    Log.e(TAG, "Not handling " + action + ", version too old: "
                          + mIntentHelperHostVersion);
                }
            }

        }

        // Every path returns START_STICKY, including requests that were dropped.
        return START_STICKY;
    }

    /**
     * Registers this service as the intent helper instance, together with backup settings and TTS
     * instances; the TTS instance shares mExecutorService.
     */
    @Override
    public void onBridgeReady(ArcBridgeHost bridge) {
        Log.i(TAG, "Bridge ready.");
        bridge.onIntentHelperInstanceReady(this);
        bridge.onBackupSettingsInstanceReady(new BackupSettingsInstanceImpl(getContentResolver()));
        bridge.onTtsInstanceReady(new ArcTtsInstance(this, mExecutorService));
    }

    @Override
    public void onBridgeVersionMismatch(int v) {
        Log.e(TAG, "IntentHelperInstance not supported on host bridge version " + v);
    }

    /**
     * Cancelling the relay ends pending openCustomTab waits. Clearing the host lets a later init
     * install a new one, because init only assigns when the field is null.
     */
    @Override
    public void close() {
        Log.i(TAG, "Mojo connection closed");
        synchronized (this) {
            // The host is gone; cancel pending requests to it.
            mCancellationRelay.cancel(false);
            mIntentHelperHost = null;
        }
    }

    /**
     * Unlike close, this keeps mIntentHelperHost set; only pending custom tab requests are
     * cancelled.
     */
    @Override
    public void onConnectionError(MojoException e) {
        Log.e(TAG, "Mojo connection error", e);
        // The host is lost; cancel pending requests to it.
        synchronized (this) {
            mCancellationRelay.cancel(false);
        }
    }

    /**
     * The raw host is first wrapped in a thread-safe proxy; when that is ready, the lambda passes
     * the proxy and its version to the three-argument init.
     */
    @Override
    public void init(IntentHelperHost intentHelperHost, InitResponse callback) {
        Log.i(TAG, "Host init.");
        ArcBridgeSupport.buildThreadSafeProxy(
                intentHelperHost,
                IntentHelperHost.MANAGER,
                this,
                (okIntentHelperHost, version) ->
                        init(okIntentHelperHost, version.intValue(), callback));
    }

    // Also called directly by tests so that they can supply their own intentHelperHost.
    @VisibleForTesting
    public void init(
            IntentHelperHost intentHelperHost,
            int intentHelperHostVersion,
            InitResponse callback) {
        Log.i(TAG, "init() ready w/ host version: " + intentHelperHostVersion);
        synchronized (this) {
            // If a host is already set, the newly offered host and its version are ignored.
            if (mIntentHelperHost == null) {
                mIntentHelperHost = intentHelperHost;
                mIntentHelperHostVersion = intentHelperHostVersion;
            }
        }
        // The init reply goes out before the work below, and outside the lock, so the host is
        // answered before filters and links are pushed.
        callback.call();
        synchronized (this) {
            // registerObservers needs the ServiceScope from onCreate, and updateIntentFilters
            // needs the host stored above; both run under the same lock as the assignment.
            registerObservers();
            updateIntentFilters();
            syncInitialLocationSettingToChromeOS();
            // Run checkForChromeAppStatus on the main thread after init() has responded.
            mMainHandler.post(() -> checkForChromeAppStatus());
            // Read-only properties can be set only once per boot, so the readiness flag is written
            // only while it is still empty.
            if (SystemProperties.get("ro.vendor.arc.intent_helper.ready").isEmpty()) {
                SystemProperties.set("ro.vendor.arc.intent_helper.ready", "1");
            }
            // For older hosts the verification getter stays null and verified links are never
            // sent.
            if (mIntentHelperHostVersion >= 47) {
                mIntentFilterVerificationStatusGetter = new IntentFilterVerificationStatusGetter(
                        this);
                updateVerifiedLinks();
            }
        }
    }

    /**
     * Asks the host whether the Chrome app is enabled and enables or disables the camera helper
     * activity to match, without killing this app.
     */
    private void checkForChromeAppStatus() {
        final IntentHelperHost intentHelperHost = mIntentHelperHost;
        if (intentHelperHost == null) {
            Log.wtf(TAG, "IntentHelperHost is necessary for chrome app checking");
            return;
        }
        intentHelperHost.isChromeAppEnabled(
                0,
                /*callback=*/isChromeApp -> {
                    getPackageManager().setComponentEnabledSetting(
                            new ComponentName(
                                    ArcIntentHelperService.this,
                                    "org.chromium.arc.intent_helper.CameraIntentHelperActivity"),
                            isChromeApp ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                });
    }

    /**
     * Must be called before onCreate, which reads the reference once when requesting the bridge
     * proxy.
     */
    @VisibleForTesting
    public static void setArcBridgeSupportForTest(ArcBridgeSupport arcBridgeSupport) {
        sArcBridgeSupportForTest.set(arcBridgeSupport);
    }

    /**
     * Every PackageManager use in this class goes through this override, so the test replacement
     * covers queries and preference writes alike.
     */
    @Override
    public PackageManager getPackageManager() {
        return mPackageManagerForTest == null ? super.getPackageManager() : mPackageManagerForTest;
    }

    @VisibleForTesting
    void setPackageManagerForTest(PackageManager packageManager) {
        mPackageManagerForTest = packageManager;
    }

    /**
     * handleUrl and handleRedirectedUrl start activities through here; handleIntentWithWindowInfo
     * uses mIntentLauncher instead.
     */
    @Override
    public void startActivity(Intent intent) {
        if (mStartActivityContextForTest != null) {
            mStartActivityContextForTest.startActivity(intent);
        } else {
            super.startActivity(intent);
        }
    }

    /**
     * The launcher is rebuilt around the test context, so launches made through IntentLauncher
     * reach the test context as well.
     */
    @VisibleForTesting
    void setStartActivityContextForTest(Context context) {
        mStartActivityContextForTest = context;
        mIntentLauncher = new IntentLauncher(mStartActivityContextForTest,
                new DisplayIdTranslator(this));
    }

    @VisibleForTesting
    void setChromeTextSelectionDelegateForTest(ChromeTextSelectionDelegate del) {
        mChromeTextSelectionDelegate = del;
    }

    /**
     * Processes a new intent coming from the PackageManager.
     * @param intent PACKAGE_ADDED, PACKAGE_REMOVED, PACKAGE_REPLACED and PACKAGE_CHANGED intent
     *     received from the Android framework.
     */
    @VisibleForTesting
    void onPackageManagerEvent(Intent intent) {
        // The package name is the scheme-specific part of the package URI; for example
        // "package:com.example.app" gives "com.example.app".
        Uri data = intent.getData();
        final String packageName = (data == null ? null : data.getSchemeSpecificPart());
        if (TextUtils.isEmpty(packageName)) {
            Log.e(TAG, "Invalid package manager event was received: " + intent + ".");
            return;
        }
        Log.i(TAG, "Handling " + intent.getAction() + " for package " + packageName);
        synchronized (this) {
            if (mIntentHelperHost != null) {
                mIntentHelperHost.onIconInvalidated(packageName);
            }

            // Filters are refreshed for every event type; the host-null and WebAPK checks live
            // inside updateIntentFiltersForPackage.
            updateIntentFiltersForPackage(packageName);

            // Only additions and replacements refresh verified links; removals and component
            // changes only invalidate icons and refresh filters.
            if (mIntentHelperHostVersion >= 47) {
                if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
                        || intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    // The vending package is marked as always opening its links only on its first
                    // ADDED event; the vendor property written afterwards makes later additions
                    // skip this step.
                    if (packageName.equals("com.android.vending")
                            && SystemProperties.get("ro.vendor.arc.intent_helper.vending")
                                    .isEmpty()
                            && intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                        // On the first install of Play Store, always open its links in it.
                        getPackageManager().updateIntentVerificationStatusAsUser(
                                packageName,
                                PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_ALWAYS,
                                getUserId());
                        SystemProperties.set("ro.vendor.arc.intent_helper.vending", "1");
                        Log.i(TAG, "Setting play store as preferred.");
                    }
                    updateVerifiedLinkForPackage(packageName);
                }
            }
        }
    }

    /**
     * Registers the package, factory-reset and preferred-activity receivers, plus the location
     * listeners when applicable. Each registration is paired with a closeable on mServiceScope so
     * onDestroy undoes it. Called from init under the lock.
     */
    @GuardedBy("this")
    private void registerObservers() {
        if (mServiceScope == null) {
            Log.e(TAG, "registerObservers() aborted due to bad mServiceScope.");
            return;
        }
        final BroadcastReceiver receiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        onPackageManagerEvent(intent);
                    }
                };

        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a "package:" data URI, so the filter must list that scheme or
        // no event would match.
        filter.addDataScheme("package");
        registerReceiver(receiver, filter);
        mServiceScope.addCloseable(() -> unregisterReceiver(receiver));

        final BroadcastReceiver factoryResetReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Log.i(TAG, "Received ACTION_FACTORY_RESET");
                        // The receiver runs on mMainHandler; a host that close cleared gets
                        // nothing.
                        final IntentHelperHost intentHelperHost = mIntentHelperHost;
                        if (intentHelperHost == null) {
                            Log.e(TAG, "IntentHelperHost is null.");
                            return;
                        }
                        intentHelperHost.factoryResetArc();
                    }
                };

        final IntentFilter factoryResetfilter = new IntentFilter();
        factoryResetfilter.addAction("android.intent.action.FACTORY_RESET");

        // Only accept FACTORY_RESET broadcasts from senders holding MASTER_CLEAR.
        registerReceiver(
                factoryResetReceiver, factoryResetfilter, "android.permission.MASTER_CLEAR",
                mMainHandler);
        mServiceScope.addCloseable(() -> unregisterReceiver(factoryResetReceiver));

        // Preference changes are handled by AppPreferenceChangeReceiver, which is given this
        // service.
        final BroadcastReceiver preferenceReceiver = new AppPreferenceChangeReceiver(this);
        registerReceiver(preferenceReceiver, new IntentFilter(
                "android.intent.action.ACTION_PREFERRED_ACTIVITY_CHANGED"));
        mServiceScope.addCloseable(() -> unregisterReceiver(preferenceReceiver));

        // Location listeners exist only when the privacy hub is managed by Chrome; otherwise both
        // fields stay null.
        if (ArcPrivacyHubSettingsReceiver.isPrivacyHubChromeManaged()) {
            mLocationModeChangeListener =
                    new ArcLocationModeChangeListener(getApplicationContext(), this);
            mServiceScope.addCloseable(
                    () -> unregisterReceiver(mLocationModeChangeListener.getReceiver()));

            mArcLocationAccuracyModeChangeListener = new ArcLocationAccuracyModeChangeListener(
                    getContentResolver(), this, mMainHandler);
            mServiceScope.addCloseable(mArcLocationAccuracyModeChangeListener);
        }
    }

    /** Updates intent filters in the Chrome OS side. */
    private void updateIntentFilters() {
        if (mIntentHelperHost == null) {
            Log.e(TAG, "IntentHelperHost not ready. Skipping intent filter update.");
            return;
        }

        final PackageManager pm = getPackageManager();
        final List<PackageInfo> packagesList = pm.getInstalledPackages(0);
        /* Maps package names to intent filters. */
        final Map<String, List<IntentFilterUtils.IntentFilterInfo>> intentFilters = new
            HashMap<String, List<IntentFilterUtils.IntentFilterInfo>>();
        for (PackageInfo packageInfo : packagesList) {
            // Skip any WebAPK.
            if (WebAppHelper.isValidWebAppApk(this, packageInfo.packageName)) {
                continue;
            }
            final List<IntentFilterUtils.IntentFilterInfo> filters =
                IntentFilterUtils.getPackageFilterInfo(this, packageInfo.packageName, pm);
            Log.v(TAG, "Updated " + filters.size() + " filters for package " +
                    packageInfo.packageName);
            // Keyed by package name, so each package contributes its filter list once.
            intentFilters.put(packageInfo.packageName, filters);
        }

        final org.chromium.arc.mojom.IntentFilter[] allMojoFilters =
                mapIntentFiltersForMojo(intentFilters);
        mIntentHelperHost.onIntentFiltersUpdated(allMojoFilters);
    }

    /**
     * Syncs the initial location setting change from CrOS to ARC.
     */
    private void syncInitialLocationSettingToChromeOS() {
        if (ArcPrivacyHubSettingsReceiver.isPrivacyHubChromeManaged()) {
            if (mLocationModeChangeListener != null) mLocationModeChangeListener.syncLocation();
        }
    }

    /**
     * Updates intent filters in the Chrome OS side, filtered by package name.
     */
    private void updateIntentFiltersForPackage(String packageName) {
        if (mIntentHelperHost == null) {
            Log.e(TAG, "IntentHelperHost not ready. Skipping intent filter update.");
            return;
        }

        // Skip any WebAPK.
        if (WebAppHelper.isValidWebAppApk(this, packageName)) {
            return;
        }

        final PackageManager pm = getPackageManager();
        final Map<String, List<IntentFilterUtils.IntentFilterInfo>> intentFilters = new
                HashMap<String, List<IntentFilterUtils.IntentFilterInfo>>();
        intentFilters.put(packageName, IntentFilterUtils.getPackageFilterInfo(this, packageName,
                    pm));

        final org.chromium.arc.mojom.IntentFilter[] mojoFilters =
                mapIntentFiltersForMojo(intentFilters);
        Log.v(TAG, "Updated " + mojoFilters.length + " filters for package " + packageName);
        mIntentHelperHost.onIntentFiltersUpdatedForPackage(packageName, mojoFilters);
    }

    /**
     * Converts map of intent filters to mojo supported IntentFilter format.
     */
    private org.chromium.arc.mojom.IntentFilter[] mapIntentFiltersForMojo(
            Map<String, List<IntentFilterUtils.IntentFilterInfo>> intentFilters) {
        final ArrayList<org.chromium.arc.mojom.IntentFilter> mojoFilters =
                new ArrayList<org.chromium.arc.mojom.IntentFilter>();
        for (String packageName : intentFilters.keySet()) {
            for (IntentFilterUtils.IntentFilterInfo filterInfo : intentFilters.get(packageName)) {
                final org.chromium.arc.mojom.IntentFilter mojoFilter =
                        IntentFilterUtils.convertIntentFilterToMojo(packageName, filterInfo);
                mojoFilters.add(mojoFilter);
            }
        }
        return mojoFilters.toArray(new org.chromium.arc.mojom.IntentFilter[0]);
    }

    /**
     * Converts list of intent filters to supported link packages and invokes the
     * <code>IntentHelperHost.onSupportedLinksChanged</code> mojo interface method.
     */
    void onSupportedLinksChanged(
            Map<String, List<IntentFilterUtils.IntentFilterInfo>> supportedLinksFilters,
            Map<String, List<IntentFilterUtils.IntentFilterInfo>> unsupportedLinksFilters,
            int reason) {
        if (mIntentHelperHost == null) {
            Log.e(TAG, "IntentHelperHost is null.");
            return;
        }

        if (mIntentHelperHostVersion < 47) {
            Log.e(TAG, "IntentHelperHost version " + mIntentHelperHostVersion
                    + " does not support ARC supported link changes.");
            return;
        }

        // Only package names cross to the host; mapIntentFiltersToSupportedLinks drops the filter
        // lists themselves.
        final SupportedLinksPackage[] supportedLinksPackages =
                mapIntentFiltersToSupportedLinks(supportedLinksFilters);
        final SupportedLinksPackage[] unsupportedLinksPackages =
                mapIntentFiltersToSupportedLinks(unsupportedLinksFilters);
        mIntentHelperHost.onSupportedLinksChanged(
                supportedLinksPackages, unsupportedLinksPackages, reason);
    }

    public void onAndroidSettingChange(int settingType, boolean settingVal) {
        // The host is read once into a local, so the null check and the call use the same
        // reference even if close runs in between.
        final IntentHelperHost intentHelperHost = mIntentHelperHost;
        if (intentHelperHost == null) {
            Log.e(TAG, "IntentHelperHost is null.");
            return;
        }

        // Hosts below version 50 do not receive setting changes.
        if (mIntentHelperHostVersion < 50) {
            Log.e(TAG, "IntentHelperHost version " + mIntentHelperHostVersion
                    + " does not support ARC supported link changes.");
            return;
        }

        intentHelperHost.onAndroidSettingChange(settingType, settingVal);
    }

    /**
     * Maps the host's scale code to an icon density preset, for example 7 gives DEFAULT_XHDPI. Any
     * other code, such as 3, logs a warning and falls back to DEFAULT_MDPI.
     */
    private static IconParameters getIconParametersFromChromeScale(final int scaleMultiplierInt) {
        switch (scaleMultiplierInt) {
            case 1:
                return IconParameters.DEFAULT_MDPI;
            case 5:
                return IconParameters.DEFAULT_HDPI;
            case 7:
                return IconParameters.DEFAULT_XHDPI;
            case 9:
                return IconParameters.DEFAULT_XXHDPI;
            default:
                Log.w(TAG, "Unsupported Chrome scale requested: " + scaleMultiplierInt + ".");
                return IconParameters.DEFAULT_MDPI;
        }
    }

    @Override
    public void requestActivityIcons(
            ActivityName[] activities,
            int scaleMultiplier,
            RequestActivityIconsResponse callback) {
        // One icon is produced per requested activity, in request order, so the host can match the
        // results by position.
        final List<ActivityIcon> result = new ArrayList<>();

        final IconParameters iconParameters = getIconParametersFromChromeScale(scaleMultiplier);
        for (ActivityName activity : activities) {
            result.add(ActivityIconCreator.createIcon(this, activity, iconParameters));
        }
        callback.call(result.toArray(new ActivityIcon[result.size()]));
    }

    /**
     * Create an intent to be invoked by ARC from IntentInfo. If used as-is, this intent could
     * cause a malicious invocation in the container.
     */
    private Intent createIntentFromMojoIntent(IntentInfo intentInfo) {
        // Check if this is a parsable intent uri because the passed parameters in IntentInfo won't
        // guarantee correctly reconstructing an intent.
        Intent intentFromUri = null;
        if (intentInfo.data != null) {
            try {
                // Only data with an intent: scheme is parsed as an intent uri; other links are
                // rebuilt from the IntentInfo parameters below.
                if (intentInfo.data.startsWith("intent:")) {
                    intentFromUri = Intent.parseUri(intentInfo.data, Intent.URI_INTENT_SCHEME);
                }
            } catch (URISyntaxException e) {
                Log.w(TAG, "Invalid URI: " + intentInfo.data, e);
            }
        }
        // A parsed intent URI is returned as is: the categories, type and extras from IntentInfo
        // are not applied to it.
        if (intentFromUri != null) return intentFromUri;

        final Intent intent = new Intent(intentInfo.action);

        if (intentInfo.categories != null) {
            for (int i = 0; i < intentInfo.categories.length; ++i) {
                intent.addCategory(intentInfo.categories[i]);
            }
        }

        Uri uri = null;
        if (intentInfo.data != null) {
            uri = Uri.parse(intentInfo.data);
        } else if (intentInfo.uriComponents != null) {
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme(intentInfo.uriComponents.scheme);
            uriBuilder.authority(intentInfo.uriComponents.authority);
            uriBuilder.path(intentInfo.uriComponents.path);
            uri = uriBuilder.build();
        }

        // setDataAndType is needed because setData clears the type and setType clears the data;
        // calling them separately would lose one of them.
        if (uri != null && intentInfo.type != null) {
            intent.setDataAndType(uri, intentInfo.type);
        } else if (uri != null) {
            intent.setData(uri);
        } else if (intentInfo.type != null) {
            intent.setType(intentInfo.type);
        }

        // Only String-valued extras are copied; values of any other type are dropped.
        if (intentInfo.extras != null) {
            for (String key : intentInfo.extras.keySet()) {
                Object value = intentInfo.extras.get(key);
                if (value instanceof String) {
                    intent.putExtra(key, (String) value);
                }
            }
        }

        return intent;
    }

    /**
     * Create an intent to be invoked by ARC. If used as-is, this intent could cause a malicious
     * invocation in the container.
     */
    private Intent createIntentFromUrl(String url, String packageName) {
        Intent intent = null;
        try {
            if (url.startsWith("intent:")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            }
        } catch (URISyntaxException e) {
            Log.w(TAG, "Invalid URI: " + url, e);
        }
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            if (packageName != null) intent.setPackage(packageName);
            intent.setData(Uri.parse(url));
        }

        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return intent;
    }

    @Override
    public void requestIntentHandlerList(IntentInfo info, RequestIntentHandlerListResponse cb) {
        // The query is remembered, so a following addPreferredPackage call can turn the user's
        // choice into a preferred activity.
        Intent intent = createIntentFromMojoIntent(info);
        cb.call(getHandlersForIntent(intent, true));
    }

    /**
     * Any Throwable from reading the extra is logged and turned into null, so callers only have to
     * handle null.
     */
    private static String safeGetStringExtra(Intent intent, String name) {
        try {
            return intent.getStringExtra(name);
        } catch (Throwable e) {
            Log.e(TAG, "getStringExtra failed on intent " + intent);
            return null;
        }
    }

    private static boolean isValidForIntentFallbackNavigation(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return "http".equals(uri.getScheme()) ||
                "https".equals(uri.getScheme());
    }

    /**
     * Tries three sources in order: handlers for the URL itself, then for its browser_fallback_url
     * extra, then for a market: details URL built from the intent's package. Every attempt
     * remembers its query, so the last one is what addPreferredPackage sees.
     */
    @Override
    public void requestUrlHandlerList(String url, RequestUrlHandlerListResponse cb) {
        final Intent intent = createIntentFromUrl(url, null);
        IntentHandlerInfo[] handlers = getHandlersForIntent(intent, true);
        if (handlers.length > 0) {
            cb.call(handlers);
            return;
        }

        // Try to fallback to process intent.browser_fallback_url.
        final String fallbackUrl = safeGetStringExtra(intent, "browser_fallback_url");
        if (isValidForIntentFallbackNavigation(fallbackUrl)) {
            // Passing fallbackUrl as originalUrl stores it in each returned handler's fallbackUrl
            // field.
            handlers = getHandlersForIntent(createIntentFromUrl(fallbackUrl, null), fallbackUrl,
                    true);
            if (handlers.length > 0) {
                cb.call(handlers);
                return;
            } else {
                Log.w(TAG, "intent_helper couldn't handle " + fallbackUrl + ", falling back to "
                      + "market:");
            }
        }

        // Try to fallback to GooglePlay.
        final String packageName = intent.getPackage();
        if (packageName != null) {
            final String playStoreUrl = new Uri.Builder()
                    .scheme("market")
                    .authority("details")
                    .appendQueryParameter("id", packageName)
                    .build()
                    .toString();
            handlers = getHandlersForIntent(createIntentFromUrl(playStoreUrl, null), playStoreUrl,
                    true);
        }

        cb.call(handlers);
    }

    /**
     * Determines if the passed info only consists of the main HTTP/HTTPS candidate.
     *
     * @param resolveList List of apps (ResolveInfo) returned from package manager
     * @param bestMatch Best matching app (ResolveInfo) returned from package manager.
     * @param intent The intent the user wants to launch
     * @return true if the info is singular and verified
     */
    private boolean isVerifiedActivity(List<ResolveInfo> resolveList, ResolveInfo bestMatch,
            Intent intent) {
        if (!("http".equals(intent.getScheme())
                || "https".equals(intent.getScheme()))) {
            return false;
        }
        if (resolveList.size() != 1) return false;
        return bestMatch.activityInfo.name.equals(resolveList.get(0).activityInfo.name);
    }

    /**
     * Queries the handlers for the given url and records the queried list if |rememberSelection|
     * is true.
     */
    private IntentHandlerInfo[] getHandlersForIntent(Intent intent, boolean rememberSelection) {
        return getHandlersForIntent(intent, null, rememberSelection);
    }

    /**
     * Queries the handlers for the given url.
     *
     * @param rememberSelection Remembers the app candidate list from the current query as well
     *     as the intent when true
     */
    private IntentHandlerInfo[] getHandlersForIntent(Intent intent, String originalUrl,
            boolean rememberSelection) {
        IntentHandlerInfo[] result = new IntentHandlerInfo[0];
        PackageManager pManager = getPackageManager();
        if (pManager == null) {
            Log.i(TAG, "PackageManager is not ready yet.");
            return result;
        }

        // Keep the query state on the member variables so that a later selection can use it,
        // and reset them when this method is called for a new request.
        if (rememberSelection) {
            mPreviousIntent = intent;
            mPreviousResolveInfo = new ArrayList<>();
            mPreviousComponentName = new ArrayList<>();
        }

        // MATCH_ALL includes every matching activity, so the candidate list is not narrowed to the
        // system's own filtering. GET_RESOLVED_FILTER fills ResolveInfo.filter, from which
        // addPreferredPackage takes the candidate's host and path.
        List<ResolveInfo> resolveInfos = pManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY | PackageManager.MATCH_ALL
                        | PackageManager.GET_RESOLVED_FILTER);
        ResolveInfo bestMatch = pManager.resolveActivity(
                intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.MATCH_ALL);

        // A WebAPK best match is not cleared here, but convertToIntentHandlerList skips WebAPK
        // packages, so it is never listed or marked preferred.
        if (bestMatch != null && bestMatch.activityInfo != null) {
            // We will ignore bestMatch if it's a WebAPK.
            if (!WebAppHelper.isValidWebAppApk(this, bestMatch.activityInfo.packageName)) {
                Log.i(TAG, "Best match: " + bestMatch.activityInfo.name + " among "
                        + resolveInfos.size() + " candidates.");

                // We ignore bestMatch if singular but not verified.
                if (resolveInfos.size() == 1 &&
                        !isVerifiedActivity(resolveInfos, bestMatch, intent)) {
                    ArrayList<IntentFilter> filters = new ArrayList<>();
                    List<ComponentName> activities = new ArrayList<>();
                    pManager.getPreferredActivities(
                            filters, activities, bestMatch.activityInfo.packageName);
                    boolean isPreferredInIntentHandler = false;
                    for (ComponentName candidate : activities) {
                        if (candidate.getClassName().equals(bestMatch.activityInfo.name)) {
                            isPreferredInIntentHandler = true;
                            break;
                        }
                    }

                    // Keep bestMatch only if it is a preferred activity of its package.
                    if (!isPreferredInIntentHandler) {
                        bestMatch = null;
                    }
                }
            }
        }

        // If the best match equals none of the candidates by package and class name, no entry is
        // marked preferred. A RuntimeException during conversion is logged and yields the empty
        // array.
        try {
            final List<IntentHandlerInfo> simpleInfo = convertToIntentHandlerList(pManager,
                    resolveInfos, bestMatch, intent.getAction(),
                    rememberSelection ? mPreviousResolveInfo : null,
                    rememberSelection ? mPreviousComponentName : null,
                    originalUrl);
            result = simpleInfo.toArray(new IntentHandlerInfo[simpleInfo.size()]);
        } catch (RuntimeException e) {
            Log.w(TAG, "Failed to get URL handler list", e);
        }

        return result;
    }

    /**
     * Collects VIEW handlers plus SEND handlers for one item, or SEND_MULTIPLE handlers for two or
     * more. For example three files give VIEW and SEND_MULTIPLE entries, and one file gives VIEW
     * and SEND entries. The same app can appear once per action type, and nothing is remembered
     * for addPreferredPackage.
     */
    @Override
    public void requestUrlListHandlerList(
            UrlWithMimeType[] urlsWithMimeTypes, RequestUrlListHandlerListResponse callback) {
        final PackageManager pm = getPackageManager();
        if (pm == null) {
            Log.i(TAG, "PackageManager is not ready yet.");
            callback.call(new IntentHandlerInfo[0]);
            return;
        }

        List<IntentHandlerInfo> handlers =
                new ArrayList<>(queryHandlerList(pm, urlsWithMimeTypes, Intent.ACTION_VIEW));

        // Check for ACTION_SEND_MULTIPLE and ACTION_SEND, but only add ACTION_SEND_MULTIPLE if
        // there is more than one item to send.
        if (urlsWithMimeTypes.length >= 2) {
            handlers.addAll(
                    queryHandlerList(pm, urlsWithMimeTypes, Intent.ACTION_SEND_MULTIPLE));
        } else {
            handlers.addAll(
                    queryHandlerList(pm, urlsWithMimeTypes, Intent.ACTION_SEND));
        }

        callback.call(handlers.toArray(new IntentHandlerInfo[handlers.size()]));
        return;
    }

    private Uri parseUriAndConvertToContentUriIfNeeded(String inputString) {
        final Uri inputUri = Uri.parse(inputString);
        if (ContentResolver.SCHEME_FILE.equals(inputUri.getScheme())) {
            return FileProvider.getUriForFile(this,
                                              "org.chromium.arc.intent_helper.fileprovider",
                                              new File(inputUri.getPath()));
        }
        return inputUri;
    }

    /**
     * Attaches only absolute content URIs; the read-grant flag then applies to the URI in the
     * ClipData, giving the started activity read access.
     */
    private void addClipDataToIntent(Intent intent, Uri data) {
        if (!data.isAbsolute()) {
            Log.e(TAG, "Unable to create ClipData for non-absolute URI " + data.toString());
            return;
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(data.getScheme())) {
            Log.e(TAG, "Unable to create ClipData for URI " + data.toString() +
                  " with unhandled scheme");
            return;
        }
        final ContentResolver resolver = getContentResolver();
        intent.setClipData(ClipData.newUri(resolver, "attachment", data));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }


    // Asks the host to launch the camera app for the given camera intent and registers the
    // intent's result receiver for the result.
    @GuardedBy("this")
    private void handleCameraIntentLocked(Intent intent) {
        final String action = intent.getAction();
        final Uri outputFileUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        final int taskId = intent.getIntExtra("taskId", -1);
        if (taskId == -1) {
            throw new IllegalArgumentException("No task id is specified to launch camera app");
        }
        final boolean isVideo = MediaStore.ACTION_VIDEO_CAPTURE.equals(action) ||
                                MediaStore.INTENT_ACTION_VIDEO_CAMERA.equals(action);
        final boolean isCapture = MediaStore.ACTION_IMAGE_CAPTURE.equals(action) ||
                                  MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action) ||
                                  MediaStore.ACTION_VIDEO_CAPTURE.equals(action);
        final boolean isSelfie = outputFileUri == null &&
                (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)
                        || MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action));
        final boolean isSecure = MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action)
                || MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals(action);

        final ResultReceiver resultHandler = intent.getParcelableExtra("cameraIntentHandler");

        if (mCameraResultHandler == null) {
            mCameraResultHandler = new ArcCameraResultHandler(getContentResolver());
        }
        // Each camera intent takes the next counter value; the same value keys the stored result
        // entry and is sent to the host as the request id.
        final int requestId = mCameraIntentIdCounter++;
        mCameraResultHandler.addEntry(getApplicationContext(), requestId, resultHandler,
                                      isCapture, isVideo, outputFileUri);
        // The host receives 1 for video and 0 otherwise, together with the capture, selfie and
        // secure flags and the caller's task id.
        mIntentHelperHost.launchCameraApp(requestId, isVideo ? 1 : 0, isCapture, isSelfie,
                                          isSecure, taskId);
    }

    @Override
    public void handleIntent(IntentInfo intent, ActivityName activity) {
        // Delegates with an empty WindowInfo.
        handleIntentWithWindowInfo(intent, activity, new WindowInfo());
    }

    @Override
    public void handleIntentWithWindowInfo(
            IntentInfo intentInfo, ActivityName activity, WindowInfo windowInfo) {
        Intent intent = createIntentFromMojoIntent(intentInfo);
        // With no activity name, only the package is set and Android chooses an activity inside
        // it; otherwise the exact component is targeted.
        if (activity.activityName == null || activity.activityName.isEmpty()) {
            intent.setPackage(activity.packageName);
        } else {
            intent.setComponent(new ComponentName(activity.packageName, activity.activityName));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Marks this package as the browser application id, letting the target reuse the same task
        // for later launches from here.
        intent.putExtra("com.android.browser.application_id", getPackageName());
        if (intentInfo.clipDataUri != null) {
            final Uri uri = parseUriAndConvertToContentUriIfNeeded(intentInfo.clipDataUri);
            addClipDataToIntent(intent, uri);
        }

        try {
            // A repeated UI-bypassed VIEW to the same activity with the same URL hash is dropped,
            // and the dropping resets the recorded state. For example call 1 starts, identical
            // call 2 is dropped and clears the state, and identical call 3 starts again, so at
            // most every other repeat gets through.
            if (isArcSpamming(activity, intentInfo)) {
                // Repeated UI-bypassed calls are dropped unless the target is allowlisted.
                if (sSystemActivitySpamAllowlist.contains(activity.activityName)
                    || sSystemPackageSpamAllowlist.contains(activity.packageName)) {
                    // Allowlisted targets still record the call, so the next identical call is
                    // also recognised as a repeat and allowed again.
                    mLastHandledActivity = activity;
                    mLastHandledUrlHash = getUrlHashFromIntent(intentInfo);
                    mUiBypassedOnLastHandleIntentCall = intentInfo.uiBypassed;
                    mIntentLauncher.startActivityWithWindowInfo(intent, windowInfo);
                    return;
                }
                // Reset the state and don't start this one.
                mLastHandledActivity = null;
                mUiBypassedOnLastHandleIntentCall = false;
                mLastHandledUrlHash = 0;
                Log.e(TAG, "Dropping a repeated call to: "
                      + activity.packageName + "/" + activity.activityName);
                return;
            }
            // The call is recorded before the launch, so a launch that fails with
            // ActivityNotFoundException still counts as the last handled call.
            mUiBypassedOnLastHandleIntentCall = intentInfo.uiBypassed;
            mLastHandledActivity = activity;
            mLastHandledUrlHash = getUrlHashFromIntent(intentInfo);
            mIntentLauncher.startActivityWithWindowInfo(intent, windowInfo);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Failed to start " + activity.packageName + "/" + activity.activityName);
        }
    }

    @Override
    public void handleUrl(String url, String packageName) {
        final Intent intent = createIntentFromUrl(url, packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.android.browser.application_id", getPackageName());

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Failed to start " + packageName + " with " + intent);
        }
    }

    /**
     * Returns the index of the given package on the mPreviousComponentName list.
     */
    private int getIndexForPackage(String packageName) {
        for (int i = 0; i < mPreviousComponentName.size(); ++i) {
            if (mPreviousComponentName.get(i).getPackageName().equals(packageName)) return i;
        }
        return -1;
    }

    /**
     * Every exit path of addPreferredPackage ends here, so one remembered query supports a single
     * selection.
     */
    private void forgetPreviousSelection() {
        mPreviousComponentName = null;
        mPreviousResolveInfo = null;
        mPreviousIntent = null;
    }

    /**
     * Rebuilds an IntentFilter from the remembered intent and the chosen candidate's ResolveInfo,
     * and registers the candidate as preferred over all remembered candidates. Web-handling apps
     * also become the default browser when none is set; other apps get their link verification set
     * to always.
     */
    @Override
    public void addPreferredPackage(String packageName) {
        final Intent intent = mPreviousIntent;
        if (intent == null) {
            Log.wtf(TAG, "Intent information lost, cannot match without an intent.");
            forgetPreviousSelection();
            return;
        }
        final int packageIndex = getIndexForPackage(packageName);
        if (packageIndex == -1) {
            Log.wtf(TAG, "Cannot find the selected package name on the app candidates.");
            forgetPreviousSelection();
            return;
        }
        final ResolveInfo targetApp = mPreviousResolveInfo.get(packageIndex);

        IntentFilter filter = new IntentFilter();
        final Set<String> categories;
        Uri intentData;
        IntentFilter.AuthorityEntry authority = null;
        final String actionValue = intent.getAction();

        if (actionValue != null) {
            filter.addAction(actionValue);
        }
        categories = intent.getCategories();
        if (categories != null) {
            for (String category : categories) {
                filter.addCategory(category);
            }
        }
        // Preferred activities are matched with the default category, so it is added whatever the
        // intent carried.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The match category tells whether the candidate matched on MIME type; only then is the
        // resolved type added to the filter.
        final int matchCategory = targetApp.match & IntentFilter.MATCH_CATEGORY_MASK;
        intentData = intent.getData();
        if (matchCategory == IntentFilter.MATCH_CATEGORY_TYPE) {
            final String mimeType = intent.resolveType(this);
            if (mimeType != null) {
                try {
                    filter.addDataType(mimeType);
                } catch (IntentFilter.MalformedMimeTypeException e) {
                    Log.w(TAG, e);
                    // Bail out without an intent filter.
                    filter = null;
                }
            }
        }
        if (intentData != null && intentData.getScheme() != null &&
                   // Don't register as scheme-specific for content and file MIME types.
                   !((IntentFilter.MATCH_CATEGORY_TYPE == matchCategory) &&
                     ("file".equals(intentData.getScheme()) ||
                      "content".equals(intentData.getScheme())))) {
            filter.addDataScheme(intentData.getScheme());
            if (targetApp.filter != null) {
                final Iterator<IntentFilter.AuthorityEntry> itrAuthority =
                            targetApp.filter.authoritiesIterator();
                if (itrAuthority != null) {
                    while (itrAuthority.hasNext()) {
                        authority = itrAuthority.next();
                        if (authority.match(intentData) >= 0) {
                            // getPort gives -1 when the authority has no port, which becomes a
                            // null port string.
                            final int port = authority.getPort();
                            filter.addDataAuthority(authority.getHost(),
                                    port >= 0 ? Integer.toString(port) : null);
                            break;
                        }
                    }
                }
                final Iterator<PatternMatcher> itrPath = targetApp.filter.pathsIterator();
                if (itrPath != null) {
                    final String path = intentData.getPath();
                    while (path != null && itrPath.hasNext()) {
                        final PatternMatcher pe = itrPath.next();
                        if (pe.match(path)) {
                            filter.addDataPath(pe.getPath(), pe.getType());
                            break;
                        }
                    }
                }
            }
        }

        // A malformed MIME type left the filter null, so no preference is written but the
        // selection is still forgotten.
        if (filter != null) {
            final ComponentName[] comp_names;
            final int pkg_num;
            int max_match = 0;

            // The highest match value among all candidates is passed. For example, if one
            // candidate matched by scheme and another by scheme plus host, the larger value is
            // used.
            pkg_num = mPreviousComponentName.size();
            for (int i = 0; i < pkg_num; i++) {
                final int match = mPreviousResolveInfo.get(i).match;
                if (match > max_match) {
                    max_match = match;
                }
            }

            final int userId = getUserId();
            final PackageManager pm = getPackageManager();
            comp_names = mPreviousComponentName.toArray(new ComponentName[pkg_num]);
            // All remembered candidates form the set, and the chosen one is picked by the index
            // found by package.
            pm.addPreferredActivity(filter, max_match, comp_names, comp_names[packageIndex]);

            // Apps that handle all web URIs become the default browser only when none is set; the
            // other branch sets link verification to always for the package.
            if (targetApp.handleAllWebDataURI) {
                if (TextUtils.isEmpty(pm.getDefaultBrowserPackageNameAsUser(userId))) {
                    // Also set the selected app as the default browser if none is set yet.
                    pm.setDefaultBrowserPackageNameAsUser(targetApp.activityInfo.packageName,
                                                          userId);
                }
            } else {
                pm.updateIntentVerificationStatusAsUser(
                        packageName, PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_ALWAYS,
                        userId);
            }
        }
        forgetPreviousSelection();
    }

    @Override
    public void setVerifiedLinks(String[] supportedLinks, boolean allowed) {
        PackageManager pManager = getPackageManager();
        if (pManager == null) {
            Log.d(TAG, "PackageManager is not ready yet.");
            return;
        }
        int userId = getUserId();
        int status = allowed ? PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_ALWAYS :
                PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_ALWAYS_ASK;
        for (String packageName : supportedLinks) {
            if ((pManager.getIntentVerificationStatusAsUser(packageName, userId) ==
                        PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_ALWAYS)
                    != allowed) {
                pManager.updateIntentVerificationStatusAsUser(packageName, status, userId);
                mPreviousVerificationStatus.put(packageName, status);
            }
        }
    }

    @Override
    public void sendBroadcast(
            String action, String pkg, String cls, String extrasInJsonObjectString) {
        if (!sBroadcastReceiversPackageAllowlist.contains(pkg)) {
            // Do not attempt to open any activity not in allowlist.
            Log.e(TAG, "Attempted to send broadcast through ArcBridgeService to non-allowlisted"
                    + " package. Please add the package to the allowlist: " + pkg);
            return;
        }

        Log.i(TAG, "Handling " + action + " from Chrome...");
        final Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(pkg, cls));
        // convertJsonToBundle throws IllegalArgumentException for malformed JSON and
        // UnsupportedOperationException for arrays, objects or other types, so such input aborts
        // the call.
        intent.putExtras(convertJsonToBundle(extrasInJsonObjectString));
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        if (!"org.chromium.arc.intent_helper".equals(pkg)) {
            return;
        }

        if ("org.chromium.arc.intent_helper.SET_FONT_SCALE".equals(action)) {
            // The value must lie in (0, 1.5]. setFontScale still forces 1.0, so an accepted 1.2
            // ends as a system font scale of 1.0.
            final float scale = (float) intent.getDoubleExtra(KEY_FONT_SCALE, -1.0);

            // Restrict allowed font scale to at most 1.5.
            if (scale <= 0.0f || scale > 1.5) {
                Log.e(TAG, "Ignoring invalid font scale: " + scale);
                return;
            }
            setFontScale(scale);
        } else if ("org.chromium.arc.intent_helper.SET_PAGE_ZOOM".equals(action)) {
            // Any positive value passes, but setPageZoom only logs values other than 1.0.
            final float zoomFactor = (float) intent.getDoubleExtra(KEY_ZOOM_FACTOR, -1.0);

            // Should allow any positive zoom factor.
            if (zoomFactor <= 0.0f) {
                Log.e(TAG, "Ignoring invalid zoom factor: " + zoomFactor);
                return;
            }
            setPageZoom(zoomFactor);
        } else if ("org.chromium.arc.intent_helper.SET_LOCALE".equals(action)) {
            final String locale = intent.getStringExtra("locale");
            if (locale == null || locale.isEmpty()) {
                Log.e(TAG, "SET_LOCALE is missing 'locale' field.");
                return;
            }
            final String preferredLanguages =
                    intent.getStringExtra("preferredLanguages");
            LocaleUtils.setLocale(this, locale, preferredLanguages);
        } else if ("org.chromium.arc.intent_helper.SET_REPORTING_CONSENT".equals(action)) {
            // Reading the raw extra separates a missing value from false, which getBooleanExtra
            // alone would not; the boolean branches below use the same check.
            final Object reportingConsent = intent.getExtras().get("reportingConsent");
            if (!(reportingConsent instanceof Boolean)) {
                Log.e(TAG, "SET_REPORTING_CONSENT is missing boolean extra 'reportingConsent'.");
                return;
            }
            final Intent consentIntent =
                    new Intent("org.chromium.arc.gms.action.UPDATE_REPORTING_CONSENT");
            consentIntent.setPackage("org.chromium.arc.gms");
            consentIntent.putExtra(
                    "consent",
                    intent.getBooleanExtra("reportingConsent", false));
            // The consent is handed to a service in the org.chromium.arc.gms package as a boolean
            // "consent" extra.
            startForegroundService(consentIntent);
        } else if ("org.chromium.arc.intent_helper.SET_TIME_ZONE".equals(action)) {
            final String olsonTimeZone = intent.getStringExtra("olsonTimeZone");
            if (olsonTimeZone == null || olsonTimeZone.isEmpty()) {
                Log.e(TAG, "SET_TIME_ZONE is missing 'olsonTimeZone' field.");
                return;
            }
            setTimeZone(olsonTimeZone);
        } else if ("org.chromium.arc.intent_helper.SET_AUTO_TIME_ZONE".equals(action)) {
            final Object autoTimeZoneValue = intent.getExtras().get("autoTimeZone");
            if (!(autoTimeZoneValue instanceof Boolean)) {
                Log.e(TAG, "SET_AUTO_TIME_ZONE is missing boolean extra 'autoTimeZone'.");
                return;
            }
            // setAutoTimeZone also switches automatic time on, whatever the value.
            setAutoTimeZone(intent.getBooleanExtra("autoTimeZone", false));
        } else if ("org.chromium.arc.intent_helper.SET_CONSUMER_AUTO_UPDATE".equals(action)) {
            final Object consumerAutoUpdate = intent.getExtras().get("enabled");
            if (!(consumerAutoUpdate instanceof Boolean)) {
                Log.e(TAG, "SET_CONSUMER_AUTO_UPDATE is missing boolean 'enabled'.");
                return;
            }
            PlayStoreSystemUpdateUtils.setSystemUpdate(this,
                    intent.getBooleanExtra("enabled", true));
        } else if ("org.chromium.arc.intent_helper.SET_USER_GEOLOCATION".equals(action)) {
            final Object userGeolocationValue = intent.getExtras().get("enabled");
            if (!(userGeolocationValue instanceof Boolean)) {
                Log.e(TAG, "SET_USER_GEO_LOCATION is missing boolean 'enabled'.");
                return;
            }
            // Only the enabled flag is checked for type; a missing "managed" reads as false.
            // persist is false here, so network_location_opt_in is left unchanged.
            boolean enabled = intent.getBooleanExtra("enabled", false);
            boolean managed = intent.getBooleanExtra("managed", /*default*/false);
            if (ArcPrivacyHubSettingsReceiver.isPrivacyHubChromeManaged()) {
                setLocationServiceEnabled(enabled, managed, /*persist*/false);
            }
        } else if ("org.chromium.arc.intent_helper.SET_USER_GEOLOCATION_ACCURACY_ENABLED".equals(
                                   action)) {
            handleGeoLocationAccuracy(intent);
        } else if ("org.chromium.arc.intent_helper.SET_USE_24_HOUR_CLOCK".equals(action)) {
            final Object use24HourClock = intent.getExtras().get("use24HourClock");
            if (!(use24HourClock instanceof Boolean)) {
                Log.e(TAG, "SET_USE_24_HOUR_CLOCK is missing boolean extra 'use24HourClock'.");
                return;
            }
            setUse24HourClock(intent.getBooleanExtra("use24HourClock", false));
        } else if ("org.chromium.arc.intent_helper.SET_PROXY".equals(action)) {
            // "direct" clears the proxy. "pac_script" and "auto_detect" both need pacUrl, and
            // "fixed_servers" needs host, port and an optional bypassList; any other mode is
            // logged and ignored.
            final String mode = intent.getStringExtra("mode");
            ProxyInfo proxyInfo;
            switch (mode == null ? "" : mode) {
                case "direct":
                    // Set null directly.
                    proxyInfo = null;
                    break;
                case "pac_script":
                case "auto_detect":
                    final String pacUrl = intent.getStringExtra("pacUrl");
                    if (pacUrl == null || pacUrl.isEmpty()) {
                        Log.e(TAG, "SET_PROXY is missing 'pacUrl' field for pac_script mode.");
                        return;
                    }
                    proxyInfo = new ProxyInfo(Uri.parse(pacUrl));
                    break;
                case "fixed_servers":
                    final String host = intent.getStringExtra("host");
                    if (host == null || host.isEmpty()) {
                        Log.e(TAG, "SET_PROXY is missing 'host' field for fixed_servers mode.");
                        return;
                    }
                    final int port = intent.getIntExtra("port", -1);
                    if (port == -1) {
                        Log.e(TAG, "SET_PROXY is missing 'port' field for fixed_servers mode.");
                        return;
                    }
                    final String exclusionList = intent.getStringExtra("bypassList");
                    proxyInfo = new ProxyInfo(host, port, exclusionList);
                    break;
                default:
                    Log.e(TAG, "SET_PROXY is missing or invalid 'mode' field (" + mode + ").");
                    return;
            }
            setProxySettings(proxyInfo);
        } else if ("org.chromium.arc.intent_helper.SET_BLUETOOTH_STATE".equals(action)) {
            final boolean enable = intent.getBooleanExtra("enable", false);
            // A missing "enable" extra reads as false and turns Bluetooth off.
            setBluetoothState(enable);
        } else if ("org.chromium.arc.intent_helper.SET_LOCATION_SERVICE_ENABLED".equals(action)) {
            final Object locationEnabled = intent.getExtras().get("enabled");
            if (!(locationEnabled instanceof Boolean)) {
                Log.e(TAG, "SET_LOCATION_SERVICE_ENABLED is missing boolean extra 'enabled'.");
                return;
            }
            final Object managed = intent.getExtras().get("managed");
            if (!(managed instanceof Boolean)) {
                Log.e(TAG, "SET_LOCATION_SERVICE_ENABLED is missing boolean extra 'managed'.");
                return;
            }
            boolean enabled = intent.getBooleanExtra("enabled", false);
            boolean isManaged = intent.getBooleanExtra("managed", /*default*/false);
            // Both extras must be real booleans here; persist is true, so the network location
            // opt-in is written as well.
            setLocationServiceEnabled(enabled, isManaged, /*persist*/ true);
        } else if ("org.chromium.arc.intent_helper.SET_SHOW_IME_WITH_HARD_KEYBOARD".equals(
                                   action)) {
            // Write the show IME with hard keyboard setting directly.
            final Object showVirtualKeyboardValue = intent.getExtras().get("enabled");
            if (!(showVirtualKeyboardValue instanceof Boolean)) {
                Log.e(TAG, "SET_SHOW_IME_WITH_HARD_KEYBOARD is missing boolean extra 'enabled'.");
                return;
            }
            boolean showVirtualKeyboard = intent.getBooleanExtra("enabled", false);
            // Stored as 1 or 0 in the secure settings table.
            Settings.Secure.putInt(getApplicationContext().getContentResolver(),
                                   Settings.Secure.SHOW_IME_WITH_HARD_KEYBOARD,
                                   showVirtualKeyboard ? 1 : 0);
        } else if ("org.chromium.arc.intent_helper.ACCESSIBILITY_LARGE_POINTER_ICON".equals(
                                   action)) {
            // Write the large pointer icon accessibility setting directly.
            final Object enableLargePointer = intent.getExtras().get("enabled");
            if (!(enableLargePointer instanceof Boolean)) {
                Log.e(TAG, "ACCESSIBILITY_LARGE_POINTER_ICON is missing boolean extra 'enabled'.");
                return;
            }
            final boolean largePointerIconEnabled = intent.getBooleanExtra("enabled", false);
            Settings.Secure.putInt(getApplicationContext().getContentResolver(),
                                   Settings.Secure.ACCESSIBILITY_LARGE_POINTER_ICON,
                                   largePointerIconEnabled ? 1 : 0);
        } else if ("org.chromium.arc.intent_helper.SET_IN_TOUCH_MODE".equals(action)) {
            final Object value = intent.getExtras().get("inTouchMode");
            if (!(value instanceof Boolean)) {
                Log.e(TAG, "SET_IN_TOUCH_MODE is missing boolean extra 'inTouchMode'.");
                return;
            }
            // Applied through the window manager binder by setInTouchMode.
            setInTouchMode(intent.getBooleanExtra("inTouchMode", false));
        } else if ("org.chromium.arc.intent_helper.USER_SESSION_ACTIVE".equals(action)) {
            // Forward this action to MultiDevice app to notify user session change.
            Intent multiDeviceIntent = new Intent(action);
            // Forwarded under the same action to that package, with stopped packages included so
            // the receiver can run even if its app was never started.
            multiDeviceIntent.setPackage("com.google.android.apps.multidevice.client");
            multiDeviceIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            sendBroadcast(multiDeviceIntent);
        } else if ("org.chromium.arc.intent_helper.ACTION_SEND_NEW_PICTURE".equals(action)) {
            // file_path is parsed as the data URI of the broadcast.
            sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE",
                            Uri.parse(intent.getStringExtra("file_path"))));
        } else if ("org.chromium.arc.intent_helper.ACTION_SEND_NEW_VIDEO".equals(action)) {
            sendBroadcast(new Intent("android.hardware.action.NEW_VIDEO",
                            Uri.parse(intent.getStringExtra("file_path"))));
        } else {
            Log.e(TAG, "Unknown action: " + action);
        }
    }

    @Override
    public void requestTextSelectionActions(String text, int scaleMultiplier,
            RequestTextSelectionActionsResponse callback) {
        final IconParameters iconParameters = getIconParametersFromChromeScale(scaleMultiplier);
        // The scale code maps to icon parameters for the action icons; the delegate answers the
        // callback.
        mChromeTextSelectionDelegate.generateActions(text, iconParameters, callback);
    }

    @Override
    public void handleCameraResult (int intentId, int actionId, byte[] data,
                                    HandleCameraResultResponse callback) {
        // Without a handler, no camera intent was ever handled, and the callback is not invoked.
        if (mCameraResultHandler == null) {
            Log.wtf(TAG, "There is no handler to handle the camera result.");
            return;
        }
        mCameraResultHandler.handleResult(this, intentId, actionId, data, callback);
    }

    @Override
    public void setCaptionStyle(CaptionStyle style) {
        // Locale, font scale and edge type are always written; the two colors only when present.
        ContentResolver resolver = getContentResolver();
        Settings.Secure.putString(resolver, Settings.Secure.ACCESSIBILITY_CAPTIONING_LOCALE,
                                  style.userLocale);
        Settings.Secure.putFloat(resolver, Settings.Secure.ACCESSIBILITY_CAPTIONING_FONT_SCALE,
                                 style.fontScale);
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_CAPTIONING_EDGE_TYPE,
                               style.textShadowType);
        if (null != style.backgroundColor) {
            Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_CAPTIONING_BACKGROUND_COLOR,
                                   argbToColor(style.backgroundColor));
        }
        if (null != style.textColor) {
            Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_CAPTIONING_FOREGROUND_COLOR,
                                   argbToColor(style.textColor));
        }

        // reset captioning preset to custom
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_CAPTIONING_PRESET, -1);
    }

    @Override
    public void enableAccessibilityFeatures(AccessibilityFeatures newFeatures) {
        // Disable built-in screen reader.
        AccessibilityServicesUtil.setEnabled(
                this, AccessibilityServicesUtil.TALK_BACK_SERVICE, false);

        // The helper service stays on while at least one of the six features is on;
        // setAccessibilityHelperEnabled skips writes that would not change its state.
        if (!newFeatures.spokenFeedbackEnabled
                && !newFeatures.focusHighlightEnabled
                && !newFeatures.screenMagnifierEnabled
                && !newFeatures.dockedMagnifierEnabled
                && !newFeatures.selectToSpeakEnabled
                && !newFeatures.switchAccessEnabled) {
            // Disable the ARC accessibility helper if none of the
            // accessibility settings are enabled.
            setAccessibilityHelperEnabled(false);
            return;
        }

        setAccessibilityHelperEnabled(true);
    }

    /**
     * Handles user location setting change from ChromeOS Setting, and propagates it to Android
     * corresponding settings.
     */
    private void handleGeoLocationAccuracy(Intent intent) {
        // Does nothing unless the privacy hub is Chrome-managed. The flag becomes the string "1"
        // or "0" in the network_location_opt_in partner setting.
        if (!ArcPrivacyHubSettingsReceiver.isPrivacyHubChromeManaged()) {
            return;
        }
        final Object value = intent.getExtras().get("enabled");
        if (!(value instanceof Boolean)) {
            Log.wtf(TAG, "SET_USER_GEO_LOCATION_ACCURACY_ENABLED is missing boolean 'enabled'.");
            return;
        }
        boolean enabled = intent.getBooleanExtra("enabled", false);
        String accuracy = enabled ? "1" : "0";
        GoogleSettingsContract.Partner.putString(getContentResolver(),
                "network_location_opt_in", accuracy);
    }

    /**
     * Copies a flat JSON object into a Bundle. For example
     * {"enabled":true,"scale":1.5,"locale":"en"} gives a boolean, a double and a string. Values of
     * any other type, including JSON null, nested objects and arrays, throw
     * UnsupportedOperationException.
     */
    private Bundle convertJsonToBundle(String json) {
        Bundle res = new Bundle();
        try {
            JSONObject obj = new JSONObject(json);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                final Object value = obj.get(key);

                if (value instanceof Boolean) {
                    res.putBoolean(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    res.putInt(key, (Integer) value);
                } else if (value instanceof Double) {
                    res.putDouble(key, (Double) value);
                } else if (value instanceof String) {
                    res.putString(key, value.toString());
                } else {
                    throw new UnsupportedOperationException("Arrays and maps are not yet supported "
                            + "in converting JSON to Bundle.");
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(
                    "JSON parsing error when converting JSON extras to Bundle", e);
        }
        return res;
    }

    /**
     * Always targets a font scale of 1.0 whatever scale is passed, and only logs other values. It
     * returns early when the stored scale is within 0.0001 of 1.0; when the setting is missing, it
     * still writes 1.0.
     */
    private void setFontScale(float scale) {
        if (scale != 1.0) {
            Log.e(TAG, "Unexpected request from Chrome fontScale != 1.0");
        }
        // Check the current font scale setting.
        try {
            float currentFontScale = Settings.System.getFloat(getContentResolver(),
                    Settings.System.FONT_SCALE);
            if (Math.abs(1.0 - currentFontScale) < 0.0001) {
                return;
            }
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "Could not find setting " + Settings.System.FONT_SCALE + ".", e);
        }

        try {
            final IActivityManager am = ActivityManager.getService();
            final Configuration configuration = am.getConfiguration();
            configuration.fontScale = 1.0f;
            // Updating the persistent configuration makes the 1.0 scale apply to the whole system
            // and survive restarts.
            am.updatePersistentConfiguration(configuration);
        } catch (RemoteException e) {
            // rethrowFromSystemServer turns the remote failure into a runtime exception.
            e.rethrowFromSystemServer();
        }
    }

    private void setPageZoom(float zoomFactor) {
        // Values other than 1.0 are logged, and nothing is applied.
        if (zoomFactor != 1.0) {
            Log.e(TAG, "Unexpected request from Chrome zoonFactor != 1.0");
        }
        // Page zoom is not applied on the Android side.
    }

    private void setAccessibilityHelperEnabled(boolean enable) {
        // Caches the last state so repeated enable or disable requests do not rewrite the
        // accessibility service settings.
        if (mAccessibilityHelperServiceEnabled == enable) return;

        AccessibilityServicesUtil.setEnabled(
                this, AccessibilityServicesUtil.ARC_ACCESSIBILITY_HELPER_SERVICE, enable);
        mAccessibilityHelperServiceEnabled = enable;
    }

    private void setTimeZone(String olsonTimeZone) {
        final AlarmManager alarmManager =
                (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Takes an IANA time zone id such as the "olsonTimeZone" extra from sendBroadcast.
        alarmManager.setTimeZone(olsonTimeZone);
    }

    private void setAutoTimeZone(boolean enabled) {
        // Automatic time zone follows the flag, while automatic time is always set to 1.
        Settings.Global.putInt(
                getContentResolver(), Settings.Global.AUTO_TIME_ZONE, enabled ? 1 : 0);
        Settings.Global.putInt(getContentResolver(), Settings.Global.AUTO_TIME, 1);
    }

    private void setUse24HourClock(boolean enable) {
        // Stored as the string "24" or "12".
        Settings.System.putString(
                getContentResolver(), Settings.System.TIME_12_24, enable ? "24" : "12");
    }

    private void setProxySettings(ProxyInfo proxyInfo) {
        // A null ProxyInfo clears the global proxy; onCreate and the "direct" mode rely on this.
        mConnectivityManager.setGlobalProxy(proxyInfo);
    }

    private void setBluetoothState(boolean enable) {
        // There is no adapter on devices without Bluetooth, in which case the request is only
        // logged.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Bluetooth adapter is null");
            return;
        }
        if (enable) {
            bluetoothAdapter.enable();
        } else {
            bluetoothAdapter.disable();
        }
    }

    private void setLocationServiceEnabled(boolean enabled, boolean managed, boolean persist) {
        // persist decides whether the network location opt-in is also written; the location
        // enabled state and the managed flag are always written.
        ContentResolver resolver = getContentResolver();
        String value = enabled ? "1" : "0";
        if (persist)
            // Also update the network location opt-in when requested.
            GoogleSettingsContract.Partner.putString(
                    resolver, "network_location_opt_in", value);

        LocationManager locationManager =
                (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        locationManager.setLocationEnabledForUser(enabled, getUser());
        Settings.Secure.putInt(resolver, "location_service_managed", managed ? 1 : 0);
    }

    private void setInTouchMode(boolean enabled) {
        // Uses the window manager binder directly; a missing service or a remote failure is only
        // logged.
        IWindowManager wm = IWindowManager.Stub.asInterface(
                ServiceManager.getService(Context.WINDOW_SERVICE));
        if (wm == null) {
            Log.e(TAG, "WindowManager service is null");
            return;
        }
        try {
            wm.setInTouchModeOnAllDisplays(enabled);
        } catch (RemoteException e) {
            Log.e(TAG, "Error setting touch mode.", e);
        }
    }

    /**
     * Writes only while developer options are off, so it can turn them on for a developer image
     * but never turns them off.
     */
    private void enableDevelopmentSettingsIfInDevMode(boolean dev_mode) {
        ContentResolver resolver = getContentResolver();

        // Only write the "Developer options" setting when it is currently disabled.
        if (Settings.Global.getInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, /*default*/0) == 0) {
            Settings.Global.putInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, dev_mode ? 1 : 0);
        }
    }

    /**
     * Keys each handler by "package/activity/actionType", for example
     * "com.example/com.example.Share/1". The LinkedHashMap keeps query order, and queryHandlerList
     * intersects these keys.
     */
    private LinkedHashMap<String, IntentHandlerInfo> convertToIntentHandlerMap(
            PackageManager pm, List<ResolveInfo> handlers, String actionString) {
        final LinkedHashMap<String, IntentHandlerInfo> infoMap =
                new LinkedHashMap<String, IntentHandlerInfo>();
        final List<IntentHandlerInfo> infoList =
                convertToIntentHandlerList(pm, handlers, null, actionString, null, null, null);
        for (IntentHandlerInfo info : infoList) {
            infoMap.put(
                    String.format("%s/%s/%d", info.packageName, info.activityName, info.actionType),
                    info);
        }
        return infoMap;
    }

    /**
     * An overload comparing only package and activity class names, not Object.equals.
     */
    private boolean equals(ResolveInfo lhs, ResolveInfo rhs) {
        final ActivityInfo lhsActivityInfo = lhs.activityInfo;
        final ActivityInfo rhsActivityInfo = rhs.activityInfo;
        return lhsActivityInfo.packageName.equals(rhsActivityInfo.packageName)
                && lhsActivityInfo.name.equals(rhsActivityInfo.name);
    }

    /**
     * VIEW maps to 0, SEND to 1 and SEND_MULTIPLE to 2; any other action is logged and treated as
     * 0.
     */
    private static int getActionTypeForActionString(String actionString) {
        switch (actionString) {
            case Intent.ACTION_VIEW:
                return 0;
            case Intent.ACTION_SEND:
                return 1;
            case Intent.ACTION_SEND_MULTIPLE:
                return 2;
        }
        Log.e(TAG, "No ActionType for action " + actionString);
        return 0;
    }

    private IntentHandlerInfo buildIntentHandlerInfo(PackageManager pm, boolean isPreferredApp,
            ResolveInfo info, String actionString, String originalUrl) {
        final IntentHandlerInfo intentHandlerInfo = new IntentHandlerInfo();
        // The label is loaded through the PackageManager, so it reflects the app's current
        // resources.
        intentHandlerInfo.name = info.loadLabel(pm).toString();
        intentHandlerInfo.packageName = info.activityInfo.packageName;
        intentHandlerInfo.activityName = info.activityInfo.name;
        intentHandlerInfo.action = actionString;
        intentHandlerInfo.actionType = getActionTypeForActionString(actionString);
        intentHandlerInfo.isPreferred = isPreferredApp;
        intentHandlerInfo.fallbackUrl = originalUrl;
        return intentHandlerInfo;
    }

    /**
     * A no-op when either list is null, that is when the query is not remembered; otherwise it
     * appends to both lists so their indices stay aligned.
     */
    private void cacheAppCandidate(ArrayList<ComponentName> previousComponentName,
            ArrayList<ResolveInfo> previousResolveInfo,
            ResolveInfo info) {
        if (previousComponentName == null || previousResolveInfo == null) return;
        previousComponentName.add(new ComponentName(info.activityInfo.packageName,
                info.activityInfo.name));
        previousResolveInfo.add(info);
    }

    /**
     * The first pass puts the preferred app at the top, and the second adds the rest, skipping
     * WebAPKs and denied packages. For VIEW, later activities from an already-listed package are
     * dropped. For example candidates A1, B1 and A2 with preferred B1 give B1 then A1 for VIEW,
     * but B1, A1 and A2 for SEND.
     */
    private List<IntentHandlerInfo> convertToIntentHandlerList(
            PackageManager pm, List<ResolveInfo> handlers, ResolveInfo preferredApp,
            String actionString, ArrayList<ResolveInfo> previousResolveInfo,
            ArrayList<ComponentName> previousComponentName, String originalUrl) {
        //  This is to keep track of the app we already added to |infolist|, to avoid duplicates.
        final HashSet<String> seenPkgs = new HashSet<String>();
        List<IntentHandlerInfo> infolist = new ArrayList<IntentHandlerInfo>();

        // Prioritize to list "preferredApp" on top of the candidate list, if specified.
        for (ResolveInfo info : handlers) {
            // WebAPK should blend with Chromium.
            if (WebAppHelper.isValidWebAppApk(this, info.activityInfo.packageName)) continue;
            // Skip packages on the deny list.
            if (sSystemPackageDenyList.contains(info.activityInfo.packageName)) continue;
            if (preferredApp != null && equals(preferredApp, info)) {
                infolist.add(buildIntentHandlerInfo(pm, true, info, actionString, originalUrl));
                cacheAppCandidate(previousComponentName, previousResolveInfo, info);
                // Only VIEW deduplicates by package, so the preferred package is recorded as seen
                // just for that action.
                if (actionString.equals(Intent.ACTION_VIEW)) {
                    seenPkgs.add(info.activityInfo.packageName);
                }
                break;
            }
        }
        for (ResolveInfo info : handlers) {
            // WebAPK should blend with Chromium.
            if (WebAppHelper.isValidWebAppApk(this, info.activityInfo.packageName)) continue;
            if (sSystemPackageDenyList.contains(info.activityInfo.packageName)) continue;
            // Skip the one already registered in the list.
            if (preferredApp != null && equals(preferredApp, info)) continue;
            // Ensure that we don't add duplicates when ACTION_VIEW intent is specified.
            if (actionString.equals(Intent.ACTION_VIEW)
                    && !seenPkgs.add(info.activityInfo.packageName)) continue;
            cacheAppCandidate(previousComponentName, previousResolveInfo, info);
            infolist.add(buildIntentHandlerInfo(pm, false /* isPreferredApp */, info, actionString,
                    originalUrl));
        }
        return infolist;
    }

    /**
     * SEND_MULTIPLE builds one intent carrying every URI and a common MIME type, while SEND and
     * VIEW build one intent per item. Any other action logs and returns null.
     */
    private Intent[] constructIntents(UrlWithMimeType[] items, String actionString) {
        Intent intent[] = null;
        switch (actionString) {
            case Intent.ACTION_SEND_MULTIPLE:
                intent = new Intent[1];
                intent[0] = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent[0].putParcelableArrayListExtra(Intent.EXTRA_STREAM, calculateUriList(items));
                intent[0].setType(calculateCommonMimeType(items));
                break;
            case Intent.ACTION_SEND:
                intent = new Intent[items.length];
                for (int i = 0; i < items.length; i++) {
                    intent[i] = new Intent(Intent.ACTION_SEND);
                    intent[i].setType(items[i].mimeType);
                    intent[i].putExtra(
                            Intent.EXTRA_STREAM, parseUriAndConvertToContentUriIfNeeded(items[i].url));
                }
                break;
            case Intent.ACTION_VIEW:
                intent = new Intent[items.length];
                for (int i = 0; i < items.length; i++) {
                    intent[i] = new Intent(Intent.ACTION_VIEW);
                    intent[i].setDataAndType(
                            parseUriAndConvertToContentUriIfNeeded(items[i].url), items[i].mimeType);
                }
                break;
            default:
                Log.e(TAG, "Unknown action " + actionString);
        }
        return intent;
    }

    /**
     * Keeps only handlers that appear for every constructed intent. For example handlers {X, Y}
     * for item 1 and {Y, Z} for item 2 leave {Y}, in the first item's order. An item whose
     * conversion throws is logged and left out of the intersection.
     */
    private List<IntentHandlerInfo> queryHandlerList(
            PackageManager pm, UrlWithMimeType[] items, String actionString) {
        Intent[] intent = constructIntents(items, actionString);
        LinkedHashMap<String, IntentHandlerInfo> infoMap = null;
        if (intent != null) {
            for (Intent element : intent) {
                List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(element,
                        PackageManager.MATCH_DEFAULT_ONLY);
                try {
                    LinkedHashMap<String, IntentHandlerInfo> infoMapTemp =
                            convertToIntentHandlerMap(pm, resolveInfoList, actionString);
                    if (infoMap == null) {
                        infoMap = infoMapTemp;
                    } else {
                        // retainAll on the key set view also removes the matching map entries.
                        infoMap.keySet().retainAll(infoMapTemp.keySet());
                    }
                } catch (RuntimeException e) {
                    Log.w(TAG, "Failed to get URL handler list", e);
                }
            }
        }
        return infoMap == null ? new ArrayList<IntentHandlerInfo>()
                               : new ArrayList<IntentHandlerInfo>(infoMap.values());
    }

    private ArrayList<Uri> calculateUriList(UrlWithMimeType[] items) {
        // Each URL goes through the file-to-content conversion, so SEND_MULTIPLE receivers get
        // shareable URIs.
        ArrayList<Uri> uriList = new ArrayList<Uri>();
        for (UrlWithMimeType item : items) {
            uriList.add(parseUriAndConvertToContentUriIfNeeded(item.url));
        }
        return uriList;
    }

    private static String calculateCommonMimeType(UrlWithMimeType[] items) {
        if (items.length == 0) return "*/*";

        String[] splitMimeType = items[0].mimeType.split("/");
        if (splitMimeType.length != 2) return "*/*";

        for (int i = 1; i < items.length; i++) {
            String[] splitTest = items[i].mimeType.split("/");
            if (splitTest.length != 2) return "*/*";

            if (!splitMimeType[0].equals(splitTest[0])) return "*/*";
            if (!splitMimeType[1].equals(splitTest[1])) splitMimeType[1] = "*";
        }
        return splitMimeType[0] + "/" + splitMimeType[1];
    }

    private Bitmap loadImageBitmap(Uri imgUri) {
        // Returns null for a null URI or a load failure, and callers treat null as nothing to do.
        if (imgUri == null) {
            Log.e(TAG, "No image specified.");
            return null;
        }
        try {
            return MediaStore.Images.Media.getBitmap(getContentResolver(), imgUri);
        } catch (IOException e) {
            Log.e(TAG, "Failed to load an image: " + imgUri.toString(), e);
            return null;
        }
    }

    /**
     * Handles redirection of a URL that could be handled by Android.
     */
    private void handleRedirectedUrl(Intent intent, String redirectedUrl) {
        // See whether we have an app that can handle the redirection URI in ARC.
        try {
            final Intent redirectedIntent = createIntentFromUrl(redirectedUrl, null);
            IntentHandlerInfo[] handlers = getHandlersForIntent(redirectedIntent, false);
            if (handlers.length > 0) {
                redirectedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                redirectedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The redirected intent is made explicit with the first handler's action and
                // class, so no chooser is shown.
                redirectedIntent.setAction(handlers[0].action);
                redirectedIntent.setClassName(handlers[0].packageName, handlers[0].activityName);
                startActivity(redirectedIntent);
                return;
            }

            Log.i(TAG, "We don't have an installed app for the given URI: " + redirectedUrl);
            // If the url is valid for fallbacking, use it as an intent browser_fallback_url.
            final String fallbackUrl = safeGetStringExtra(redirectedIntent, "browser_fallback_url");
            if (isValidForIntentFallbackNavigation(fallbackUrl)) {
                // Overwriting the original intent's data makes the conversion below produce the
                // fallback URL instead of the original one.
                intent.setData(Uri.parse(fallbackUrl));
            }
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Failed to start the activity.", e);
        }

        final String urlToOpen = IntentToUrlConverter.convertToUrlString(intent);

        if (urlToOpen == null) return;

        synchronized (this) {
            openUrlLocked(urlToOpen);
        }
    }

    void onHttpResponse(Intent intent, String redirectedUrl, boolean isRedirection) {
        if (isRedirection &&
                TO_BE_HANDLED_BY_ANDROID_LIST.contains(Uri.parse(redirectedUrl).getScheme())) {
            handleRedirectedUrl(intent, redirectedUrl);
        } else {
            final String urlToOpen = IntentToUrlConverter.convertToUrlString(intent);
            if (mIntentHelperHost == null || (urlToOpen == null)) return;
            synchronized (this) {
                openUrlLocked(urlToOpen);
            }
        }
    }

    public static boolean isCustomTabEnabled() {
        // Enabled only when the boot property is exactly "1"; any other value, including an empty
        // one, disables custom tabs.
        return "1".equals(SystemProperties.get("ro.boot.arc_custom_tabs"));
    }

    /**
     * Blocks the calling thread in future.get until the host answers. Returns null when no host
     * is connected, or when the wait is interrupted or ends with an execution failure, including
     * the case where cancellation through mCancellationRelay ends it that way.
     */
    public CustomTabSession openCustomTab(final String url, final int taskId) {
        final FutureCallback<CustomTabSession> future;
        final IntentHelperHost intentHelperHost;
        synchronized (this) {
            intentHelperHost = mIntentHelperHost;
            if (intentHelperHost == null) {
                Log.e(TAG, "IntentHelperHost is null.");
                return null;
            }
            future = new FutureCallback<CustomTabSession>(mCancellationRelay);
        }

        intentHelperHost.onOpenCustomTab(url, taskId, response -> future.set(response));
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, "Interrupted", e);
            return null;
        }
    }

    /**
     * Reads the WebAPK's start URL from its metadata and sends it to the host with a LaunchIntent
     * whose data is urlToOpen. A missing package, missing metadata or a missing start URL ends the
     * call silently.
     */
    private void openWebAppFromWebApk(String urlToOpen, Intent intent) {
        // Get the WebAPK's start URL from its metadata.
        final String webapkPackageName =
                intent.getStringExtra("org.chromium.chrome.browser.webapk_package_name");
        final PackageManager pm = getPackageManager();
        final ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(webapkPackageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Tried to launch WebAPK which does not exist", e);
            return;
        }

        final Bundle metaData = ai.metaData;
        if (metaData == null) {
            return;
        }

        final String webApkStartUrl =
                metaData.getString("org.chromium.webapk.shell_apk.startUrl");
        if (webApkStartUrl == null) {
            return;
        }

        final Url url = new Url();
        url.url = webApkStartUrl;

        final LaunchIntent launchIntent = new LaunchIntent();
        launchIntent.data = new Url();
        launchIntent.data.url = urlToOpen;

        final String shareTargetActivityClassName = intent.getStringExtra(
                "org.chromium.webapk.selected_share_target_activity_class_name");
        // Without a selected share target class the launch is a plain VIEW; with one it becomes a
        // share that carries subject and text.
        if (shareTargetActivityClassName == null) {
            // This is a normal intent.
            launchIntent.action = Intent.ACTION_VIEW;
        } else {
            // This is a share intent.
            launchIntent.extraSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            launchIntent.extraText = intent.getStringExtra(Intent.EXTRA_TEXT);
            // We now calculate the value of launchIntent.action.

            final ArrayList<Uri> shareUris;
            // EXTRA_STREAM may hold a list or a single Uri; both shapes end up as one list.
            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                final ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uris != null) {
                    shareUris = uris;
                } else {
                    shareUris = new ArrayList<Uri>();
                    // Also handle the case where only one Uri was passed with EXTRA_STREAM.
                    final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (uri != null) {
                        shareUris.add(uri);
                    }
                }
            } else {
                shareUris = null;
            }

            // More than one URI gives SEND_MULTIPLE, and one URI or none gives SEND. For example
            // two shared images give SEND_MULTIPLE.
            if (shareUris != null && shareUris.size() > 1) {
                launchIntent.action = Intent.ACTION_SEND_MULTIPLE;
            } else {
                launchIntent.action = Intent.ACTION_SEND;
            }

            if (shareUris != null && shareUris.size() != 0) {
                // File metadata is fetched on mExecutorService. The callback takes the lock,
                // grants the documents UI read access to each content URI and only then opens the
                // app, so the host never gets files it cannot read.
                final FileMetadataFetcher fetcher = new FileMetadataFetcher(
                        shareUris, getContentResolver(), fileInfos -> {
                            synchronized (this) {
                                for (LaunchFileInfo fileInfo : fileInfos) {
                                    maybeGrantPermissionToArcFileSystemServiceLocked(
                                            fileInfo.contentUri.url);
                                }
                                launchIntent.files = fileInfos.toArray(new LaunchFileInfo[0]);
                                openAppWithIntentLocked(url, launchIntent);
                            }
                        });
                mExecutorService.execute(fetcher);
                return;
            }
        }

        synchronized (this) {
            // A share with no URIs, or a plain view, opens immediately without any file list.
            openAppWithIntentLocked(url, launchIntent);
        }
    }

    @GuardedBy("this")
    private void openUrlLocked(String url) {
        if (mIntentHelperHost == null) return;

        // A content URL is granted to the documents UI before the host opens it.
        maybeGrantPermissionToArcFileSystemServiceLocked(url);
        mIntentHelperHost.onOpenUrl(url);
    }

    @GuardedBy("this")
    private void openWebAppLocked(String url) {
        if (mIntentHelperHost == null) return;
        mIntentHelperHost.onOpenWebApp(url);
    }

    @GuardedBy("this")
    private void openAppWithIntentLocked(Url startUrl, LaunchIntent launchIntent) {
        if (mIntentHelperHost == null) return;
        mIntentHelperHost.onOpenAppWithIntent(startUrl, launchIntent);
    }

    @GuardedBy("this")
    private void maybeGrantPermissionToArcFileSystemServiceLocked(String url) {
        Uri uri = Uri.parse(url);
        // Only content URIs get the read grant; other schemes pass through unchanged.
        if (uri.getScheme().equals("content")) {
            grantUriPermission("com.android.documentsui", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    @GuardedBy("this")
    private void openChromePageLocked(int page) {
        if (mIntentHelperHost == null) return;
        mIntentHelperHost.onOpenChromePage(page);
    }

    /**
     * Hashes the data URL or else the clip data URI, and uses a fixed value when both are missing,
     * so all intents without either share one hash. Distinct strings can also share a hash.
     */
    private int getUrlHashFromIntent(IntentInfo intentInfo) {
        // Use the data URL; if there is none, fall back to the clip data URI.
        if (intentInfo.data != null) {
            return intentInfo.data.hashCode();
        }
        if (intentInfo.clipDataUri != null) {
            return intentInfo.clipDataUri.hashCode();
        }
        return 1958059294;
    }

    /**
     * True only when this and the last call were both UI-bypassed, target the same package and
     * activity, use the org.chromium.arc.intent.action.VIEW action and have equal URL hashes. A
     * missing activity name or no recorded call always gives false.
     */
    private boolean isArcSpamming(ActivityName activity, IntentInfo intentInfo) {
        if (!intentInfo.uiBypassed) {
            return false;
        }
        if (activity == null) {
            return false;
        }

        if (activity.activityName == null || mLastHandledActivity == null) {
            return false;
        }

        final int urlHash = getUrlHashFromIntent(intentInfo);

        return (intentInfo.uiBypassed == mUiBypassedOnLastHandleIntentCall &&
                activity.packageName.equals(mLastHandledActivity.packageName) &&
                activity.activityName.equals(mLastHandledActivity.activityName) &&
                intentInfo.action.equals("org.chromium.arc.intent.action.VIEW") &&
                urlHash == mLastHandledUrlHash);
    }

    /**
     * Requires a scheme, an authority and http or https. For example a filter with scheme https
     * and host example.com qualifies, while one with only scheme https does not.
     */
    private boolean isSupportedLinkFilter(IntentFilter intentFilter) {
        return intentFilter.countDataSchemes() != 0
                && intentFilter.countDataAuthorities() != 0
                && (intentFilter.hasDataScheme("http")
                        || intentFilter.hasDataScheme("https"));
    }

    /**
     * Reports only packages whose verification status differs from the one last recorded. ALWAYS
     * packages go to the supported map and all others to the unsupported map, sent with reason 2.
     * On the first call every non-WebAPK package not yet recorded is reported.
     */
    public void requestDomainVerificationStatusUpdate() {
        final PackageManager pManager = getPackageManager();
        final int userId = getUserId();
        final List<PackageInfo> packagesList = pManager.getInstalledPackages(0);
        Map<String, List<IntentFilterUtils.IntentFilterInfo>> supportedFilters = new
                HashMap<String, List<IntentFilterUtils.IntentFilterInfo>>();
        Map<String, List<IntentFilterUtils.IntentFilterInfo>> unsupportedFilters = new
                HashMap<String, List<IntentFilterUtils.IntentFilterInfo>>();

        for (PackageInfo packageInfo : packagesList) {
            String packageName = packageInfo.packageName;
            // Skip any WebAPK.
            if (WebApkValidator.isValidWebApk(this, packageName)) continue;

            int verificationStatus = pManager.getIntentVerificationStatusAsUser(packageName,
                    userId);

            // Skip packages whose status has not changed.
            if (mPreviousVerificationStatus.get(packageName) != null &&
                    mPreviousVerificationStatus.get(packageName) == verificationStatus) {
                continue;
            }

            // The status is recorded even when the package has no filters and is left out of both
            // maps, so it is not reported again until it changes.
            mPreviousVerificationStatus.put(packageName, verificationStatus);

            if (verificationStatus
                    == PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_ALWAYS) {
                createSupportedLinkFilterList(packageName, supportedFilters);
            } else {
                createSupportedLinkFilterList(packageName, unsupportedFilters);
            }
        }

        onSupportedLinksChanged(supportedFilters, unsupportedFilters, 2);
    }

    /**
     * Initial full push after init: every non-WebAPK package with ALWAYS status is recorded and
     * sent as supported with reason 1; nothing is sent as unsupported.
     */
    private void updateVerifiedLinks() {
        final PackageManager pManager = getPackageManager();
        final int userId = getUserId();
        final List<PackageInfo> packagesList = pManager.getInstalledPackages(0);
        Map<String, List<IntentFilterUtils.IntentFilterInfo>> packageMap
                = new HashMap<String, List<IntentFilterUtils.IntentFilterInfo>>();

        for (PackageInfo packageInfo : packagesList) {
            String packageName = packageInfo.packageName;

            if (pManager.getIntentVerificationStatusAsUser(packageName, userId) ==
                    PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_ALWAYS &&
                    !WebApkValidator.isValidWebApk(this, packageName)) {
                mPreviousVerificationStatus.put(packageName,
                        PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_ALWAYS);
                createSupportedLinkFilterList(packageName, packageMap);
            }
        }

        onSupportedLinksChanged(packageMap, new HashMap<>(), 1);
    }

    // Updating verified links for the specified package, but if the PackageManager hasn't
    // completed the domain verification, then it sets up a listener to wait for the completion and
    // send a signal once it succeeds.
    private void updateVerifiedLinkForPackage(String packageName) {
        // ALWAYS sends the package's filters at once, and UNDEFINED defers to the verification
        // getter; any other status leaves the host and mPreviousVerificationStatus untouched.
        Log.i(TAG, "Updating verified links for: " + packageName);

        if (WebApkValidator.isValidWebApk(this, packageName)) return;

        int userId = getUserId();
        int status = getPackageManager().getIntentVerificationStatusAsUser(packageName, userId);

        if (status == PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_ALWAYS) {
            sendAlwaysOpenList(packageName);
        } else if (status == PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_UNDEFINED) {
            Log.i(TAG, "Couldn't immediately resolve domain verification for pkg: " + packageName
                  + " deferring.");
            waitToGetPendingStatus(packageName);
        }
    }

    /**
     * Sends a single package as supported with reason 1 and records ALWAYS for it, so a later
     * status diff does not repeat it.
     */
    protected void sendAlwaysOpenList(String packageName) {
        Map<String, List<IntentFilterUtils.IntentFilterInfo>> infoList
                = new HashMap<String, List<IntentFilterUtils.IntentFilterInfo>>();
        createSupportedLinkFilterList(packageName, infoList);
        mPreviousVerificationStatus.put(packageName,
                PackageManager.INTENT_FILTER_DOMAIN_VERIFICATION_STATUS_ALWAYS);
        onSupportedLinksChanged(infoList, new HashMap<>(), 1);
    }

    /**
     * Queues the package only when one of its http or https filters with an authority asks for
     * auto-verification or is already verified. It is reached only through the version 47 branch,
     * which is the only case in which the getter exists.
     */
    private void waitToGetPendingStatus(String packageName) {
        List<IntentFilter> filtersList = getPackageManager().getAllIntentFilters(packageName);

        for (IntentFilter intentFilter : filtersList) {
            if (isSupportedLinkFilter(intentFilter) &&
                    (intentFilter.getAutoVerify() || intentFilter.isVerified())) {
                mIntentFilterVerificationStatusGetter.addPackageName(packageName);
                break;
            }
        }
    }

    private void createSupportedLinkFilterList(
            String packageName,
            Map<String, List<IntentFilterUtils.IntentFilterInfo>> appLinkPackagesMap) {
        // Uses IntentFilterUtils.getPackageFilterInfo output as is, so the entry holds the same
        // filters that updateIntentFilters sends for the package.
        final List<IntentFilterUtils.IntentFilterInfo> appLinksFilterList =
                IntentFilterUtils.getPackageFilterInfo(this, packageName, getPackageManager());

        // Only add to the map if there are IntentFilters for that package.
        if (appLinksFilterList.size() > 0) {
            appLinkPackagesMap.put(packageName, appLinksFilterList);
        }
    }

    /**
     * Keeps only the package names, one SupportedLinksPackage per map key, in HashMap iteration
     * order.
     */
    private SupportedLinksPackage[] mapIntentFiltersToSupportedLinks(
            Map<String, List<IntentFilterUtils.IntentFilterInfo>> supportedLinksFilters) {
        final ArrayList<SupportedLinksPackage> supportedLinksMojoPackages =
                new ArrayList<SupportedLinksPackage>();

        for (String packageName : supportedLinksFilters.keySet()) {
            SupportedLinksPackage supportedLinksPackage = new SupportedLinksPackage();
            supportedLinksPackage.packageName = packageName;
            supportedLinksMojoPackages.add(supportedLinksPackage);
        }

        return supportedLinksMojoPackages.toArray(new SupportedLinksPackage[0]);
    }

    // Helper class used to ensure that any resources owned by ArcIntentHelperService are released.
    private static class ServiceScope implements AutoCloseable {
        private final ArrayList<AutoCloseable> mCloseables = new ArrayList<>();

        public void addCloseable(AutoCloseable closeable) {
            mCloseables.add(closeable);
        }

        @Override
        public void close() {
            for (AutoCloseable closeable : mCloseables) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    Log.d(TAG, "Unregistering observer failed", e);
                }
            }
        }
    }

    /**
     * Mojo color channels arrive as signed bytes and are read as unsigned 0 to 255 values. For
     * example an alpha byte of -1 becomes 255, so (-1, 0, 0, 0) gives opaque black.
     */
    private static int argbToColor(CaptionColor captionColor) {
        int a = Byte.toUnsignedInt(captionColor.alpha);
        int r = Byte.toUnsignedInt(captionColor.red);
        int g = Byte.toUnsignedInt(captionColor.green);
        int b = Byte.toUnsignedInt(captionColor.blue);

        return Color.argb(a, r, g, b);
    }
}
