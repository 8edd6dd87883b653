/*
 * Hosts the main screen of a feed reader. Until the license dialog is accepted, only that dialog
 * shows; after acceptance an EntriesListFragment fills the content view. The action bar offers
 * search, refresh, settings, mark-all-read and about; search suggestions come from a cursor loader
 * over entry titles. Between onResume and onPause the activity binds to FetcherService and
 * registers a Messenger, so service replies drive the refresh spinner, and an idle report can
 * start a new fetch if four hours have passed since the last one. onStart and onStop open and
 * close a Flurry analytics session.
 */
package com.norvanor.devappsdirect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.norvanor.devappsdirect.provider.FeedData;
import com.norvanor.devappsdirect.service.DownloadAndRunIAPService;
import com.norvanor.devappsdirect.service.FetcherService;

import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.manuelpeinado.refreshactionitem.ProgressIndicatorType;
import com.manuelpeinado.refreshactionitem.RefreshActionItem;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Serves as the search, suggestion and refresh listener and as the loader callback for suggestion
 * cursors, while the entry list itself lives in EntriesListFragment.
 */
public class MainTabActivity extends SherlockFragmentActivity 
	implements ActionBar.OnNavigationListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, 
		RefreshActionItem.RefreshActionListener, LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Bundle key recording whether the search view was expanded when state was saved, so onCreate
	 * can re-expand it after recreation.
	 */
	private static final String CURRENTLY_SEARCHING = "CURRENTLY_SEARCHING";
	/**
	 * Id of the suggestions loader; initLoader and restartLoader pass the literal 0, which matches
	 * it.
	 */
	private static final int URL_SEARCH_LOADER = 0;
	
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_LICENSEAGREEMENT = 0;
	/**
	 * Request code passed to startActivityForResult when opening preferences.
	 */
	private static final int ACTIVITY_APPLICATIONPREFERENCES_ID = 1;
	private static final int DIALOG_ABOUT = 7;
	
	/**
	 * True above Gingerbread (API 10), e.g. 2.3.7 gives false and 4.0.4 gives true.
	 */
	public static final boolean POSTGINGERBREAD = 
			Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1;
	/**
	 * Null until isLightTheme first reads the preference, after which it holds that value for the
	 * life of the process.
	 */
	private static Boolean LIGHTTHEME = null; 
	
	/**
	 * Assigned only when this instance adds the fragment, so after a recreation that reuses an
	 * existing fragment it stays null, and the null checks below skip the fragment calls.
	 */
	private EntriesListFragment listFragment;
	private SearchView searchView;
	private SuggestionsAdapter mSuggestionsAdapter;
	
	/**
	 * incomingHandler receives service replies, mService is the service's Messenger once
	 * connected, and mBound records that registration was sent.
	 */
	Handler incomingHandler;
	Messenger mService = null;
	boolean mBound;
	
	/**
	 * Created in onCreate before any menu exists, so onResume and the handler can call
	 * showProgress before onCreateOptionsMenu runs.
	 */
	RefreshActionItem refreshActionItem;
	
	@Override
	protected void onStart() {
		super.onStart();
		// Location reporting is switched off before the session starts, and the session is closed
		// in onStop.
		FlurryAgent.setReportLocation(false);
		FlurryAgent.onStartSession(this, FlurryKeyFactory.getInstance(this)
    			.getFlurryKey()); 
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Last text typed into the search view; onCreateLoader reads it to build the LIKE pattern.
	 */
	private String searchQuery;
	
	private MenuItem refreshItem;
	private MenuItem searchItem;
	private MenuItem preferenceItem;
	private MenuItem markReadUnread;
	private MenuItem showAbout;
	
	/**
	 * Set from saved state in onCreate and read later in onCreateOptionsMenu, which re-expands the
	 * search item.
	 */
	private boolean expandSearch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so that the views use it; the dark theme
		// applies only when the lighttheme preference is false.
		if (!isLightTheme(this)) {
			setTheme(com.norvanor.devappsdirect.lib.R.style.IAS_AppTheme_Dark);
		} 
		
		super.onCreate(savedInstanceState);
		
		// The handler, reply messenger and connection must exist before onResume, which binds with
		// mConnection and hands out mMessenger.
		incomingHandler = new IncomingHandler(this);
		mMessenger = new Messenger(incomingHandler);
		mConnection = new MainServiceConnection(this);
						
		refreshActionItem = new RefreshActionItem(this);
		
		// Uses the action bar's themed context so the suggestion rows match the bar's theme.
		mSuggestionsAdapter = new SuggestionsAdapter(getSupportActionBar()
				.getThemedContext());
		
		// The list fragment is added here only once the license has been accepted; otherwise the
		// dialog's Accept button adds it.
		final boolean showedLicense = getPreferences(MODE_PRIVATE)
				.getBoolean("license.accepted", false);
				
		if (showedLicense) {
			// After a recreation the fragment manager restores the old fragment, so a new one is
			// added only when the container is empty.
			if (getSupportFragmentManager()
					.findFragmentById(android.R.id.content) == null) {
				listFragment = new EntriesListFragment();
						
				getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, listFragment).commit();
			}
		} else {
			showDialog(DIALOG_LICENSEAGREEMENT);
		}
		
		expandSearch = false;
		if (savedInstanceState != null && 
				savedInstanceState.containsKey(CURRENTLY_SEARCHING) && 
				savedInstanceState.getBoolean(CURRENTLY_SEARCHING)) {
			expandSearch = true;
		}	
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A new SearchView is made each time the menu is built, but every one shares the single
		// suggestions adapter, whose cursor comes from the loader.
		searchView = new SearchView(getSupportActionBar()
				.getThemedContext());		
		searchView.setQueryHint("Search for demos");
		searchView.setOnQueryTextListener(this);
		searchView.setOnSuggestionListener(this);	
		
		searchView.setSuggestionsAdapter(mSuggestionsAdapter);
		
		searchItem = menu.add(Menu.NONE, 0, 1, 
				com.norvanor.devappsdirect.lib.R.string.ias_dad_menu_search);	
    	
    	// The icon variant follows the theme, and COLLAPSE_ACTION_VIEW lets the item expand into
    	// the search view.
    	searchItem.setIcon(isLightTheme(this) ? 
    			com.norvanor.devappsdirect.lib.R.drawable.ias_ic_search_inverse : 
    			com.norvanor.devappsdirect.lib.R.drawable.ias_ic_search)
    			.setActionView(searchView)
    			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    	
    	if (expandSearch) {
    		searchItem.expandActionView();
    	}
    	
    	// Every item uses id 0, so onMenuItemSelected tells them apart by comparing object
    	// identity with the stored fields.
    	refreshItem = menu.add(Menu.NONE, 0, 2, 
    			com.norvanor.devappsdirect.lib.R.string.ias_dad_menu_refresh);
    	
    	refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	refreshItem.setActionView(refreshActionItem);
    	
    	// Through this listener, a tap on the refresh view reaches onRefreshButtonClick.
    	refreshActionItem.setMenuItem(refreshItem);
    	refreshActionItem.setProgressIndicatorType(ProgressIndicatorType.INDETERMINATE);
    	refreshActionItem.setRefreshActionListener(this);
    	
    	preferenceItem = menu.add(Menu.NONE, 0, 3, 
    			com.norvanor.devappsdirect.lib.R.string.ias_dad_menu_settings)
    			.setIcon(android.R.drawable.ic_menu_preferences);
    	
    	markReadUnread = menu.add(Menu.NONE, 0, 4, 
    			com.norvanor.devappsdirect.lib.R.string.ias_dad_menu_allread)
    			.setIcon(android.R.drawable.ic_menu_revert);
    	
		showAbout = menu.add(Menu.NONE, 0, 100, 
    			com.norvanor.devappsdirect.lib.R.string.ias_dad_menu_about)
    			.setIcon(android.R.drawable.ic_menu_info_details);
		
		return true;
	}
	
	@Override
	public void onRefreshButtonClick(RefreshActionItem sender) {
		// The spinner appears at once on the UI thread while the send runs on a worker thread. If
		// sendRefreshMessage skips the start, only a later MSG_FETCH_ENDED or onResume hides the
		// spinner.
		refreshActionItem.showProgress(true);
		
		new Thread() {
			@Override
			public void run() {
				sendRefreshMessage();			
			}
		}.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Clears any spinner left over from before the pause; a MSG_FETCHING that arrives after
		// registration turns it back on.
		refreshActionItem.showProgress(false);
		
		// Bind to FetcherService
		Intent intent = new Intent(this, FetcherService.class);
		// Names the binding activity by class name, the same value sent as obj in the REGISTER and
		// UNREGISTER messages.
		intent.putExtra("BOUND_ACTIVITY", MainTabActivity.class.getName());
		
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		
		// initLoader reuses an existing loader with id 0 across resumes instead of rerunning the
		// query.
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        // UNREGISTER is sent only once onServiceConnected has set mBound, and it carries the same
        // class name used at registration.
        if (mBound) {
        	// Unbind from Service
        	Log.i(MainTabActivity.class.getSimpleName(), "onStop - Sending UNBIND message.");
        	Message msg = Message.obtain(null, FetcherService.MSG_UNREGISTER);
        	msg.obj = MainTabActivity.class.getName();
        	
        	try {
				mService.send(msg);
			} catch (RemoteException e) {
				Log.e(MainTabActivity.class.getSimpleName(), e.getMessage());
			}        
            mBound = false;
        } else {
        	Log.i(MainTabActivity.class.getSimpleName(), "onStop - Service is not bound. Not sending UNBIND message.");
        }
        // onResume bound it whether or not it has connected yet.
        unbindService(mConnection);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// searching is true only when the search view exists and is expanded, that is not
		// iconified; before the menu is built it stays false.
		boolean searching = false;
		if (searchView != null) {
			if (searchView.isIconified()) {
				searching = false;
			} else { 
				searching = true;
			}
		}
		outState.putBoolean(CURRENTLY_SEARCHING, searching);
	}
	
	/**
	 * Runs on worker threads. It first stores the current time as last.refreshtime, which the
	 * MSG_IDLE branch compares against, then starts FetcherService with this activity's messenger
	 * as the reply target.
	 */
	public void sendRefreshMessage() {
		// Does nothing when unbound, or when the handler has seen MSG_FETCHING without a later
		// MSG_FETCH_ENDED or MSG_IDLE.
		if (mBound && !refreshing) {
			final SharedPreferences mPrefs = PreferenceManager
	    			.getDefaultSharedPreferences(this);
	    	
	    	SharedPreferences.Editor prefsEditor = mPrefs.edit();
	    	
	    	prefsEditor.putLong("last.refreshtime", 
	    			(new Date()).getTime());
	    	prefsEditor.commit();			
			
			Intent i = new Intent(this, FetcherService.class);			
			i.putExtra(DownloadAndRunIAPService.EXTRAS_REPLY_TO_MESSENGER, mMessenger);
			startService(i);
		}	
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	
		// The super result is ignored; this method returns true for every item.
		super.onMenuItemSelected(featureId, item);	
		if (item == preferenceItem) {
			startActivityForResult(new Intent(this, 
                    ApplicationPreferencesActivity.class), 
                    ACTIVITY_APPLICATIONPREFERENCES_ID); 
		} else if (item == markReadUnread) {
			// Copied into a final local so the worker thread uses the category that was selected
			// at click time.
			String tempVal = null;
					
			if (listFragment != null) {
				tempVal = listFragment.getSelectedCategory();
			} 
			
			final String selectedCategory = tempVal;
    		
    		new Thread() {
				public void run() {
	    			// Marks every unread entry as read. With a category, only entries whose
	    			// categories text contains it match; for example, category "Tech" adds " and
	    			// <CATEGORIES> like ?" with the argument "%Tech%".
	    			StringBuilder whereClause = new StringBuilder(
	    					FeedData.EntryColumns.READDATE)
	    					.append(" IS NULL");
	    			String[] whereArgs = null;
	    			
	    			if (selectedCategory != null) {
	    				whereClause.append(" and ")
	    					.append(FeedData.EntryColumns.CATEGORIES)
	    					.append(" like ?");
	    				whereArgs = new String[] {"%" + selectedCategory + "%"};
	    			}
		    		// The feeds URI is notified only when at least one row changed, so observers
		    		// reload just when something was marked.
		    		if (getContentResolver().update(
		    				FeedData.EntryColumns.CONTENT_URI, 
		    				getReadContentValues(), whereClause.toString(), 
		    				whereArgs) > 0) {
		    			
		    			getContentResolver().notifyChange(
		    					FeedData.FeedColumns.CONTENT_URI, null);
		    		}
    			}
    		}.start();			
		} else if (item == showAbout) {
			showDialog(DIALOG_ABOUT);
		}
		
		return true;
	}
	
	
	/**
	 * showDialog calls this only the first time each id is shown and reuses the built dialog after
	 * that.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case DIALOG_LICENSEAGREEMENT:		
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MainTabActivity.this);

			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(com.norvanor.devappsdirect.lib.R.string.ias_dad_dialog_licenseagreement);
		    // Decline and Back both finish the activity, so the app cannot be used until the
		    // license is accepted.
		    builder.setNegativeButton(com.norvanor.devappsdirect.lib.R.string.ias_dad_button_decline,
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
		                    MainTabActivity.this.finish();
		                }
		            });
		    builder.setPositiveButton(com.norvanor.devappsdirect.lib.R.string.ias_dad_button_accept,
		    		new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Stored in this activity's private preferences, the same file
							// onCreate reads the flag from.
							final SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
							editor.putBoolean("license.accepted", true);
							editor.commit();
							
							if (getSupportFragmentManager()
									.findFragmentById(android.R.id.content) == null) {
								listFragment = new EntriesListFragment();
										
								getSupportFragmentManager().beginTransaction()
								.add(android.R.id.content, listFragment).commit();
							}							
						}
					});
		    
		    setupLicenseText(builder);

		    // The listener returns true for every key, so the dialog consumes all key presses;
		    // only Back does anything.
		    builder.setOnKeyListener(new Dialog.OnKeyListener() {

		        @Override
		        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		            if (keyCode == KeyEvent.KEYCODE_BACK) {
		                dialog.cancel();
		                MainTabActivity.this.finish();
		            }
		            return true;
		        }
		    });
		    
		    dialog = builder.create();
			break;
		case DIALOG_ABOUT:
			builder = new AlertDialog.Builder(MainTabActivity.this);
			
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(com.norvanor.devappsdirect.lib.R.string.ias_dad_menu_about);
			
			setupLicenseText(builder);
			
			builder.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();						
				}});
			
			dialog = builder.create();
			break;
		default:
			dialog = null;
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Inflates the license layout and sets it as the builder's view. Tapping the toggle swaps the
	 * body between intro plus EULA and the full license text, and swaps the toggle's own label to
	 * match.
	 */
	void setupLicenseText(AlertDialog.Builder builder) {
		View view = getLayoutInflater().inflate(
				com.norvanor.devappsdirect.lib.R.layout.ias_dad_license, null);
		
		LinearLayout dialogLayout = (LinearLayout) view.findViewById(
	    		com.norvanor.devappsdirect.lib.R.id.ias_dialog_layout);
	    
	    // Only the dark theme replaces the layout's background.
	    if (!isLightTheme(this)) {
	    	dialogLayout.setBackgroundResource(
	    			com.norvanor.devappsdirect.lib.R.color.abs__background_holo_dark);
	    }
	    
	    final TextView textView = (TextView) view.findViewById(
			com.norvanor.devappsdirect.lib.R.id.ias_license_text);
	    // Replaces the color state list with its default color, so the text keeps a single color
	    // in every state.
	    textView.setTextColor(textView.getTextColors()
			.getDefaultColor());
	    
	    textView.setText(new StringBuilder(getString(com.norvanor.devappsdirect.lib
	    		.R.string.ias_dad_license_intro))
				.append(Strings.THREENEWLINES).append(
						getString(com.norvanor.devappsdirect.lib.R
								.string.ias_dad_eula)));
	    
	    final TextView contributorsTextView = (TextView) view.findViewById(
   			 com.norvanor.devappsdirect.lib.R.id.ias_contributors_togglebutton);
	    contributorsTextView.setOnClickListener(new TextView.OnClickListener() {
	    	// Each listener holds its own flag, so every inflated view starts with the intro and
	    	// EULA shown.
	    	boolean showingLicense = true;
	    	
		    public void onClick(View view) {
		    	if (showingLicense) {
		    		textView.setText(com.norvanor.devappsdirect.lib
		    				.R.string.ias_dad_license);
		    		contributorsTextView.setText(com.norvanor.devappsdirect
		    				.lib.R.string.ias_dad_license_word);
		    	} else {
		    		textView.setText(new StringBuilder(getString(
			    			com.norvanor.devappsdirect
			    			.lib.R.string.ias_dad_license_intro))
		    				.append(Strings.THREENEWLINES).append(
		    						getString(com.norvanor.devappsdirect.lib
		    								.R.string.ias_dad_eula)));
		    		contributorsTextView.setText(com.norvanor.devappsdirect
		    				.lib.R.string.ias_dad_contributors);
		    	}
		    	
		    	showingLicense = !showingLicense;
		    }
	    });
	    
		builder.setView(view);
	}
	
	/**
	 * Stamps the read date with the current time; combined with the READDATE IS NULL filter, it
	 * marks entries read.
	 */
	public static final ContentValues getReadContentValues() {
		ContentValues values = new ContentValues();
		values.put(FeedData.EntryColumns.READDATE, System.currentTimeMillis());
		
		return values;
	}
	
	/**
	 * Sets the read date to null, which the filters above count as unread.
	 */
	public static final ContentValues getUnreadContentValues() {
		ContentValues values = new ContentValues();
		values.putNull(FeedData.EntryColumns.READDATE);
		
		return values;
	}
	
	/**
	 * Written by the handler from service messages; while it is true, sendRefreshMessage does not
	 * start the service.
	 */
	boolean refreshing = false;
	
	/**
	 * Static, with a weak reference, so that queued messages do not keep a destroyed activity
	 * alive; messages that arrive after it is collected are dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<MainTabActivity> _activity; 
		
	    public IncomingHandler(MainTabActivity activity) {
	        _activity = new WeakReference<MainTabActivity>(activity);
	    }
	    
	    @Override
	    public void handleMessage(Message msg) {
	    	final MainTabActivity activity = _activity.get();
	    	
	    	if (activity != null) {
		        switch (msg.what) {		          
		          case FetcherService.MSG_FETCHING:
		        	  activity.refreshing = true;
		        	  // The handler was built on the main thread in onCreate, so runOnUiThread
		        	  // runs this update immediately.
		        	  activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.refreshActionItem.showProgress(true);
							}
		        	  });        	  
		        	  break;
		          case FetcherService.MSG_IDLE:
		        	// Add a 4-hour cushion to fetching again.
		        	  final SharedPreferences mPrefs = PreferenceManager
	      	    			.getDefaultSharedPreferences(activity);
		        	  // Defaults to 0 when no refresh has been recorded, so the check below passes
		        	  // and a refresh starts.
		        	  long lastRefreshTime = mPrefs.getLong("last.refreshtime", 0);
		        	  // 4*60*60*1000 = 14,400,000 ms. A last refresh 5 hours ago passes the check
		        	  // and starts a fetch, while one 3 hours ago does not.
		        	  if (lastRefreshTime + 4 * 60 * 60 * 1000 < (new Date()).getTime()) {		        		  
				          activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									activity.refreshActionItem.showProgress(true);
								}              
							});
				          
				          
								new Thread() {
									@Override
									public void run() {
										activity.sendRefreshMessage();
									}
								}.start();

				          
		        	  }
		        	  activity.refreshing = false;		        	  
		        	  break;
		          case FetcherService.MSG_FETCH_ENDED:
		        	  activity.refreshing = false;
		        	  activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.refreshActionItem.showProgress(false);
							}              
						});	  
		        	  break;
		          default:
		        	  break;
		        }
	    	}
	    }
	}
	
	/**
	 * Reply target given to the service, both in the REGISTER message and in the start intent's
	 * extras.
	 */
	Messenger mMessenger;
	private ServiceConnection mConnection;
	
	/**
	 * Holds the activity weakly, like IncomingHandler, because the system keeps the connection
	 * while bound.
	 */
	private static class MainServiceConnection implements ServiceConnection {
		private final WeakReference<MainTabActivity> activity;
		
		public MainServiceConnection(MainTabActivity activity) {
			this.activity = new WeakReference<MainTabActivity>(activity);
		}
		
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		final MainTabActivity mainActivity = activity.get();
    		
    		if (mainActivity != null) {
        		mainActivity.mService = new Messenger(service);
        		mainActivity.mBound = true;
        		
        		Message msg = Message.obtain(null, FetcherService.MSG_REGISTER);
        		// replyTo hands the service this activity's messenger, which is how
        		// IncomingHandler receives the status messages.
        		msg.replyTo = mainActivity.mMessenger;
        		msg.obj = MainTabActivity.class.getName();
        		
        		try {
        			mainActivity.mService.send(msg);
        		} catch (RemoteException e) {
        			Log.e(MainTabActivity.class.getSimpleName(), e.getMessage());
        		}    			
    		}
    	}

    	/**
    	 * Android calls this only when the service's process goes away, not on unbindService;
    	 * clearing mBound makes onPause skip UNREGISTER.
    	 */
    	public void onServiceDisconnected(ComponentName className) {
    		Log.i(MainTabActivity.class.getSimpleName(),
    				"FetchService unexpectedly disconnected.");
    		
    		final MainTabActivity mainActivity = activity.get();
    		
    		if (mainActivity != null) {
        		mainActivity.mService = null;
        		mainActivity.mBound = false;
    		}
    	}
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {		
		// A null or empty query becomes "%", which matches every title; "news" becomes "%news%".
		if (id == URL_SEARCH_LOADER) {
			String tempSearchQuery;
			if (searchQuery == null || searchQuery.length() == 0) {
				tempSearchQuery = "%";
			} else {
				tempSearchQuery = "%"+searchQuery+"%";
			}
			
			final StringBuilder selection = new StringBuilder();
			selection.append(FeedData.EntryColumns.TITLE)
				.append(" like ?");
			
			// With contentpresentation.prioritize on, the order is "length(readdate) ASC, "
			// followed by the date column descending. An unread row has a null read date, so its
			// length is null, which SQLite sorts first in ascending order, putting unread entries
			// first.
			return new CursorLoader(this, FeedData.EntryColumns.CONTENT_URI, null, 
	    			selection.toString(), new String[] {tempSearchQuery}, 
					(PreferenceManager
		    				.getDefaultSharedPreferences(MainTabActivity.this)
		    				.getBoolean("contentpresentation.prioritize", false) ?
		    				"length(readdate) ASC, "
	    								: "") +
	    								FeedData.EntryColumns.DATE + " DESC");
		}
		
		return null;
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// swapCursor drops the adapter's reference without closing the cursor, which the loader
		// owns.
		if (loader.getId() == URL_SEARCH_LOADER)
			mSuggestionsAdapter.swapCursor(null);
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == URL_SEARCH_LOADER) {
			// Ties the cursor to the feeds URI that mark-all-read notifies, so the suggestions
			// reload after entries change.
			cursor.setNotificationUri(getContentResolver(), FeedData.FeedColumns.CONTENT_URI);
			mSuggestionsAdapter.changeCursor(cursor);
		}
	}
	
	
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		
		
		// Reports the event as handled and does nothing else.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Every change of text restarts the loader so that onCreateLoader reads the new
		// searchQuery; returning false keeps the search view's default handling.
		searchQuery = newText;
		getSupportLoaderManager().restartLoader(0, null, this);
				
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning true consumes the submit, so results are reached only through the suggestions.
		return true;
	}
	
	@Override
	public boolean onSuggestionClick(int position) {
		// CursorAdapter.getItem returns the cursor moved to that row, so _ID is the clicked
		// entry's id.
		final Cursor c = (Cursor) mSuggestionsAdapter.getItem(position);
		final long id = c.getLong(c.getColumnIndex(BaseColumns._ID));
				
		if (listFragment != null) {
			listFragment.restartEntriesLoader();
		}
		
		// Opens the entry by its content URI; id 42, for example, appends "/42" to the entries
		// URI.
		startActivity(new Intent(Intent.ACTION_VIEW, 
				ContentUris.withAppendedId(FeedData.EntryColumns.CONTENT_URI, id)));
		
		return true;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		
		// Returning false leaves the default handling of suggestion selection.
		return false;
	}
	
	private class SuggestionsAdapter extends CursorAdapter {

        /**
         * Starts with no cursor and flags 0, so there is no auto-requery; the loader supplies
         * cursors through changeCursor.
         */
        public SuggestionsAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);            
            // Passing the parent with attach set to false applies its layout params without adding
            // the view to it.
            final View view = inflater.inflate(
            		android.R.layout.simple_list_item_1, 
            		parent, 
                    false);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // simple_list_item_1's root is a TextView, so the row view is cast to it directly.
            TextView tv = (TextView) view;
            
            final int textIndex = cursor.getColumnIndex(FeedData.EntryColumns.TITLE);
            
            tv.setText(cursor.getString(textIndex));
        }
    }
	
	public static boolean isLightTheme(Context context) {
		// The flag is read once and cached in a static for the rest of the process. Later changes
		// to "lighttheme" have no effect until the process restarts.
		if (LIGHTTHEME == null) {
			LIGHTTHEME = PreferenceManager
					.getDefaultSharedPreferences(context)
					.getBoolean("lighttheme", false);
		}
		
		return LIGHTTHEME;
    }
}
