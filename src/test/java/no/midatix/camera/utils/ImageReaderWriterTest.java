/*
 * Tests ImageReaderWriter's saving of camera bytes and its search of the public Pictures folder
 * for pictures.
 */
package no.midatix.camera.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

import no.midatix.camera.CameraDevice;

@RunWith(RobolectricTestRunner.class)
public class ImageReaderWriterTest {
    @Test
    public void savesAtTheQualityGivenAndNothingForNoPicture() {
        Context context = RuntimeEnvironment.getApplication();
        byte[] jpeg = CameraDevice.jpeg(64, 32, 100);
        File low = ImageReaderWriter.saveImageFile(context, jpeg, "test", 0, false, 10);
        File high = ImageReaderWriter.saveImageFile(context, jpeg, "test", 0, false, 100);
        assertTrue(low.length() < high.length());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(high.getAbsolutePath()));
        // Bytes that are no picture, and an empty array in the two-argument overload, both give
        // null instead of a file.
        assertNull(ImageReaderWriter.saveImageFile(context, new byte[]{1, 2, 3}, "test", 0, false, 90));
        assertNull(ImageReaderWriter.saveImageFile(new byte[0], "test"));
    }

    @Test
    public void readsThePicturesNewestFirst() throws Exception {
        // Pictures in subfolders are found, extensions match regardless of case, the text file is
        // left out, and the result runs newest first.
        File old = CameraDevice.picture("a/old.PNG", 2000);
        File newest = CameraDevice.picture("new.jpeg", 0);
        File middle = CameraDevice.picture("b/c/middle.jpg", 1000);
        CameraDevice.picture("notes.txt", 0);
        assertArrayEquals(new File[]{newest, middle, old}, ImageReaderWriter.readImagesFromDisc());
    }
}
