/*
 * Shows selected pictures as a diagonal stack of square thumbnails anchored to the bottom-right
 * corner, each new one shifted up and left by stackItemViewMargin until numberOfImages positions
 * are used. updateView adds or removes the thumbnail for a path, selectedImagesPath maps paths to
 * their ImageViews, and currentMargin holds where the next thumbnail goes. Images load through a
 * Picasso instance built in initializeAttributes, with a spinner shown over the newest thumbnail
 * while loading. setPlaceholder creates the path map, so it must be called before updateView or
 * getSelectedPictureUrls.
 */
package no.midatix.camera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.midatix.camera.R;
import no.midatix.camera.utils.VideoThumbnailGenerator;

public class PictureStackView extends RelativeLayout
{
	private static final String TAG = PictureStackView.class.getSimpleName();

	private static final String HTTP = "http";

	private static final int DEFAULT_MAX_IMAGES_ON_STACK = 4;

	private HashMap<String, ImageView> selectedImagesPath;
	/**
	 * Right and bottom margin for the next pushed thumbnail.
	 */
	private int currentMargin = 0;
	private int numberOfImages;
	private float stackItemViewMargin;
	private float viewWidth;
	/**
	 * Holds strong references to pending Picasso targets, since Picasso keeps a Target only weakly
	 * and it could otherwise be collected before its callback runs.
	 */
	private ArrayList<Target> targetList;
	private ProgressBar progressBar;
	private Picasso picasso;

	public PictureStackView(Context context)
	{
		this(context, null, -1);
	}

	public PictureStackView(Context context, AttributeSet attrs)
	{
		this(context, attrs, -1);
	}

