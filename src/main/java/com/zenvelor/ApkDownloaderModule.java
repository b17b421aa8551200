/*
 * Bridges a React Native JS side to a background download service. start validates the options,
 * stores a progress listener in the static ApkDownloadService.progressListener, and launches the
 * service through ServiceStarter; stop clears that listener and stops the service. dispatchEvent
 * is the public static entry that turns a key-value map into an "apkDownload" JS event, through
 * forwardEvent and send. nextRoute acts on the shared static ApkDownloadService.instance.
 */
package com.zenvelor;

import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import app.download.DelegateMapper;

import java.util.ArrayList;
import java.util.Map;

import kotlin.Unit;

import service.ServiceStarter;

public final class ApkDownloaderModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext ctx;

    public ApkDownloaderModule(ReactApplicationContext ctx) {
        super(ctx);
        this.ctx = ctx;
    }

    /**
     * Public static entry for event maps. It delegates to forwardEvent, which always returns
     * Unit.INSTANCE after sending.
     */
    public static Unit dispatchEvent(ApkDownloaderModule module, Map map) {
        return forwardEvent(module, map);
    }

    private static final Unit forwardEvent(ApkDownloaderModule module, Map map) {
        module.send(map);
        return Unit.INSTANCE;
    }

    private final void send(Map<String, ? extends Object> map) {
        // When no React instance is active, nothing is built or emitted, so maps that arrive
        // before the JS side loads or after it is torn down are dropped.
        if (this.ctx.hasActiveReactInstance()) {
            WritableMap eventMap = Arguments.createMap();
            for (Map.Entry<String, ? extends Object> entry : map.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Only String, Integer and Double values are copied. Any other type, such as Long,
                // Boolean or a null value, is left out of the event without an error; for example
                // {"a": "x", "b": 5L} emits only {"a": "x"}.
                if (value instanceof String) {
                    eventMap.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    eventMap.putInt(key, ((Number) value).intValue());
                } else if (value instanceof Double) {
                    eventMap.putDouble(key, ((Number) value).doubleValue());
                }
            }
            // Failures while emitting are swallowed, so a broken JS bridge never throws back into
            // whoever dispatched the event.
            try {
                this.ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("apkDownload", eventMap);
            } catch (Throwable unused) {
            }
        }
    }

    @Override
    public String getName() {
        return "ApkDownloader";
    }

    /**
     * No-op. send emits whether or not anything has subscribed, so there is no listener count to
     * keep.
     */
    @ReactMethod
    public final void addListener(String eventName) {
    }

    /**
     * The boolean argument is ignored. The method acts only when a service instance exists and has
     * a task: it sets the flag first, then cancels connections and wakes waiters, so code resumed
     * by those calls can already read switchRequested.
     */
    @ReactMethod
    public final void nextRoute(boolean value) {
        ApkDownloadService service = ApkDownloadService.instance;
        if (service != null && service.task != null) {
            service.switchRequested = true;
            service.cancelConnections();
            service.wakeWaiters();
        }
    }

    @ReactMethod
    public final void removeListeners(double count) {
    }

    @ReactMethod
    public final void start(ReadableMap options, Promise promise) {
        String path;
        try {
            // A missing urls array gives size 0, and the call then ends in E_ARGS below.
            ReadableArray array = options.getArray("urls");
            int size = array != null ? array.size() : 0;
            String[] urls = new String[size];
            for (int i = 0; i < size; i++) {
                String string = array.getString(i);
                if (string == null) {
                    string = "";
                }
                urls[i] = string;
            }
            ArrayList<String> arrayList = new ArrayList<>();
            // Empty entries are dropped, including nulls turned into "" above; for example ["u1",
            // null, ""] leaves only ["u1"].
            for (int i = 0; i < size; i++) {
                String url = urls[i];
                if (url.length() > 0) {
                    arrayList.add(url);
                }
            }
            String[] validUrls = (String[]) arrayList.toArray(new String[0]);
            if (!options.hasKey("path") || (path = options.getString("path")) == null) {
                path = "";
            }
            // At least one non-empty URL and a non-empty path are required before any shared state
            // is touched.
            if (validUrls.length == 0 || path.length() == 0) {
                promise.reject("E_ARGS", "args");
                return;
            }
            // The listener is installed before the service starts and replaces any earlier one.
            ApkDownloadService.progressListener = new DelegateMapper(0, this);
            // The size arrives from JS as a double and is truncated to a long; when it is absent
            // it is 0. sha256 and version below fall back to "".
            long expectedSize = options.hasKey("size") ? (long) options.getDouble("size") : 0L;
            String sha256;
            if (!options.hasKey("sha256") || (sha256 = options.getString("sha256")) == null) {
                sha256 = "";
            }
            String version;
            if (!options.hasKey("version") || (version = options.getString("version")) == null) {
                version = "";
            }
            // The route defaults to 0. The promise resolves true only when ServiceStarter.start
            // reports success.
            if (ServiceStarter.start(this.ctx, validUrls, path, expectedSize, sha256, version, options.hasKey("route") ? options.getInt("route") : 0)) {
                promise.resolve(Boolean.TRUE);
            } else {
                promise.reject("E_NOSERVICE", "no service");
            }
        } catch (Throwable th) {
            // Any exception while reading the options or starting the service is reported as
            // E_START.
            promise.reject("E_START", th.getMessage(), th);
        }
    }

    @ReactMethod
    public final void stop() {
        // The listener is cleared before the stop request, and a failure to stop is ignored, so
        // the call never throws into JS.
        ApkDownloadService.progressListener = null;
        Context context = this.ctx;
        try {
            context.stopService(new Intent(context, ApkDownloadService.class));
        } catch (Throwable unused) {
        }
    }
}
