package com.norvanor.devappsdirect.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The demo feed as the app keeps it: its entries and their categories, served by
 * FeedDataContentProvider. Categories are stored in an entry between pipes, "|All|" in every
 * entry, so that a category matches with LIKE "%|name|%".
 */
public final class FeedData {

	public static final String AUTHORITY = "com.norvanor.devappsdirect.provider.FeedData";

	private FeedData() {
	}

	/** The feed as a whole: notified whenever its entries change. */
	public static final class FeedColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/feeds");
	}

	public static final class EntryColumns implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.devappsdirect.entry";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.devappsdirect.entry";

		public static final String TITLE = "title";
		/** Publication time in milliseconds. */
		public static final String DATE = "date";
		/** When the entry was read, in milliseconds; null while unread. */
		public static final String READDATE = "readdate";
		public static final String CATEGORIES = "categories";
		/** The demo link, whose query holds the demo's details. */
		public static final String LINK = "link";
		public static final String ABSTRACT = "abstract";
	}

	public static final class CategoryColumns implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/categories");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.devappsdirect.category";

		public static final String CATEGORY = "category";
		/** The category every entry is in. */
		public static final String ALL = "All";
	}
}
