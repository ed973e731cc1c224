/*
 * Checks a remote JSON manifest and downloads any bundle or image file whose MD5 differs from the
 * local copy, reporting to an RNUpdaterNotifier. checkUpdate fetches the manifest asynchronously,
 * and parseUpdate turns each entry into an UpdateItem, keeping it only when needUpdate finds no
 * matching hash on disk or, failing that, in the app's assets. update then enqueues every download
 * at once. Each callback streams its file to disk while hashing it and records its outcome in
 * shared state through the synchronized checkResult. The thread that started the downloads waits
 * on a latch for up to three minutes before reporting the result code on the UI thread: 0 when
 * nothing was needed, 2 on any failure, otherwise 1.
 */
package com.velvivo.rn;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RNUpdater {

    /**
     * One client serves both the manifest request and every file download, with 15-second connect,
     * read and write timeouts.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build();

    /**
     * Used to open bundled assets for comparison and to post the final callback onto the UI
     * thread.
     */
    private final Activity activity;
    /**
     * Prefix joined directly to each relative path with no separator added.
     */
    private final String rootPath;
    private final RNUpdaterNotifier updaterNotifier;

    /**
     * Rebuilt on each successful manifest parse and read from several OkHttp callback threads
     * while downloads run.
     */
    private List<UpdateItem> updateItemList;
    /**
     * Sum of the size values of queued items, passed to onStartUpdate.
     */
    private int totalSize = 0;
    /**
     * Counts finished downloads, whether they succeeded or failed. It is written only inside the
     * synchronized checkResult.
     */
    private volatile int currentDownloadCount = 0;
    /**
     * Result code reported at the end: it starts at 1 and takes any non-1 value passed to
     * checkResult, so one failure leaves it at 2.
     */
    private int error = 1;

    public RNUpdater(Activity activity, String rootPath, RNUpdaterNotifier updaterNotifier) {
        this.activity = activity;
        this.rootPath = rootPath;
        this.updaterNotifier = updaterNotifier;
    }

    private static class UpdateItem {
        //==相对路径，bundles项已去掉"bundles/"前缀
        String path;
        //=== 绝对路径，下载保存使用
        String localPath;
        //==md5值
        String md5;
        //==地址
        String url;
        //== 文件长度
        int size;
    }

    /**
     * Returns null when the entry lacks "file" or "md5" or a value has the wrong JSON type, and
     * the caller skips null entries. The section index is 1 for bundles and 2 for images.
     */
    private UpdateItem parseItemFromJson(JSONObject object, String root, int currentIndex) {
        if (!object.has("file") || !object.has("md5")) {
            return null;
        }
        UpdateItem item = new UpdateItem();
        try {
            String file = object.getString("file");
            // For bundles every "bundles/" occurrence is removed from the local path, while the
            // download URL below keeps the full manifest path.
            item.path = currentIndex == 1 ? file.replace("bundles/", "") : file;
            // Plain concatenation, so root_path must already end with whatever separator the URL
            // needs.
            item.url = root + file;
            item.md5 = object.getString("md5");
            if (object.has("size")) {
                item.size = object.getInt("size");
            } else {
                // A missing size counts as 1, so totalSize is never 0 when at least one item is
                // queued.
                item.size = 1;
            }

            return item;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析升级项目数据
     */
    private void parseUpdate(JSONArray array, String root, int currentIndex) throws JSONException {
        // A non-object array element makes getJSONObject throw, which aborts parsing and ends in
        // the error-1 branch of checkUpdate.
        for (int i = 0; i < array.length(); i++) {
            UpdateItem item = parseItemFromJson(array.getJSONObject(i), root, currentIndex);
            if (item == null) {
                continue;
            }
            // needUpdate also fills in item.localPath, which the download step later writes to.
            if (needUpdate(item)) {
                updateItemList.add(item);
                totalSize += item.size;
            }
        }
    }

    /**
     * Gives two uppercase hex digits per byte, high nibble first. For example 0x3F becomes "3F",
     * and -1 (0xFF) becomes "FF" because the mask drops the sign extension from the shift.
     */
    private String encodeHex(byte[] bytes) {
        char[] toDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] out = new char[bytes.length << 1];
        int i = 0;
        for (byte b : bytes) {
            out[i++] = toDigits[(b >>> 4) & 0x0F];
            out[i++] = toDigits[b & 0x0F];
        }
        return new String(out);
    }

    private String getStreamMd5(InputStream stream) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] dataBytes = new byte[1024 * 8];

            int nread = 0;
            // Reads 8 KB at a time until end of stream and does not close the stream; closing is
            // left to the caller.
            while ((nread = stream.read(dataBytes)) != -1) {
                messageDigest.update(dataBytes, 0, nread);
            }
            return encodeHex(messageDigest.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 返回文件的MD5校验码
     */
    private String getFileMd5(File file) {
        // Stays empty when the file cannot be opened. The finally block closes the stream whether
        // or not hashing succeeded.
        String md5 = "";
        InputStream inStream = null;
        try {
            inStream = new FileInputStream(file);
            md5 = getStreamMd5(inStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return md5;
    }


    private static boolean hasParentSegment(String path) {
        // Splits on both forward and back slashes, so "a/../b" and "a\..\b" are both rejected,
        // while a name such as "a..b" passes.
        for (String part : path.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否需要下载
     */
    private boolean needUpdate(UpdateItem item) {
        // Every "/android" occurrence is dropped. For example, the image entry "img/android/a.png"
        // maps to "img/a.png" under rootPath.
        String relativePath = item.path.replace("/android", "");
        if (hasParentSegment(relativePath)) {
            Log.e("updater", "invalid file path: " + item.path);
            return false;
        }
        // Entries containing a ".." segment are refused before this point, so the target stays
        // under rootPath when rootPath is a directory prefix.
        String path = rootPath + relativePath;
        //==查看文件是否已经存在，如果不存在，肯定要需要更新了
        File file = new File(path);
        item.localPath = path;
        if (file.exists()) {
            //==如果文件已经存在了，那么直接看md5，md5有变化才需要下载
            return !item.md5.equalsIgnoreCase(getFileMd5(file));
        } else {
            try {
                // Asset paths are relative to the assets root, so a leading slash is removed
                // first.
                InputStream stream = activity.getAssets()
                        .open(relativePath.startsWith("/") ? relativePath.substring(1) : relativePath);

                //==本地文件不存在时，与assets中内置文件的md5比较
                boolean needUpdate = !item.md5.equalsIgnoreCase(getStreamMd5(stream));
                stream.close();
                return needUpdate;
            } catch (IOException e) {
                e.printStackTrace();
                // No local file and no matching asset means the file must be downloaded.
                return true;
            }
        }
    }


    //==处理下载结果
    private synchronized void checkResult(int ret) {
        // Synchronized because download callbacks run concurrently on OkHttp threads.
        currentDownloadCount++;
        if (ret != 1) {
            error = ret;
        }
        System.out.println("need download count: " + updateItemList.size() + ", current count:" + currentDownloadCount);
        // Reports the result as soon as every queued item has called in, independently of the
        // latch wait in downloadItem.
        if (updateItemList.size() == currentDownloadCount) {
            doFinishUpdate(error);
        }
    }

    /**
     * Runs on the thread that delivered the manifest response and blocks it until every item has
     * counted down the latch or three minutes pass.
     */
    private void downloadItem() {
        // Shared by all callbacks. Once any item fails it stays 2, so later successes also pass 2
        // to checkResult.
        final int[] ret = {1};

        // One count per item. Every callback path counts down exactly once, whatever the outcome.
        final CountDownLatch latch = new CountDownLatch(updateItemList.size());

        for (UpdateItem item : updateItemList) {
            System.out.println("download:" + item.url);
            Request request = new Request.Builder().url(item.url).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    ret[0] = 2;
                    checkResult(2);
                    System.out.println("====== onFailure ====download:" + item.url);
                    latch.countDown();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    System.out.println("===== onResponse  =====download:" + item.url + " ok, " + response.code() + ",ThreadName=" + Thread.currentThread().getName());

                    // Number of items already finished before this one. With 3 items, the first
                    // response sees a count of 3 and reports index 0.
                    int index = updateItemList.size() - (int) latch.getCount();
                    updaterNotifier.onProgress(0, updateItemList.size(), index);
                    if (response.code() == 200) {
                        int len = 0;
                        byte[] buf = new byte[100 * 1024];
                        File file = new File(item.localPath);
                        InputStream stream = null;
                        FileOutputStream fos = null;
                        try {
                            stream = response.body().byteStream();
                            // An existing file is deleted and recreated rather than overwritten. A
                            // missing one needs its parent directories first, and an already
                            // existing parent is not an error.
                            if (file.exists()) {
                                if (!file.delete()) {
                                    throw new Exception("删除文件失败:" + file.getAbsolutePath());
                                }
                            } else {
                                File parent = file.getParentFile();
                                if (!parent.mkdirs() && !parent.exists()) {
                                    throw new Exception("创建目录失败:" + parent.getAbsolutePath());
                                }
                            }
                            if (!file.createNewFile()) {
                                throw new Exception("创建文件失败:" + file.getAbsolutePath());
                            }
                            fos = new FileOutputStream(file);
                            // The hash is computed over the same buffers that are written, so the
                            // check below matches the bytes actually saved.
                            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                            while ((len = stream.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                                messageDigest.update(buf, 0, len);
                                System.out.println("=========downloadItem len:" + len);
                            }
                            fos.flush();
                            String md5 = encodeHex(messageDigest.digest());
                            // The comparison ignores case because encodeHex produces uppercase
                            // while the manifest value may be lowercase.
                            if (!md5.equalsIgnoreCase(item.md5)) {
                                if (!file.delete()) {
                                    Log.e("updater", "删除文件失败:" + file.getAbsolutePath());
                                }
                                throw new Exception("文件校验失败:" + file.getAbsolutePath() + ", " + item.url + ", local: " + md5 + ", server: " + item.md5);
                            }
                            checkResult(ret[0]);
                        } catch (Exception e) {
                            // Every failure after the response arrived, including a hash mismatch,
                            // removes the partial or bad file, so no unverified file is left at
                            // localPath.
                            if (!file.delete()) {
                                Log.e("updater", "删除文件失败:" + file.getAbsolutePath());
                            }
                            ret[0] = 2;
                            Log.e("updater", "update error7:" + e.getMessage());
                            checkResult(2);
                        } finally {
                            try {
                                if (stream != null) stream.close();
                                if (fos != null) fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Log.e("updater", "update error8:" + response.code() + ", " + item.url);
                        response.close();
                        ret[0] = 2;
                        checkResult(2);
                    }
                    // Placed after the try/finally so the latch is counted down even when writing
                    // failed.
                    latch.countDown();
                }
            });
        }

        try {
            //==等待3分钟，未下载完则算失败
            if (!latch.await(3, TimeUnit.MINUTES)) {
                // On timeout, downloads still running keep going in the background, and their
                // callbacks still reach checkResult.
                doFinishUpdate(2);
                return;
            }
            System.out.println("===== onResponse  =====download: currentDownloadCount" + currentDownloadCount);
            // Reports the full count as progress before sending the final result.
            updaterNotifier.onProgress(0, updateItemList.size(), updateItemList.size());
            doFinishUpdate(error);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects updateItemList and totalSize to have been filled by parseUpdate.
     */
    private void update() {
        if (updateItemList.size() > 0) {
            updaterNotifier.onStartUpdate(totalSize);
            // Clears the counters so that a new check does not inherit an earlier count or error.
            currentDownloadCount = 0;
            error = 1;
            downloadItem();
        } else {
            Log.e("updater", "not need update");
            doFinishUpdate(0);
        }
    }

    /**
     * Always posts to the UI thread, whereas onStartUpdate and onProgress are called on whichever
     * background thread is running.
     */
    private void doFinishUpdate(final int ret) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updaterNotifier.onFinishUpdate(ret);
            }
        });
    }


    /**
     * Returns at once. The result arrives later through the notifier, on the UI thread. A null or
     * empty URL falls back to a fixed endpoint.
     */
    public void checkUpdate(String url) {
        System.out.println("check update");
        if (url == null || url.length() == 0) {
            url = "https://updates.example/prod-api/device/startup?os=android";
        }
        Log.e("updater", "start update:" + url);
        Request request = new Request.Builder().get().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("updater", "update error1: " + e.getMessage());
                doFinishUpdate(2);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-200 response is closed here because its body is never read.
                if (200 != response.code()) {
                    Log.e("updater", "start error2:" + response.code());
                    response.close();
                    doFinishUpdate(2);
                    return;
                }

                try {
                    String json = response.body().string();
                    JSONObject obj = new JSONObject(json);
                    // Proceeds only when err_code is present and 0 and data contains root_path.
                    // Any other shape, and any exception while parsing, falls through to the
                    // error-1 report below.
                    if (obj.has("err_code") && obj.getInt("err_code") == 0) {
                        if (obj.has("data")) {
                            JSONObject content = obj.getJSONObject("data");
                            if (content.has("root_path")) {
                                // A new list is created on each check, so items from an earlier
                                // manifest are discarded.
                                updateItemList = new ArrayList<UpdateItem>(10);
                                String root = content.getString("root_path");
                                System.out.println("parse update");
                                if (content.has("bundles")) {
                                    JSONArray array = content.getJSONArray("bundles");
                                    parseUpdate(array, root, 1);
                                }
                                if (content.has("images")) {
                                    JSONArray array = content.getJSONArray("images");
                                    parseUpdate(array, root, 2);
                                }
                                // Returning here skips the error-1 report that follows.
                                update();
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.e("updater", "update error-1:");
                doFinishUpdate(2);
            }
        });
    }


    /**
     * error/ret codes are 0 for nothing to update, 1 for success and 2 for failure. onProgress is
     * always given 0 as its error argument.
     */
    public interface RNUpdaterNotifier {
        void onStartUpdate(int totalSize);

        void onProgress(int error, int total, int current);

        void onFinishUpdate(int error);
    }
}
