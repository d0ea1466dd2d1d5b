/*
 * A grid cell that shows one picture file and can be marked as selected. bindView stores the
 * callback and the file's path and has Picasso load a square, center-cropped image. Tapping the
 * cell flips the checked flag, shows or hides the overlay to match, and reports the path and new
 * state to the callback. setChecked marks the cell without calling the callback.
 */
package no.midatix.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import java.io.File;

import no.midatix.camera.R;

public class PictureItemView extends FrameLayout
{
	private ImageView imageView;
	private String filePath;
	private boolean isChecked;
	private RelativeLayout overlay;
	private ImageSelectionCallback imageSelectionCallback;

	public PictureItemView(Context context)
	{
		super(context);
		initView();
	}

	public PictureItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	public PictureItemView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initView();
	}

	/**
	 * The callback may be null; a tap then only toggles the overlay.
	 */
	public void bindView(ImageSelectionCallback imageSelectionCallback, File file)
	{
		this.imageSelectionCallback = imageSelectionCallback;
		this.filePath = file.getAbsolutePath();
		// getDimension returns pixels as a float, and the cast drops the fraction. The same value
		// is used for width and height, which makes the image square.
		final int targetW = (int) getResources().getDimension(R.dimen.camera_picture_item_size);

		Picasso.with(getContext())
				.load(file)
				.resize(targetW, targetW)
				.centerCrop()
				.into(imageView);
	}

	/**
	 * This only sets the cell to checked and does not notify the callback; a later tap clears it.
	 */
	public void setChecked()
	{
		this.isChecked = true;
		overlay.setVisibility(View.VISIBLE);
	}

	public String getFilePath()
	{
		return filePath;
	}

	/**
	 * This replaces the path set by bindView; taps report whichever path was set last.
	 */
	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	private void initView()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_picture_item, this, true);
		imageView = (ImageView) findViewById(R.id.image_picker);
		overlay = (RelativeLayout) findViewById(R.id.image_picker_overlay);

		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The flag is flipped before the callback runs, so the callback gets the new
				// state. A tap on an unchecked cell shows the overlay and reports true.
				isChecked = !isChecked;
				if (isChecked)
				{
					overlay.setVisibility(View.VISIBLE);
				} else{
					overlay.setVisibility(View.GONE);
				}

				if(imageSelectionCallback != null){
					imageSelectionCallback.onImageSelected(filePath, isChecked);
				}
			}
		});
	}

	public interface ImageSelectionCallback
	{
		void onImageSelected(String imagePath, boolean isChecked);
	}
}
