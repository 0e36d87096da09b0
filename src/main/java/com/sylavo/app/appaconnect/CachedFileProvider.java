package com.sylavo.app.appaconnect;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the files written in the cache folder to the app a share goes to:
 * content://<authority>/<file name> opens <cache folder>/<file name> read-only. The authority is
 * SystemReference.getProviderAuthority(), as declared in the manifest.
 */
public class CachedFileProvider extends ContentProvider {
    private static final int MATCH_CACHED_FILE = 1;
    private UriMatcher mUriMatcher;

    /**
     * The path a shared file must be written to, so that its URI opens it.
     */
    public static String getFullFilePath(Context context, String fileName) {
        return context.getCacheDir() + File.separator + fileName;
    }

    @Override
    public boolean onCreate() {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // One path segment: the file name.
        mUriMatcher.addURI(SystemReference.getProviderAuthority(), "*", MATCH_CACHED_FILE);
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (mUriMatcher.match(uri) != MATCH_CACHED_FILE)
            throw new FileNotFoundException("Unsupported uri: " + uri);

        File file = new File(getFullFilePath(getContext(), uri.getLastPathSegment()));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    // Not used: the provider only opens files.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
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
