/*
 * Downloads the RSS feed named in the app's metadata and writes its items and categories into the
 * feed provider, keeping bound clients told of its state. A main-thread handler keeps a map of
 * client messengers keyed by class name. onStartCommand starts one background fetch thread when
 * none is running, and the end of that thread is posted back to the same handler. Because the
 * handler and the lifecycle callbacks all run on the main thread, the fetching flag and the client
 * map are only touched there. fetch parses the XML stream item by item, handing each finished item
 * to addEntry and each category to addCategory.
 */
package com.norvanor.devappsdirect.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.Xml;

import com.norvanor.devappsdirect.provider.FeedData;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Fetches the demo feed (RSS) over HTTP into the feed provider. Bound activities register with
 * message 3 (replyTo, obj = their class name) and leave with 7 (obj = class name); a registering
 * client is told 4 while a fetch runs, else 5. A start with a "Messenger" extra fetches; when the
 * fetch ends, clients and that messenger are told 2, then 5, since the service is idle again.
 */
public class FetcherService extends Service {

	private static final String TAG = FetcherService.class.getSimpleName();
	/** The manifest setting that names the feed's address. */
	private static final String DEVAPPSDIRECT_FEED_URL = "DevAppsDirectFeed";

	public static final int MSG_FETCH_ENDED = 2;
	public static final int MSG_REGISTER = 3;
	public static final int MSG_FETCHING = 4;
	public static final int MSG_IDLE = 5;
	public static final int MSG_UNREGISTER = 7;

	/**
	 * Keyed by the string of msg.obj, so a class that registers again replaces its old messenger,
	 * and a register whose obj is null is stored under the key "null".
	 */
	private final HashMap<String, Messenger> clients = new HashMap<String, Messenger>();
	private boolean fetching;
	private Handler handler;
	private Messenger messenger;

