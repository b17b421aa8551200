package com.zenvelor;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/** The package the React Native host loads: it creates this project's three native modules. */
public final class AppPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(
                new ApkDownloaderModule(reactContext),
                new ApkInstallerModule(reactContext),
                new NetStateModule(reactContext));
    }
}
