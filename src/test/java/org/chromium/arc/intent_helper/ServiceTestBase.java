/*
 * Shared fixture for the service tests. Before each test it hands ArcIntentHelperService an
 * ArcBridgeSupport wired to a fresh HostDouble, then builds the service through Robolectric's
 * service controller. Subclasses override beforeCreate to set Android or host state that must be
 * in place during creation. Static helpers install apps with filters into Robolectric's package
 * manager, register recording binder services and build browsable VIEW filters. idle runs
 * main-looper work posted by the service or by broadcasts.
 */
package org.chromium.arc.intent_helper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Creates ArcIntentHelperService as Android does, with the bridge handing HostDouble the
 * instances; the host inits them at version 50.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    /**
     * JUnit creates a new test instance per test, so each test gets a new double and recorded
     * calls never carry over.
     */
    final HostDouble host = new HostDouble();
    Application app;
    ServiceController<ArcIntentHelperService> controller;
    ArcIntentHelperService service;

    @Before
    public void createService() {
        app = RuntimeEnvironment.getApplication();
        // The hook runs before the bridge and the service exist, so overrides can change state
        // that is read during creation.
        beforeCreate();
        // Installed before create, so it is in place for the whole life of the service under test.
        ArcIntentHelperService.setArcBridgeSupportForTest(new ArcBridgeSupport(host.bridge()));
        controller = Robolectric.buildService(ArcIntentHelperService.class);
        service = controller.create().get();
        // Runs work that create posted to the main looper, so each test begins after it has
        // finished.
        idle();
    }

    /** Android state a test needs before the service starts. */
    void beforeCreate() {}

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void start(Intent intent) {
        // Every call passes flags 0 and start id 1; idle then lets posted work finish before the
        // asserts.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    static ShadowPackageManager packages() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /** Installs an app with one activity that declares the filters. */
    static ComponentName installApp(
            String packageName, String activity, Bundle metaData, IntentFilter... filters) {
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = packageName;
        // metaData may be null; it is stored as given, for apps such as a WebAPK share target that
        // need metadata.
        info.applicationInfo.metaData = metaData;
        packages().installPackage(info);
        final ComponentName component = new ComponentName(packageName, activity);
        // Every filter goes to this one activity; addActivityIfNotPresent avoids adding the
        // activity a second time when the same component is installed again.
        packages().addActivityIfNotPresent(component);
        for (IntentFilter filter : filters) {
            packages().addIntentFilterForActivity(component, filter);
        }
        return component;
    }

    /**
     * Registers a binder service of the interface that records the first argument of each call of
     * the method.
     */
    static List<Object> recordService(
            String serviceName, Class<? extends IInterface> type, String methodName) {
        final List<Object> calls = new ArrayList<>();
        // The proxy returns null for every method and records args[0] only when the name matches,
        // so all overloads of that name are recorded.
        ShadowServiceManager.addBinderService(serviceName, type, (IInterface) Proxy.newProxyInstance(
                type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                    if (method.getName().equals(methodName)) {
                        calls.add(args[0]);
                    }
                    return null;
                }));
        return calls;
    }

    /** A browsable VIEW filter for the scheme, with a host when one is given. */
    static IntentFilter viewFilter(String scheme, String authority) {
        final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Both DEFAULT and BROWSABLE are added; the authority, when given, has no port.
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        if (authority != null) {
            filter.addDataAuthority(authority, null);
        }
        return filter;
    }
}
