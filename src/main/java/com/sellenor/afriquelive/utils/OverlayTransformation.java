/*
 * Picasso transformation that draws one resource bitmap, decoded once in the constructor, centered
 * on top of each loaded image. transform copies the loaded bitmap into a new bitmap of the same
 * size and config, draws the overlay at the computed margins, recycles the input and returns the
 * copy. key gives Picasso the cache key for the result.
 */
package com.sellenor.afriquelive.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.squareup.picasso.Transformation;

public class OverlayTransformation implements Transformation {

 
    private Bitmap bitmapToOverlayOn;
 
    public OverlayTransformation(Context context, int bitmap) {
        Bitmap sad = BitmapFactory.decodeResource(context.getResources(), bitmap);
        bitmapToOverlayOn = sad;
    }
 
    @Override
    public Bitmap transform(final Bitmap bitmap) {
 
        if (bitmap == null) {
            return null;
        }
 
        int finalBitmapWidth = bitmap.getWidth();
        int finalBitmapHeight = bitmap.getHeight();
 
        int bitmapToOverlayOnWidth = bitmapToOverlayOn.getWidth();
        int bitmapToOverlayOnHeight = bitmapToOverlayOn.getHeight();
 
        //centering the bitmap to overlay on to center of the final bitmap
        float marginLeft = (float) ((finalBitmapWidth * 0.5) - (bitmapToOverlayOnWidth * 0.5));
        // E.g. a 200x100 image and a 50x50 overlay give margins 75 and 25; an overlay larger than
        // the image gets negative margins and is clipped at the edges.
        float marginTop = (float) ((finalBitmapHeight * 0.5) - (bitmapToOverlayOnHeight * 0.5));
 
        Bitmap finalBitmap = Bitmap.createBitmap(finalBitmapWidth, finalBitmapHeight, bitmap.getConfig());
        Canvas canvas = new Canvas(finalBitmap);
        canvas.drawBitmap(bitmap, new Matrix(), null);
        canvas.drawBitmap(bitmapToOverlayOn, marginLeft, marginTop, null);
 
        //the original bitmap is no longer needed once drawn into the final bitmap
        bitmap.recycle();
        return finalBitmap;
    }
 
    @Override
    public String key() {
        return "bitmapBorder(borderSize=" + bitmapToOverlayOn + ", cornerRadius=" + bitmapToOverlayOn + ", color=" + bitmapToOverlayOn + ")";
    }
}
