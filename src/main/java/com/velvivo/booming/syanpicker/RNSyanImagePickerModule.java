/*
 * Gives JS a native module named RNSyanImagePicker; its constructor only hands the application
 * context to the React base module class.
 */
package com.velvivo.booming.syanpicker;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * React Native module "RNSyanImagePicker".
 */
public class RNSyanImagePickerModule extends ReactContextBaseJavaModule {

    public RNSyanImagePickerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNSyanImagePicker";
    }
}