	public PictureStackView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initView();
		// Attributes are read before the progress bar is built because its size is derived from
		// them.
		initializeAttributes(context, attrs, defStyleAttr);
		initProgressBar();
	}

	public void setPlaceholder(int resource)
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(resource, this, true);
		selectedImagesPath = new HashMap<>();
		progressBar.bringToFront();
	}

	public void setStackDetails(int viewWidth, int numberOfImages)
	{
		this.viewWidth = viewWidth;
		this.numberOfImages = numberOfImages;
		// The spinner is rebuilt so its size follows the new itemWidth; thumbnails already on the
		// stack keep their old size.
		removeView(progressBar);
		initProgressBar();
	}

	public void removeStackViews()
	{
		currentMargin = 0;
		if (selectedImagesPath != null)
		{
			clearStack();
		}
	}

	public ArrayList<String> getSelectedPictureUrls()
	{
		ArrayList<String> list = new ArrayList<>();
		list.addAll(selectedImagesPath.keySet());
		return list;
	}

	public int updateView(final String imagePath, boolean isChecked)
	{
		// The side leaves room for the offsets: viewWidth 100, margin 8 and 4 images give 100 - 32
		// = 68.
		final int itemWidth = (int) (viewWidth - numberOfImages * stackItemViewMargin);

		if (isChecked)
		{
			pushToStack(imagePath, itemWidth, itemWidth);
		} else
		{
			// Remove selected image from stack
			popFromStack(imagePath, itemWidth);
		}

		return selectedImagesPath.size();
	}

	private void initView()
	{
		targetList = new ArrayList<>();
	}

    protected void initializeAttributes(Context context, AttributeSet attrs, int defStyleAttr)
    {
        if (attrs != null)
        {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PictureStackView,
                    defStyleAttr, 0);
            stackItemViewMargin = typedArray.getDimension(R.styleable.PictureStackView_stackItemViewMargin,
                    getResources().getDimension(R.dimen.stack_view_item_default_margin));
            viewWidth = typedArray.getDimension(R.styleable.PictureStackView_stackViewWidth,
                    getResources().getDimension(R.dimen.stack_view_default_width));
            numberOfImages = typedArray.getInteger(R.styleable.PictureStackView_stackMaxNumberOfItems,
                    DEFAULT_MAX_IMAGES_ON_STACK);

            typedArray.recycle();
        } else
        {
            stackItemViewMargin = getResources().getDimension(R.dimen.stack_view_item_default_margin);
            viewWidth = getResources().getDimension(R.dimen.stack_view_default_width);
            numberOfImages = DEFAULT_MAX_IMAGES_ON_STACK;
        }
        // Each view builds its own Picasso instance, with a VideoThumbnailGenerator request
        // handler added.
        Picasso.Builder builder = new Picasso.Builder(context);
        builder.addRequestHandler(new VideoThumbnailGenerator(context));
        picasso = builder.build();
    }

	private void initProgressBar()
    {
		final int itemWidth = (int) (viewWidth - numberOfImages * stackItemViewMargin);
        progressBar = new ProgressBar(getContext());
		LayoutParams params = new LayoutParams(itemWidth, itemWidth);
		params.addRule(ALIGN_PARENT_BOTTOM);
		params.addRule(ALIGN_PARENT_RIGHT);
        params.setMargins(0, 0, currentMargin, currentMargin);
		// A quarter of the side as padding on every edge leaves the spinner the middle half: with
		// itemWidth 68 the padding is 17, leaving 34.
		progressBar.setPadding(itemWidth / 4, itemWidth / 4, itemWidth / 4, itemWidth / 4);
        addView(progressBar, params);
        progressBar.setVisibility(INVISIBLE);
        progressBar.getIndeterminateDrawable()
            .setColorFilter(ContextCompat.getColor(getContext(), R.color.camera_progress_color),
                PorterDuff.Mode.SRC_ATOP);
    }

	private void clearStack()
	{
		Iterator it = selectedImagesPath.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry pair = (Map.Entry) it.next();
			final ImageView imageView = (ImageView) pair.getValue();
			removeView(imageView);
		}
		selectedImagesPath.clear();
	}

	private void popFromStack(String imagePath, int itemWidth)
	{
		// On a full stack the last push did not advance currentMargin, so it is lowered only when
		// fewer than numberOfImages items are held. With margin 8 and max 4, popping from three
		// items takes it from 24 to 16, while popping from four leaves 24, the spot for the next
		// push.
		if (selectedImagesPath.size() < numberOfImages)
		{
			currentMargin -= stackItemViewMargin;
		}

		if (selectedImagesPath.size() > 0)
		{
			removeView(selectedImagesPath.get(imagePath));
			int localMargin = 0;
			final int childCount = getChildCount();
			// Re-lays every child, including the spinner and any inflated placeholder, in child
			// order. Children 0 and 1 get margin 0, and each child up to index numberOfImages gets
			// stackItemViewMargin more than the one before. After that the margin stays fixed:
			// with 4 and 8 the margins are 0, 0, 8, 16, 24, 24.
			for (int childCounter = 0; childCounter < childCount; childCounter++)
			{
				View v = getChildAt(childCounter);
				LayoutParams params = createLayoutParams(itemWidth, localMargin);
				v.setLayoutParams(params);

				if (childCounter < 1 || childCounter >= numberOfImages)
				{
					// do not increase position
				} else
				{
					localMargin += stackItemViewMargin;
				}
			}
			selectedImagesPath.remove(imagePath);
		}
	}

	private void pushToStack(final String imagePath, int itemWidth, final int targetW)
	{
		// A path already on the stack is ignored, so it is never added twice.
		if (selectedImagesPath.keySet().contains(imagePath))
		{
			return;
		}

		final ImageView imageView = new ImageView(getContext());
		LayoutParams layoutParams = new LayoutParams(itemWidth, itemWidth);

		imageView.setLayoutParams(layoutParams);
		int padding = (int) getResources().getDimension(R.dimen.camera_stack_image_padding);
		imageView.setPadding(padding, padding, padding, padding);
		imageView.setBackgroundResource(R.drawable.camera_selected_image_placeholder);

        final Target target = new Target()
        {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
            {
                imageView.setImageBitmap(bitmap);
                progressBar.setVisibility(INVISIBLE);
                // Once its bitmap is set, the target drops itself from targetList.
                targetList.remove(this);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable)
            {
                progressBar.setVisibility(INVISIBLE);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable)
            {

            }
        };

        targetList.add(target);

        // Loading is posted to run 100 ms later, after the view has been added below.
        imageView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Paths starting with "http" load as URLs and anything else as a local file, both
                // resized to a targetW square and center-cropped.
                if (imagePath.startsWith(HTTP))
                {
                    picasso.load(imagePath)
                            .resize(targetW, targetW)
                            .centerCrop()
                            .into(target);
                } else
                {
                    picasso.load(new File(imagePath))
                            .resize(targetW, targetW)
                            .centerCrop()
                            .into(target);
                }
            }
        }, 100);

		LayoutParams params = createLayoutParams(itemWidth, currentMargin);
        addView(imageView, params);
        selectedImagesPath.put(imagePath, imageView);

        // The spinner takes the new thumbnail's margin and is brought to front so it covers that
        // thumbnail while loading.
        LayoutParams paramsBar = (LayoutParams) progressBar.getLayoutParams();
        paramsBar.setMargins(0, 0, currentMargin, currentMargin);
        progressBar.bringToFront();
        progressBar.setVisibility(VISIBLE);

        // The compound assignment truncates the float margin to int. With margin 8 and max 4,
        // pushes land at 0, 8, 16 and 24, and every later push also lands at 24.
        if (selectedImagesPath.size() < numberOfImages)
        {
            currentMargin += stackItemViewMargin;
        }
    }

	private LayoutParams createLayoutParams(int itemWidth, int margin)
	{
		LayoutParams params = new LayoutParams(itemWidth, itemWidth);
		// Equal right and bottom margins shift each item diagonally away from the bottom-right
		// corner.
		params.setMargins(0, 0, margin, margin);
		params.addRule(ALIGN_PARENT_BOTTOM);
		params.addRule(ALIGN_PARENT_RIGHT);
		return params;
	}
}
