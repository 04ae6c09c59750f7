/*
 * Lets the user edit an audio file's tags by working on a private copy. cloneFileToInternalStorage
 * copies the media-store entry into the app's files directory. loadMp3Meta reads that copy's tags,
 * trying mp3 and then m4a. saveMp3ToUri writes the values held in meta into the copy and then
 * copies it back over meta.uri, or over its sdcard counterpart. The cached copy is shared state,
 * so a clone must finish before loading or saving, and each new clone replaces it. Every
 * Observable here is built with fromCallable and sets no scheduler, so the work runs on whatever
 * thread the subscriber chooses, and only when it subscribes.
 */
package com.dordelix.mp3tagedit.rearchitectured.viewmodels;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dordelix.mp3tagedit.Mp3Meta;
import com.dordelix.mp3tagedit.NeedSdcardPermissionException;
import com.dordelix.mp3tagedit.mp3selection.AlbumEntry;
import com.dordelix.mp3tagedit.mp3selection.Mp3Entry;
import com.dordelix.mp3tagedit.rearchitectured.data.Mp3MetaRepository;
import com.dordelix.mp3tagedit.util.BitmapUtils;
import com.dordelix.mp3tagedit.util.MediaStoreUtils;
import com.dordelix.mp3tagedit.util.SdcardUtils;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

public class Mp3ViewModel extends ViewModel {
    private final static String TAG = Mp3ViewModel.class.getName();
    /**
     * The name is fixed, so only one cached copy exists at a time and every clone overwrites the
     * previous one.
     */
    private final static String MP3_CACHE_FILE_NAME = "CACHE.mp3";

    public MutableLiveData<Mp3Entry> mp3Entry = new MutableLiveData<>();
    public MutableLiveData<AlbumEntry> album = new MutableLiveData<>();
    private Mp3MetaRepository mp3Repository = new Mp3MetaRepository();
    /**
     * A BehaviorSubject replays its latest value to each new subscriber.
     */
    public BehaviorSubject<Mp3Meta> onMp3Saved = BehaviorSubject.create();
    /**
     * These are the tag values saveMp3ToUri writes, and they are read when the save Observable is
     * subscribed, not when it is created.
     */
    public Mp3Meta meta;
    /**
     * This is passed to SdcardUtils.findDocumentFileOnSdCard when there is no direct write grant
     * for meta.uri.
     */
    public Uri sdcardUri;    //needed to save

    /**
     * MediaStoreUtils receives the saved uri, the new meta, and the old title and artist that were
     * read from the copy before it was written.
     */
    public static boolean forceMediaStoreRescan(ContentResolver resolver, SaveMp3Results results) {
        return MediaStoreUtils.update(resolver,
                results.uri,
                results.nu,
                results.old.title,
                results.old.artist);
    }
    /** Writes the tags into the cached copy, then copies it over the file at meta.uri (or its sdcard counterpart). */
    private static synchronized SaveMp3Results saveMp3Stream(Context context, Mp3Meta meta, String actualCacheFile,
                            Uri contentUri) throws TagException, IllegalAccessException, InstantiationException,
            ReadOnlyFileException, CannotReadException, InvalidAudioFrameException,
            IOException, CannotWriteException, NeedSdcardPermissionException {

        // actualCacheFile must be the copy made by cloneFileToInternalStorage, because the tags
        // are edited there rather than in the target.
        File cacheFile = new File(actualCacheFile);

        AudioFile f = AudioFileIO.readAs(cacheFile, meta.audioType);

        // getTagOrCreateDefault returns a tag even for an untagged file, so oldMeta always exists,
        // and its class decides which tag format the new tag is built in.
        Tag oldTags = f.getTagOrCreateDefault();
        Mp3Meta oldMeta = Mp3Meta.FromTag(oldTags);
        Tag newTags = Mp3Meta.ToTag(meta, oldTags.getClass());

        f.setTag( newTags );
        // MP3 files also get their ID3v1 tag rewritten, so readers of either tag version see the
        // same values.
        if( f instanceof MP3File) {
            ((MP3File) f).setID3v1Tag( Mp3Meta.ToId3v1Tag(meta) );
        }
        // The tags reach the cached copy before the target is opened, so a failure up to this
        // point leaves the target untouched.
        AudioFileIO.write(f);

        // This is used only to find the sdcard counterpart when the direct open fails.
        DocumentFile documentFile = DocumentFile.fromSingleUri( context, meta.uri );

        ContentResolver contentResolver = context.getContentResolver();
        AssetFileDescriptor pfd = null;
        try {
            // A SecurityException means there is no direct write grant; pfd stays null and the
            // sdcard path is tried. IllegalArgumentException propagates. "wt" truncates, so no old
            // bytes remain past the end of the new content.
            pfd = contentResolver.openAssetFileDescriptor(meta.uri, "wt");
        }catch(SecurityException se){
            //ok, will try sdcard
        }catch(IllegalArgumentException e){
            throw e;
        }

        // With no direct grant, the write goes to the matching document under sdcardUri; if none
        // is found, NeedSdcardPermissionException lets the caller ask for access.
        if(pfd == null) {
            Uri fileInSdcard = SdcardUtils.findDocumentFileOnSdCard(contentResolver, contentUri, documentFile);

            if(fileInSdcard == null) {
                throw new NeedSdcardPermissionException();
            }

            pfd = contentResolver.openAssetFileDescriptor(fileInSdcard, "wt");
        }

        // pfd is closed in the finally block even when the copy throws.
        try (FileOutputStream out = pfd.createOutputStream(); FileInputStream fis = new FileInputStream(cacheFile)) {
            IOUtils.copy(fis, out);
        } finally {
            pfd.close();
        }

        // The result carries meta.uri even when the bytes went to the sdcard uri.
        return new SaveMp3Results(oldMeta, meta, meta.uri);
    }

