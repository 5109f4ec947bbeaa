/*
 * Shows a bitmap in an ImageView and hides the ProgressBar stored as the view's tag.
 */
package com.galraRex.mylib.imageloader;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class TranslateBitmapDisplayer
{
	private final int durationMillis;
	private int offset=0;
	
	public TranslateBitmapDisplayer(int durationMillis,int offset)
	{
		this.durationMillis = durationMillis;
		this.offset=offset;
	}
	
	/**
	 * This changes views, so it has to run on the UI thread. It returns the bitmap it was given.
	 */
	public Bitmap display(Bitmap bitmap, ImageView imageView)
	{
		imageView.setImageBitmap(bitmap);
		// The instanceof test is already false for a null tag.
		if (imageView.getTag() != null && imageView.getTag() instanceof ProgressBar)
			((ProgressBar)imageView.getTag()).setVisibility(View.GONE);
		return bitmap;
	}
	
	public void setOffset(int i)
	{
		offset=i;
	}

}
