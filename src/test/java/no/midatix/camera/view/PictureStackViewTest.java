/*
 * Tests how PictureStackView keeps count of chosen pictures.
 */
package no.midatix.camera.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.midatix.camera.R;

@RunWith(RobolectricTestRunner.class)
public class PictureStackViewTest {
    @Test
    public void countsAPictureOnceAndRemovesItWhenUnchosen() {
        PictureStackView stack = new PictureStackView(RuntimeEnvironment.getApplication());
        stack.setPlaceholder(R.layout.view_camera_stack_image);
        // updateView returns the number of chosen pictures: choosing a.jpg twice still counts 1,
        // b.jpg makes 2, and unchoosing a.jpg leaves only b.jpg.
        assertEquals(1, stack.updateView("/sdcard/a.jpg", true));
        assertEquals(1, stack.updateView("/sdcard/a.jpg", true));
        assertEquals(2, stack.updateView("/sdcard/b.jpg", true));
        assertEquals(1, stack.updateView("/sdcard/a.jpg", false));
        assertEquals("/sdcard/b.jpg", stack.getSelectedPictureUrls().get(0));
    }
}
