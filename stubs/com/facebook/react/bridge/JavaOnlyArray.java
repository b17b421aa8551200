/* Stand-in for React Native (its JS runtime and bridge cannot run here): only what this project calls. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;

/** An array that JS hands in. */
public class JavaOnlyArray extends ArrayList<Object> implements ReadableArray {
    public static JavaOnlyArray of(Object... values) {
        JavaOnlyArray array = new JavaOnlyArray();
        array.addAll(Arrays.asList(values));
        return array;
    }

    @Override
    public String getString(int index) {
        return (String) get(index);
    }
}
