/*
 * Returns a blurred copy of a bitmap, shrunk to 40% on each side before blurring, using
 * RenderScript's built-in blur; every RenderScript object made for a call is destroyed before it
 * returns.
 */
package com.bridaro.marta;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurBuilder {
    private static final float BITMAP_SCALE = 0.4F;
    private static final float BLUR_RADIUS = 7.5F;

    public static Bitmap blur(Context context, Bitmap image) {
        // Example: a 1000 by 750 picture becomes 400 by 300, so the blur works on fewer pixels and
        // the result keeps that smaller size.
        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * BITMAP_SCALE), Math.round(image.getHeight() * BITMAP_SCALE), false);
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);
        RenderScript renderScript = RenderScript.create(context);
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        Allocation inputAllocation = Allocation.createFromBitmap(renderScript, inputBitmap);
        Allocation outputAllocation = Allocation.createFromBitmap(renderScript, outputBitmap);
        // The built-in blur accepts radii above 0 up to 25.
        blurScript.setRadius(BLUR_RADIUS);
        blurScript.setInput(inputAllocation);
        blurScript.forEach(outputAllocation);
        outputAllocation.copyTo(outputBitmap);
        inputAllocation.destroy();
        outputAllocation.destroy();
        blurScript.destroy();
        renderScript.destroy();
        return outputBitmap;
    }
}
