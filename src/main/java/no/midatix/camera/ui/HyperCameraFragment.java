/*
 * A camera screen fragment that shows a live preview, a horizontal strip of pictures read from
 * disk, and a stack of the pictures the user has selected. Captured pictures arrive through
 * onHyperPictureTaken, are saved to disk, put first in the strip and selected. Taps in the strip
 * come back through onImageSelected. selectedImages is the state shared by the strip, the stack
 * view, the saved instance state and the CameraFragmentInterface listener. Lifecycle order
 * matters: onCreate creates the list, onCreateView finds the views, onActivityCreated builds the
 * preview and wires listeners, onResume starts the camera and attaches the preview view, and
 * onPause releases and detaches it.
 */
package no.midatix.camera.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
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

import no.midatix.camera.R;
import no.midatix.camera.preview.HyperCameraPreAPI21;
import no.midatix.camera.preview.HyperCameraPreview;
import no.midatix.camera.utils.HyperCameraSize;
import no.midatix.camera.utils.ImageReaderWriter;
import no.midatix.camera.utils.SwipeDetector;
import no.midatix.camera.view.FlashModeView;
import no.midatix.camera.view.PictureItemView;
import no.midatix.camera.view.PictureStackView;

public class HyperCameraFragment extends Fragment implements PictureItemView.ImageSelectionCallback, HyperCameraPreview.CameraPreviewCallback {
    private static final String TAG = HyperCameraFragment.class.getSimpleName();
    /**
     * Quality level handed to ImageReaderWriter.saveImageFile each time a captured picture is
     * written.
     */
    private static final int QUALITY_PERCENTAGE = 90;
    /**
     * Key for the selected-path list, read from the fragment arguments or from the saved instance
     * state.
     */
    public static final String PICTURES_EXTRA = "pictures_extra";
    public static final String IS_VIDEO = "is_video";
    /**
     * Max number of pictures in the preview view.
     */
    private static final int MAX_NUMBER_OF_PICTURES = 100;
    //Permissions
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 10;
    /**
     * Static, so it is shared by every instance. It is set in onActivityCreated from the app label
     * with whitespace and non-alphanumerics removed, so a label "My Camera-2" gives "MyCamera2".
     */
    public static String SAVE_DIRECTORY;

