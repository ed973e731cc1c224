/*
 * React package that builds this app's seven native modules, all sharing one
 * ReactApplicationContext, and registers no view managers. TikTokHelper registers itself as an
 * activity listener in its constructor, so creating it here is what wires up its redirect
 * handling.
 */
package com.velvivo.rn;

import com.velvivo.booming.billing.RNBillPay;
import com.velvivo.booming.syanpicker.RNSyanImagePickerModule;
import com.velvivo.booming.tiktokapi.TikTokHelper;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PluginManager implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // 1 is only the initial capacity; the list grows to hold all seven modules.
    List<NativeModule> modules = new ArrayList<>(1);
    modules.add(new NativeHelper(reactContext));
    modules.add(new TikTokHelper(reactContext));
    modules.add(new ChangeDate(reactContext));
    modules.add(new FileDownloader(reactContext));
    modules.add(new RNBillPay(reactContext));
    modules.add(new RNSyanImagePickerModule(reactContext));
    modules.add(new CodeUpdater(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // No custom native views are exposed, so the list is empty.
    return Collections.emptyList();
  }

}
