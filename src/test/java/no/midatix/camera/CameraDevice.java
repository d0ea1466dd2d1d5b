/*
 * Builds a simulated phone for Robolectric tests and acts for its user. The constructor registers
 * a back camera, and optionally a front one, in Robolectric's camera registry. open then builds an
 * activity, keeps its controller in the public field and feeds the preview surface its creation
 * callbacks. After that, every view lookup, count, stack and camera call reads through that
 * controller. The static helpers drive the paused main looper, send touches and clicks, and make
 * JPEG bytes and dated picture files for the activities to find; work posted to the main looper
 * only runs once idle or idleFor is called.
 */
package no.midatix.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import no.midatix.camera.view.PictureStackView;

/** The device's and the user's part in the tests: cameras, permissions, the preview's surface, touches. */
public class CameraDevice {
    /**
     * Set by open; view, count, stack, preview and camera all dereference it, so they can only be
     * called after open.
     */
    public ActivityController<? extends Activity> controller;

    public CameraDevice(boolean withFrontCamera) {
        // Makes AsyncTask work run at once on the calling thread instead of on an executor, so its
        // results are in place for the next assertion; the override is static and applies to every
        // task.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The back camera is mounted at 90 degrees and the front at 270, the values the tests
        // later expect as display orientations and picture turns.
        addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        if (withFrontCamera) {
            addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        }
    }

    public static void addCamera(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(facing, info);
        // Robolectric keeps a camera's parameters from one opening to the next
        Camera camera = Camera.open(facing);
        // Supporting both focus modes lets a preview choose continuous-picture focus and switch to
        // auto focus on a touch; releasing leaves the camera free for the activity to open.
        shadowOf(camera.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        camera.release();
    }

    public static void grantPermissions() {
        // Only these two are granted, the same two the permission overlay asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(type, intent).setup();
        // Robolectric's fake surface never reports itself ready on its own, so without this call
        // the preview would not start.
        surfaceReady();
        return type.cast(controller.get());
    }

    public <T extends Activity> T open(Class<T> type) {
        // Granting first means the screen opens without the permission overlay; the two-argument
        // overload grants nothing, which tests use to see the overlay.
        grantPermissions();
        return open(type, null);
    }

    public View view(int id) {
        return controller.get().findViewById(id);
    }

    public String count() {
        return ((TextView) view(R.id.number_of_pictures_text)).getText().toString();
    }

    public List<String> stack() {
        return ((PictureStackView) view(R.id.selected_images)).getSelectedPictureUrls();
    }

    public SurfaceView preview() {
        // Takes the first child of the preview container as the SurfaceView.
        return (SurfaceView) ((ViewGroup) view(R.id.camera_preview)).getChildAt(0);
    }

    public void surfaceReady() {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview()).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            // A 480 by 640 portrait surface in RGBA_8888; each registered callback gets created
            // and then changed, in that order, as on a device.
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 640);
        }
        // Runs what the callbacks posted, such as opening the camera.
        idle();
    }

    /** The camera the preview has open, as the hardware would show it. */
    public Camera camera() {
        // Reads the preview's private field named camera by reflection, so it returns whatever the
        // preview last opened, including after a camera switch.
        return ReflectionHelpers.getField(preview(), "camera");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        // Advances the looper's clock by the given milliseconds and runs everything due by then,
        // for delayed work such as restoring the preview.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void click(View view) {
        view.performClick();
        // Click listeners may post work; idling here makes its effects visible to the next
        // assertion.
        idle();
    }

    public static void touch(View view, float x, float y) {
        // Sends only a down event at view-local coordinates, with zero times and no up, which is
        // enough for listeners that act on the press.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** A vertical fling through the window, from the middle of the view by distance (up when negative). */
    public static void swipe(View view, float distance) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates of the view's centre, because the events go to the root view.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Dispatching at the root routes the events by position through every parent, as a real
        // touch would.
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down, move halfway and up, 20 ms apart; for -300 the finger goes from the centre to 150
        // and then 300 pixels higher within 40 ms.
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, x, y + distance / 2, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, x, y + distance, 0));
    }

    /** Real JPEG bytes as a camera gives them: red in the top left quarter, blue elsewhere. */
    public static byte[] jpeg(int width, int height, int quality) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // For a 64 by 32 picture the red block covers x 0 to 31 and y 0 to 15.
        for (int x = 0; x < width / 2; x++) {
            for (int y = 0; y < height / 2; y++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Tests compare saved files with these bytes and decode pixels from them, so they must be
        // a real encoding at the given quality.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    public static Bitmap decode(File file) throws IOException {
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        // BitmapFactory returns null for bytes it cannot decode.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static boolean isRed(int pixel) {
        // Loose thresholds, since JPEG compression blurs the exact red and blue.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    /** A file in the public Pictures folder, as old as given. */
    public static File picture(String name, long age) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        // Creates parent folders so names with subfolders, such as old/1.png, work.
        file.getParentFile().mkdirs();
        // The file stays empty; createNewFile leaves an existing file as it is, so calling again
        // with the same name only resets its time.
        file.createNewFile();
        // Age is in milliseconds before now; age 0 makes the newest picture, and the strip orders
        // pictures by this time.
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }
}
