/*
 * Builds a taller bitmap with the source on top, a 4-pixel gap, then the lower half flipped upside
 * down and masked by a gradient.
 */
package com.sellenor.afriquelive.uiutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation adding a fading mirror image of the lower half under the picture
 * (station logo in the player notification).
 */
public class ReflectionTransform implements Transformation {

	private static final int REFLECTION_GAP = 4;

	@Override
	public Bitmap transform(Bitmap source) {
		int width = source.getWidth();
		int height = source.getHeight();

		Matrix matrix = new Matrix();
		// The negative y scale mirrors the cut vertically.
		matrix.preScale(1, -1);
		// For a height of 101 the cut starts at row 50 and is 51 rows tall, so an odd middle row
		// goes to the reflection.
		Bitmap reflection = Bitmap.createBitmap(source, 0, height / 2, width, height - height / 2,
				matrix, false);

		// For a 100x101 source this gives 101 + 4 + 51 = 156 rows.
		int total = height + REFLECTION_GAP + reflection.getHeight();
		Bitmap result = Bitmap.createBitmap(width, total, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(source, 0, 0, null);
		canvas.drawBitmap(reflection, 0, height + REFLECTION_GAP, null);

		// Fade the reflection from half opacity to transparent.
		Paint paint = new Paint();
		// The gradient starts at the top of the gap, which is still empty, so the visible
		// reflection begins slightly below the full fade strength.
		paint.setShader(new LinearGradient(0, height, 0, total, 0x70ffffff, 0x00ffffff,
				Shader.TileMode.CLAMP));
		// DST_IN keeps the pixels already drawn and scales them by the shader's alpha; the white
		// colour of the gradient has no effect.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width, total, paint);

		reflection.recycle();
		// Picasso expects a transformation that returns a new bitmap to recycle its input.
		source.recycle();
		return result;
	}

	@Override
	public String key() {
		return "reflection";
	}
}
