package no.midatix.camera.preview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import no.midatix.camera.utils.HyperCameraSize;
import no.midatix.camera.utils.PreviewSizeUtil;
import no.midatix.camera.view.FlashModeView;

/**
 * A SurfaceView that runs the legacy android.hardware.Camera API. It serves as its own surface
 * callback, autofocus callback and JPEG callback, so the flags below coordinate touch focus,
 * capture and the preview.
 */
public class HyperCameraPreAPI21 extends SurfaceView implements HyperCameraPreview, SurfaceHolder.Callback, Camera.AutoFocusCallback, Camera.PictureCallback {

    private static final String TAG = HyperCameraPreAPI21.class.getSimpleName();

    /**
     * Side of the tap-to-focus square in camera area units. Half of it (150) is the offset from
     * the touch centre to each edge.
     */
    private static final int FOCUS_AREA_SIZE = 300;
    /**
     * Camera.Area coordinates run from -1000 to 1000 on both axes, a span of 2000.
     */
    private static final int MIN_CAMERA_AREA = -1000;
    private static final int MAX_CAMERA_AREA = 1000;

    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private CameraPreviewCallback cameraPreviewCallback;

    /**
     * The facing constants are used directly as camera ids. switchHyperCamera toggles this value
     * and startHyperCamera resets it to back.
     */
    private int currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

    private FlashModeView.FlashMode flashMode;

    /**
     * Set by a touch and cleared by onAutoFocus or by focusOnTouch when focus areas are
     * unsupported. While set, takeHyperPicture does nothing.
     */
    private boolean isFocusing = false;
    /**
     * Blocks new captures and touch focus until onPictureTaken or releaseHyperCamera clears it.
     */
    private boolean isShooting = false;
    private boolean isPreviewActive = false;

    private Activity activity;
    private OrientationListener orientationListener;
    /**
     * Last valid sensor orientation in degrees, 0 to 359, read by calculateRotation when the
     * shutter is pressed.
     */
    private int previousOrientation;
    /**
     * Rotation of the last photo, fixed at shutter time and passed with its JPEG bytes.
     */
    private int rotation;
    /**
     * Rotation applied to the preview by initCamera; calculateFocusArea uses it to map touches
     * into sensor coordinates.
     */
    private int displayOrientation;

    private class OrientationListener extends OrientationEventListener {