    //Camera
    private HyperCameraPreview hyperCameraPreview;
    /**
     * Selected images
     */
    private PictureStackView pictureStackView;
    private TextView numberOfPicturesView;
    private HorizontalScrollView horizontalScrollView;
    private LinearLayout imagePickerView;
    private FrameLayout preview;
    private LinearLayout imagePickerContainer;
    private LinearLayout finishButton;
    /**
     * Absolute paths in selection order. setStackPictures replaces it with the list it is given,
     * and this same list object is handed to the listener and saved in onSaveInstanceState.
     */
    private ArrayList<String> selectedImages;
    private FlashModeView flashModeView;
    private LinearLayout switchCameraButton;
    private ImageButton captureButton;
    private TextView overlay;
    /**
     * May stay null; every use checks it first.
     */
    private CameraFragmentInterface cameraFragmentInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before any view exists, so selections can be recorded even if
        // setStackPictures is never called.
        selectedImages = new ArrayList<>();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_camera_preview, container, false);

        //Capture button
        captureButton = (ImageButton) view.findViewById(R.id.button_capture);

        //Selected images
        pictureStackView = (PictureStackView) view.findViewById(R.id.selected_images);
        pictureStackView.setPlaceholder(R.layout.view_camera_stack_image);

        //Found images text view
        numberOfPicturesView = (TextView) view.findViewById(R.id.number_of_pictures_text);

        //Finish button
        finishButton = (LinearLayout) view.findViewById(R.id.finish_button);

        //Image picker view
        imagePickerContainer = (LinearLayout) view.findViewById(R.id.image_picker_container);
        horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.image_picker_horizontal);
        preview = (FrameLayout) view.findViewById(R.id.camera_preview);
        imagePickerView = (LinearLayout) view.findViewById(R.id.image_picker_view);

        //Switch camera
        switchCameraButton = (LinearLayout) view.findViewById(R.id.btn_switch_camera);

        //Flash mode
        flashModeView = (FlashModeView) view.findViewById(R.id.flash_mode_button);
        // Shown when a permission is missing; tapping it asks for the permissions again.
        overlay = (TextView) view.findViewById(R.id.permission_overlay);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String appname = (String) getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager());
        SAVE_DIRECTORY = appname.replaceAll("\\s|[^a-z0-9A-Z]", "");
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            // The preview object is also a View: onResume casts it and adds it to the preview
            // frame.
            hyperCameraPreview = new HyperCameraPreAPI21(getActivity(), this);
        } else {
            hyperCameraPreview = new HyperCameraPreAPI21(getActivity(), this);
        }

        // Swiping up on the container reveals the picture strip, and swiping down hides it.
        imagePickerContainer.setOnTouchListener(new SwipeDetector(getActivity()) {
            @Override
            public void onSwipeTop() {
                horizontalScrollView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSwipeBottom() {
                horizontalScrollView.setVisibility(View.GONE);

            }
        });

        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                // If the strip is open, it is hidden first and the capture runs 300 ms later,
                // after the layout has changed; otherwise the capture is immediate.
                if (horizontalScrollView.getVisibility()==View.VISIBLE) {
                    horizontalScrollView.setVisibility(View.GONE);
                    hyperCameraPreview.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "take picture with delay");
                            hyperCameraPreview.takeHyperPicture();
                        }
                    }, 300);
                } else  {
                    Log.i(TAG, "take picture without delay");
                    hyperCameraPreview.takeHyperPicture();
                }
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraFragmentInterface != null) {
                    // Hands the live selection list, not a copy, to the listener.
                    cameraFragmentInterface.onFinishButtonClick(selectedImages);
                }
            }
        });

        // The switch button appears only when the preview reports more than one camera.
        switchCameraButton.setVisibility(hyperCameraPreview.getHyperNumberOfCameras() > 1? View.VISIBLE: View.GONE);
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hyperCameraPreview.switchHyperCamera();
            }
        });


        flashModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // switchFlashMode advances the view to its next mode and returns it, and that mode
                // is forwarded to the camera.
                FlashModeView.FlashMode flashMode = flashModeView.switchFlashMode();
                hyperCameraPreview.changeHyperFlashMode(flashMode);
            }
        });

        //Check if we need to open the stack
        Bundle data = savedInstanceState != null ? savedInstanceState: getArguments();
        // Saved state wins over the arguments, so after recreation the restored selection is used.
        // setStackPictures also reloads the strip when permissions are held.
        if (data != null && data.getStringArrayList(PICTURES_EXTRA) != null) {
            setStackPictures(data.getStringArrayList(PICTURES_EXTRA));
        }

        pictureStackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stack tap does nothing while the selection is empty. Otherwise it calls the
                // overridable hook first and then the listener.
                if (selectedImages != null && selectedImages.size()>0) {
                    onStackImageClicked(selectedImages);
                    if (cameraFragmentInterface != null) {
                        cameraFragmentInterface.onImageStackClick(selectedImages);
                    }
                }
            }
        });

        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPermissionDialog();
            }
        });

        // The image strip is filled only by setStackPictures or after a granted permission
        // request, not at this point.
        if (!hasPermissions()) {
            showPermissionOverlay();
        }
    }

    /**
     * Registers the receiver of stack and finish clicks; passing null silences both.
     */
    public void setOnStackImageListener(CameraFragmentInterface cameraFragmentInterface) {
        this.cameraFragmentInterface = cameraFragmentInterface;
    }

    /**
     * Empty hook called on each stack tap with a non-empty selection, before the listener.
     */
    public void onStackImageClicked(ArrayList<String> images) {

    }

    private boolean hasPermissions() {
        // Both camera and external-storage write permission must be granted.
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void showPermissionOverlay() {
        overlay.setVisibility(View.VISIBLE);
    }

    public void showPermissionDialog() {
        // The request code is matched again in onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA:
                // Results follow the order of the request array: index 0 is camera and index 1 is
                // storage. When both are granted, the overlay hides and the strip loads; otherwise
                // the overlay stays so a tap can ask again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED   && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    overlay.setVisibility(View.GONE);

                    LoadImagesTask loadImagesTask = new LoadImagesTask(this);
                    loadImagesTask.execute();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPictureSizeChanged(HyperCameraSize pictureSize) {
        Log.i(TAG, "onPictureSizeChanged = " + pictureSize.getWidth() + " " + pictureSize.getHeight());
        // ratio is picture height over width. For a 4000x3000 picture it is 0.75. In a 1080x1920
        // frame, 1080 / 0.75 = 1440 is not above 1920, so the else branch sets the width to 1920 *
        // 0.75 = 1440 with full height.
        float ratio = (float) pictureSize.getHeight() / pictureSize.getWidth();
        if (preview.getWidth() / ratio > preview.getHeight()) {
            // RelativeLayout params are used for the frame and FrameLayout params for the preview
            // view it holds, matching their parent containers.
            preview.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (preview.getWidth() / ratio)));
            hyperCameraPreview.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (preview.getWidth() / ratio)));
        } else {
            preview.setLayoutParams(new RelativeLayout.LayoutParams((int) (preview.getHeight() * ratio), ViewGroup.LayoutParams.MATCH_PARENT));
            hyperCameraPreview.setLayoutParams(new FrameLayout.LayoutParams((int) (preview.getHeight() * ratio), ViewGroup.LayoutParams.MATCH_PARENT));
        }
        preview.invalidate();
    }


    /**
     * Clears the stack and strip, shows the count, or nothing for a null or empty list, then
     * reloads the strip from disk. The stack is marked again by updateTheStack once loading ends.
     */
    public void setStackPictures(ArrayList<String> images) {
        selectedImages = images;
        pictureStackView.removeStackViews();
        numberOfPicturesView.setText(selectedImages != null && selectedImages.size() > 0 ? String.valueOf(selectedImages.size()) : "");

        imagePickerView.removeAllViews();
        if (hasPermissions()) {
            LoadImagesTask loadImagesTask = new LoadImagesTask(this);
            loadImagesTask.execute();
        }
    }

    @Override
    public void onImageSelected(String imagePath, boolean isChecked) {
        if (isChecked) {
            // add does not check for duplicates, and remove drops only the first matching path.
            selectedImages.add(imagePath);
        } else {
            selectedImages.remove(imagePath);
        }

        // The shown count comes from the stack view's returned size, not from the list.
        int size = pictureStackView.updateView(imagePath, isChecked);
        numberOfPicturesView.setText(size > 0 ? String.valueOf(size) : "");
    }

    @Override
    public void onHyperPictureTaken(byte[] data, int rotation, boolean doFlip) {
        // The preview is hidden while the file is saved and the camera restarts, then shown again
        // 100 ms later.
        preview.setVisibility(View.INVISIBLE);
        // Saving runs on the thread that delivers this callback. A null result means nothing is
        // added to the strip or selection.
        File pictureFile = ImageReaderWriter.saveImageFile(getContext(), data, SAVE_DIRECTORY, rotation, doFlip, QUALITY_PERCENTAGE);
        if (pictureFile != null) {
            PictureItemView pictureItemView = createImagePickerItemView(pictureFile);
            pictureItemView.setChecked();
            // Index 0 puts the new picture first in the strip, ahead of pictures loaded from disk.
            imagePickerView.addView(pictureItemView, 0);
            // Uses the same path as a user tap, so the list, the stack and the count all update.
            onImageSelected(pictureFile.getAbsolutePath(), true);
        }
        hyperCameraPreview.stopHyperPreview();
        hyperCameraPreview.startHyperPreview();
        preview.postDelayed(new Runnable() {
            @Override
            public void run() {
                preview.setVisibility(View.VISIBLE);
            }
        }, 100);
    }

    @Override
    public void onCameraError() {
        // Detaches and re-adds the preview view at index 0, below the frame's other children.
        preview.removeView((View) hyperCameraPreview);
        preview.addView((View) hyperCameraPreview, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attaching at index 0 keeps other children of the frame drawn above the preview. onPause
        // undoes both steps.
        hyperCameraPreview.startHyperCamera();
        preview.addView((View) hyperCameraPreview, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onActivityCreated through setStackPictures.
        outState.putStringArrayList(PICTURES_EXTRA, selectedImages);
    }

    @Override
    public void onDestroy() {
        hyperCameraPreview.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The camera is released before its view is detached. onResume adds it back, so it is
        // never added twice.
        hyperCameraPreview.releaseHyperCamera();
        preview.removeView((View) hyperCameraPreview);
        super.onPause();
    }

    /**
     * Reads picture files in the background and publishes them one at a time, and each one is
     * added to the strip on the UI thread. The weak reference keeps the task from holding the
     * fragment alive, and each callback checks that the fragment is still added.
     */
    private static class LoadImagesTask extends AsyncTask<Void, File, String> {

        private final WeakReference<HyperCameraFragment> parentReference;

        public LoadImagesTask(HyperCameraFragment parent) {
            parentReference = new WeakReference<>(parent);
        }

        @Override
        protected String doInBackground(Void... params) {
            // A null listing is treated as no pictures.
            File[] allPictures = ImageReaderWriter.readImagesFromDisc();
            if (allPictures != null) {
                int size = allPictures.length;
                for (int pictureCounter = 0; pictureCounter < size; pictureCounter++) {
                    // Caps the strip at MAX_NUMBER_OF_PICTURES entries.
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
                HyperCameraFragment parent = parentReference.get();
                if (parent != null && parent.isAdded()) {
                    // Each publishProgress call carries a single file, so values[0] is the whole
                    // update.
                    parent.addImageToTheView(values[0]);
                }
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (parentReference != null) {
                HyperCameraFragment parent = parentReference.get();
                if (parent != null && parent.isAdded()) {
                    // Runs after every file has been added, so the stack shows each selected path.
                    parent.updateTheStack();
                }
            }
        }
    }

    private void addImageToTheView(File file) {
        // Skips the file if the fragment has lost its activity meanwhile.
        if (getActivity() != null) {
            PictureItemView pictureItemView = createImagePickerItemView(file);
            // Pictures already in the selection, such as restored ones, appear checked.
            if (selectedImages.contains(file.getAbsolutePath())) {
                pictureItemView.setChecked();
            }
            imagePickerView.addView(pictureItemView);
        }
    }

    private void updateTheStack() {
        if (selectedImages != null && selectedImages.size() > 0) {
            for (String url : selectedImages) {
                // Each selected path is pushed into the stack as checked.
                pictureStackView.updateView(url, true);
            }
        }

    }

    @NonNull
    private PictureItemView createImagePickerItemView(File picture) {
        PictureItemView pictureItemView = new PictureItemView(getActivity());
        // Binding with this fragment makes taps on the item call onImageSelected.
        pictureItemView.bindView(this, picture);
        return pictureItemView;
    }

    /**
     * Callbacks that receive the live selection list on stack taps and on the finish button.
     */
    public interface CameraFragmentInterface {
        void onImageStackClick(ArrayList<String> imagePaths);

        void onFinishButtonClick(ArrayList<String> imagePaths);
    }

}
