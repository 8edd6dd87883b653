/*
 * Shows feed entries in the fragment's own list, with a side drawer that lists categories, each
 * list fed by its own cursor loader. Picking a category stores it wrapped in pipes and restarts
 * the entries loader, whose query keeps rows whose categories column contains that text. The sort
 * option flips between date and title order, saves the choice in the default preferences and
 * restarts the same loader. Long-pressing an entry marks it read or unread through the content
 * provider, or copies its row's tag to the clipboard. Tapping an entry greys its row and opens the
 * entry with an ACTION_VIEW intent.
 */
package com.norvanor.devappsdirect;

import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvanor.devappsdirect.lib.R;
import com.norvanor.devappsdirect.provider.FeedData;

import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SimpleCursorAdapter;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.sherlock.navigationdrawer.compat.SherlockActionBarDrawerToggle;

public class EntriesListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {

	/**
	 * Loader ids. The loader callbacks branch on them, and any id other than the entries id is
	 * handled as the categories loader.
	 */
	private static final int URL_ENTRIES_LOADER = 0;
	private static final int URL_CATEGORIY_LOADER = 1;

	/**
	 * Context menu item ids, added in onCreateContextMenu and matched in onContextItemSelected.
	 */
	private static final int CONTEXTMENU_MARKASREAD_ID = 6;
	private static final int CONTEXTMENU_MARKASUNREAD_ID = 7;
	private static final int CONTEXTMENU_COPYURL = 9;

	public static final String EXTRA_SHOWREAD = "show_read";

	private ListView listView;

	private EntriesListAdapter entriesListAdapter;

	private SimpleCursorAdapter categoriesAdapter;

	/**
	 * Always kept wrapped in pipes, and matched by substring. Clicking "News" stores "|News|" and
	 * the query argument becomes "%|News|%". The initial value keeps only rows whose categories
	 * text contains "|All|".
	 */
	private String selectedCategory = "|All|";

	private static final String SORT_BY_DATE_PREF = "SORT_BY_DATE";

	/**
	 * Mirrors the SORT_BY_DATE preference: read in onCreate, flipped and saved in
	 * onOptionsItemSelected.
	 */
	private boolean sortByDate = true;

	private ActionBarHelper mActionBar;

	private DrawerLayout mDrawerLayout;

	private SherlockActionBarDrawerToggle mDrawerToggle;

	/**
	 * Kept so onOptionsItemSelected can recognise the sort item by identity.
	 */
	private MenuItem sortBy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		sortByDate = prefs.getBoolean(SORT_BY_DATE_PREF, true);

		// The adapter must exist before the loaders start, because onCreateLoader reads its
		// show-read flag.
		entriesListAdapter = new EntriesListAdapter(getActivity(), FeedData.EntryColumns.CONTENT_URI, true, false);

		setListAdapter(entriesListAdapter);

		getLoaderManager().initLoader(URL_ENTRIES_LOADER, null, this);
		getLoaderManager().initLoader(URL_CATEGORIY_LOADER, null, this);

		categoriesAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null,
				new String[] { FeedData.CategoryColumns.CATEGORY }, new int[] { android.R.id.text1 });

		// A retained instance keeps the adapters, the selected category and the sort flag across
		// configuration changes, while onCreateView rebuilds the views.
		setRetainInstance(true);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.ias_dad_entries, container, false);

		mDrawerLayout = (DrawerLayout) root.findViewById(R.id.drawer_layout);
		// The drawer's list holds the categories. The entries use the fragment's own list from
		// getListView.
		listView = (ListView) root.findViewById(R.id.left_drawer);

		final boolean isLight = MainTabActivity.isLightTheme(getActivity());
		if (isLight) {
			listView.setBackgroundDrawable(getActivity().getResources().getDrawable(R.color.abs__background_holo_light));
		} else {
			listView.setBackgroundDrawable(getActivity().getResources().getDrawable(R.color.abs__background_holo_dark));			
		}

		mDrawerLayout.setDrawerListener(new DemoDrawerListener());

		mDrawerLayout.setDrawerShadow(R.drawable.ias_drawer_shadow, Gravity.START);

		listView.setAdapter(categoriesAdapter);

		// Set the list's click listener
		listView.setOnItemClickListener(this);
		// A cache colour hint of 0 is transparent, so the themed background stays visible while
		// scrolling.
		listView.setCacheColorHint(0);
		listView.setScrollingCacheEnabled(false);
		listView.setScrollContainer(false);
		listView.setFastScrollEnabled(true);
		listView.setSmoothScrollbarEnabled(true);

		// The helper's constructor casts the host activity to SherlockFragmentActivity, so any
		// other host type throws ClassCastException here.
		mActionBar = createActionBarHelper();
		mActionBar.init();

		mDrawerToggle = new SherlockActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ias_ic_drawer,
				R.string.ias_drawer_open, R.string.ias_drawer_close);

		// Aligns the drawer indicator with the drawer's current open or closed state.
		mDrawerToggle.syncState();

		// Restarting rather than initialising gives each new view fresh cursors built from the
		// current category, sort and show-read state.
		getLoaderManager().restartLoader(URL_ENTRIES_LOADER, null, this);
		getLoaderManager().restartLoader(URL_CATEGORIY_LOADER, null, this);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The context menu is attached to the entries list only, not to the category drawer.
		getListView().setOnCreateContextMenuListener(this);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		if (item.getItemId() == CONTEXTMENU_MARKASREAD_ID) {
			// The menu info's id is the row id of the pressed entry. Appending it to the entries
			// URI limits the update to that one entry.
			long id = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
			getActivity().getContentResolver().update(
					ContentUris.withAppendedId(FeedData.EntryColumns.CONTENT_URI, id),
					MainTabActivity.getReadContentValues(), null, null);
			entriesListAdapter.markAsRead(id);
		} else if (item.getItemId() == CONTEXTMENU_MARKASUNREAD_ID) {
			long id = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
			getActivity().getContentResolver().update(
					ContentUris.withAppendedId(FeedData.EntryColumns.CONTENT_URI, id),
					MainTabActivity.getUnreadContentValues(), null, null);
			entriesListAdapter.markAsUnread(id);
		} else if (item.getItemId() == CONTEXTMENU_COPYURL) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			// Copies the row view's tag as text, so the row must carry a non-null tag or this
			// throws.
			cm.setText(info.targetView.getTag().toString());
		}
		// The superclass result is returned even when one of the branches above handled the item.
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// The drawer toggle gets the first chance at the item, so home-button taps open or close
		// the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			handled = true;
		} else {
			if (item == sortBy) {
				sortByDate = !sortByDate;
				if (sortByDate) {
					// The title always offers the other order. While sorting by date, the item
					// reads as the alphabetical choice.
					item.setTitle(R.string.ias_dad_menu_sort_alpha);
				} else {
					item.setTitle(R.string.ias_dad_menu_sort_chronological);
				}

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(SORT_BY_DATE_PREF, sortByDate);
				// commit writes the flag synchronously, before the loader restart, so onCreate
				// reads the same value next time.
				editor.commit();

				getLoaderManager().restartLoader(URL_ENTRIES_LOADER, null, this);
			}

			// Also runs after the sort item is handled. The returned value comes from the
			// superclass either way.
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Pass any configuration change to the drawer toggle
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onListItemClick(ListView l, android.view.View v, int position, long id) {
		TextView rowTitleTextView = (TextView) v.findViewById(android.R.id.text1);

		TextView rowTextTextView = (TextView) v.findViewById(android.R.id.text2);

		// Restyles the tapped row in plain grey text at once, without waiting for a reload.
		rowTitleTextView.setTypeface(Typeface.DEFAULT);

		final boolean isLight = MainTabActivity.isLightTheme(getActivity());
		if (isLight) {
			rowTitleTextView.setTextColor(Color.GRAY);
			rowTextTextView.setTextColor(Color.GRAY);
		} else {
			rowTitleTextView.setTextColor(Color.GRAY);
			rowTextTextView.setTextColor(Color.GRAY);
		}

		entriesListAdapter.neutralizeReadState();
		startActivity(
				new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(FeedData.EntryColumns.CONTENT_URI, id))
						.putExtra(EXTRA_SHOWREAD, entriesListAdapter.isShowRead()));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		if (id == URL_ENTRIES_LOADER) {
			StringBuilder where = new StringBuilder();

			// When read entries are hidden, only rows with no read date pass. The clause becomes
			// "readdate is null and <categories> like ?".
			if (!entriesListAdapter.isShowRead()) {
				where.append("readdate is null").append(" and ");
			}

			// The category is passed as an argument so that quotes in its name cannot alter the query
			where.append(FeedData.EntryColumns.CATEGORIES).append(" like ?");

			// Title order uses NOCASE, so "apple" and "Apple" sort together.
			String ordering = sortByDate ? "date DESC" : "title COLLATE NOCASE ASC";

			loader = new CursorLoader(
					getActivity(),
					FeedData.EntryColumns.CONTENT_URI,
					null,
					where.toString(),
					new String[] { "%" + selectedCategory + "%" },
					(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
							"contentpresentation.prioritize", false) ? "length(readdate) ASC, " : "") + ordering);

		} else {
			// The category projection includes _id because SimpleCursorAdapter needs that column.
			loader = new CursorLoader(getActivity(), FeedData.CategoryColumns.CONTENT_URI, new String[] {
					"_id", FeedData.CategoryColumns.CATEGORY }, null, null, "_id asc");
		}

		return loader;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == URL_ENTRIES_LOADER) {
			// Detaches the adapter from a cursor the loader is about to release.
			entriesListAdapter.swapCursor(null);
		} else {
			categoriesAdapter.swapCursor(null);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == URL_ENTRIES_LOADER) {
			// The entries cursor takes its change notifications from the feeds URI, not the
			// entries URI.
			cursor.setNotificationUri(getActivity().getContentResolver(), FeedData.FeedColumns.CONTENT_URI);
			// changeCursor also closes the previous cursor, unlike the swapCursor used for
			// categories.
			entriesListAdapter.changeCursor(cursor);
		} else {
			cursor.setNotificationUri(getActivity().getContentResolver(), FeedData.CategoryColumns.CONTENT_URI);
			categoriesAdapter.swapCursor(cursor);

			// Open the drawer once, the first time the categories are shown
			SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
			if (prefs.getBoolean("first.open", true)) {
				mDrawerLayout.openDrawer(Gravity.START);

				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("first.open", false);
				// Storing false keeps later category loads from opening the drawer again.
				edit.commit();
			}
		}
	}

	/**
	 * Create the helper that manipulates the action bar.
	 */
	private ActionBarHelper createActionBarHelper() {
		return new ActionBarHelper();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TextView categoryTextView = (TextView) view;

		// Wraps the tapped text in pipes to match the delimiter format searched by the entries
		// query.
		selectedCategory = "|" + categoryTextView.getText().toString() + "|";

		getLoaderManager().restartLoader(URL_ENTRIES_LOADER, null, this);

		// Closes the drawer after the new filter is requested, so the user sees the refreshed
		// entries.
		mDrawerLayout.closeDrawer(listView);
	}

	/**
	 * Forwards the DrawerLayout events to the {@link SherlockActionBarDrawerToggle} and the action bar helper.
	 */
	private class DemoDrawerListener implements DrawerLayout.DrawerListener {

		@Override
		public void onDrawerOpened(View drawerView) {
			mDrawerToggle.onDrawerOpened(drawerView);
			mActionBar.onDrawerOpened();
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			mDrawerToggle.onDrawerClosed(drawerView);
			mActionBar.onDrawerClosed();
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
		}

		@Override
		public void onDrawerStateChanged(int newState) {
			mDrawerToggle.onDrawerStateChanged(newState);
		}
	}

	/**
	 * Rebuilds the entries query from the current category, sort order and the adapter's show-read
	 * flag.
	 */
	public void restartEntriesLoader() {
		getLoaderManager().restartLoader(URL_ENTRIES_LOADER, null, this);
	}

	/**
	 * A helper class to deal with the ActionBar title and home button.
	 */
	private class ActionBarHelper {
		/** The activity's ActionBar. */
		private final ActionBar mActionBar;
		/** The drawer title. */
		private CharSequence mDrawerTitle;
		/** The title of the action bar. */
		private CharSequence mTitle;

		public ActionBarHelper() {
			mActionBar = ((SherlockFragmentActivity) getActivity()).getSupportActionBar();
		}

		/**
		 * Initialize the helper, retrieving the current title and enabling the home button on the ActionBar.
		 */
		public void init() {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			// Both titles start as the activity title. Only setTitle changes the one shown while
			// the drawer is closed.
			mTitle = mDrawerTitle = getActivity().getTitle();
		}

		/** Called when the drawer is closed. */
		public void onDrawerClosed() {
			mActionBar.setTitle(mTitle);
		}

		/** Called when the drawer is open. */
		public void onDrawerOpened() {
			mActionBar.setTitle(mDrawerTitle);
		}

		/**
		 * Set the title shown when the drawer is closed.
		 * 
		 * @param title
		 *          The title to set.
		 */
		public void setTitle(CharSequence title) {
			mTitle = title;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		if (sortByDate) {
			// Item id 0, order 25. The title names the order a tap switches to.
			sortBy = menu.add(0, 0, 25, R.string.ias_dad_menu_sort_alpha);
		} else {
			sortBy = menu.add(0, 0, 25, R.string.ias_dad_menu_sort_chronological);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The menu header comes from the row's text1 view, so every entry row must contain one.
		TextView holderView = (TextView) info.targetView.findViewById(android.R.id.text1);
		menu.setHeaderTitle(holderView.getText());
		menu.add(0, CONTEXTMENU_MARKASREAD_ID, 0, R.string.ias_dad_contextmenu_markasread).setIcon(
				android.R.drawable.ic_menu_manage);
		menu.add(0, CONTEXTMENU_MARKASUNREAD_ID, 0, R.string.ias_dad_contextmenu_markasunread).setIcon(
				android.R.drawable.ic_menu_manage);
		menu.add(0, CONTEXTMENU_COPYURL, 0, R.string.ias_dad_contextmenu_copyurl).setIcon(android.R.drawable.ic_menu_share);
	}

	/**
	 * Returns the pipe-wrapped form, for example "|News|", not the bare category name.
	 */
	public String getSelectedCategory() {
		return selectedCategory;
	}
}
