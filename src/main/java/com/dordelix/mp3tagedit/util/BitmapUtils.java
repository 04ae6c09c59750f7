package com.dordelix.mp3tagedit.util;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images downsampled to about the wanted size: the bounds are read first, then the image
 * is decoded at the largest power-of-two reduction that still covers width x height. Each returns
 * null when the image can't be decoded.
 */
public class BitmapUtils {

    public static Bitmap decodeDownsampledBitmap(Resources resources, int resourceId, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resourceId, options);
        return BitmapFactory.decodeResource(resources, resourceId, downsampled(options, width, height));
    }

    public static Bitmap decodeDownsampledBitmap(String filepath, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, options);
        return BitmapFactory.decodeFile(filepath, downsampled(options, width, height));
    }

    public static Bitmap decodeDownsampledBitmap(byte[] imageBytes, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, downsampled(options, width, height));
    }

    public static Bitmap decodeDownsampledBitmap(ContentResolver contentResolver, Uri imageUri, int width, int height) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = contentResolver.openInputStream(imageUri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        try (InputStream in = contentResolver.openInputStream(imageUri)) {
            return BitmapFactory.decodeStream(in, null, downsampled(options, width, height));
        }
    }

    /**
     * For example, a 1200x1200 image wanted at 300x300 decodes with inSampleSize 4, at 300x300.
     */
    private static BitmapFactory.Options downsampled(BitmapFactory.Options bounds, int width, int height) {
        int sampleSize = 1;
        while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return options;
    }
}
