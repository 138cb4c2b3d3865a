/*
 * Keeps the context, the number text and the colour code given at construction, and on each Make
 * call passes all three to a new IconBitmapFactory and returns its bitmap.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;

import app.adapter.IconBitmapFactory;

/**
 * The numbered target icon of the Mapbox back end: the target number on a marker in the colour
 * the target's marker index selects. It is the icon the Google and offline back ends draw, so it
 * is built by IconBitmapFactory.
 */
public class MarkerIconWithTxt {
    Context context;
    String number;
    int colorCode;

    public MarkerIconWithTxt(Context context, String number, int colorCode) {
        this.context = context;
        this.number = number;
        this.colorCode = colorCode;
    }

    /** The icon bitmap, or null when none could be built. */
    public Bitmap Make() {
        // A new factory is built on every call, so no bitmap is kept between calls.
        return new IconBitmapFactory(context, number, colorCode).createBitmap();
    }
}
