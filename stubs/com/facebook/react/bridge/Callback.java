// Stand-in for React Native's host (not on the JVM): a JS function a method calls back.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
