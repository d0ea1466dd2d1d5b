/*
 * Hosts a camera fragment, hands it an image path list from the launching intent on every resume,
 * and returns the fragment's final path list to the caller. onCreate must run first, because it
 * finds the fragment, registers this activity for its callbacks and fills imagesToLoad.
 */
package no.midatix.camera.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

import no.midatix.camera.R;

public class HyperCameraActivity extends FragmentActivity implements HyperCameraFragment.CameraFragmentInterface {
    private HyperCameraFragment hyperCameraFragment;
    protected ArrayList<String> imagesToLoad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_preview);

        // The fragment comes from the layout, so this lookup only works after setContentView.
        hyperCameraFragment = (HyperCameraFragment) getSupportFragmentManager().findFragmentById(R.id.camera_fragment);
        hyperCameraFragment.setOnStackImageListener(this);
        if (getIntent().hasExtra(HyperCameraFragment.PICTURES_EXTRA)) {
            imagesToLoad = getIntent().getStringArrayListExtra(HyperCameraFragment.PICTURES_EXTRA);
        } else {
            // Without the extra, an empty list is used so onResume never passes null.
            imagesToLoad = new ArrayList<>();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        onResumeImageStack(imagesToLoad);
    }

    @Override
    public void onImageStackClick(ArrayList<String> imagePaths) {

    }

    private void onResumeImageStack(ArrayList<String> images) {
        // Skips the update while the fragment is not attached.
        if (hyperCameraFragment != null && hyperCameraFragment.isAdded()) {
            hyperCameraFragment.setStackPictures(images);
        }
    }

    @Override
    public void onFinishButtonClick(ArrayList<String> imagePaths) {
        Intent intent = new Intent();
        // The same extra key carries paths in and out.
        intent.putStringArrayListExtra(HyperCameraFragment.PICTURES_EXTRA, imagePaths);
        setResult(RESULT_OK, intent);
        finish();
    }
}
