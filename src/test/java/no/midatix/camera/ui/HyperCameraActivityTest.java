/*
 * Tests the fragment-based HyperCameraActivity. Its HyperCameraFragment shows a
 * HyperCameraPreAPI21 preview, a strip of pictures from the public Pictures folder, a stack of
 * chosen pictures with their count, and buttons for capture, flash, camera switch and finish.
 * Every test acts through a CameraDevice with a back camera at 90 degrees and a front one at 270,
 * opening the activity and clicking, touching or swiping its views. Picture files are created with
 * set ages before the activity opens, because the strip reads the folder when it loads. Chosen
 * pictures travel in and out under PICTURES_EXTRA, as an intent extra, as fragment arguments and
 * as the result.
 */
package no.midatix.camera.ui;

import static no.midatix.camera.CameraDevice.click;
import static no.midatix.camera.CameraDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.midatix.camera.CameraDevice;
import no.midatix.camera.R;
import no.midatix.camera.preview.HyperCameraPreAPI21;
import no.midatix.camera.view.PictureItemView;
import no.midatix.camera.view.PictureStackView;

@RunWith(RobolectricTestRunner.class)
public class HyperCameraActivityTest {
    /**
     * Created per test instance, so both cameras are registered before each test.
     */
    private final CameraDevice device = new CameraDevice(true);

    private HyperCameraFragment fragment() {
        // The fragment sits in the activity's layout under camera_fragment; the cast needs the
        // activity to be a FragmentActivity.
        return (HyperCameraFragment) ((FragmentActivity) device.controller.get()).getSupportFragmentManager().findFragmentById(R.id.camera_fragment);
    }

    private ViewGroup strip() {
        return (ViewGroup) device.view(R.id.image_picker_view);
    }

    private static Intent chosen(String... paths) {
        // Wraps the given paths as the list of already chosen pictures the screen accepts.
        return new Intent().putStringArrayListExtra(HyperCameraFragment.PICTURES_EXTRA, new ArrayList<>(Arrays.asList(paths)));
    }

