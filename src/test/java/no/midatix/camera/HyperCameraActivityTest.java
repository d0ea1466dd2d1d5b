/*
 * Tests the older HyperCameraActivity, whose preview is a HyperCameraPreview, through a subclass
 * that records what the picture stack hands to onStackImageClicked. Each test gets a CameraDevice
 * with a back and a front camera. The first test walks one session from the permission overlay
 * through taking a picture, choosing from the strip and applying a gallery result, to finishing.
 * The second drives the camera itself with the accelerometer, the flash, touch focus and the
 * camera switch.
 */
package no.midatix.camera;

import static no.midatix.camera.CameraDevice.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import no.midatix.camera.view.PictureItemView;

@RunWith(RobolectricTestRunner.class)
public class HyperCameraActivityTest {
    /** The app's part: a screen built on the older activity. */
    public static class Screen extends HyperCameraActivity {
        /**
         * Null until the stack view is clicked; after that, the list the activity passed.
         */
        ArrayList<String> clicked;

        @Override
        public void onStackImageClicked(ArrayList<String> selectedImages) {
            clicked = selectedImages;
        }
    }

    /**
     * A new device per test instance; its constructor registers both cameras before anything
     * opens.
     */
    private final CameraDevice device = new CameraDevice(true);

    /**
     * The screen opens with no permissions granted, so the overlay shows first; the old picture is
     * created after granting but before the permission result, so the strip loaded on that result
     * already contains it.
     */
    @Test
    public void offersTheScreenThroughItsOwnPreview() throws Exception {
        Screen screen = device.open(Screen.class, null);
        assertTrue(device.preview() instanceof HyperCameraPreview);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, device.camera().getParameters().getFocusMode());
        View overlay = device.view(R.id.permission_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        click(overlay);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        CameraDevice.grantPermissions();
        File old = CameraDevice.picture("old.jpg", 1000);
        // Robolectric shows no dialog, so the test calls the result callback itself with both
        // permissions granted.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        CameraDevice.idle();
        assertEquals(View.GONE, overlay.getVisibility());

        click(device.view(R.id.button_capture));
        byte[] jpeg = CameraDevice.jpeg(64, 32, 90);
        // The test delivers the picture itself, as the camera would after the capture click.
        screen.onPictureTaken(jpeg, device.camera());
        ViewGroup strip = (ViewGroup) device.view(R.id.image_picker_view);
        String taken = ((PictureItemView) strip.getChildAt(0)).getFilePath();
        // This activity writes the camera's bytes unchanged, so the file must match them byte for
        // byte.
        assertArrayEquals(jpeg, Files.readAllBytes(new File(taken).toPath()));
        assertEquals(Arrays.asList(taken), device.stack());
        // Child 0 is the new picture and child 1 the older file, newest first; choosing the older
        // one makes two.
        click(strip.getChildAt(1));
        assertEquals("2", device.count());

        click(device.view(R.id.selected_images));
        // The list keeps the order of choosing: the new picture first, then the older one.
        assertEquals(Arrays.asList(taken, old.getAbsolutePath()), screen.clicked);

        Intent gallery = new Intent().putStringArrayListExtra(HyperCameraActivity.PICTURES_EXTRA, new ArrayList<>(Arrays.asList(taken)));
        // A result for request code 2 carrying only the new picture replaces the selection, so the
        // older one drops out and the count falls to 1.
        shadowOf(screen).callOnActivityResult(2, Activity.RESULT_OK, gallery);
        CameraDevice.idle();
        assertEquals(Arrays.asList(taken), device.stack());
        assertEquals("1", device.count());

        click(device.view(R.id.finish_button));
        // Finishing returns RESULT_OK with the chosen paths under the same extra.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(Arrays.asList(taken), shadowOf(screen).getResultIntent().getStringArrayListExtra(HyperCameraActivity.PICTURES_EXTRA));
        assertTrue(screen.isFinishing());
    }

    /**
     * The accelerometer is added before the screen opens, so the activity can find it when it
     * registers its listener.
     */
    @Test
    public void drivesTheCameraThroughItsOwnPreview() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        device.open(Screen.class);
        Camera back = device.camera();
        // Gravity of 9.8 along the first axis and none on the others means the phone lies on its
        // side, which the test expects to show up as the landscape rotation in the camera's
        // parameters.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0, 0}).build());
        assertEquals(HyperCameraPreview.LANDSCAPE_ROTATION, shadowOf(back.getParameters()).getRotation());

        click(device.view(R.id.flash_mode_button));
        // One click from the starting mode turns the flash on.
        assertEquals(Camera.Parameters.FLASH_MODE_ON, back.getParameters().getFlashMode());

        View preview = device.preview();
        // the preview shows the camera's picture turned by 90 degrees: the screen's top left is the picture's bottom left
        CameraDevice.touch(preview, 0, 0);
        assertEquals(new Rect(-1000, 850, -850, 1000), back.getParameters().getFocusAreas().get(0).rect);
        CameraDevice.touch(preview, preview.getWidth(), preview.getHeight());
        assertEquals(new Rect(850, -1000, 1000, -850), back.getParameters().getFocusAreas().get(0).rect);
        // A successful auto focus returns the camera to continuous-picture focus.
        shadowOf(back).invokeAutoFocusCallback(true, back);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, back.getParameters().getFocusMode());

        click(device.view(R.id.btn_switch_camera));
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        // The front camera gets the inverted portrait orientation, against 90 for the back camera.
        assertEquals(HyperCameraPreview.PORTRAIT_INVERTED_ROTATION, shadowOf(device.camera()).getDisplayOrientation());
        // Pausing and resuming reopens the camera, and it is still the front one, so the choice
        // survives the lifecycle.
        device.controller.pause().resume();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
    }
}