	@Override
	public void onCreate() {
		super.onCreate();
		// Bound to the main looper, so the runnable posted at the end of a fetch runs on the same
		// thread as onStartCommand and the register messages.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A register with no replyTo is dropped, since there would be nowhere to send the
				// state.
				if (msg.what == MSG_REGISTER && msg.replyTo != null) {
					clients.put(String.valueOf(msg.obj), msg.replyTo);
					send(msg.replyTo, fetching ? MSG_FETCHING : MSG_IDLE);
				} else if (msg.what == MSG_UNREGISTER) {
					clients.remove(String.valueOf(msg.obj));
				}
			}
		};
		messenger = new Messenger(handler);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final Messenger requester = intent == null ? null : (Messenger) intent.getParcelableExtra(DownloadAndRunIAPService.EXTRAS_REPLY_TO_MESSENGER);
		// A start that arrives while a fetch is running does nothing more: no second thread
		// starts, and its messenger is not kept, so it gets no end message.
		if (!fetching) {
			fetching = true;
			for (Messenger client : clients.values()) {
				send(client, MSG_FETCHING);
			}
			// The network and database work runs off the main thread. The end is posted back
			// rather than handled here, so that fetching and clients change on the main thread
			// only.
			new Thread() {
				@Override
				public void run() {
					try {
						fetch(FetcherService.this);
					} catch (Exception ex) {
						Log.e(TAG, "Failed to fetch the feed", ex);
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							fetching = false;
							ArrayList<Messenger> told = new ArrayList<Messenger>(clients.values());
							// Messenger equality compares the underlying binders, so a requester
							// that is also registered is told once, not twice.
							if (requester != null && !told.contains(requester)) {
								told.add(requester);
							}
							for (Messenger client : told) {
								send(client, MSG_FETCH_ENDED);
								send(client, MSG_IDLE);
							}
							sendBroadcast(new Intent("com.norvanor.devappsdirect.FEEDUPDATED"));
							// Ends the started state; while activities stay bound, the service
							// object itself lives on.
							stopSelf();
						}
					});
				}
			}.start();
		}
		return START_NOT_STICKY;
	}

	private static void send(Messenger to, int what) {
		try {
			// A RemoteException, for example from a client whose process has died, is logged, and
			// that client stays in the map until it unregisters.
			to.send(Message.obtain(null, what));
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public static String getFeedUrl(Context context) {
		String feedURL = DownloadAndRunIAPService.getApplicationMetaData(context, DEVAPPSDIRECT_FEED_URL);
		if (feedURL == null) {
			throw new IllegalArgumentException("No " + DEVAPPSDIRECT_FEED_URL + " specified in the AndroidManifest.xml");
		}
		return feedURL;
	}

	/** Reads the feed's items and writes them, and their categories, into the provider. */
	static void fetch(Context context) throws Exception {
		HttpResponse response = new DefaultHttpClient().execute(new HttpGet(getFeedUrl(context)));
		// Any status of 300 or above fails, so a 404 and a redirect both end the fetch without
		// parsing.
		if (response.getStatusLine().getStatusCode() >= 300) {
			throw new IllegalStateException("The feed answered " + response.getStatusLine());
		}
		InputStream in = response.getEntity().getContent();
		try {
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser take the encoding from the XML declaration.
			parser.setInput(in, null);
			ContentValues item = null;
			StringBuilder categories = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
					item = new ContentValues();
					// Every item's category string starts and ends with '|' and holds ALL first;
					// an item tagged "Games" and "Tools" ends as "|ALL|Games|Tools|".
					categories = new StringBuilder("|" + FeedData.CategoryColumns.ALL + "|");
				} else if (event == XmlPullParser.START_TAG && item != null) {
					String name = parser.getName();
					// nextText leaves the parser on the element's end tag, so the loop's next()
					// moves past it. It throws on an element with nested tags, which aborts the
					// whole fetch, while items already written stay.
					String text = parser.nextText().trim();
					if ("title".equals(name)) {
						item.put(FeedData.EntryColumns.TITLE, text);
					} else if ("link".equals(name)) {
						item.put(FeedData.EntryColumns.LINK, text);
					} else if ("description".equals(name)) {
						item.put(FeedData.EntryColumns.ABSTRACT, text);
					} else if ("pubDate".equals(name)) {
						// A pubDate that does not match this pattern throws ParseException and
						// likewise ends the fetch.
						item.put(FeedData.EntryColumns.DATE,
								new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(text).getTime());
					} else if ("category".equals(name) && text.length() > 0) {
						categories.append(text).append('|');
						addCategory(context, text);
					}
				} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
					item.put(FeedData.EntryColumns.CATEGORIES, categories.toString());
					addEntry(context, item);
					// Clearing the item makes tags outside any item, such as the channel's own
					// title, fall through unread.
					item = null;
				}
			}
		} finally {
			in.close();
		}
	}

	private static void addCategory(Context context, String category) {
		Cursor cursor = context.getContentResolver().query(FeedData.CategoryColumns.CONTENT_URI,
				new String[] { FeedData.CategoryColumns._ID }, FeedData.CategoryColumns.CATEGORY + " = ?",
				new String[] { category }, null);
		// Only whether a row exists matters here; the cursor is closed before any insert.
		boolean known = cursor.moveToFirst();
		cursor.close();
		if (!known) {
			ContentValues values = new ContentValues();
			values.put(FeedData.CategoryColumns.CATEGORY, category);
			context.getContentResolver().insert(FeedData.CategoryColumns.CONTENT_URI, values);
		}
	}

	/** A known link is updated in place, so that its read state stays. */
	private static void addEntry(Context context, ContentValues entry) {
		if (context.getContentResolver().update(FeedData.EntryColumns.CONTENT_URI, entry,
				FeedData.EntryColumns.LINK + " = ?", new String[] { entry.getAsString(FeedData.EntryColumns.LINK) }) == 0) {
			context.getContentResolver().insert(FeedData.EntryColumns.CONTENT_URI, entry);
		}
	}
}
