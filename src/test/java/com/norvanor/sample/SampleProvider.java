/*
 * In-memory content provider of the demo: insert appends a name, and query lists every name with
 * its index and the authority of the queried uri. The data lasts only as long as this instance;
 * update and delete change nothing and report 0 rows.
 */
package com.norvanor.sample;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.norvanor.IASContentProvider;

import java.util.ArrayList;
import java.util.List;

/** Keeps names in memory, under the demo's own authority com.norvanor.sample.data. */
public class SampleProvider extends IASContentProvider {
    private final List<String> names = new ArrayList<String>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Column order matters: MainActivity.names reads column 1 as the name and column 2 as the
        // authority.
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "name", "authority" });
        for (int i = 0; i < names.size(); i++) {
            cursor.addRow(new Object[] { i, names.get(i), uri.getAuthority() });
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        names.add(values.getAsString("name"));
        // The returned uri ends in the new row's index, so the first insert into .../names gives
        // .../names/0.
        return Uri.withAppendedPath(uri, String.valueOf(names.size() - 1));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.sample.name";
    }
}
