package com.norvanor.devappsdirect;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.norvanor.devappsdirect.provider.FeedData;

import java.util.Date;
import java.util.HashSet;

/**
 * Rows of the entry list: text1 the title, bold while unread; text2 the date (and the categories
 * when showFeedInfo); the row's tag is the entry's link. Entries marked read or unread here look
 * so at once, before the list reloads; a new cursor shows the provider's read state again.
 */
public class EntriesListAdapter extends ResourceCursorAdapter {

	private final boolean showRead;
	private final boolean showFeedInfo;
	private final HashSet<Long> markedAsRead = new HashSet<Long>();
	private final HashSet<Long> markedAsUnread = new HashSet<Long>();

	public EntriesListAdapter(Activity context, Uri uri, boolean showRead, boolean showFeedInfo) {
		super(context, android.R.layout.simple_list_item_2, null, 0);
		this.showRead = showRead;
		this.showFeedInfo = showFeedInfo;
	}

	@Override
	public void bindView(View view, android.content.Context viewContext, Cursor cursor) {
		long id = cursor.getLong(cursor.getColumnIndex(FeedData.EntryColumns._ID));
		TextView title = (TextView) view.findViewById(android.R.id.text1);
		TextView text = (TextView) view.findViewById(android.R.id.text2);
		title.setText(cursor.getString(cursor.getColumnIndex(FeedData.EntryColumns.TITLE)));
		boolean unread = markedAsUnread.contains(id)
				|| (!markedAsRead.contains(id) && cursor.isNull(cursor.getColumnIndex(FeedData.EntryColumns.READDATE)));
		title.setTypeface(unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		StringBuilder line = new StringBuilder(DateFormat.getDateFormat(viewContext).format(
				new Date(cursor.getLong(cursor.getColumnIndex(FeedData.EntryColumns.DATE)))));
		if (showFeedInfo) {
			String categories = cursor.getString(cursor.getColumnIndex(FeedData.EntryColumns.CATEGORIES));
			line.append(' ').append(categories.substring(1, categories.length() - 1).replace('|', ' '));
		}
		text.setText(line);
		view.setTag(cursor.getString(cursor.getColumnIndex(FeedData.EntryColumns.LINK)));
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		neutralizeReadState();
		return super.swapCursor(newCursor);
	}

	public boolean isShowRead() {
		return showRead;
	}

	public void markAsRead(long id) {
		markedAsUnread.remove(id);
		markedAsRead.add(id);
		notifyDataSetChanged();
	}

	public void markAsUnread(long id) {
		markedAsRead.remove(id);
		markedAsUnread.add(id);
		notifyDataSetChanged();
	}

	/** Forgets the marks made here; the read state comes from the provider again. */
	public void neutralizeReadState() {
		markedAsRead.clear();
		markedAsUnread.clear();
	}
}
