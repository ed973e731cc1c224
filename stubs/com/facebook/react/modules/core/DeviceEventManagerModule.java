// Stand-in for React Native's host (not on the JVM): events from Java to JS's DeviceEventEmitter.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
