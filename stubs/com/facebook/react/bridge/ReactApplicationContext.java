/* Stand-in for React Native (its JS runtime and bridge cannot run here): only what this project calls. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

/** The host side sets the JS event emitter (React instance active once one is set) and the current activity. */
public class ReactApplicationContext extends ContextWrapper {
    private volatile DeviceEventManagerModule.RCTDeviceEventEmitter emitter;
    private volatile Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void setEventEmitter(DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
        this.emitter = emitter;
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    public boolean hasActiveReactInstance() {
        return emitter != null;
    }

    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        return (T) emitter;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
