/*
 * An LruCache of bitmaps keyed by string. Entries are weighed in kilobytes, so maxSize is a
 * kilobyte budget.
 */
package com.dordelix.mp3tagedit.util;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache extends LruCache<String, Bitmap> {
    public final static String BITMAP_DEFAULT_ART = "default";

    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount() / 1024; // in KB
    }
}
