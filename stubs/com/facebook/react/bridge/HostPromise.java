/* Stand-in for React Native (its JS runtime and bridge cannot run here): only what this project calls. */
package com.facebook.react.bridge;

/** The host side's promise: keeps the answer that JS would receive. */
public class HostPromise implements Promise {
    public Object value;
    public String code;
    public String message;

    @Override
    public void resolve(Object value) {
        this.value = value;
    }

    @Override
    public void reject(String code, String message) {
        reject(code, message, null);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code != null ? "reject " + code + ": " + message : "resolve " + value;
    }
}
