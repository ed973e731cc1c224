/*
 * React Native module named "CodeUpdater" that runs an RNUpdater check and relays its progress to
 * JS. Progress goes out as "updateProgress" device events and the end as "updateSuccess". The
 * mUpdating flag is set after checkUpdate returns and cleared by cancelUpdate or by a finish. A
 * finish event is emitted only while the flag is still set.
 */
package com.velvivo.rn;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class CodeUpdater extends ReactContextBaseJavaModule {

  /**
   * Shared between the updater callbacks and cancelUpdate; it gates only the final event, not the
   * download itself.
   */
  private boolean mUpdating = false;

  @Override
  public String getName() {
    return "CodeUpdater";
  }

  public CodeUpdater(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  private void doUpdate(final String versionUrl, Callback callback, Callback needUdateCallback) {
    RNUpdater updater = new RNUpdater(getCurrentActivity(), RNConfig.get_root_path(getReactApplicationContext()), new RNUpdater.RNUpdaterNotifier() {
      @Override
      public void onStartUpdate(int updateSize) {
        // Signals JS that an update was found; the size argument is not forwarded.
        needUdateCallback.invoke(true);
      }
      @Override
      public void onProgress(int blockSize,int size,int currentDownloadCount) {
        Log.e("RNUpdater", "===== onProgress ===size:" + size + " currentDownloadCount:"+currentDownloadCount);
        WritableMap params = new WritableNativeMap();
        params.putInt("totalSize", size);
        params.putInt("currentCount", currentDownloadCount);
        // Fires once per progress report, with the total size and the current count.
        sendEvent(getReactApplicationContext(), "updateProgress", params);
      }

      @Override
      public void onFinishUpdate(int result) {
        // After cancelUpdate the finish result is dropped silently and the flag stays false.
        if (mUpdating) {
          WritableMap eventData = new WritableNativeMap();
          eventData.putInt("result", result);
          sendEvent(getReactApplicationContext(), "updateSuccess", eventData);
          mUpdating = false;
        }
      }
    });
    updater.checkUpdate(versionUrl);
    // The flag is set only after checkUpdate returns. If onFinishUpdate ran synchronously inside
    // checkUpdate, it would see false and emit nothing.
    mUpdating = true;
  }

  @ReactMethod
  public void update(final String versionUrl, final Callback callback, final Callback needUdateCallback) {
    final Activity activity = getCurrentActivity();
    // With no current activity nothing runs and neither callback is invoked.
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          doUpdate(versionUrl, callback, needUdateCallback);
        }
      });
    }
  }

  @ReactMethod
  public void cancelUpdate() {
    mUpdating = false;
  }

  private void sendEvent(ReactContext reactContext,
                         String eventName,
                         WritableMap params) {
    // Events go through RCTDeviceEventEmitter, so JS subscribes with the event names above.
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, params);
  }

  /**
   * These no-op methods let a JS NativeEventEmitter call them; there is no native listener state
   * to keep.
   */
  @ReactMethod
  public void addListener(String eventName) {

  }

  @ReactMethod
  public void removeListeners(Integer count) {

  }
}
