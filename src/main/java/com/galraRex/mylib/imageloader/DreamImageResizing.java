package com.galraRex.mylib.imageloader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches a picture and sizes it for its mode: mode 4 is an icon, any other mode fits the screen's
 * width. Pictures are only made smaller, never larger.
 */
public class DreamImageResizing {

	/** Longest side of an icon (mode 4), in pixels */
	private static final int ICON_SIZE = 96;

	/**
	 * Returns null when the address gives no stream or no picture.
	 */
	public static Bitmap getBitmap(int modeForResize, URL url) {
		InputStream in = DreamImageLoader.getInputStreamForUrl(url);
		if (in == null)
			return null;
		byte[] data;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			in.close();
			data = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		int side = modeForResize == 4 ? ICON_SIZE : Resources.getSystem().getDisplayMetrics().widthPixels;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int longest = Math.max(options.outWidth, options.outHeight);
		if (longest <= 0)
			return null;
		// Decoding at a power-of-two fraction first keeps big pictures from filling the memory.
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (longest / (options.inSampleSize * 2) >= side)
			options.inSampleSize *= 2;
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (b == null)
			return null;
		longest = Math.max(b.getWidth(), b.getHeight());
		if (longest <= side)
			return b;
		float scale = (float) side / longest;
		return Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * scale)),
				Math.max(1, Math.round(b.getHeight() * scale)), true);
	}
}
