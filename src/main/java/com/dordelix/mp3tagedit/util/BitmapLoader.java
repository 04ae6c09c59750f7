/*
 * A process-wide singleton that holds one BitmapCache sized to an eighth of the maximum heap. Each
 * loadBitmap overload first looks up placeholderTag in the cache and returns a hit at once. On a
 * miss, it decodes from a content uri, a resource, a file path or a byte array on the io
 * scheduler, delivers the result on the main thread and caches it. The cache key is the caller's
 * tag, not the source, so reusing a tag for a different image returns the bitmap already cached.
 */
package com.dordelix.mp3tagedit.util;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Loads bitmaps in background and returns optional of bitmap
 */
public class BitmapLoader {

    private BitmapCache bitmapCache;

    /**
     * The holder class is initialized on the first getInstance call, so the JVM creates INSTANCE
     * exactly once.
     */
    private static class SingletonHolder{
        private static final BitmapLoader INSTANCE = new BitmapLoader();
    }

    public static BitmapLoader getInstance(){
        return SingletonHolder.INSTANCE;
    }

    private BitmapLoader(){
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        bitmapCache = new BitmapCache(cacheSize);
    }

    public BitmapCache getBitmapCache() {
        return bitmapCache;
    }

    /** Returns the cached bitmap, or decodes it in background and caches it. */
    public Single<Optional<Bitmap>> loadBitmap(final String placeholderTag, final ContentResolver contentResolver,
                                               final Uri actualArtUri, final int desiredWidth, final int desiredHeight ){

        // The lookup happens when loadBitmap is called, not at subscription, so a miss decodes
        // again on every subscription to the returned Single.
        Bitmap bitmap = bitmapCache.get(placeholderTag);

        if( bitmap != null ){
            return Single.just(Optional.of(bitmap));
        }

        return Single.fromCallable(() -> Optional.of(BitmapUtils.decodeDownsampledBitmap(contentResolver, actualArtUri, desiredHeight, desiredWidth)))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess( opt -> {
                    if (opt.isPresent()) {
                        bitmapCache.put(placeholderTag, opt.unwrap());
                    }
                } );
    }

    /**
     * Same cache-then-decode flow, with the bitmap decoded from an app resource id.
     */
    public Single<Optional<Bitmap>> loadBitmap(final String placeholderTag, final Resources resources, final int resourceId,
                                            final int desiredWidth, final int desiredHeight){

        Bitmap bitmapFromMemCache = bitmapCache.get(placeholderTag);

        if( bitmapFromMemCache != null ){
            return Single.just(Optional.of(bitmapFromMemCache));
        }

        return Single.fromCallable(() -> Optional.of(BitmapUtils.decodeDownsampledBitmap(resources, resourceId, desiredHeight, desiredWidth)))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess( optional -> {
                    if ( optional.isPresent() ) {
                        bitmapCache.put( placeholderTag, optional.unwrap() );
                    }
                } );
    }

    /**
     * Same flow, with the bitmap decoded from a file path.
     */
    public Single<Optional<Bitmap>> loadBitmap(final String placeholderTag,
                               final String imagePath,
                               final int desiredWidth,
                               final int desiredHeight){

        Bitmap bitmapFromMemCache = bitmapCache.get(placeholderTag);

        if( bitmapFromMemCache != null ){
            return Single.just(Optional.of(bitmapFromMemCache));
        }

        return Single.fromCallable(() -> Optional.of(BitmapUtils.decodeDownsampledBitmap(imagePath, desiredHeight, desiredWidth)))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess( optional -> {
                    if ( optional.isPresent() ) {
                        bitmapCache.put( placeholderTag, optional.unwrap() );
                    }
                } );

    }


    /**
     * Same flow, with the bitmap decoded from encoded image bytes held in memory.
     */
    public Single<Optional<Bitmap>> loadBitmap(final String placeholderTag,
                                    final byte[] imageBytes,
                                    final int desiredWidth,
                                    final int desiredHeight){

        Bitmap bitmapFromMemCache = bitmapCache.get(placeholderTag);

        if( bitmapFromMemCache != null ){
            return Single.just(Optional.of(bitmapFromMemCache));
        }

        return Single.fromCallable(() -> Optional.of(BitmapUtils.decodeDownsampledBitmap(imageBytes, desiredHeight, desiredWidth)))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess( optional -> {
                    if ( optional.isPresent() ) {
                        bitmapCache.put( placeholderTag, optional.unwrap() );
                    }
                } );

    }

}
