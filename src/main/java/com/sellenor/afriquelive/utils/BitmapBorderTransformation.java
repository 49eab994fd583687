package com.sellenor.afriquelive.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Rounds the corners of a picture and draws a border of the given width and colour around it.
 * Sizes are in pixels.
 */
public class BitmapBorderTransformation implements Transformation {

	private final int mBorderSize;
	private final int mCornerRadius;
	private final int mColor;

	public BitmapBorderTransformation(int borderSize, int cornerRadius, int color) {
		mBorderSize = borderSize;
		mCornerRadius = cornerRadius;
		mColor = color;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		int width = source.getWidth();
		int height = source.getHeight();

		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		// the border colour fills the rounded shape, the picture is drawn inset by the border size
		Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setColor(mColor);
		canvas.drawRoundRect(new RectF(0, 0, width, height), mCornerRadius, mCornerRadius, borderPaint);

		Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The shader is not moved, so the inset rectangle shows the picture's own pixels there.
		// The border covers the picture's outer edge instead of shrinking it.
		imagePaint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// Keeps the inner curve following the outer one: radius 10 with border 3 gives 7.
		float innerRadius = Math.max(0, mCornerRadius - mBorderSize);
		canvas.drawRoundRect(new RectF(mBorderSize, mBorderSize, width - mBorderSize, height - mBorderSize),
				innerRadius, innerRadius, imagePaint);

		// Picasso expects the source to be recycled when a new bitmap is returned.
		if (output != source) {
			source.recycle();
		}
		return output;
	}

	@Override
	public String key() {
		// Picasso caches by this key, so it must name every value that changes the output.
		return "bitmapBorder(borderSize=" + mBorderSize + ", cornerRadius=" + mCornerRadius + ", color=" + mColor + ")";
	}
}
