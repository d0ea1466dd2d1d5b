/*
 * Declares what a camera preview implements: starting, stopping and releasing the camera, taking
 * pictures, switching cameras and flash modes, with results sent back through a nested callback
 * interface.
 */
package no.midatix.camera.preview;

import android.view.ViewGroup;

import no.midatix.camera.utils.HyperCameraSize;
import no.midatix.camera.view.FlashModeView;

public interface HyperCameraPreview {

    /**
     * Rotations in degrees, a quarter turn apart; each portrait value is its landscape counterpart
     * plus 90, so 0 pairs with 90 and 180 with 270.
     */
    int LANDSCAPE_ROTATION          = 0;
    int LANDSCAPE_INVERTED_ROTATION = 180;
    int PORTRAIT_ROTATION           = 90;
    int PORTRAIT_INVERTED_ROTATION  = 270;

    int MAX_PICTURE_SIZE            = 2000;

    /**
     * Receives an implementation's results: the picture size chosen, the bytes of a captured
     * picture with a rotation and flip flag, and camera errors.
     */
    interface CameraPreviewCallback {
        void onPictureSizeChanged(HyperCameraSize size);
        void onHyperPictureTaken(byte[] data, int rotation, boolean doFlip);
        void onCameraError();
    }

    void releaseHyperCamera();

    void startHyperCamera();

    void stopHyperPreview();

    void startHyperPreview();

    void takeHyperPicture();

    void switchHyperCamera();

    @Deprecated
    void changeHyperOrientation(int rotation);

    void changeHyperFlashMode(FlashModeView.FlashMode mode);

    int getHyperNumberOfCameras();

    void postDelayed(Runnable r, int delayMillis);

    void setLayoutParams(ViewGroup.LayoutParams layoutParams);

    void destroy();
}
