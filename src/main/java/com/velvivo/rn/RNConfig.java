package com.velvivo.rn;

import android.content.Context;

/**
 * Where hot updates live on the device.
 */
public class RNConfig {

  /**
   * The folder inside the app's own files where RNUpdater writes updated files; it ends with "/"
   * because RNUpdater appends the relative file paths to it.
   */
  public static String get_root_path(Context context) {
    // getFilesDir is the app's internal storage, so updates are removed along with the app's data.
    return context.getFilesDir().getAbsolutePath() + "/rn/";
  }
}
