/*
 * Runs a multi-shot camera screen. A HyperCameraPreview inside the preview frame takes pictures,
 * and each saved file is added, checked, to a horizontal picker and to selectedImages. The finish
 * button returns that path list as PICTURES_EXTRA with RESULT_OK. A list from the starting intent
 * or from a returning gallery result seeds the selection. Stored pictures are loaded off the UI
 * thread by LoadImagesTask, which starts only once camera and storage permissions are granted and
 * then rebuilds the stack view from selectedImages. The camera is opened in onResume and released
 * in onPause, and subclasses decide what tapping the stack does.
 */
package no.midatix.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import no.midatix.camera.utils.ImageReaderWriter;
import no.midatix.camera.utils.SwipeDetector;
import no.midatix.camera.view.FlashModeView;
import no.midatix.camera.view.PictureItemView;
import no.midatix.camera.view.PictureStackView;

/**
 * Serves as its own picture callback, picker-item callback and preview callback, so captures,
 * checkbox changes and picture-size changes all land in this activity.
 */
public abstract class HyperCameraActivity extends Activity implements Camera.PictureCallback, PictureItemView.ImageSelectionCallback, HyperCameraPreview.CameraPreviewCallback {

	private static final String TAG = HyperCameraActivity.class.getSimpleName();

	/**
	 * Intent extra key used both for the incoming selection and for the returned list of absolute
	 * file paths.
	 */
	public static final String PICTURES_EXTRA = "pictures_extra";
	private static final int CAMERA_GALLERY_ACTIVITY_CODE = 2;

	/**
	 * Stack image size in dp, converted to pixels in onCreate.
	 */
	private static final int STACK_IMAGE_SIZE = 56;

	/**
	 * Upper bound on how many files LoadImagesTask publishes from disk.
	 */
	private static final int MAX_NUMBER_OF_PICTURES = 100;
	private static final int MY_PERMISSIONS_REQUEST_CAMERA = 10;

	/**
	 * Set in every onCreate from the app label and passed to ImageReaderWriter.saveImageFile as
	 * the folder name for new pictures.
	 */
	public static String SAVE_DIRECTORY;