        public OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int screen_orientation) {
            // Unknown is reported when the device lies flat; returning keeps the last real angle.
            if (screen_orientation == ORIENTATION_UNKNOWN) {
                return;
            }
            previousOrientation = screen_orientation;
            Log.e("===>", "screen_orientation = "+screen_orientation);
        }
    }

    private int calculateRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, info);

        int rotation = 0;
        // Rounds to the nearest multiple of 90, e.g. 130 gives 175/90 = 1, so 90; 359 gives 404/90
        // = 4, so 360, which the % 360 below wraps.
        int roundedOrientation = (previousOrientation + 45) / 90 * 90;
        //determine what orientation the photo took place
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
            // Front sensor: subtract. E.g. orientation 270 and rounded 90 give (270 - 90 + 360) %
            // 360 = 180.
            rotation = (info.orientation - roundedOrientation + 360) % 360;
        } else {
            // Back sensor: add. E.g. orientation 90 and rounded 360 give 450 % 360 = 90.
            rotation = (info.orientation + roundedOrientation) % 360;
        }
        return rotation;
    }

    public HyperCameraPreAPI21(Activity activity, CameraPreviewCallback cameraPreviewCallback) {
        super(activity);
        orientationListener = new OrientationListener(activity);
        this.activity = activity;
        this.cameraPreviewCallback = cameraPreviewCallback;

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        // Push buffers were required by the old camera pipeline on early platforms; later
        // platforms ignore this setting.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        flashMode = FlashModeView.FlashMode.AUTO;


        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tap focus only on ACTION_DOWN, with the preview running, no capture pending, and
                // the back camera in use.
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        && isPreviewActive
                        && !isShooting
                        && currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    // Set before focusOnTouch so a capture cannot start meanwhile; focusOnTouch
                    // clears it when focusing is unsupported.
                    isFocusing = true;
                    focusOnTouch(event);
                }
                // Consuming every event keeps the rest of the gesture coming to this listener.
                return true;
            }
        });

        // Starts sensor callbacks; destroy is what disables them.
        orientationListener.enable();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Does nothing until startHyperCamera has opened a camera; failures are only logged
            // and the preview stays inactive.
            initCamera(holder);
        } catch (Exception exception) {
            Log.e(TAG, exception.getMessage());
        }
    }

    @Override
    public void changeHyperOrientation(int rotation) {

    }

    @Override
    public void changeHyperFlashMode(FlashModeView.FlashMode flashMode) {
        // Calls made while the front camera is active are dropped and not stored, and an unchanged
        // mode writes nothing.
        if (camera != null
                && flashMode != this.flashMode
                && currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            this.flashMode = flashMode;
            // Parameters are read, changed and written back; the camera only applies changes
            // through setParameters.
            Camera.Parameters parameters = camera.getParameters();
            changeFlashMode(parameters);
            camera.setParameters(parameters);
        }
    }

    @Override
    public int getHyperNumberOfCameras() {
        return camera.getNumberOfCameras();
    }

    @Override
    public void switchHyperCamera() {
        // Toggles only when the device has more than one camera.
        if (getHyperNumberOfCameras() > 1) {
            // The held camera must be released before Camera.open can open another.
            releaseHyperCamera();

            if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            } else {
                currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            }

            try {
                camera = Camera.open(currentCameraId);
                // The surface already exists, so the preview is attached and started here rather
                // than in surfaceCreated.
                initCamera(surfaceHolder);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                // On failure the camera is left released and null.
                releaseHyperCamera();
            }
            orientationListener.onOrientationChanged(previousOrientation);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // release the camera
        releaseHyperCamera();
    }

    @Override
    public void onPictureTaken(byte[] bytes, Camera camera) {
        if (cameraPreviewCallback != null) {
            // doFlip is true only for the front camera, leaving it to the receiver to undo the
            // mirror.
            boolean doFlip = currentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT;
            cameraPreviewCallback.onHyperPictureTaken(bytes, rotation, doFlip);
        }
        // Cleared only after the JPEG arrives. The Camera API stops the preview after takePicture,
        // so a caller restarts it through startHyperPreview.
        isShooting = false;
    }

    @Override
    public void releaseHyperCamera() {
        if (camera != null) {
            // Preview is stopped before release, and nulling the field makes other methods skip
            // the closed camera.
            isPreviewActive = false;
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Flags are reset even with no camera, so a fresh camera starts with no pending focus or
        // capture.
        isFocusing = false;
        isShooting = false;
    }

    @Override
    public void startHyperCamera() {
        // Releasing first means repeated calls don't keep a second camera open.
        releaseHyperCamera();
        currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera.open() without an id opens the first back-facing camera; the result is null on
        // failure.
        camera = getCameraInstance();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // start preview with new settings
        try {
            // Resizes can arrive before a camera is opened; then nothing happens. Otherwise the
            // preview is re-attached to the holder and restarted.
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
                isPreviewActive = true;
            }
        } catch (Exception e) {
            Log.e(TAG, ""+e.getMessage());
        }
    }

    @Override
    public void takeHyperPicture() {
        if (camera != null && !isFocusing && !isShooting) {
            isShooting = true;
            Camera.Parameters parameters = camera.getParameters();
            parameters.set("orientation", "portrait");
            // Computed now rather than in the callback, so it matches the device pose at the
            // shutter.
            rotation = calculateRotation();
            camera.setParameters(parameters);
            // Shutter and raw callbacks are null; only the JPEG goes to onPictureTaken.
            camera.takePicture(null, null, HyperCameraPreAPI21.this);
        }
    }

    @Override
    public void postDelayed(Runnable runnable, int delay) {
        super.postDelayed(runnable, delay);
    }

    @Override
    public void stopHyperPreview() {
        isPreviewActive = false;
        camera.stopPreview();
    }

    @Override
    public void startHyperPreview() {
        camera.startPreview();
        isPreviewActive = true;
    }

    /**
     * A safe way to get an instance of the Camera object.
     */
    private Camera getCameraInstance() {
        Camera camera = null;
        try {
            camera = Camera.open();// attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            Log.e(TAG, ""+e.getMessage());
            releaseHyperCamera();
        }
        return camera;
    }

    private Rect calculateFocusArea(float x, float y) {
        int touchMajor = MAX_CAMERA_AREA - MIN_CAMERA_AREA;
        // Maps a pixel to -1000..1000, e.g. x = 540 in a 1080-wide view gives 0.5 * 2000 - 1000 =
        // 0.
        int touchX = (int) (x / getMeasuredWidth() * touchMajor) + MIN_CAMERA_AREA;
        int touchY = (int) (y / getMeasuredHeight() * touchMajor) + MIN_CAMERA_AREA;
        // the picture is shown turned by the display orientation: turn the touch back into the camera's coordinates
        double angle = Math.toRadians(-displayOrientation);
        // A 2D rotation. For displayOrientation 90 the angle is -90°, so cos 0 and sin -1; touch
        // (500, 0) becomes (0, -500).
        int centerX = (int) Math.round(touchX * Math.cos(angle) - touchY * Math.sin(angle));
        int centerY = (int) Math.round(touchX * Math.sin(angle) + touchY * Math.cos(angle));
        // Each edge is clamped separately, e.g. centre 950 gives left 800 and right 1100, clamped
        // to 1000.
        int left = checkRange(centerX - FOCUS_AREA_SIZE / 2);
        int top = checkRange(centerY - FOCUS_AREA_SIZE / 2);
        int right = checkRange(centerX + FOCUS_AREA_SIZE / 2);
        int bottom = checkRange(centerY + FOCUS_AREA_SIZE / 2);
        // Keeps an edge-bound rectangle non-empty. A centre of -1200 gives left -1000 and right
        // -1050, clamped to -1000; since left sits on -1000, right becomes -850.
        right = checkMinAreaSize(left, right);
        left = checkMaxAreaSize(right, left);
        bottom = checkMinAreaSize(top, bottom);
        top = checkMaxAreaSize(bottom, top);
        return new Rect(left, top, right, bottom);
    }

    /**
     * Also used for top and bottom; the names stand for either axis.
     */
    private int checkMinAreaSize(int left, int right) {
        if (left == MIN_CAMERA_AREA) {
            return left + FOCUS_AREA_SIZE / 2;
        }
        return right;
    }

    private int checkMaxAreaSize(int right, int left) {
        if (right == MAX_CAMERA_AREA) {
            return right - FOCUS_AREA_SIZE / 2;
        }
        return left;
    }

    private int checkRange(int value) {
        if (value < MIN_CAMERA_AREA) {
            return MIN_CAMERA_AREA;
        } else if (value > MAX_CAMERA_AREA) {
            return MAX_CAMERA_AREA;
        }
        return value;
    }

    private void initCamera(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            // The preview starts before the parameters are changed, so the later setParameters
            // applies to a running preview.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            isPreviewActive = true;

            Camera.Parameters parameters = camera.getParameters();

            // Prefers continuous-picture focus, falls back to auto, and otherwise keeps the camera
            // default.
            setFocusMode(parameters);

            List<Camera.Size> supported =  parameters.getSupportedPictureSizes();
            // Picks a supported picture size with an aspect ratio close to the view's
            // width/height. Float division means a zero height yields infinity or NaN, not an
            // exception.
            Camera.Size size = PreviewSizeUtil.getClosestRatioSize(MAX_PICTURE_SIZE, supported, getWidth() / (float) getHeight());

            if (size != null) {
                parameters.setPictureSize(size.width, size.height);
                if (cameraPreviewCallback != null) {
                    cameraPreviewCallback.onPictureSizeChanged(new HyperCameraSize(size.width, size.height));
                }
            }

            changeFlashMode(parameters);

            // Asks for a new layout pass now that the picture size is known.
            requestLayout();

            camera.setParameters(parameters);

            // Kept for mapping touches in calculateFocusArea.
            displayOrientation = setCameraDisplayOrientation(activity, currentCameraId, camera);
        }
    }

    public static int setCameraDisplayOrientation(Activity activity,
                                                   int cameraId, android.hardware.Camera camera) {
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        // An unmatched rotation value leaves degrees at 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = LANDSCAPE_ROTATION;
                break;
            case Surface.ROTATION_90:
                degrees = PORTRAIT_ROTATION;
                break;
            case Surface.ROTATION_180:
                degrees = LANDSCAPE_INVERTED_ROTATION;
                break;
            case Surface.ROTATION_270:
                degrees = PORTRAIT_INVERTED_ROTATION;
                break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            // Front: e.g. orientation 270 with degrees 0 gives 270, then (360 - 270) % 360 = 90.
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // Back: e.g. orientation 90 with degrees 0 gives 90.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
        return result;
    }

    private void changeFlashMode(Camera.Parameters parameters) {
        // Flash is written only for the back camera.
        if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            parameters.setFlashMode(translateFlashMode());
        }
    }

    private void setFocusMode(Camera.Parameters parameters) {
        // Null is checked before contains, since the supported list can be absent.
        if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    private void focusOnTouch(MotionEvent event) {
        // Needs focus-area support and auto mode; each getParameters call returns a new parameter
        // object.
        if (camera != null && camera.getParameters().getMaxNumFocusAreas() > 0
                && camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            // Any running focus sweep is cancelled before the mode is switched to auto.
            camera.cancelAutoFocus();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            Rect focusRect = calculateFocusArea(event.getX(), event.getY());
            List<Camera.Area> meteringAreas = new ArrayList<>();
            // Weight 800 on the 1 to 1000 scale; with a single area only its position matters.
            meteringAreas.add(new Camera.Area(focusRect, 800));
            parameters.setFocusAreas(meteringAreas);
            camera.setParameters(parameters);
            camera.autoFocus(this);
        } else {
            isFocusing = false;
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Cleared whether or not focusing succeeded, so captures are allowed again.
        isFocusing = false;
        Camera.Parameters params = camera.getParameters();
        // After a tap focus, switches back to continuous-picture focus when supported, so the
        // tapped point holds only until continuous focus resumes.
        if (!Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(params.getFocusMode())
                && params.getSupportedFocusModes() != null
                && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            camera.cancelAutoFocus();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(params);
        }
    }

    private String translateFlashMode() {
        if (flashMode == FlashModeView.FlashMode.OFF) {
            return Camera.Parameters.FLASH_MODE_OFF;
        } else if (flashMode == FlashModeView.FlashMode.ON) {
            return Camera.Parameters.FLASH_MODE_ON;
        }
        // AUTO and any other value map to the auto flash mode.
        return Camera.Parameters.FLASH_MODE_AUTO;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
    }

    @Override
    public void destroy() {
        // Stops orientation callbacks only; the camera itself is released separately.
        orientationListener.disable();
    }
}
