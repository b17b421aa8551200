/* Stand-in for React Native (its JS runtime and bridge cannot run here): only what this project calls. */
package com.facebook.react.bridge;

public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
