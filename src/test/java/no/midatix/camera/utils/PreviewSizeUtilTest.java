/*
 * Tests both forms of PreviewSizeUtil's size choice, for Camera.Size lists and for API 21 Size
 * arrays, with the same four sizes and the same expected results.
 */
package no.midatix.camera.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.Camera;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreviewSizeUtilTest {
    /**
     * 1080/1920 = 0.5625, the ratio of a 16:9 screen held upright.
     */
    private static final float WIDE = 1080 / 1920f;

    @Test
    public void picksTheClosestRatioAmongSizesWiderThanTheMinimum() {
        Camera camera = Camera.open();
        List<Camera.Size> sizes = Arrays.asList(camera.new Size(640, 480), camera.new Size(1920, 1080), camera.new Size(2560, 1440), camera.new Size(4000, 3000));
        // With a minimum of 2000, 2560 by 1440 is chosen although 1920 by 1080 has the same ratio;
        // with 4000 the first size in the list comes back, and an empty list gives null.
        assertEquals(sizes.get(2), PreviewSizeUtil.getClosestRatioSize(2000, sizes, WIDE));
        assertEquals(sizes.get(0), PreviewSizeUtil.getClosestRatioSize(4000, sizes, WIDE));
        assertNull(PreviewSizeUtil.getClosestRatioSize(2000, new ArrayList<Camera.Size>(), WIDE));

        Size[] api21 = {new Size(640, 480), new Size(1920, 1080), new Size(2560, 1440), new Size(4000, 3000)};
        assertEquals(api21[2], PreviewSizeUtil.getClosestRatioSizeAPI21(2000, api21, WIDE));
        assertEquals(api21[0], PreviewSizeUtil.getClosestRatioSizeAPI21(4000, api21, WIDE));
        assertNull(PreviewSizeUtil.getClosestRatioSizeAPI21(2000, new Size[0], WIDE));
    }
}
