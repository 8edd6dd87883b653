/*
 * Loads one entry row from the provider, lays out its date, abstract and a run button in a scroll
 * view built in code, then writes the read values to the same entry. The entry Uri comes from the
 * launching Intent, and the demo's details are read from the link's query only when the button is
 * tapped. An empty query result closes the activity before any view is made or the entry is marked
 * read.
 */
package com.norvanor.devappsdirect;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norvanor.devappsdirect.provider.FeedData;
import com.norvanor.devappsdirect.service.DownloadAndRunIAPService;

import java.util.Date;

/**
 * Shows one entry of the feed, opened by VIEW on its item URI, and marks it read. Its button
 * starts the entry's demo: DemoRunActivity with the details that the demo link holds.
 */
public class EntryActivity extends Activity {

	/**
	 * The query parameters of a demo link, all required: id, app name, file size, file name,
	 * package name, start activity and the DevAppsDirect version code it needs.
	 */
	public static final String[] URL_PARAMETER_KEYS = { "id", "an", "fs", "fn", "pn", "sa", "vc" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and before any view is made, or the dark
		// style would not apply to them.
		if (!MainTabActivity.isLightTheme(this)) {
			setTheme(com.norvanor.devappsdirect.lib.R.style.IAS_AppTheme_Dark);
		}
		super.onCreate(savedInstanceState);

		Uri entry = getIntent().getData();
		Cursor cursor = getContentResolver().query(entry, null, null, null, null);
		// No row for the Uri: the cursor is closed and the activity ends without marking anything
		// read.
		if (!cursor.moveToFirst()) {
			cursor.close();
			finish();
			return;
		}
		String title = cursor.getString(cursor.getColumnIndex(FeedData.EntryColumns.TITLE));
		long date = cursor.getLong(cursor.getColumnIndex(FeedData.EntryColumns.DATE));
		String text = cursor.getString(cursor.getColumnIndex(FeedData.EntryColumns.ABSTRACT));
		// link is final so that the click listener can read it, and it is parsed here while the
		// cursor is still open.
		final Uri link = Uri.parse(cursor.getString(cursor.getColumnIndex(FeedData.EntryColumns.LINK)));
		cursor.close();

		setTitle(title);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Padding is in pixels, not density-independent units.
		layout.setPadding(16, 16, 16, 16);
		TextView dateView = new TextView(this);
		dateView.setText(DateFormat.getDateFormat(this).format(new Date(date)));
		layout.addView(dateView);
		TextView textView = new TextView(this);
		textView.setText(text);
		layout.addView(textView);
		Button run = new Button(this);
		run.setText(getString(com.norvanor.devappsdirect.lib.R.string.ias_dad_demorun_title));
		run.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each extra is a query parameter of the link, read at tap time; a missing
				// parameter gives a null extra, and fs and vc go as strings, not numbers.
				startActivity(new Intent(EntryActivity.this, DemoRunActivity.class)
						.putExtra(DownloadAndRunIAPService.EXTRAS_APPNAME, link.getQueryParameter("an"))
						.putExtra(DownloadAndRunIAPService.EXTRAS_APPSIZE, link.getQueryParameter("fs"))
						.putExtra(DownloadAndRunIAPService.EXTRAS_FILENAME, link.getQueryParameter("fn"))
						.putExtra(DownloadAndRunIAPService.EXTRAS_PACKAGENAME, link.getQueryParameter("pn"))
						.putExtra(DownloadAndRunIAPService.EXTRAS_START_ACTIVITY, link.getQueryParameter("sa"))
						.putExtra(DownloadAndRunIAPService.EXTRAS_TARGET_VERSION_CODE, link.getQueryParameter("vc")));
			}
		});
		layout.addView(run);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		setContentView(scroll);

		// The entry is marked read only once its view is built; an entry that failed to load
		// returned earlier and stays unread.
		getContentResolver().update(entry, MainTabActivity.getReadContentValues(), null, null);
	}
}
