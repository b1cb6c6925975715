/*
 * Robolectric shadow for ActivityManager whose getService hands out a dynamic proxy of
 * IActivityManager. Every call on any proxy is appended to one static log as its method name
 * followed by its arguments. Three methods are answered from static fields that tests set or read,
 * and the rest get a default value. Because the log and configuration are static, they outlive a
 * single test until clear runs; BroadcastTest calls it from its beforeCreate hook.
 */
package org.chromium.arc.intent_helper;

import android.app.ActivityManager;
import android.app.IActivityManager;
import android.content.Intent;
import android.content.res.Configuration;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Plays the activity manager service, whose Robolectric stand-in answers every call with null: it
 * keeps a configuration, applies updatePersistentConfiguration to it and records each call.
 */
@Implements(ActivityManager.class)
public class AndroidDouble extends ShadowActivityManager {
    /**
     * Each entry is {method name, arg1, arg2, ...}, appended in call order by every proxy that
     * getService has returned.
     */
    static final List<Object[]> calls = new ArrayList<>();
    static Configuration configuration = new Configuration();
    /** What a PendingIntent is found to hold. */
    static Intent intentForSender;

    /**
     * Empties the log and starts from a fresh configuration whose fontScale is 1.3, the value that
     * BroadcastTest's font scale case begins with.
     */
    static void clear() {
        calls.clear();
        configuration = new Configuration();
        configuration.fontScale = 1.3f;
    }

    /** The arguments of each call of that name. */
    static List<Object[]> calls(String name) {
        // Keeps call order, so the last element is the most recent matching call; an unknown name
        // yields an empty list rather than null.
        final List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) {
                found.add(call);
            }
        }
        return found;
    }

    @Implementation
    protected static IActivityManager getService() {
        // A new proxy is built on every lookup, but all of them share the static log and
        // configuration, so which proxy a caller holds makes no difference.
        return (IActivityManager) Proxy.newProxyInstance(AndroidDouble.class.getClassLoader(),
                new Class<?>[] {IActivityManager.class}, (proxy, method, args) -> {
                    // Slot 0 holds the method name, so the arguments shift up by one; the proxy
                    // passes null args for methods with no parameters, hence the guard.
                    final Object[] call = new Object[(args == null ? 0 : args.length) + 1];
                    call[0] = method.getName();
                    if (args != null) {
                        System.arraycopy(args, 0, call, 1, args.length);
                    }
                    calls.add(call);
                    switch (method.getName()) {
                        case "getConfiguration":
                            // Hands out a copy made by Configuration's copy constructor, so a
                            // caller that edits the returned object does not change the kept
                            // configuration until it calls updatePersistentConfiguration.
                            return new Configuration(configuration);
                        case "getIntentForIntentSender":
                            return intentForSender;
                        case "updatePersistentConfiguration":
                            // Replaces the kept configuration with the passed object outright;
                            // nothing is merged field by field.
                            configuration = (Configuration) args[0];
                            return null;
                        default:
                            // A proxy handler cannot return null for a primitive return type, so
                            // boolean methods answer false and int methods answer 0;
                            // object-returning methods answer null.
                            final Class<?> type = method.getReturnType();
                            return type == boolean.class ? Boolean.FALSE
                                    : type == int.class ? Integer.valueOf(0) : null;
                    }
                });
    }
}
