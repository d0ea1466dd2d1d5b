/*
 * Drives the android.hardware.Camera API inside a SurfaceView. The owning activity opens a camera
 * with startNewCamera, and once the surface exists initCamera sets rotation, focus mode, picture
 * size and flash, then starts the preview. currentCameraId picks the back (0) or front (1) camera
 * and gates touch focus and flash, which apply only to 0. Two flags coordinate capture and focus:
 * isFocusing blocks takePicture during a tap-to-focus, and isShooting blocks tap focus until the
 * activity calls onPictureTaken; releaseCamera clears both. Picture size changes are reported
 * through CameraPreviewCallback so the host can resize the view.
 */
package no.midatix.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import no.midatix.camera.utils.PreviewSizeUtil;
import no.midatix.camera.view.FlashModeView;

public class HyperCameraPreview extends SurfaceView implements
	SurfaceHolder.Callback, Camera.AutoFocusCallback {

	private static final String TAG = HyperCameraPreview.class.getSimpleName();

	/**
	 * Side of the tap-focus square in Camera.Area units; half of it (150) lies on each side of the
	 * touch point.
	 */
	private static final int FOCUS_AREA_SIZE = 300;
	/**
	 * Rotations in degrees, used for both Camera.Parameters.setRotation and setDisplayOrientation.
	 */
	public static final int LANDSCAPE_ROTATION = 0;
	public static final int LANDSCAPE_INVERTED_ROTATION = 180;
	public static final int PORTRAIT_ROTATION = 90;
	public static final int PORTRAIT_INVERTED_ROTATION = 270;

	/**
	 * Camera.Area coordinate bounds: the camera maps its field of view to -1000..1000 on both
	 * axes.
	 */
	private static final int MIN_CAMERA_AREA = -1000;
	private static final int MAX_CAMERA_AREA = 1000;
	/**
	 * Passed as the size limit to PreviewSizeUtil.getClosestRatioSize.
	 */
	private static final int MAX_PICTURE_SIZE = 2000;

	private SurfaceHolder surfaceHolder;
	private Camera camera;
	private CameraPreviewCallback cameraPreviewCallback;
	/**
	 * Last rotation written to the parameters, which lets changeOrientation skip values that have
	 * not changed.
	 */
	private int currentRotation;
	private int currentCameraId = 0; // default: back facing camera
	private FlashModeView.FlashMode flashMode;
	private boolean isFocusing = false;
	private boolean isShooting = false;

	public HyperCameraPreview(Context context, CameraPreviewCallback cameraPreviewCallback) {

		super(context);
		this.cameraPreviewCallback = cameraPreviewCallback;

		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		flashMode = FlashModeView.FlashMode.AUTO;

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch is consumed (true), but focus starts only on a press.
				if (event.getAction() == MotionEvent.ACTION_DOWN && !isShooting &&  currentCameraId == 0) {// only focus on touch if we do not override the focusing by taking a picture, and not on the front camera
					isFocusing = true;
					focusOnTouch(event);
				}
				return true;
			}
		});

	}

	/*
	Callbacks from the SurfaceHolder
	 */
	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// Setup exceptions are only logged, which leaves the preview blank.
		try {
			initCamera(surfaceHolder);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Values come from the activity's orientation listener. On SDK 22 and below,
	 * getCameraOrientation swaps 90 and 270 for the front camera. Parameters are rewritten only
	 * when a camera is open and the value differs from currentRotation.
	 */
	public void changeOrientation(int orientation) {
		Log.e(TAG, "orientation = " + orientation);
		/* Swap the rotation of the front camera on API 22 and below
		 */
		if(Build.VERSION.SDK_INT <= 22){
			orientation = getCameraOrientation(orientation);
		}
		if (camera != null && currentRotation != orientation) { // only update the camera rotation if it has changed
			Camera.Parameters parameters = camera.getParameters();
			parameters.setRotation(orientation);
			requestLayout();
			camera.setParameters(parameters);
			currentRotation = orientation;
		}
	}

	/**
	 * The stored mode updates only when a back camera is open and the mode differs, so a change
	 * made with no camera open, or on the front camera, is not kept.
	 */
	public void changeFlashMode(FlashModeView.FlashMode flashMode) {

		// flash on the front camera is not supported
		if (camera != null && flashMode != this.flashMode && currentCameraId == 0) {
			this.flashMode = flashMode;
			Camera.Parameters parameters = camera.getParameters();
			changeFlashMode(parameters);
			camera.setParameters(parameters);
		}
	}

	/**
	 * Camera.getNumberOfCameras is static, so the answer comes from the device, not from the open
	 * camera.
	 */
	public int getNumberOfCameras() {
		return camera.getNumberOfCameras();
	}

	/**
	 * Toggles only between ids 0 and 1, reopens with Camera.open and reuses the existing surface
	 * holder.
	 */
	public void switchCamera() {
		releaseCamera();
		// switch between the currently available cameras
		if (currentCameraId == 0) {
			currentCameraId = 1;
		} else {
			currentCameraId = 0;
		}

		camera = Camera.open(currentCameraId);
		try {
			initCamera(surfaceHolder);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		releaseCamera();
	}

	/**
	 * A null camera skips the release, so onPause followed by surfaceDestroyed releases it only
	 * once. Both flags reset, so a newly opened camera starts with capture and focus unblocked.
	 */
	public void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		isFocusing = false;
		isShooting = false;
	}

	public void startNewCamera() {
		releaseCamera();
		camera = getCameraInstance();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		// Rebinds the display and restarts the preview on each surface change; failures are
		// ignored.
		try {
			if (camera != null) {
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Camera specific methods that are exposed through the public class
	 */
	public void takePicture(Camera.PictureCallback pictureCallback) {
		// Refused while a tap focus runs. isShooting is set so touch focus waits until the
		// activity reports the capture done.
		if (camera != null && pictureCallback != null && !isFocusing) {// do not start takePicture if we are focusing(continious focus, else we get illegal state in camera)
			isShooting = true;
			camera.takePicture(null, null, pictureCallback);
		}
	}

	public void onPictureTaken() {
		isShooting = false;
	}

	public void stopPreview() {
		// Expects an open camera; the activity calls this right after a capture, before
		// startPreview.
		camera.stopPreview();
	}

	public void startPreview() {
		camera.startPreview();
	}

	/**
	 * Returns null when opening fails, which every caller of the camera field checks for.
	 */
	private Camera getCameraInstance() {
		Camera camera = null;
		try {
			camera = Camera.open(currentCameraId);
		} catch (Exception ex) {
			// the camera could not be opened
		}

		return camera;
	}

	/**
	 * Converts a touch in view pixels to a FOCUS_AREA_SIZE square in Camera.Area units. The point
	 * is first turned onto the camera's axes: new x = y/height*width and new y = (1 -
	 * x/width)*height. Each edge is then -1000 + 2000*fraction, plus or minus 150, clamped.
	 * Example: a touch at the view's centre gives 0.5 on both axes, so the rect is (-150, -150,
	 * 150, 150).
	 */
	private Rect calculateFocusArea(float x, float y) {
		// the back camera's picture is shown turned by PORTRAIT_ROTATION: turn the touch back onto the camera's sides
		float turnedX = y / getMeasuredHeight() * getMeasuredWidth();
		y = (1 - x / getMeasuredWidth()) * getMeasuredHeight();
		x = turnedX;
		int left = checkRange((int) (x / getMeasuredWidth() * MAX_CAMERA_AREA * 2) - FOCUS_AREA_SIZE / 2 + MIN_CAMERA_AREA);
		int right = checkRange((int) (x / getMeasuredWidth() * MAX_CAMERA_AREA * 2) + FOCUS_AREA_SIZE / 2 + MIN_CAMERA_AREA);
		int top = checkRange((int) (y / getMeasuredHeight() * MAX_CAMERA_AREA * 2) - FOCUS_AREA_SIZE / 2 + MIN_CAMERA_AREA);
		int bottom = checkRange((int) (y / getMeasuredHeight() * MAX_CAMERA_AREA * 2) + FOCUS_AREA_SIZE / 2 + MIN_CAMERA_AREA);

		// Edges pinned by checkRange get a fixed size. A left or top at -1000 moves its opposite
		// edge to -850, and otherwise a right or bottom at 1000 moves its opposite edge to 850;
		// all other edges stay as computed.
		right 	= 	checkMinAreaSize(left, right);
		left 	= 	checkMaxAreaSize(right, left);
		bottom 	= 	checkMinAreaSize(top, bottom);
		top 	= 	checkMaxAreaSize(bottom, top);

		return new Rect(left, top, right, bottom);
	}

	/**
	 * Returns the coordinate plus 150 when it sits at the minimum, otherwise the opposite value
	 * unchanged.
	 */
	private int checkMinAreaSize(int coordinate, int oppositeCoordinate) {
		if (coordinate == MIN_CAMERA_AREA) {
			coordinate += FOCUS_AREA_SIZE / 2;
		} else {
			coordinate = oppositeCoordinate;
		}
		return coordinate;
	}

	/**
	 * Mirror of checkMinAreaSize: returns the coordinate minus 150 when it sits at the maximum,
	 * otherwise the opposite value.
	 */
	private int checkMaxAreaSize(int coordinate, int oppositeCoordinate) {
		if (coordinate == MAX_CAMERA_AREA) {
			coordinate -= FOCUS_AREA_SIZE / 2;
		} else {
			coordinate = oppositeCoordinate;
		}
		return coordinate;
	}

	/**
	 * Clamps into -1000..1000.
	 */
	private int checkRange(int coordinate) {
		if (coordinate < MIN_CAMERA_AREA) {
			coordinate = MIN_CAMERA_AREA;
		} else if (coordinate > MAX_CAMERA_AREA) {
			coordinate = MAX_CAMERA_AREA;
		}
		return coordinate;
	}

	/**
	 * Does nothing without an open camera. All parameters go to the camera in one setParameters
	 * call before the holder is bound. currentRotation is reset to 90 to match the rotation set
	 * here.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) throws IOException {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setRotation(PORTRAIT_ROTATION);

			// check for continuous focus - we always want that if it is available.
			setFocusMode(parameters);

			List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
			// The target ratio is the view's current width over height. A null result keeps the
			// previous picture size and the host is not told.
			Camera.Size newSize = PreviewSizeUtil.getClosestRatioSize(MAX_PICTURE_SIZE, sizes, (float) getWidth() / getHeight());

			if (newSize != null) {
				parameters.setPictureSize(newSize.width, newSize.height);
				if (cameraPreviewCallback != null) {
					cameraPreviewCallback.onPictureSizeChanged(newSize);
				}
			}

			changeFlashMode(parameters);
			requestLayout();

			// The front camera on SDK above 22 gets a 270 display orientation. The back camera, or
			// any camera on SDK 22 and below, gets 90; on those lower SDKs changeOrientation swaps
			// the photo rotation instead.
			if(Build.VERSION.SDK_INT > 22 && currentCameraId != 0){ // we have front camera
				camera.setDisplayOrientation(PORTRAIT_INVERTED_ROTATION);
			} else { //otherwise use normal
				camera.setDisplayOrientation(PORTRAIT_ROTATION);
			}

			camera.setParameters(parameters);
			camera.setPreviewDisplay(surfaceHolder);

			currentRotation = PORTRAIT_ROTATION; // we force the rotation to be 90 degrees
			camera.startPreview();
		}
	}

	/**
	 * Flash is written only for camera 0.
	 */
	private void changeFlashMode(Camera.Parameters parameters) {
		// do not change flash mode for front camera
		if (currentCameraId == 0) {
			parameters.setFlashMode(translateFlashMode());
		}
	}

	/**
	 * Continuous picture focus is preferred, then auto; if neither is listed, the focus mode is
	 * left unchanged.
	 */
	private void setFocusMode(Camera.Parameters parameters) {
		// check for continuous focus mode - we always want that if it is available.
		if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		} else if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
	}

	/**
	 * Requires focus-area support and auto mode; otherwise isFocusing, set by the touch listener,
	 * is cleared at once. It cancels any running focus, switches to auto with one area of weight
	 * 800 (Camera.Area weights run 1 to 1000), and leaves completion to onAutoFocus.
	 */
	private void focusOnTouch(MotionEvent event) {
		if (camera != null && camera.getParameters().getMaxNumFocusAreas() > 0
				&& camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {

			if (cameraPreviewCallback != null) {
				cameraPreviewCallback.onFocusStart(event);
			}

			camera.cancelAutoFocus();

			Camera.Parameters parameters = camera.getParameters();
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

			Rect rect = calculateFocusArea(event.getX(), event.getY());

			List<Camera.Area> meteringAreas = new ArrayList<>();
			meteringAreas.add(new Camera.Area(rect, 800));
			parameters.setFocusAreas(meteringAreas);

			camera.setParameters(parameters);
			camera.autoFocus(this);
		}else{
			isFocusing = false;
		}

	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// Runs whether or not focus succeeded. Clearing isFocusing allows capture again, and
		// continuous picture mode is restored when supported and not already set.
		isFocusing = false;

		if (cameraPreviewCallback != null) {
			cameraPreviewCallback.onFocusEnd();
		}
		//revert to continuous focus after we are done with setting the focus
		camera.cancelAutoFocus();
		Camera.Parameters params = camera.getParameters();
		if (!Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(params.getFocusMode())
				&& params.getSupportedFocusModes() != null
				&& params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(params);
		}
	}

	// translate from our custom flash mode to the proper api flash mode
	private String translateFlashMode() {
		// Any mode other than OFF or ON, including null, maps to auto.
		if (flashMode == FlashModeView.FlashMode.OFF) {
			return Camera.Parameters.FLASH_MODE_OFF;
		} else if (flashMode == FlashModeView.FlashMode.ON) {
			return Camera.Parameters.FLASH_MODE_ON;
		}

		// flashMode = FlashModeView.FlashMode.AUTO
		return Camera.Parameters.FLASH_MODE_AUTO;
	}

	/**
	 * Applies only to camera 1: swaps 90 and 270 and passes 0 and 180 through; for other cameras
	 * every value passes unchanged.
	 */
	private int getCameraOrientation(int orientation){
		// the rotations set when onOrientationChanged is called.
		if(currentCameraId == 1){
			if(orientation == PORTRAIT_ROTATION){
				return PORTRAIT_INVERTED_ROTATION;
			}else if(orientation == PORTRAIT_INVERTED_ROTATION){
				return PORTRAIT_ROTATION;
			}
		}
		return orientation;
	}
	/* Callback for the activity to listen to
	*
	*/
	public interface CameraPreviewCallback {
		/**
		 * Called before a tap focus starts, with the touch that triggered it.
		 */
		public void onFocusStart(MotionEvent event);

		public void onFocusEnd();

		/**
		 * Called from initCamera when a new picture size is chosen, before the preview starts.
		 */
		public void onPictureSizeChanged(Camera.Size size);
	}

}