    /**
     * The one-argument open grants permissions first, so the camera starts at once and the overlay
     * stays hidden.
     */
    @Test
    public void opensTheCameraScreen() {
        device.open(HyperCameraActivity.class);
        assertTrue(device.preview() instanceof HyperCameraPreAPI21);
        Camera camera = device.camera();
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Parameters parameters = camera.getParameters();
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.getFocusMode());
        assertEquals(320, parameters.getPictureSize().width);
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, parameters.getFlashMode());
        // Matches the back camera's 90-degree mounting set by CameraDevice.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        View preview = device.preview();
        // The preview's width over height must be 240/320 = 0.75, allowing 0.01 for rounding to
        // whole pixels.
        assertEquals(240 / 320f, preview.getWidth() / (float) preview.getHeight(), 0.01f);
        assertEquals(View.VISIBLE, device.view(R.id.btn_switch_camera).getVisibility());
        assertEquals(View.GONE, device.view(R.id.permission_overlay).getVisibility());

        device.controller.pause();
        // Pausing releases the camera.
        assertTrue(shadowOf(camera).isReleased());

        // Empties the camera registry, so the second device registers only the back camera; with
        // one camera the switch button is hidden.
        ShadowCamera.clearCameraInfo();
        CameraDevice oneCamera = new CameraDevice(false);
        oneCamera.open(HyperCameraActivity.class);
        assertEquals(View.GONE, oneCamera.view(R.id.btn_switch_camera).getVisibility());
    }

    /**
     * open with a null intent grants nothing, so the overlay covers the screen until both
     * permissions are granted.
     */
    @Test
    public void asksForPermissionsBehindTheOverlay() throws Exception {
        File picture = CameraDevice.picture("a.jpg", 0);
        Activity activity = device.open(HyperCameraActivity.class, null);
        View overlay = device.view(R.id.permission_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        click(overlay);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        // Refusing both leaves the overlay up.
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // The shadow application holds both permissions before the second, granted result arrives.
        CameraDevice.grantPermissions();
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // Lets the work posted by the result run, so the strip loads a.jpg.
        idle();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(picture.getAbsolutePath(), ((PictureItemView) strip().getChildAt(0)).getFilePath());
    }

    /**
     * 101 files exist, 100 in old/ aged 1 to 100 seconds plus newest.jpg at age 0; the strip holds
     * 100 of them, newest first, and the one passed in as chosen starts marked and on the stack.
     */
    @Test
    public void fillsTheStripNewestFirstWithTheChosenMarked() throws Exception {
        for (int age = 1; age <= 100; age++) {
            CameraDevice.picture("old/" + age + ".png", age * 1000L);
        }
        File newest = CameraDevice.picture("newest.jpg", 0);
        // Calls picture again on old/1.png with its own age of 1000 ms only to get a File for it;
        // the file and its time stay the same, so it is the second newest.
        File chosen = CameraDevice.picture("old/1.png", 1000);
        CameraDevice.grantPermissions();
        device.open(HyperCameraActivity.class, chosen(chosen.getAbsolutePath()));
        assertEquals(100, strip().getChildCount());
        PictureItemView first = (PictureItemView) strip().getChildAt(0);
        PictureItemView second = (PictureItemView) strip().getChildAt(1);
        assertEquals(newest.getAbsolutePath(), first.getFilePath());
        assertEquals(chosen.getAbsolutePath(), second.getFilePath());
        // An item's image_picker_overlay shows whether it is chosen.
        assertEquals(View.GONE, first.findViewById(R.id.image_picker_overlay).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.image_picker_overlay).getVisibility());
        assertEquals(Arrays.asList(chosen.getAbsolutePath()), device.stack());
    }

    @Test
    public void swipesTheStripUpAndDown() {
        device.open(HyperCameraActivity.class);
        View container = device.view(R.id.image_picker_container);
        View strip = device.view(R.id.image_picker_horizontal);
        // A fling 300 pixels upward opens the strip; the same distance downward hides it again.
        CameraDevice.swipe(container, -300);
        assertEquals(View.VISIBLE, strip.getVisibility());
        CameraDevice.swipe(container, 300);
        assertEquals(View.GONE, strip.getVisibility());
    }

    @Test
    public void takesAPicture() throws Exception {
        device.open(HyperCameraActivity.class);
        View preview = device.view(R.id.camera_preview);
        // The folder pictures are saved to: the public Pictures directory plus the fragment's
        // SAVE_DIRECTORY.
        File folder = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), HyperCameraFragment.SAVE_DIRECTORY);
        click(device.view(R.id.button_capture));
        // Pressing capture hides the preview at once, and nothing is saved until the camera
        // delivers the picture.
        assertEquals(View.INVISIBLE, preview.getVisibility());
        // File.list returns null while the folder does not exist.
        assertNull(folder.list());

        ((Camera.PictureCallback) device.preview()).onPictureTaken(CameraDevice.jpeg(64, 32, 100), device.camera());
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        Bitmap picture = CameraDevice.decode(saved[0]);
        // The 64 by 32 picture is saved turned by the back camera's 90 degrees, 32 wide and 64
        // high; a clockwise turn sends x, y to 31 - y, x, so the red block at x 0..31, y 0..15
        // lands at x 16..31, y 0..31, making (24,16) red and (8,16) not.
        assertEquals(32, picture.getWidth());
        assertTrue(CameraDevice.isRed(picture.getPixel(24, 16)));
        assertFalse(CameraDevice.isRed(picture.getPixel(8, 16)));
        PictureItemView first = (PictureItemView) strip().getChildAt(0);
        assertEquals(saved[0].getAbsolutePath(), first.getFilePath());
        // The new picture is first in the strip, marked as chosen, and is the only entry on the
        // stack.
        assertEquals(View.VISIBLE, first.findViewById(R.id.image_picker_overlay).getVisibility());
        assertEquals(Arrays.asList(saved[0].getAbsolutePath()), device.stack());
        assertEquals("1", device.count());
        CameraDevice.idleFor(100);
        // The preview is visible again within 100 ms of the save.
        assertEquals(View.VISIBLE, preview.getVisibility());

        CameraDevice.swipe(device.view(R.id.image_picker_container), -300);
        // With the strip open, capture closes it first.
        click(device.view(R.id.button_capture));
        assertEquals(View.GONE, device.view(R.id.image_picker_horizontal).getVisibility());
        assertEquals(View.VISIBLE, preview.getVisibility());
        CameraDevice.idleFor(300);
        // The preview stays visible while the strip closes and is hidden within 300 ms.
        assertEquals(View.INVISIBLE, preview.getVisibility());
    }

    /**
     * The front camera's picture is turned by its 270 degrees and mirrored, giving a file 32 wide.
     */
    @Test
    public void savesTheFrontCamerasPictureTurnedAndMirrored() throws Exception {
        device.open(HyperCameraActivity.class);
        click(device.view(R.id.btn_switch_camera));
        // the sensor keeps its orientation, which Robolectric's camera overwrites with the display's
        CameraDevice.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        click(device.view(R.id.button_capture));
        ((Camera.PictureCallback) device.preview()).onPictureTaken(CameraDevice.jpeg(64, 32, 100), device.camera());
        Bitmap picture = CameraDevice.decode(new File(device.stack().get(0)));
        assertEquals(32, picture.getWidth());
        // A 270-degree turn moves the red block from x 0..31, y 0..15 to x 0..15, y 32..63, and
        // mirroring left to right moves it to x 16..31, so (24,48) is red and (8,48) is not.
        assertTrue(CameraDevice.isRed(picture.getPixel(24, 48)));
        assertFalse(CameraDevice.isRed(picture.getPixel(8, 48)));
    }

    @Test
    public void choosesAndUnchoosesAPicture() throws Exception {
        File picture = CameraDevice.picture("a.jpg", 0);
        device.open(HyperCameraActivity.class);
        View item = strip().getChildAt(0);
        click(item);
        assertEquals(Arrays.asList(picture.getAbsolutePath()), device.stack());
        assertEquals("1", device.count());
        // Clicking the same item again unchooses it.
        click(item);
        assertTrue(device.stack().isEmpty());
        // With nothing chosen the count shows an empty string rather than 0.
        assertEquals("", device.count());
    }

    @Test
    public void finishesWithTheChosenPictures() throws Exception {
        // a.jpg is newer than b.jpg, so it is the first strip item and the only one chosen.
        File picture = CameraDevice.picture("a.jpg", 0);
        CameraDevice.picture("b.jpg", 1000);
        Activity activity = device.open(HyperCameraActivity.class);
        click(strip().getChildAt(0));
        click(device.view(R.id.finish_button));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The paths come back under the fragment's PICTURES_EXTRA key.
        assertEquals(Arrays.asList(picture.getAbsolutePath()), shadowOf(activity).getResultIntent().getStringArrayListExtra(HyperCameraFragment.PICTURES_EXTRA));
        assertTrue(activity.isFinishing());
    }

    /**
     * The first part hands in paths that do not need to exist: a file path, a web address and a
     * video, and all three stay on the stack. The second hosts the fragment in a plain
     * FragmentActivity with the list as fragment arguments and checks that a picture chosen there
     * survives recreating the activity.
     */
    @Test
    public void showsThePicturesHandedIn() throws Exception {
        CameraDevice.grantPermissions();
        device.open(HyperCameraActivity.class, chosen("/sdcard/a.jpg", "http://localhost:1/b.jpg", "/sdcard/c.mp4"));
        // Lets 200 ms of posted work run before counting.
        CameraDevice.idleFor(200);
        assertEquals(3, device.stack().size());
        assertEquals("3", device.count());

        File picture = CameraDevice.picture("p.jpg", 0);
        HyperCameraFragment fragment = new HyperCameraFragment();
        Bundle arguments = new Bundle();
        arguments.putStringArrayList(HyperCameraFragment.PICTURES_EXTRA, new ArrayList<>(Arrays.asList("/sdcard/a.jpg")));
        fragment.setArguments(arguments);
        // A FragmentActivity with no layout of its own; the fragment goes into the content frame.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // Runs the commit at once rather than on a later looper pass.
        host.get().getSupportFragmentManager().executePendingTransactions();
        idle();
        PictureStackView stack = host.get().findViewById(R.id.selected_images);
        assertEquals(Arrays.asList("/sdcard/a.jpg"), stack.getSelectedPictureUrls());
        // p.jpg is the only file in Pictures, so it is the first strip item; clicking chooses it
        // next to the handed-in path.
        click(((ViewGroup) host.get().findViewById(R.id.image_picker_view)).getChildAt(0));

        host.recreate();
        idle();
        stack = host.get().findViewById(R.id.selected_images);
        // After recreation both the handed-in path and p.jpg are still chosen; the test does not
        // fix their order.
        assertEquals(2, stack.getSelectedPictureUrls().size());
        assertTrue(stack.getSelectedPictureUrls().contains(picture.getAbsolutePath()));
        assertEquals("2", ((TextView) host.get().findViewById(R.id.number_of_pictures_text)).getText().toString());
    }

    @Test
    public void clickOnTheStackReachesTheListener() throws Exception {
        final List<ArrayList<String>> clicks = new ArrayList<>();
        File picture = CameraDevice.picture("a.jpg", 0);
        device.open(HyperCameraActivity.class);
        // The listener is set after opening and replaces whatever the fragment held before.
        fragment().setOnStackImageListener(new HyperCameraFragment.CameraFragmentInterface() {
            public void onImageStackClick(ArrayList<String> imagePaths) {
                clicks.add(imagePaths);
            }

            public void onFinishButtonClick(ArrayList<String> imagePaths) {
            }
        });
        click(device.view(R.id.selected_images));
        // A click on an empty stack does not reach the listener.
        assertTrue(clicks.isEmpty());
        click(strip().getChildAt(0));
        click(device.view(R.id.selected_images));
        // With a.jpg chosen, the click hands the listener the chosen paths.
        assertEquals(Arrays.asList(picture.getAbsolutePath()), clicks.get(0));
    }

    @Test
    public void switchesBetweenBackAndFrontCamera() {
        device.open(HyperCameraActivity.class);
        // Each switch opens the other camera and restarts its preview; a second switch returns to
        // the back camera.
        click(device.view(R.id.btn_switch_camera));
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(device.camera()).isPreviewing());
        click(device.view(R.id.btn_switch_camera));
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void turnsTheFlashModeRound() {
        device.open(HyperCameraActivity.class);
        View flash = device.view(R.id.flash_mode_button);
        // Starting from auto, clicks go to on, off and back to auto.
        for (String mode : new String[]{Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO}) {
            click(flash);
            assertEquals(mode, device.camera().getParameters().getFlashMode());
        }
        click(device.view(R.id.btn_switch_camera));
        String frontMode = device.camera().getParameters().getFlashMode();
        click(flash);
        // On the front camera a click leaves the flash mode as it was.
        assertEquals(frontMode, device.camera().getParameters().getFlashMode());
    }

    @Test
    public void focusesWhereTouched() {
        device.open(HyperCameraActivity.class);
        View preview = device.preview();
        Camera camera = device.camera();
        // shown turned by the display orientation, 90 degrees: the screen's top left is the picture's bottom left
        CameraDevice.touch(preview, 0, 0);
        // Focus areas use the camera's -1000 to 1000 coordinates; at a corner the focus square is
        // cut at the range's edge, leaving 150 by 150.
        assertEquals(new Rect(-1000, 850, -850, 1000), camera.getParameters().getFocusAreas().get(0).rect);
        CameraDevice.touch(preview, preview.getWidth(), preview.getHeight());
        assertEquals(new Rect(850, -1000, 1000, -850), camera.getParameters().getFocusAreas().get(0).rect);
        // A touch at the centre asks for auto focus, switches the mode to AUTO and places the
        // whole 300-wide square, from -150 to 150.
        CameraDevice.touch(preview, preview.getWidth() / 2f, preview.getHeight() / 2f);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
        assertEquals(new Rect(-150, -150, 150, 150), camera.getParameters().getFocusAreas().get(0).rect);
        click(device.view(R.id.button_capture));
        // While focusing is still running, capture leaves the preview visible.
        assertEquals(View.VISIBLE, device.view(R.id.camera_preview).getVisibility());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // Once focus succeeds the camera returns to continuous-picture focus.
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera.getParameters().getFocusMode());
    }
}
