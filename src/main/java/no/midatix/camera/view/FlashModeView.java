/*
 * A compound view that shows the current flash mode as an icon and cycles it on demand. Each
 * constructor inflates the layout and sets up an ImageSwitcher, starting at AUTO with the auto
 * icon. Each switchFlashMode call moves the stored mode one step, swaps the icon to match and
 * returns the new mode for the caller to apply. The mode field and the shown icon are always
 * changed together.
 */
package no.midatix.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import no.midatix.camera.R;

public class FlashModeView extends RelativeLayout
{
    private ImageSwitcher imageModeSwitcher;
    private FlashMode currentFlashMode;

    public FlashModeView(Context context)
    {
        super(context);
        init();
    }

    public FlashModeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public FlashModeView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The cycle is AUTO to ON to OFF to AUTO. AUTO has no branch of its own and takes the final
     * else, so three calls from the start return ON, OFF, then AUTO.
     */
    public FlashMode switchFlashMode()
    {
        if (currentFlashMode == FlashMode.OFF)
        {
            imageModeSwitcher.setImageResource(R.drawable.ic_camera_flash_auto);
            currentFlashMode = FlashMode.AUTO;
        } else if (currentFlashMode == FlashMode.ON)
        {
            currentFlashMode = FlashMode.OFF;
            imageModeSwitcher.setImageResource(R.drawable.ic_camera_flash_off);
        } else
        {
            imageModeSwitcher.setImageResource(R.drawable.ic_camera_flash_on);
            currentFlashMode = FlashMode.ON;
        }

        return currentFlashMode;
    }

    private void init()
    {
        // Inflating with attachToRoot true adds the layout's children to this view, which lets
        // findViewById below find the switcher.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_flash_mode, this, true);

        imageModeSwitcher = (ImageSwitcher) findViewById(R.id.flash_mode_switcher);
        // The factory supplies the ImageViews the switcher alternates between. It must be set
        // before the first setImageResource call, because that call draws into a view the factory
        // made.
        imageModeSwitcher.setFactory(new ViewSwitcher.ViewFactory()
        {
            public View makeView()
            {
                ImageView myView = new ImageView(getContext());
                myView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The switcher is a FrameLayout, so its children take FrameLayout parameters.
                myView.setLayoutParams(new
                        FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
                return myView;
            }
        });
        // The starting icon and the starting mode must agree, or the first switch would show an
        // icon that does not match the returned mode.
        imageModeSwitcher.setImageResource(R.drawable.ic_camera_flash_auto);

        currentFlashMode = FlashMode.AUTO;
    }

    public  enum FlashMode
    {
        /**
         * The order of these constants does not set the cycle order; switchFlashMode sets it.
         */
        OFF, ON, AUTO;
    }
}
