/*
 * Tests which Picasso requests VideoThumbnailGenerator accepts.
 */
package no.midatix.camera.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.squareup.picasso.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.midatix.camera.R;

@RunWith(RobolectricTestRunner.class)
public class VideoThumbnailGeneratorTest {
    @Test
    public void takesVideoFilesOnly() {
        VideoThumbnailGenerator generator = new VideoThumbnailGenerator(RuntimeEnvironment.getApplication());
        // The upper-case .MP4 extension is accepted and .jpg is not; a request by resource id,
        // which has no URI, is refused too.
        assertTrue(generator.canHandleRequest(new Request.Builder(Uri.parse("file:///sdcard/clip.MP4")).build()));
        assertFalse(generator.canHandleRequest(new Request.Builder(Uri.parse("file:///sdcard/clip.jpg")).build()));
        assertFalse(generator.canHandleRequest(new Request.Builder(R.drawable.ic_camera_flash_on).build()));
    }
}
