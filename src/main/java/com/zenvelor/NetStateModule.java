/*
 * Watches the default network and forwards its changes to JS. The constructor registers a
 * NetworkStateCallback of kind 1 that holds this module; the NetworkEvent runnables it posts read
 * capabilities through connectivityManager() and hand a map to emit(), which sends it as a
 * "netState" device event. If registration throws, the module still loads but never emits.
 * invalidate() unregisters the callback and clears the field, so the order is construct, receive
 * events, then invalidate once on teardown.
 */
package com.zenvelor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import app.download.NetworkStateCallback;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public final class NetStateModule extends ReactContextBaseJavaModule {
    public final ReactApplicationContext ctx;
    /**
     * Bound to the main looper, so anything posted through it runs on the main thread.
     */
    public final Handler main = new Handler(Looper.getMainLooper());
    private NetworkStateCallback callback;

    public NetStateModule(ReactApplicationContext ctx) {
        super(ctx);
        this.ctx = ctx;
        try {
            // The field is set only after registration succeeds, so invalidate() never unregisters
            // a callback the system does not hold.
            NetworkStateCallback networkCallback = new NetworkStateCallback(1, this);
            connectivityManager().registerDefaultNetworkCallback(networkCallback);
            this.callback = networkCallback;
        } catch (Throwable unused) {
        }
    }

    public final ConnectivityManager connectivityManager() {
        return (ConnectivityManager) this.ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public final void emit(WritableMap eventMap) {
        // Events that arrive before JS is running, or after teardown, are dropped rather than
        // queued.
        if (this.ctx.hasActiveReactInstance()) {
            try {
                this.ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("netState", eventMap);
            } catch (Throwable unused) {
            }
        }
    }

    @Override
    public String getName() {
        return "NetState";
    }

    /**
     * Empty on purpose: React Native's JS event emitter calls these on subscribe and unsubscribe,
     * while emit() sends to every listener whatever their count.
     */
    @ReactMethod
    public final void addListener(String eventName) {
    }

    @ReactMethod
    public final void removeListeners(double count) {
    }

    @Override
    public void invalidate() {
        NetworkStateCallback networkCallback = this.callback;
        if (networkCallback != null) {
            try {
                connectivityManager().unregisterNetworkCallback(networkCallback);
            } catch (Throwable unused) {
            }
        }
        // Cleared so that a second invalidate() does not try to unregister again.
        this.callback = null;
        super.invalidate();
    }
}
