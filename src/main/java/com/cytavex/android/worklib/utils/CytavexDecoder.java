package com.cytavex.android.worklib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.Log;

import com.nostra13.universalimageloader.core.decode.ImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.IOException;
import java.io.InputStream;

public class CytavexDecoder implements ImageDecoder {
	public static final String TAG = CytavexDecoder.class.getSimpleName();

	public CytavexDecoder() {
	}

	@Override
	public Bitmap decode(ImageDecodingInfo imageDecodingInfo)
			throws IOException {
		Bitmap b = null;
		Bitmap b2 = null;
		InputStream imageStream = getImageStream(imageDecodingInfo);
		b = BitmapFactory.decodeStream(imageStream);
		IoUtils.closeSilently(imageStream);
		// The downloader extra must be a Bundle. A missing "multi" reads as 0, so the image is not
		// scaled.
		Bundle data = (Bundle) imageDecodingInfo.getExtraForDownloader();

		// do multiply the image
		if (data.getFloat("multi") > 1) {
			
			int w, h;
			// A positive fixWidth replaces the decoded size, and fixHeight is used as given.
			if (data.getInt("fixWidth") > 0) {
				w = data.getInt("fixWidth");
				h = data.getInt("fixHeight");
			} else {
				w = b.getWidth();
				h = b.getHeight();
			}
			
			// Rounds the ratio to a whole factor. With h = 200 and multi 1.4 the target is 280,
			// and 1.4 rounds to 1, so there is no enlargement. With multi 2.5 the factor rounds to
			// 3.
			float multi = getMulti(h, (int) (h * data.getFloat("multi")));
			int newWidth = (int) (w * multi);
			int newHeight = (int) (h * multi);

			Bitmap.createBitmap(newWidth, newHeight,
					Bitmap.Config.ARGB_8888);
			b2 = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
		}
		
		// mode
		int mode = data.getInt("mode", 0);
		switch (mode) {
		case 1:
			Log.e("b", "" + b);
			Log.e("b2", "b2 = " + b2);
			// The shadow goes onto the scaled image when there is one, otherwise onto the decoded
			// one.
			if (b2 == null) {
				b2 = b;
			}
			b = withBlackShadow(b2);
			break;
		case 0:
		default:
			if (b2 != null) {
				b = b2;
			}
			break;
		}

		return b;
	}

	public static float getMulti(int size, int targetSize) {
		return Math.round((float) targetSize / (float) size);
	}

	protected InputStream getImageStream(ImageDecodingInfo imageDecodingInfo)
			throws IOException {
		return imageDecodingInfo.getDownloader().getStream(
				imageDecodingInfo.getImageUri(),
				imageDecodingInfo.getExtraForDownloader());
	}

	public static Bitmap withBlackShadow(Bitmap src) {
		if (src == null) {
			return null;
		}

		int thickness = 6;

		int w = src.getWidth();
		int h = src.getHeight();

		// The source shrinks by 6px on each axis. Width and height must exceed 6 for the scaled
		// bitmap to be created.
		int newW = w - thickness;
		int newH = h - thickness;
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		Bitmap sbmp = Bitmap.createScaledBitmap(src, newW, newH, false);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);

		Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaint.setShader(new LinearGradient(0, 0, 0, h, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.MIRROR));
		
		Canvas c = new Canvas(bmp);
		// The gradient rect is offset by 6px and drawn before the image, so it shows only along
		// the right and bottom edges.
		c.drawRect(new Rect(thickness, thickness, w, h), shadowPaint);
		
		c.drawBitmap(sbmp, 0, 0, null);
		return bmp;
	}

	public static Bitmap reflectedBitmap(Bitmap originalImage) {

		int width = originalImage.getWidth();
		int height = originalImage.getHeight();

		// This will not scale but will flip on the Y axis
		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);

		// Create a Bitmap with the flip matrix applied to it.
		// Only a band of the image starting at height / 2.5 is used.
		Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0,
				(int) (height / 2.5), width, (int) (height / 2.5), matrix,
				false);

		// Create a new bitmap with same width but taller to fit reflection
		Bitmap bitmapWithReflection = Bitmap.createBitmap(width,
				(int) (height / 2.5) + height, Bitmap.Config.ARGB_8888);

		// Create new Canvas for the new bitmap
		Canvas canvas = new Canvas(bitmapWithReflection);
		// Draw in the original image
		canvas.drawBitmap(originalImage, 0, 0, null);

		// Draw in a plain 3px high rectangle below the original image
		// (to create distance between original image and reflection)
		Paint defaultPaint = new Paint();
		canvas.drawRect(0, height, width, height + 3, defaultPaint);

		// Draw in the reflection
		canvas.drawBitmap(reflectionImage, 0, height + 3, null);

		// Create a shader that is a linear gradient that covers the reflection
		Paint paint = new Paint();
		LinearGradient shader = new LinearGradient(0,
				originalImage.getHeight(), 0, bitmapWithReflection.getHeight()
						+ 3, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
		// Set the paint to use this shader (linear gradient)
		paint.setShader(shader);
		// Set the Transfer mode to be porter duff and destination in
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		// Draw a rectangle using the paint with our linear gradient
		canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + 3,
				paint);

		return bitmapWithReflection;
	}
}
