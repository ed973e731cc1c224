/*
 * Gives JS a native module named NativeHelper; its constructor only passes the application context
 * on to the React base module class.
 */
package com.velvivo.rn;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * React Native module "NativeHelper".
 */
public class NativeHelper extends ReactContextBaseJavaModule {

  public NativeHelper(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "NativeHelper";
  }
}
