/*
 * Runs named native-module calls under Robolectric and prints each answer. run builds the context
 * and the module map. For each call in the calls property, it either delivers an intent or passes
 * the module, method name and JSON arguments to invoke, which fills the parameters through
 * convert, promise and callback. Every answer goes through answer, which updates pending and
 * lastAnswer, and run's wait loop polls both before it starts the next call.
 */
package com.velvivo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.velvivo.rn.PluginManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host example. React Native can't run on the JVM, so this plays its part under Robolectric: a
 * ReactApplicationContext over the app with a current activity, PluginManager's modules, and the calls
 * given in -Dcalls dispatched to their @ReactMethod methods as the bridge does, e.g.
 * -Dcalls='RNBillPay.initBillClient() RNBillPay.launchBillingFlow("order-1", "idr.5000")'.
 * Arguments are JSON values (an object for a ReadableMap); Promise and Callback parameters get ones
 * that print what they receive. Host.newIntent("uri") hands the URI to the modules as a new intent.
 * After each call the main looper runs until the answers have come and a second passes quietly.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Silence after the last answer that ends a call's wait, once no promise is still open.
     */
    private static final long QUIET_MS = 1000;
    /**
     * Cap on one call's wait, so a promise that never settles holds it up for 20 seconds at most.
     */
    private static final long MAX_WAIT_MS = 20000;

    private final AtomicLong lastAnswer = new AtomicLong();
    /**
     * Open promises of the current call; volatile because module threads settle them while the
     * test thread polls.
     */
    private volatile int pending;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.onHostResume(activity);
        // Emitted events print and restart the quiet period, but they leave pending alone.
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (eventName, data) -> answer("event " + eventName + " " + data, false));

        Map<String, NativeModule> modules = new LinkedHashMap<>();
        for (NativeModule module : new PluginManager().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
        System.out.println("modules: " + String.join(", ", modules.keySet()));

        // The groups are module, method and the argument text up to the first closing parenthesis,
        // so an argument cannot contain one; an unset property runs no calls.
        Matcher call = Pattern.compile("(\\w+)\\.(\\w+)\\(([^)]*)\\)").matcher(System.getProperty("calls", ""));
        while (call.find()) {
            System.out.println("> " + call.group());
            // Brackets turn the text into a JSON array: "order-1", "idr.5000" gives two strings,
            // and empty parentheses give an empty array.
            JSONArray args = new JSONArray("[" + call.group(3) + "]");
            pending = 0;
            if (call.group(1).equals("Host") && call.group(2).equals("newIntent")) {
                context.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(args.getString(0))));
            } else if (modules.containsKey(call.group(1))) {
                invoke(modules.get(call.group(1)), call.group(2), args);
            } else {
                System.out.println("  no module " + call.group(1));
            }
            // The quiet period counts from the end of the call. A call with no answer waits one
            // second, a promise resolved 300 ms after the call ends the wait at about 1.3 s, and
            // one never resolved ends it at 20 s.
            lastAnswer.set(System.currentTimeMillis());
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < MAX_WAIT_MS
                    && (pending > 0 || System.currentTimeMillis() - lastAnswer.get() < QUIET_MS)) {
                // Runs the tasks posted to the main looper; the sleep lets background threads post
                // more.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
    }

    private void invoke(Object module, String name, JSONArray args) throws Exception {
        // Takes the first public method, inherited ones included, that has this name and
        // @ReactMethod; overloads are not told apart.
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            // i walks the parameters and arg walks the JSON values, so Promise and Callback
            // parameters use up no value. For example, launchBillingFlow(String, String, Promise)
            // given two strings gets both strings plus a promise.
            for (int i = 0, arg = 0; i < types.length; i++) {
                if (types[i] == Promise.class) {
                    values[i] = promise();
                } else if (types[i] == Callback.class) {
                    values[i] = callback();
                } else {
                    values[i] = convert(types[i], args.opt(arg++));
                }
            }
            try {
                Object result = method.invoke(module, values);
                if (method.getReturnType() != void.class) {
                    answer("returns " + result, false);
                }
            } catch (InvocationTargetException e) {
                // Only exceptions thrown by the method itself are caught; reflection failures
                // propagate out of run.
                answer("throws " + e.getCause(), false);
            }
            return;
        }
        System.out.println("  no @ReactMethod " + name);
    }

    private static Object convert(Class<?> type, Object json) throws Exception {
        // A missing value or JSON null gives 0 for a primitive parameter and null otherwise.
        if (json == null || json == JSONObject.NULL) {
            return type.isPrimitive() ? 0 : null;
        } else if (type == ReadableMap.class) {
            WritableNativeMap map = new WritableNativeMap();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = object.get(key);
                if (value instanceof Integer) {
                    map.putInt(key, (Integer) value);
                } else if (value instanceof Boolean) {
                    map.putBoolean(key, (Boolean) value);
                } else {
                    map.putString(key, String.valueOf(value));
                }
            }
            return map;
        } else if (type == long.class) {
            return Long.parseLong(json.toString());
        } else if (type == int.class || type == Integer.class) {
            return Integer.parseInt(json.toString());
        }
        // Every other type, String included, gets the value's text, so 42 passed for a String
        // parameter arrives as "42".
        return json.toString();
    }

    private Promise promise() {
        // Counted at creation, so run waits for every promise handed out during the call.
        pending++;
        return new Promise() {
            @Override
            public void resolve(Object value) {
                answer("resolve " + value, true);
            }

            @Override
            public void reject(String code, String message) {
                answer("reject " + code + " " + message, true);
            }

            @Override
            public void reject(String code, Throwable throwable) {
                answer("reject " + code + " " + throwable, true);
            }
        };
    }

    private Callback callback() {
        // Callbacks print and restart the quiet period, but run does not wait for them.
        return args -> answer("callback " + Arrays.toString(args), false);
    }

    /**
     * Synchronized so that concurrent answers update pending one at a time.
     */
    private synchronized void answer(String text, boolean settlesPromise) {
        System.out.println("  " + text);
        if (settlesPromise) {
            pending--;
        }
        lastAnswer.set(System.currentTimeMillis());
    }
}
