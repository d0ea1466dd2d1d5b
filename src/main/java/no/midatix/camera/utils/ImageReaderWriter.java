/*
 * Stores JPEG bytes as files in a subfolder of the public Pictures directory and lists the saved
 * pictures newest first. The transforming save decodes the image, rotates it, optionally mirrors
 * it and re-encodes it. It then reuses the raw save and requests a media scan. Listing recurses
 * through Pictures, keeps files by extension and sorts them by modification time. The save
 * failures the code checks for are logged and return null.
 */
package no.midatix.camera.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Reads and writes the pictures in the device's public Pictures folder.
 */
public class ImageReaderWriter {
    private static final String TAG = ImageReaderWriter.class.getSimpleName();
    /**
     * Matched against the lowercased name, so "PHOTO.JPG" and "a.png" both count.
     */
    private static final String[] PICTURE_TYPES = {".jpg", ".jpeg", ".png"};

    /**
     * Writes the JPEG bytes as they are into a new file in the folder directory under Pictures.
     */
    public static File saveImageFile(byte[] data, String directory) {
        if (data == null || data.length == 0) {
            return null;
        }
        File folder = new File(getPicturesFolder(), directory);
        // A folder that already exists is reused; otherwise mkdirs also creates missing parents,
        // and a failure aborts with null.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.e(TAG, "could not make " + folder);
            return null;
        }
        FileOutputStream out = null;
        try {
            // createTempFile inserts a generated part between the timestamp prefix and the suffix,
            // so two saves in the same millisecond still get distinct names.
            File file = File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", folder);
            out = new FileOutputStream(file);
            out.write(data);
            return file;
        } catch (IOException e) {
            Log.e(TAG, "could not save the picture", e);
            return null;
        } finally {
            // Closing in finally releases the stream on success and failure alike; a close error
            // is only logged, so the file is still returned.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "could not close the picture", e);
                }
            }
        }
    }

    /**
     * Turns the JPEG by rotation degrees, mirrors it when doFlip, and saves it at the quality given.
     */
    public static File saveImageFile(Context context, byte[] data, String directory, int rotation, boolean doFlip, int quality) {
        // Undecodable bytes make decodeByteArray return null, which ends here like missing data.
        Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        if (doFlip) {
            // Applied after the rotation, so the mirror flips left and right in the already turned
            // image.
            matrix.postScale(-1, 1);
        }
        // The output takes the transformed bounds, so a 4000x3000 input rotated by 90 comes out
        // 3000x4000.
        Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        turned.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
        File file = saveImageFile(jpeg.toByteArray(), directory);
        if (file != null) {
            // Lets media apps see the new file; no callback is passed, so nothing here waits on
            // the scan.
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        }
        return file;
    }

    /**
     * The pictures in the Pictures folder and the folders in it, newest first.
     */
    public static File[] readImagesFromDisc() {
        List<File> pictures = new ArrayList<>();
        collectPictures(getPicturesFolder(), pictures);
        File[] sorted = pictures.toArray(new File[pictures.size()]);
        Arrays.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File first, File second) {
                // Comparing second before first puts the larger timestamps, the newest files, at
                // the front.
                return Long.compare(second.lastModified(), first.lastModified());
            }
        });
        return sorted;
    }

    private static void collectPictures(File folder, List<File> pictures) {
        File[] files = folder.listFiles();
        // listFiles gives null for a missing or unreadable folder, so that branch adds nothing and
        // the listing can end up empty.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collectPictures(file, pictures);
            } else if (isPicture(file)) {
                pictures.add(file);
            }
        }
    }

    private static boolean isPicture(File file) {
        String name = file.getName().toLowerCase();
        for (String type : PICTURE_TYPES) {
            if (name.endsWith(type)) {
                return true;
            }
        }
        return false;
    }

    private static File getPicturesFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }
}