	private OrientationEventListener mOrientationListener;
	private HyperCameraPreview varnerCameraPreview;
	private PictureStackView pictureStackView;
	private TextView numberOfPicturesView;
	private HorizontalScrollView horizontalScrollView;
	private LinearLayout imagePickerView;
	private FrameLayout preview;
	/**
	 * Absolute paths of checked pictures. The whole list may be replaced by one from an intent or
	 * an activity result, which is why the click handlers read this field each time instead of
	 * holding the list.
	 */
	private ArrayList<String> selectedImages;
	private FlashModeView flashModeView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_camera_preview);

		// initialize variables
		selectedImages = new ArrayList<>();

		// initialize views
		ImageButton captureButton = (ImageButton) findViewById(R.id.button_capture);
		pictureStackView = (PictureStackView) findViewById(R.id.selected_images);

		// Example: 56 dp at density 2.0 gives 112 px.
		int sizeInPx = (int) (STACK_IMAGE_SIZE * getResources().getDisplayMetrics().density);
		pictureStackView.setStackDetails(sizeInPx, 2);
		pictureStackView.setPlaceholder(R.layout.view_camera_stack_image);
		numberOfPicturesView = (TextView) findViewById(R.id.number_of_pictures_text);
		LinearLayout finishButton = (LinearLayout) findViewById(R.id.finish_button);
		LinearLayout imagePickerContainer = (LinearLayout) findViewById(R.id.image_picker_container);
		horizontalScrollView = (HorizontalScrollView) findViewById(R.id.image_picker_horizontal);
		preview = (FrameLayout) findViewById(R.id.camera_preview);
		imagePickerView = (LinearLayout) findViewById(R.id.image_picker_view);
		LinearLayout switchCameraButton = (LinearLayout) findViewById(R.id.btn_switch_camera);
		flashModeView = (FlashModeView) findViewById(R.id.flash_mode_button);

		// The regex drops whitespace and every character that is not an ASCII letter or digit, so
		// a label "My Camera 2!" becomes "MyCamera2".
		String appname = (String) getApplicationInfo().loadLabel(getPackageManager());
		//remove spaces and other not allowed charachters (allowed: a-z,0-9 and 'A'-'Z'
		SAVE_DIRECTORY = appname.replaceAll("\\s|[^a-z0-9A-Z]", "");

		// Created here but only attached to the preview frame in onResume and detached in onPause.
		varnerCameraPreview = new HyperCameraPreview(this, this);

		// set listeners
		imagePickerContainer.setOnTouchListener(new SwipeDetector(this) {
			@Override
			public void onSwipeTop() {
				horizontalScrollView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSwipeBottom() {
				horizontalScrollView.setVisibility(View.GONE);
			}
		});

		// When the picker strip is open it is hidden first and the shot is delayed 300 ms so the
		// capture follows the layout change; otherwise the picture is taken at once.
		captureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (horizontalScrollView.getVisibility() == View.VISIBLE) {
					horizontalScrollView.setVisibility(View.GONE);
					varnerCameraPreview.postDelayed(new Runnable() {
						@Override
						public void run() {
							varnerCameraPreview.takePicture(HyperCameraActivity.this);
						}
					}, 300);
				} else {
					// get an image from the camera
					varnerCameraPreview.takePicture(HyperCameraActivity.this);
				}
			}
		});

		// Returns the current list as it stands, which may be empty.
		finishButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.putStringArrayListExtra(PICTURES_EXTRA, selectedImages);
				HyperCameraActivity.this.setResult(RESULT_OK, intent);

				finish();

			}
		});

		// The switch button is shown only when the device reports more than one camera.
		switchCameraButton.setVisibility(varnerCameraPreview.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
		switchCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				varnerCameraPreview.switchCamera();
			}
		});

		// The view cycles its own mode and returns the new one; the preview then applies it to the
		// camera parameters.
		flashModeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlashModeView.FlashMode flashMode = flashModeView.switchFlashMode();
				varnerCameraPreview.changeFlashMode(flashMode);

			}
		});

		// Maps device degrees to the preview's rotation constants: above 315 or below 45 is
		// portrait (including -1, which the listener reports when the device lies flat), 45–135
		// gives 180, 136–224 gives 270 and 225–315 gives 0. Example: 100 degrees sends
		// LANDSCAPE_INVERTED_ROTATION.
		mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				Log.i(TAG, "onOrientationChanged = " + orientation);

				if (orientation > 315 || orientation < 45) { // portrait
					varnerCameraPreview.changeOrientation(HyperCameraPreview.PORTRAIT_ROTATION);
				} else if (orientation >= 45 && orientation <= 135) { // landscape
					varnerCameraPreview.changeOrientation(HyperCameraPreview.LANDSCAPE_INVERTED_ROTATION);
				} else if (orientation > 135 && orientation < 225) { // portrait upside down
					varnerCameraPreview.changeOrientation(HyperCameraPreview.PORTRAIT_INVERTED_ROTATION);
				} else if (orientation >= 225 && orientation <= 315) { // landscape
					varnerCameraPreview.changeOrientation(HyperCameraPreview.LANDSCAPE_ROTATION);
				}
			}
		};

		// Events are only enabled when an orientation sensor is available; onDestroy disables them
		// again.
		if (mOrientationListener.canDetectOrientation()) {
			mOrientationListener.enable();
		} else {
			mOrientationListener.disable();
		}

		// we have some selected images
		if (getIntent().hasExtra(PICTURES_EXTRA)) {
			// The incoming list replaces the empty one, and the stack views are cleared so
			// updateTheStack can rebuild them from this list once loading ends.
			selectedImages = getIntent().getStringArrayListExtra(PICTURES_EXTRA);
			pictureStackView.removeStackViews();
		}

		// make the image stack clickable
		pictureStackView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The subclass hook is only called with a non-empty selection.
				if (selectedImages != null && selectedImages.size() > 0) {
					onStackImageClicked(selectedImages);
				}
			}
		});

		// Without both permissions the picker stays empty until the user grants them from the
		// overlay; onRequestPermissionsResult then starts the same load.
		if (!hasPermissions()) {
			// show overlay
			showPermissionOverlay();
		} else {
			// create new task to read images and then fill the stack and image picker
			LoadImagesTask loadImagesTask = new LoadImagesTask(this);
			loadImagesTask.execute();
		}
	}

	/**
	 * True only when both CAMERA and WRITE_EXTERNAL_STORAGE are granted.
	 */
	private boolean hasPermissions() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
			== PackageManager.PERMISSION_GRANTED
			&& ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
			PackageManager.PERMISSION_GRANTED;
	}

	private void showPermissionOverlay() {
		TextView overlay = (TextView) findViewById(R.id.permission_overlay);
		overlay.setVisibility(View.VISIBLE);
	}

	/**
	 * The View parameter matches the click-handler signature. Both permissions are requested
	 * together under MY_PERMISSIONS_REQUEST_CAMERA so the answer can be matched in
	 * onRequestPermissionsResult.
	 */
	public void showPermissionDialog(View v) {
		ActivityCompat.requestPermissions(this,
			new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
			MY_PERMISSIONS_REQUEST_CAMERA);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Loading starts only when both results, in the order requested, are granted; a denial
			// leaves the overlay showing and nothing is loaded.
			case MY_PERMISSIONS_REQUEST_CAMERA: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					// remove overlay
					TextView overlay = (TextView) findViewById(R.id.permission_overlay);
					overlay.setVisibility(View.GONE);

					// create new task to read images and then fill the stack and image picker
					LoadImagesTask loadImagesTask = new LoadImagesTask(this);
					loadImagesTask.execute();

				}
				return;
			}
		}
	}

	/**
	 * Focus callbacks are received but take no action here.
	 */
	@Override
	public void onFocusStart(MotionEvent event) {
	}

	@Override
	public void onFocusEnd() {
	}

	/**
	 * Resizes the preview frame and the camera view to the picture's height/width ratio. If the
	 * height derived from the width exceeds the frame, that height is used; otherwise the width is
	 * derived from the height. Example: a 1600x1200 size gives ratio 0.75, and in a 1080x1920
	 * frame 1080/0.75 = 1440 is not above 1920, so the width becomes 1920*0.75 = 1440 at full
	 * height.
	 */
	@Override
	public void onPictureSizeChanged(Camera.Size size) {
		float ratio = (float) size.height / size.width;
		if (preview.getWidth() / ratio > preview.getHeight()) {
			preview.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (preview.getWidth() / ratio)));
			varnerCameraPreview.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (preview.getWidth() / ratio)));
		} else {
			preview.setLayoutParams(new RelativeLayout.LayoutParams((int) (preview.getHeight() * ratio), ViewGroup.LayoutParams.MATCH_PARENT));
			varnerCameraPreview.setLayoutParams(new FrameLayout.LayoutParams((int) (preview.getHeight() * ratio), ViewGroup.LayoutParams.MATCH_PARENT));
		}
		preview.invalidate();
	}

	/*
	Methods
	*/

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful gallery result carrying the list is handled. The selection, stack,
		// counter and picker are all reset, then the picker is refilled from disk.
		if (requestCode == CAMERA_GALLERY_ACTIVITY_CODE && resultCode == RESULT_OK
			&& data.hasExtra(PICTURES_EXTRA)) {
			selectedImages = data.getStringArrayListExtra(PICTURES_EXTRA);
			pictureStackView.removeStackViews();

			numberOfPicturesView.setText(selectedImages != null && selectedImages.size() > 0 ? String.valueOf(selectedImages.size()) : "");
			imagePickerView.removeAllViews();

			// create new task to read images and then fill the stack and image picker
			LoadImagesTask loadImagesTask = new LoadImagesTask(this);
			loadImagesTask.execute();
		}
	}

	/**
	 * Receives the current non-empty selection when the stack is tapped.
	 */
	public abstract void onStackImageClicked(ArrayList<String> selectedImages);

	/**
	 * Keeps selectedImages in step with an item's check state. The counter shows the size the
	 * stack view reports and is blank at zero. ArrayList.add accepts the same path twice, and
	 * remove drops only the first match.
	 */
	@Override
	public void onImageSelected(String imagePath, boolean isChecked) {

		if (isChecked) {
			selectedImages.add(imagePath);
		} else {
			selectedImages.remove(imagePath);
		}

		int size = pictureStackView.updateView(imagePath, isChecked);
		numberOfPicturesView.setText(size > 0 ? String.valueOf(size) : "");
	}

	/*
	Implemented interfaces
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {

		//hide until after preview has been stopped
		preview.setVisibility(View.INVISIBLE);

		//save the picture to storage
		File pictureFile = ImageReaderWriter.saveImageFile(data, SAVE_DIRECTORY);

		// A failed save (null file) adds nothing. Otherwise the new item goes, checked, to the
		// front of the picker and its path is selected.
		if (pictureFile != null) {
			PictureItemView pictureItemView = createImagePickerItemView(pictureFile);
			pictureItemView.setChecked();
			imagePickerView.addView(pictureItemView, 0);
			onImageSelected(pictureFile.getAbsolutePath(), true);
		}

		//stop preview, and then start to continue with the preview
		varnerCameraPreview.stopPreview();
		varnerCameraPreview.startPreview();

		preview.postDelayed(new Runnable() {
			@Override
			public void run() {
				preview.setVisibility(View.VISIBLE);
				varnerCameraPreview.onPictureTaken();
			}
		}, 100);

	}

	/*
	Overriden methods
	 */
	@Override
	protected void onResume() {
		// The camera is opened before the view is attached, so the surface callbacks that fire
		// after attachment find a camera to set up.
		super.onResume();
		// start a new instance of the camera
		varnerCameraPreview.startNewCamera();
		preview.addView(varnerCameraPreview, 0);
	}

	@Override
	protected void onDestroy() {
		// Stops sensor callbacks so they no longer reach the preview after the activity is
		// destroyed.
		mOrientationListener.disable();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// release the camera immediately on pause event
		varnerCameraPreview.releaseCamera();
		// Removing the view destroys its surface. The camera was released just before, so the next
		// onResume can open it again.
		preview.removeView(varnerCameraPreview);
		super.onPause();
	}

	/**
	 * Called once per file from LoadImagesTask progress on the UI thread. It appends items in disk
	 * order and pre-checks files already in the selection.
	 */
	private void addImageToTheView(File file) {
		PictureItemView pictureItemView = createImagePickerItemView(file);
		if (selectedImages.contains(file.getAbsolutePath())) {
			pictureItemView.setChecked();
		}
		imagePickerView.addView(pictureItemView);
	}

	/**
	 * Runs after all files are added and feeds each selected path to the stack view as checked.
	 */
	private void updateTheStack() {
		if (selectedImages != null && selectedImages.size() > 0) {
			for (String url : selectedImages) {
				pictureStackView.updateView(url, true);
			}
		}
	}

	@NonNull
	private PictureItemView createImagePickerItemView(File picture) {
		// Items are built with the application context, not the activity.
		PictureItemView pictureItemView = new PictureItemView(getApplicationContext());
		pictureItemView.bindView(this, picture);
		return pictureItemView;
	}

	/*
	Async methods
	 */
	private static class LoadImagesTask extends AsyncTask<Void, File, String> {

		/**
		 * Held weakly so a pending task does not keep a destroyed activity; progress and
		 * completion are dropped once the activity has been collected.
		 */
		private final WeakReference<HyperCameraActivity> parentReference;

		public LoadImagesTask(HyperCameraActivity parent) {
			//usage of weak reference to avoid memory-leaks
			parentReference = new WeakReference<>(parent);
		}

		@Override
		protected String doInBackground(Void... params) {
			// Only the first MAX_NUMBER_OF_PICTURES entries of the returned array are published,
			// though the loop still walks the rest. A null array publishes nothing.
			File[] allPictures = ImageReaderWriter.readImagesFromDisc();

			// limit the number of images to 100
			if (allPictures != null) {
				for (int pictureCounter = 0, size = allPictures.length; pictureCounter < size; pictureCounter++) {
					if (pictureCounter < MAX_NUMBER_OF_PICTURES) {
						publishProgress(allPictures[pictureCounter]);
					}
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(File... values) {
			super.onProgressUpdate(values);
			if (parentReference != null) {
				HyperCameraActivity parent = parentReference.get();
				if (parent != null) {
					// Each publish carries one file, so only the first value is read.
					parent.addImageToTheView(values[0]);
				}
			}
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			if (parentReference != null) {
				HyperCameraActivity parent = parentReference.get();
				if (parent != null) {
					// Fills the stack only after every published file has reached the picker.
					parent.updateTheStack();
				}
			}
		}
	}

}
