/*
 * Stores feed entries and categories in a SQLite database behind a content provider that answers
 * three URI shapes: the entry list, one entry by numeric id, and the category list. Each call maps
 * its URI to a table with table(). For a single-entry URI, where() and whereArgs() together narrow
 * the caller's selection to that row by putting the id first. Successful inserts and updates then
 * announce the change through notifyChange(), while query cursors watch the URI they were asked
 * for.
 */
package com.norvanor.devappsdirect.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps the feed's entries and categories in SQLite. Changes to entries are announced on the
 * entries URI and on the feed URI, which the lists watch; changes to categories on theirs.
 */
public class FeedDataContentProvider extends ContentProvider {

	private static final String DATABASE = "feed.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_ENTRIES = "entries";
	private static final String TABLE_CATEGORIES = "categories";

	/**
	 * Codes returned by URI_MATCHER. getType, table, where and whereArgs all branch on them, and
	 * NO_MATCH (-1) stands for any other URI.
	 */
	private static final int ENTRIES = 1;
	private static final int ENTRY = 2;
	private static final int CATEGORIES = 3;

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(FeedData.AUTHORITY, "entries", ENTRIES);
		// "#" matches only a numeric segment, so entries/abc falls to NO_MATCH and table() rejects
		// it.
		URI_MATCHER.addURI(FeedData.AUTHORITY, "entries/#", ENTRY);
		URI_MATCHER.addURI(FeedData.AUTHORITY, "categories", CATEGORIES);
	}

	/**
	 * Created in onCreate. The database file itself is opened on the first getReadableDatabase or
	 * getWritableDatabase call, not here.
	 */
	private SQLiteOpenHelper helper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// LINK is UNIQUE, so a second insert of the same link fails; FetcherService therefore
			// tries an update by link before it inserts.
			db.execSQL("CREATE TABLE " + TABLE_ENTRIES + " (" + FeedData.EntryColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ FeedData.EntryColumns.TITLE + " TEXT, " + FeedData.EntryColumns.DATE + " INTEGER, "
					+ FeedData.EntryColumns.READDATE + " INTEGER, " + FeedData.EntryColumns.CATEGORIES + " TEXT, "
					+ FeedData.EntryColumns.LINK + " TEXT UNIQUE, " + FeedData.EntryColumns.ABSTRACT + " TEXT)");
			db.execSQL("CREATE TABLE " + TABLE_CATEGORIES + " (" + FeedData.CategoryColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ FeedData.CategoryColumns.CATEGORY + " TEXT UNIQUE)");
			// Seeds the ALL category when the database is first created, so the category list
			// holds it before any fetch has run.
			ContentValues all = new ContentValues();
			all.put(FeedData.CategoryColumns.CATEGORY, FeedData.CategoryColumns.ALL);
			db.insert(TABLE_CATEGORIES, null, all);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
		case ENTRIES:
			return FeedData.EntryColumns.CONTENT_TYPE;
		case ENTRY:
			return FeedData.EntryColumns.CONTENT_ITEM_TYPE;
		case CATEGORIES:
			return FeedData.CategoryColumns.CONTENT_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** The table of the URI; an item URI narrows the selection to its row (see where). */
	private String table(Uri uri) {
		// List and item URIs of entries both resolve to the entries table; only CATEGORIES picks
		// the other one.
		int match = URI_MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match == CATEGORIES ? TABLE_CATEGORIES : TABLE_ENTRIES;
	}

	private static String where(Uri uri, String selection) {
		if (URI_MATCHER.match(uri) != ENTRY) {
			return selection;
		}
		String byId = FeedData.EntryColumns._ID + " = ?";
		// The caller's selection is wrapped in parentheses so that an OR in it cannot widen the
		// match beyond the row: entries/5 with "a = ? OR b = ?" becomes "_id = ? AND (a = ? OR b =
		// ?)", and whereArgs puts "5" first.
		return selection == null || selection.length() == 0 ? byId : byId + " AND (" + selection + ")";
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (URI_MATCHER.match(uri) != ENTRY) {
			return selectionArgs;
		}
		// The id is taken from the path as text; the matcher has already required it to be
		// numeric.
		String id = uri.getLastPathSegment();
		if (selectionArgs == null) {
			return new String[] { id };
		}
		// The id goes to slot 0 because it fills the placeholder that where() put in front; the
		// caller's arguments shift one place to the right.
		String[] args = new String[selectionArgs.length + 1];
		args[0] = id;
		System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, sortOrder);
		// The cursor watches the URI it was queried with, while notifyChange below announces
		// changes on the entries, feed and categories URIs.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		long id = helper.getWritableDatabase().insert(table, null, values);
		// SQLiteDatabase.insert returns -1 when the row is refused, for example for a duplicate
		// link or category. The caller then gets null and no change is announced.
		if (id < 0) {
			return null;
		}
		notifyChange(table);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = table(uri);
		int count = helper.getWritableDatabase().update(table, values, where(uri, selection), whereArgs(uri, selectionArgs));
		// An update that matched no rows announces nothing. FetcherService.addEntry relies on that
		// 0 count to fall back to an insert.
		if (count > 0) {
			notifyChange(table);
		}
		return count;
	}

	/** Entries are replaced by the feed, never removed one by one. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Feed data is not deleted");
	}

	private void notifyChange(String table) {
		// Any table other than categories counts as entries, and entry changes go to both the
		// entries URI and the feed URI.
		if (TABLE_CATEGORIES.equals(table)) {
			getContext().getContentResolver().notifyChange(FeedData.CategoryColumns.CONTENT_URI, null);
		} else {
			getContext().getContentResolver().notifyChange(FeedData.EntryColumns.CONTENT_URI, null);
			getContext().getContentResolver().notifyChange(FeedData.FeedColumns.CONTENT_URI, null);
		}
	}
}
