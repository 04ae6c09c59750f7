package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's external-storage documents provider, for the tests and the start
 * only: it serves MediaStoreStub.removableFolder as the document tree of volume VOLUME, the tree
 * that ACTION_OPEN_DOCUMENT_TREE grants for the SD card. It answers a document or its children
 * (id, display name, size, MIME type) and opens a document's file.
 */
public class ExternalStorageDocumentsStub extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    public static final String VOLUME = "1A2B-3C4D";

    /** The tree uri of the whole volume, as the system picker hands it out. */
    public static Uri treeUri() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, VOLUME + ":");
    }

    private static File toFile(String documentId) {
        return new File(MediaStoreStub.removableFolder, documentId.substring(documentId.indexOf(':') + 1));
    }

    private static String toDocumentId(File file) {
        return VOLUME + ":" + MediaStoreStub.removableFolder.toURI().relativize(file.toURI()).getPath().replaceFirst("/$", "");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File document = toFile(DocumentsContract.getDocumentId(uri));
        File[] rows = uri.getPath().endsWith("/children") ? document.listFiles() : new File[]{document};
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File file : rows == null ? new File[0] : rows) {
            cursor.newRow()
                    .add(Document.COLUMN_DOCUMENT_ID, toDocumentId(file))
                    .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_SIZE, file.length())
                    .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "audio/mpeg");
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(toFile(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return toFile(DocumentsContract.getDocumentId(uri)).isDirectory() ? Document.MIME_TYPE_DIR : "audio/mpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete");
    }
}