    /**
     * Holds the tags read before the write (old), the tags written (nu) and the uri, which
     * forceMediaStoreRescan uses.
     */
    public static class SaveMp3Results{

        final Mp3Meta old;
        final Mp3Meta nu;
        final Uri uri;

        SaveMp3Results(Mp3Meta old, Mp3Meta nu, Uri uri) {
            this.old = old;
            this.nu = nu;
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }

        @Override
        public String toString() {
            return "{" + old + "," + nu + "," + uri + '}';
        }
    }
    /**
     * Opens mediaStoreUri read-only, copies it into the private cache file, checks that the number
     * of bytes copied equals the descriptor length, and emits the file's absolute path.
     */
    public synchronized Observable<String> cloneFileToInternalStorage(final Context context, final Mp3Entry mp3Entry){

        return Observable.fromCallable( ()-> {
            ContentResolver resolver = context.getContentResolver();
            AssetFileDescriptor afd = resolver.openAssetFileDescriptor( Uri.parse(mp3Entry.mediaStoreUri), "r" );
            long length = afd.getLength();
            FileInputStream fis = afd.createInputStream();

            // RxJava 2 turns a null result from fromCallable into a NullPointerException error
            // instead of emitting a value.
            if (fis == null){
                return null;
            }

            // MODE_PRIVATE replaces any earlier cache file instead of appending to it.
            FileOutputStream fos = context.openFileOutput(MP3_CACHE_FILE_NAME, Context.MODE_PRIVATE);
            int copiedCount = IOUtils.copy( fis, fos );
            fis.close();
            fos.close();
            afd.close();

            // For example, a length of 5000000 with 4999000 bytes copied ends the Observable with
            // this exception.
            if(copiedCount != length){
                throw new Exception("AAAHHHHH bytes copied must be equal to file length copied: " + copiedCount + " length " + length);
            }

            // openFileOutput writes into getFilesDir, so this is the file just written.
            File cacheFile = new File( context.getFilesDir(), MP3_CACHE_FILE_NAME);
            String cachePath = cacheFile.getAbsolutePath();

            return cachePath;
        } );
    }

    /**
     * JPEG has no alpha channel, so transparent pixels do not survive. Quality 90 trades size for
     * detail.
     */
    public Observable<byte[]> convertBitmapToByteArray( final Bitmap bitmap ){
        return Observable.fromCallable( () -> {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            return baos.toByteArray();
        });
    }


    /**
     * Loads an image from the uri, downsampled
     **/
    public Observable<Bitmap> loadImageFromFile(final ContentResolver contentResolver, final Uri imageUri) {

        // BitmapUtils receives 300 and 300 as the target size.
        return Observable.fromCallable( () -> BitmapUtils.decodeDownsampledBitmap( contentResolver, imageUri, 300, 300 ) ) ;
    }

    /**
     * Loads mp3 meta, trying mp3 and m4a formats
     **/
    public Observable<Mp3Meta> loadMp3Meta( String cacheFPath ){

        return Observable.fromCallable( () -> {
            AudioFile f = null;
            File internalStorage = new File( cacheFPath );

            boolean open = false;
            // Only InvalidAudioFrameException moves on to the next type. Any other read failure
            // ends the Observable with that error.
            for( String type : new String[]{"mp3", "m4a"} ){
                try {
                    f = AudioFileIO.readAs( internalStorage, type);
                    open = true;
                }catch( InvalidAudioFrameException ignored ){ }

                if( open ){
                    break;
                }
            }

            // This means neither mp3 nor m4a parsing succeeded.
            if(!open){
                throw new InvalidAudioFrameException("Not mp3 or m4a");
            }
            return f;
        })
        .map(Mp3Meta::FromAudioFile);
    }

    /**
     * Nothing is stored while no meta has been loaded.
     */
    public void persistMeta(){
        if( meta != null ){
            mp3Repository.saveMp3Meta( meta );
        }
    }
    public LiveData<Mp3Meta> restoreMeta(){
        return mp3Repository.getMp3Meta();
    }

    public Observable<SaveMp3Results> saveMp3ToUri(Context context) {
        // The path is fixed here, while meta and sdcardUri are read at subscription. saveMp3Stream
        // is static synchronized, so two saves never interleave on the shared cache file.
        final File cacheFile = new File( context.getFilesDir(), MP3_CACHE_FILE_NAME);
        final String cachePath = cacheFile.getAbsolutePath();

        return Observable.fromCallable(() -> saveMp3Stream( context, this.meta, cachePath, this.sdcardUri ) );
    }
}
