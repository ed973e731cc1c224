/*
 * Drives ChangeDate and FileDownloader through the Robolectric host and checks what they leave
 * behind: the EXIF dates written into a JPEG, the single row inserted into MediaStore for an MP4,
 * and the request put into DownloadManager and then removed by cancel.
 */
package com.velvivo.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.facebook.react.bridge.WritableNativeMap;
import com.velvivo.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MediaModulesTest {
    private final Host host = new Host();

    @Test
    public void changeDateStampsAnImagesExifDatesWithNow() throws Exception {
        File photo = new File(host.context.getFilesDir(), "photo.jpg");
        // A 4x4 image written by ImageIO gives ExifInterface a real JPEG to read and rewrite.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // EXIF dates use this zero-padded form, so plain string comparison orders them in time;
        // before and after bound the stamp to the second around the call.
        SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        String before = format.format(new Date());

        ChangeDate changeDate = host.module("ChangeDate");
        changeDate.update(photo.getPath());

        String after = format.format(new Date());
        ExifInterface exif = new ExifInterface(photo.getPath());
        for (String tag : new String[] {ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED}) {
            String stamped = exif.getAttribute(tag);
            assertTrue(tag + " " + stamped, stamped.compareTo(before) >= 0 && stamped.compareTo(after) <= 0);
        }
        for (String tag : new String[] {ExifInterface.TAG_SUBSEC_TIME, ExifInterface.TAG_SUBSEC_TIME_ORIGINAL, ExifInterface.TAG_SUBSEC_TIME_DIGITIZED}) {
            // Each sub-second tag must hold exactly three digits.
            assertTrue(tag + " " + exif.getAttribute(tag), exif.getAttribute(tag).matches("\\d{3}"));
        }
        // An unrelated tag that ChangeDate had no reason to set must still be absent.
        assertNull(exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
    }

    @Test
    public void changeDateAddsAFreshMediaStoreRowForAnMp4() throws Exception {
        File video = new File(host.context.getFilesDir(), "clip.mp4");
        // Three bytes, so the inserted row's SIZE must be 3.
        Files.write(video.toPath(), new byte[] {1, 2, 3});
        long before = System.currentTimeMillis();

        ChangeDate changeDate = host.module("ChangeDate");
        changeDate.update(video.getPath());

        // Robolectric's MediaStore, like Android's since 10, refuses an app's _data and ChangeDate only
        // logs that; what is checked is the row that ChangeDate asks MediaStore to insert.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.context.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        ContentValues row = inserts.get(0).getContentValues();
        assertEquals("clip.mp4", row.getAsString(MediaStore.Video.VideoColumns.TITLE));
        assertEquals("clip.mp4", row.getAsString(MediaStore.Video.VideoColumns.DISPLAY_NAME));
        assertEquals(video.getAbsolutePath(), row.getAsString(MediaStore.Video.VideoColumns.DATA));
        assertEquals(3L, (long) row.getAsLong(MediaStore.Video.VideoColumns.SIZE));
        assertEquals("video/mp4", row.getAsString(MediaStore.Video.VideoColumns.MIME_TYPE));
        long after = System.currentTimeMillis();
        // DATE_TAKEN is checked in milliseconds against the bounds taken around the call.
        assertTrue(row.getAsLong(MediaStore.Video.VideoColumns.DATE_TAKEN) >= before && row.getAsLong(MediaStore.Video.VideoColumns.DATE_TAKEN) <= after);
        // MediaStore's added and modified dates are in seconds.
        for (String date : new String[] {MediaStore.Video.VideoColumns.DATE_ADDED, MediaStore.Video.VideoColumns.DATE_MODIFIED}) {
            // Integer division truncates both bounds, so a seconds value taken between them still
            // falls inside.
            assertTrue(date, row.getAsLong(date) >= before / 1000 && row.getAsLong(date) <= after / 1000);
        }
    }

    @Test
    public void fileDownloaderEnqueuesTheRequestAndCancelsIt() {
        WritableNativeMap options = new WritableNativeMap();
        options.putString("url", "https://example.com/files/a.mp4");
        options.putString("title", "A film");
        options.putString("description", "Downloading");
        options.putString("filename", "a.mp4");
        FileDownloader downloader = host.module("FileDownloader");
        Host.Result result = new Host.Result();
        downloader.download(options, result);

        // download resolves with the DownloadManager id as a string, which is parsed back to look
        // up the request.
        long id = Long.parseLong((String) result.value);
        ShadowDownloadManager manager = shadowOf(host.context.getSystemService(DownloadManager.class));
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
        assertEquals("https://example.com/files/a.mp4", request.getUri().toString());
        assertEquals("A film", request.getTitle().toString());
        assertEquals("Downloading", request.getDescription().toString());
        // The file is meant for the app's own external Downloads folder, under the filename
        // option.
        File destination = new File(host.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "a.mp4");
        assertEquals(Uri.fromFile(destination), request.getDestination());

        downloader.cancel(id);
        // After cancel the shadow DownloadManager no longer has a request under that id.
        assertNull(manager.getRequest(id));
    }
}
