/*
 * React Native module named "FileDownloader" that queues downloads with Android's DownloadManager
 * and cancels them by id. Both methods work only on API 23 and above. Below that, download rejects
 * with "Not supported" and cancel does nothing.
 */
package com.velvivo.rn;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class FileDownloader extends ReactContextBaseJavaModule {
    public FileDownloader(ReactApplicationContext reactContext){
        super(reactContext);
    }

    @Override
    public String getName() {
        return "FileDownloader";
    }

    @ReactMethod
    public void cancel(long id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DownloadManager downloadManager = (DownloadManager) getReactApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
            // remove() cancels the download and deletes any file it has already written.
            downloadManager.remove(id);
        }
    }

    @ReactMethod
    public void download(ReadableMap options, Promise promise){
        // The "url" key is read without a hasKey check, unlike the optional keys below.
        System.out.println("下载地址: " + options.getString("url"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DownloadManager downloadManager = (DownloadManager) getReactApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(options.getString("url"));
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.allowScanningByMediaScanner();
            // Shows a notification while the download runs and leaves it visible after completion.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            if(options.hasKey("title")) {
                request.setTitle(options.getString("title"));
            }
            if(options.hasKey("description")) {
                request.setDescription( options.getString("description"));
            }
            request.setVisibleInDownloadsUi(true);
            // The default target is "test.mp4" in the app's external Movies directory.
            request.setDestinationInExternalFilesDir(
                    getReactApplicationContext(),
                    Environment.DIRECTORY_MOVIES,
                    "test.mp4");

            // A "filename" key replaces the default with the app's external Downloads directory,
            // because the last destination set is the one used.
            if(options.hasKey("filename")) {
                // 保存在应用外部文件目录的 Downloads 下
                request.setDestinationInExternalFilesDir(
                        getReactApplicationContext(),
                        Environment.DIRECTORY_DOWNLOADS,
                        options.getString("filename"));
            }

            // The enqueue id resolves as a string; JS must pass it to cancel as a number.
            promise.resolve(String.valueOf(downloadManager.enqueue(request)));
        } else {
            promise.reject("-1", "Not supported");
        }
    }
}
