/*
 * Picks, from the sizes a camera reports, the one whose height-to-width ratio is nearest a target
 * ratio. One method takes the older Camera.Size list and the other the API 21 Size array. Both
 * scan the candidates in order, keep a running best that starts at the first entry, and return
 * null when given null or an empty input.
 */
package no.midatix.camera.utils;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import java.util.List;

public class PreviewSizeUtil
{
    // Returns the size whose aspect ratio is closest to the one provided, only switching away from the first size to sizes wider than minWidth
    public static Camera.Size getClosestRatioSize(int minWidth, List<Camera.Size> listOfSizes, float screenRatio)
    {

        if (listOfSizes != null && listOfSizes.size() > 0)
        {
            // The first size is the starting answer even if it is no wider than minWidth, so it is
            // returned when no later size qualifies.
            Camera.Size currentSize = listOfSizes.get(0);
            float currentRatio = (float) currentSize.height / currentSize.width;

            for (int loopCounter = 1; loopCounter < listOfSizes.size(); loopCounter++)
            {
                // Because of <=, a later size with an equal ratio distance replaces the current
                // one. For example, with screenRatio 0.5625, minWidth 700 and sizes 640x480 then
                // 1280x720, the distances are 0.1875 and 0, and 1280 > 700, so 1280x720 wins.
                if (Math.abs((float) listOfSizes.get(loopCounter).height /
                        listOfSizes.get(loopCounter).width - screenRatio) <=
                        Math.abs(currentRatio - screenRatio))
                {
                    // A size no wider than minWidth is skipped even when its ratio is closer.
                    if (listOfSizes.get(loopCounter).width > minWidth)
                    {
                        currentSize = listOfSizes.get(loopCounter);
                        currentRatio = (float) currentSize.height / currentSize.width;
                    }
                }
            }

            return currentSize;
        }

        return null;
    }

    // Returns the size whose aspect ratio is closest to the one provided, only switching away from the first size to sizes wider than minWidth
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Size getClosestRatioSizeAPI21(int minWidth, Size[] listOfSizes, float screenRatio)
    {
        Log.i(PreviewSizeUtil.class.getSimpleName(), "screenRatio = " + screenRatio);

        if (listOfSizes != null && listOfSizes.length > 0)
        {
            Size currentSize = listOfSizes[0];
            float currentRatio = (float) currentSize.getHeight() / currentSize.getWidth();

            for (int loopCounter = 1; loopCounter < listOfSizes.length; loopCounter++)
            {
                // Same comparison, tie rule and width check as the Camera.Size version.
                if (Math.abs((float) listOfSizes[loopCounter].getHeight() /
                        listOfSizes[loopCounter].getWidth() - screenRatio) <=
                        Math.abs(currentRatio - screenRatio))
                {
                    if (listOfSizes[loopCounter].getWidth() > minWidth)
                    {
                        currentSize = listOfSizes[loopCounter];
                        currentRatio = (float) currentSize.getHeight() / currentSize.getWidth();
                    }
                }
            }

            return currentSize;
        }

        return null;
    }
}
