/*
 * React Native module named "ChangeDate" that stamps a media file with the current time. A path
 * ending in mp4 or mpeg4 is registered as a new MediaStore video row with fresh timestamps. Any
 * other path has its EXIF date and sub-second tags rewritten in place. Errors are only printed,
 * because update has no promise or callback to report to JS.
 */
package com.velvivo.rn;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.ExifInterface;
import android.provider.MediaStore;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChangeDate extends ReactContextBaseJavaModule {

    /**
     * Set only by the ReactApplicationContext constructor; updateVideo uses it to reach the
     * content resolver.
     */
    Context context;

    @Override
    public String getName() {
        return "ChangeDate";
    }

    public ChangeDate(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    // Default contructor
    public ChangeDate(){

    }

    // BUAT IMAGE
    @ReactMethod
    public void update(String imgUrl) throws IOException {
        try{
            // Check is video
            String  mimeType = getVideoMimeType(imgUrl);

            // The == test holds because getVideoMimeType returns the interned literal. "clip.MP4"
            // takes the video branch, while "clip.3gp" gets "video/3gp" and falls through to the
            // EXIF branch.
            if(mimeType == "video/mp4"){
                this.updateVideo(imgUrl);
                return;
            }

            Date now = new Date();
            // "yyyy:MM:dd HH:mm:ss" is the EXIF date layout, written in the device's default time
            // zone.
            String dateTime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(now);
            // The sub-second tags take the milliseconds of the same moment, as digits.
            String subSecTime = new SimpleDateFormat("SSS").format(now);


            // Create Exif Ineterface Object
            ExifInterface ei = new ExifInterface(imgUrl);

            // Modify attribut
            ei.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateTime);
            ei.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, dateTime);
            ei.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
            ei.setAttribute(ExifInterface.TAG_SUBSEC_TIME_ORIGINAL, subSecTime);
            ei.setAttribute(ExifInterface.TAG_SUBSEC_TIME_DIGITIZED, subSecTime);
            ei.setAttribute(ExifInterface.TAG_SUBSEC_TIME, subSecTime);

            // SAVE
            ei.saveAttributes();
        }catch (Exception e){
            // Unreadable files or formats that ExifInterface cannot save end here, and JS is not
            // told.
            e.printStackTrace();
        }
    }

    /*------------------- VIDEO ------------------------*/
    private static ContentValues initCommonContentValues(String path) {
        // Both timestamps come from one clock read, so DATE_MODIFIED equals DATE_ADDED. MediaStore
        // counts both in seconds.
        ContentValues v = new ContentValues();
        // File.length() gives 0 for a path that does not exist, so SIZE is 0 in that case.
        File file = new File(path);
        long dateTaken = System.currentTimeMillis();
        v.put(MediaStore.Video.VideoColumns.TITLE, file.getName());
        v.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, file.getName());
        v.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, dateTaken / 1000);
        v.put(MediaStore.Video.VideoColumns.DATE_ADDED, dateTaken / 1000);
        // DATA stores the absolute path, so the row points at the file that was passed in.
        v.put(MediaStore.Video.VideoColumns.DATA, file.getAbsolutePath());
        v.put(MediaStore.Video.VideoColumns.SIZE, file.length());
        return v;
    }

    private static String getVideoMimeType(String path) {
        String lowerPath = path.toLowerCase();
        // The check matches the suffix alone, with no dot required.
        if (lowerPath.endsWith("mp4") || lowerPath.endsWith("mpeg4")) {
            return "video/mp4";
        } else if (lowerPath.endsWith("3gp")) {
            return "video/3gp";
        }
        return "";
    }

    public void updateVideo(String uri) {
        // DATE_TAKEN is in milliseconds and comes from a separate clock read, so it can differ
        // slightly from DATE_ADDED.
        long dateTaken = System.currentTimeMillis();

        ContentValues videoValues = initCommonContentValues(uri);
        videoValues.put(MediaStore.Video.VideoColumns.DATE_TAKEN, dateTaken);
        videoValues.put(MediaStore.Video.VideoColumns.MIME_TYPE, getVideoMimeType(uri));

        // Register the video in the media store with fresh timestamps
        ContentResolver resolver = context.getContentResolver();
        // Each call inserts a new row rather than updating an existing one, and the returned Uri
        // is ignored.
        resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoValues);

        System.out.println("Video Date");
    }
    /*----------------------------------------------------*/
}
