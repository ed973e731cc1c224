/*
 * Sets up, per instance, an application context whose current activity is a Robolectric activity,
 * records every event emitted toward JS, and builds PluginManager's modules on that context. Tests
 * look modules up with module and read events with events. They drive asynchronous work with
 * idleUntil or Result.await, which run the main looper until a condition or promise settles.
 */
package com.velvivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.velvivo.rn.PluginManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** React Native's part in the tests: a context with a current activity, PluginManager's modules, and what JS receives. */
public class Host {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    public final List<NativeModule> modules;
    /** Emitted events, in order: name, then data. */
    public final List<Object[]> events = new CopyOnWriteArrayList<>();

    public Host() {
        // Done before createNativeModules, so the activity is current from the first call on.
        context.onHostResume(activity);
        // events is copy-on-write because emitted events may be added off the test thread while a
        // test iterates the list.
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> events.add(new Object[] {name, data}));
        modules = new PluginManager().createNativeModules(context);
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        // Rebuilds the name map on every call. An unknown name gives null, and a wrong T fails
        // with ClassCastException where the caller assigns the result.
        return (T) byName().get(name);
    }

    public List<WritableMap> events(String name) {
        List<WritableMap> found = new ArrayList<>();
        for (Object[] event : events) {
            if (event[0].equals(name)) {
                // Assumes every event with this name carries a WritableMap; other data fails the
                // cast.
                found.add((WritableMap) event[1]);
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after an idle pass, so the looper always runs at least
            // once. On timeout the method returns quietly, and the caller's asserts report the
            // failure.
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A promise that keeps what it gets. */
    public static class Result implements Promise {
        public volatile boolean settled;
        public volatile Object value;
        public volatile String code;
        public volatile String message;

        @Override
        public void resolve(Object value) {
            this.value = value;
            // settled is written last, so a thread that reads it as true through the volatile
            // field also sees value, code and message.
            settled = true;
        }

        @Override
        public void reject(String code, String message) {
            this.code = code;
            this.message = message;
            settled = true;
        }

        @Override
        public void reject(String code, Throwable throwable) {
            // The throwable is kept only as its text, in message.
            reject(code, String.valueOf(throwable));
        }

        /**
         * Returns even if the promise is still unsettled after ten seconds.
         */
        public Result await() {
            idleUntil(() -> settled);
            return this;
        }

        public WritableMap map() {
            return (WritableMap) value;
        }
    }

    /** The modules by name, in PluginManager's order. */
    public Map<String, NativeModule> byName() {
        Map<String, NativeModule> map = new LinkedHashMap<>();
        for (NativeModule module : modules) {
            map.put(module.getName(), module);
        }
        return map;
    }
}
