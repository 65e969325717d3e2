/*
 * Maps content URIs to read-only file descriptors. Paths under /files/ open the file of that
 * relative name in the app's files directory. Paths under /assets/ are copied from the asset into
 * a temporary cache file, which is opened and then deleted. Any other path fails with
 * FileNotFoundException. The MIME type comes from the URI's extension, so index.html is reported
 * as text/html. Query, insert, delete and update do nothing.
 */
package com.ixlazo.a3049.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Serves content://com.ixlazo.a3049.provider/assets/... from the app's assets
 * and content://com.ixlazo.a3049.provider/files/... from its files directory.
 */
public class LocalContentProvider extends ContentProvider {

    private static final String ASSETS = "/assets/";
    private static final String FILES = "/files/";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath();
        if (path.startsWith(FILES)) {
            // The rest of the path is used as is, so /files/www/a.js opens filesDir/www/a.js,
            // read-only whatever mode is asked.
            File file = new File(getContext().getFilesDir(), path.substring(FILES.length()));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        if (!path.startsWith(ASSETS)) {
            throw new FileNotFoundException(uri.toString());
        }
        // Assets may be compressed in the apk: serve a copy that is unlinked once opened.
        try {
            InputStream in = getContext().getAssets().open(path.substring(ASSETS.length()));
            // The copy goes to the cache directory with a generated name, so concurrent opens of
            // the same asset do not share a file.
            File copy = File.createTempFile("asset", null, getContext().getCacheDir());
            try {
                Files.asByteSink(copy).writeFrom(in);
                return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
            } finally {
                in.close();
                copy.delete();
            }
        } catch (IOException e) {
            throw new FileNotFoundException(uri + ": " + e.getMessage());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
