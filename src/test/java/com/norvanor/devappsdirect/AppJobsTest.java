/*
 * Drives the DevAppsDirect app as a user would under Robolectric, against a local feed server on
 * port 8089 that serves the files in stubs/feed. Tests start activities, answer dialogs and tap
 * menu items, list rows and settings rows, then check the results in the entries content provider,
 * the default shared preferences, the broadcasts and services the application's shadow recorded,
 * or the laid-out list rows. Refreshes and list loads complete asynchronously, so helpers repeat a
 * Callable through Host.waitFor until it returns true and use Host.run to let posted work finish.
 * startWithEntries is the usual start: it accepts the licence and waits until the first refresh
 * has stored three entries.
 */
package com.norvanor.devappsdirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.manuelpeinado.refreshactionitem.RefreshActionItem;
import com.norvanor.devappsdirect.provider.FeedData;
import com.norvanor.devappsdirect.service.RefreshService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import stubs.server.FeedServer;

/** DevAppsDirect as a user drives it, with the stand-in feed server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    private FeedServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, stopped in tearDown so the port is free for the next one.
        server = new FeedServer(8089, new File("stubs/feed"));
        app = RuntimeEnvironment.getApplication();
        Host.bindServices();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private int count(final String selection) {
        // A null selection counts every entry; the cursor is closed once its count is read.
        Cursor cursor = app.getContentResolver().query(FeedData.EntryColumns.CONTENT_URI, null, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private void waitForEntries(final String selection, final int expected) throws Exception {
        // count is queried again on each call, so the wait ends as soon as the provider holds the
        // expected number of matching rows.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(selection) == expected;
            }
        });
    }

    /** Waits until a refresh has ended: the service then announces the updated feed. */
    private void waitForRefresh() throws Exception {
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Looks through every broadcast recorded since the last clear for the FEEDUPDATED
                // action.
                for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                    if ("com.norvanor.devappsdirect.FEEDUPDATED".equals(broadcast.getAction())) {
                        return true;
                    }
                }
                return false;
            }
        });
        // Host.run lets work posted after the broadcast finish, and clearing the recorded
        // broadcasts keeps the next waitForRefresh from matching this refresh's broadcast at once.
        Host.run();
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
    }

    /** Starts the app, accepts the licence and waits for its first refresh. */
    private MainTabActivity startWithEntries() throws Exception {
        // setup shows the licence dialog on first start; its positive button accepts it, and the
        // wait ensures the three feed entries are stored before the test goes on.
        MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRefresh();
        assertEquals(3, count(null));
        return activity;
    }

    private static EntriesListFragment list(MainTabActivity activity) {
        // The entries list fragment is the one placed in android.R.id.content.
        return (EntriesListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private ListView rows(final MainTabActivity activity, final int expected) throws Exception {
        // Waits until the adapter holds the expected number of rows, then measures and lays out
        // the list at 480 by 2000 so its rows exist as child views; before layout getChildAt
        // returns null.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list(activity).getListView().getCount() == expected;
            }
        });
        ListView rows = list(activity).getListView();
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
        return rows;
    }

    private static String title(ListView rows, int position) {
        // position is a child index, which matches the adapter position here because the list was
        // laid out from its top.
        return ((TextView) rows.getChildAt(position).findViewById(android.R.id.text1)).getText().toString();
    }

    /** The options menu, as the window builds it when the action bar shows. */
    private static Menu menu(Activity activity) {
        // The two panel callbacks run on a RoboMenu so the activity adds and prepares its items as
        // it would for the window; onPreparePanel gets no view.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /**
     * Matches items by their displayed title and returns the first match; a missing title fails
     * the test.
     */
    private static MenuItem menuItem(Activity activity, String title) {
        Menu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Chooses the options menu item with the given title, as a tap on it does. */
    private static void choose(Activity activity, String title) {
        // A fresh menu is built for each choice, so the item handed over reflects the activity's
        // current state.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(activity, title));
    }

    @Test
    public void theLicenceIsAskedForUntilAccepted() throws Exception {
        // Declining the licence on first start must finish the activity once Host.run has let the
        // click's work complete.
        ActivityController<MainTabActivity> first = Robolectric.buildActivity(MainTabActivity.class).setup();
        AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(licence.isShowing());
        licence.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run();
        assertTrue(first.get().isFinishing());

        ActivityController<MainTabActivity> second = Robolectric.buildActivity(MainTabActivity.class).setup();
        licence = (AlertDialog) ShadowDialog.getLatestDialog();
        // A back key on the licence dialog finishes the second start as well.
        licence.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(second.get().isFinishing());
        // Clearing the remembered dialog makes getLatestDialog in startWithEntries return the new
        // licence, not this one.
        ShadowDialog.reset();

        MainTabActivity accepted = startWithEntries();
        assertEquals(3, rows(accepted, 3).getCount());
        // Once the licence is accepted, a later start shows no dialog, so the latest dialog stays
        // null after the reset.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainTabActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theListIsFilteredByCategoryAndSorted() throws Exception {
        final MainTabActivity activity = startWithEntries();
        ListView rows = rows(activity, 3);
        assertEquals("Sample demo", title(rows, 0));
        final DrawerLayout drawer = (DrawerLayout) activity.findViewById(com.norvanor.devappsdirect.lib.R.id.drawer_layout);
        // Only the app opens the drawer here; the loop draws the window onto a 480 by 800 bitmap
        // until the drawer is fully open at the start edge.
        final android.graphics.Canvas screen = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each frame drawn moves the drawer on.
                activity.getWindow().getDecorView().draw(screen);
                return drawer.isDrawerOpen(Gravity.START);
            }
        });

        ListView categories = (ListView) activity.findViewById(com.norvanor.devappsdirect.lib.R.id.left_drawer);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The category list fills asynchronously; the wait holds until it has four rows.
                return categories.getCount() == 4;
            }
        });
        categories.measure(0, 0);
        categories.layout(0, 0, 240, 2000);
        // Row 2 is clicked with its view and id as a tap gives them; it holds "Games", and the
        // entry list then narrows to one row, "Asteroid run".
        categories.performItemClick(categories.getChildAt(2), 2, categories.getItemIdAtPosition(2));
        assertEquals("Games", ((TextView) categories.getChildAt(2)).getText().toString());
        assertEquals("Asteroid run", title(rows(activity, 1), 0));

        // Row 0 brings back all three entries before the sort order is changed.
        categories.performItemClick(categories.getChildAt(0), 0, categories.getItemIdAtPosition(0));
        choose(activity, "Sort by title");
        rows = rows(activity, 3);
        // The new order appears only after the list reloads; call() is declared without throws, so
        // it uses the rows overload that wraps checked exceptions.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Asteroid run".equals(title(rows(activity), 0));
            }
        });
        // The default is true, so false shows that sorting by date was turned off.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SORT_BY_DATE", true));
    }

    /**
     * Wraps the checked exception of the waiting overload in a RuntimeException so callbacks whose
     * call() declares no exceptions can use it.
     */
    private ListView rows(MainTabActivity activity) {
        try {
            return rows(activity, 3);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Test
    public void unreadEntriesComeFirstWhenAsked() throws Exception {
        // Set before the app starts, so the list built at first start already puts unread entries
        // first.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("contentpresentation.prioritize", true).commit();
        final MainTabActivity activity = startWithEntries();
        // Marking entry 1, "Sample demo", read moves it from the first row to the last of three.
        app.getContentResolver().update(ContentUris.withAppendedId(FeedData.EntryColumns.CONTENT_URI, 1),
                MainTabActivity.getReadContentValues(), null, null);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Sample demo".equals(title(rows(activity), 2));
            }
        });
    }

    @Test
    public void theRefreshActionFetchesAgainAndCanBeTappedAgain() throws Exception {
        final MainTabActivity activity = startWithEntries();
        // All entries are marked read first so the end can check that refetching leaves them read.
        app.getContentResolver().update(FeedData.EntryColumns.CONTENT_URI, MainTabActivity.getReadContentValues(), null, null);
        // The action view of the Refresh item is a RefreshActionItem, and its first child takes
        // the tap.
        RefreshActionItem refresh = (RefreshActionItem) menuItem(activity, "Refresh").getActionView();
        android.content.ContentValues old = new android.content.ContentValues();
        old.put("title", "old");
        // Each of two passes renames every entry to "old", taps refresh and waits; the refetch
        // restores the titles, and the tap target must be visible again for the second tap to
        // work.
        for (int tap = 0; tap < 2; tap++) {
            app.getContentResolver().update(FeedData.EntryColumns.CONTENT_URI, old, null, null);
            refresh.getChildAt(0).performClick();
            waitForRefresh();
            assertEquals(0, count("title = 'old'"));
            assertEquals(android.view.View.VISIBLE, refresh.getChildAt(0).getVisibility());
        }
        assertEquals("refetching keeps the read state", 0, count("readdate is null"));
    }

    @Test
    public void aSearchSuggestionOpensItsEntry() throws Exception {
        final MainTabActivity activity = startWithEntries();
        com.actionbarsherlock.widget.SearchView search = null;
        Menu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            if ("Search".equals(String.valueOf(menu.getItem(i).getTitle()))) {
                // The action bar holds the search view in a collapsible wrapper.
                search = (com.actionbarsherlock.widget.SearchView) ((android.view.ViewGroup) menu.getItem(i).getActionView()).getChildAt(0);
            }
        }
        // Sets the query without submitting, which makes the search view load suggestions for
        // "budget".
        search.setQuery("budget", false);
        final android.support.v4.widget.CursorAdapter suggestions = (android.support.v4.widget.CursorAdapter) search.getSuggestionsAdapter();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return suggestions.getCount() == 1;
            }
        });
        // The single suggestion, entry 3, opens as an ACTION_VIEW of that entry's URI.
        activity.onSuggestionClick(0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(ContentUris.withAppendedId(FeedData.EntryColumns.CONTENT_URI, 3), opened.getData());
    }

    private void chooseFromRowMenu(MainTabActivity activity, final int itemId, ListView rows, int position) {
        // Builds the context menu info from the row's view, position and id, and the RoboMenuItem
        // subclass returns it as the platform attaches it to a long-press menu item.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(rows.getChildAt(position),
                position, rows.getItemIdAtPosition(position));
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    @Test
    public void rowsAreMarkedAndAllAreMarkedRead() throws Exception {
        final MainTabActivity activity = startWithEntries();
        ListView rows = rows(activity, 3);
        long first = rows.getItemIdAtPosition(0);

        // Item 6 marks the row read, item 7 marks it unread again, so no entry is read, and item 9
        // copies the row's tag to the clipboard.
        chooseFromRowMenu(activity, 6, rows, 0);
        assertEquals(1, count("readdate is not null and _id = " + first));
        chooseFromRowMenu(activity, 7, rows, 0);
        assertEquals(0, count("readdate is not null"));
        chooseFromRowMenu(activity, 9, rows, 0);
        assertEquals(rows.getChildAt(0).getTag(),
                ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        choose(activity, "Mark all as read");
        // Waits until the provider holds no unread entry.
        waitForEntries("readdate is null", 0);
        // The row marked unread here shows the provider's state once the list reloads.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((TextView) rows(activity, 3).getChildAt(0).findViewById(android.R.id.text1)).getTypeface()
                        .getStyle() == android.graphics.Typeface.NORMAL;
            }
        });
    }

    @Test
    public void theEntryScreenShowsTheEntryAndStartsItsDemo() throws Exception {
        startWithEntries();
        // resolveType asks the provider for entry 1's type; with data and type set, the intent
        // must resolve to EntryActivity through the manifest.
        Intent view = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(FeedData.EntryColumns.CONTENT_URI, 1));
        view.setDataAndType(view.getData(), view.resolveType(app));
        assertEquals(new ComponentName(app, EntryActivity.class), view.resolveActivity(app.getPackageManager()));
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, view).setup().get();

        assertEquals("Sample demo", entry.getTitle().toString());
        // Opening the entry marks it read in the provider.
        assertEquals(1, count("readdate is not null and _id = 1"));
        // The run button is the third child three view groups below content, so a change to the
        // entry layout breaks this path.
        Button run = (Button) ((android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup) entry
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(2);
        run.performClick();
        Intent demo = shadowOf(entry).getNextStartedActivity();
        assertEquals(DemoRunActivity.class.getName(), demo.getComponent().getClassName());
        // These extras name the target package, its archive file and its version code for
        // DemoRunActivity.
        assertEquals("com.norvanor.sample", demo.getStringExtra("PackageName"));
        assertEquals("sample.apk", demo.getStringExtra("FileName"));
        assertEquals("1", demo.getStringExtra("TargetVC"));
    }

    @Test
    public void theAboutDialogTogglesToTheContributors() throws Exception {
        final MainTabActivity activity = startWithEntries();
        choose(activity, "About");
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView text = (TextView) about.findViewById(com.norvanor.devappsdirect.lib.R.id.ias_license_text);
        TextView toggle = (TextView) about.findViewById(com.norvanor.devappsdirect.lib.R.id.ias_contributors_togglebutton);
        // The licence text first starts with the intro string; one tap on the toggle shows the
        // full licence and relabels the toggle "License".
        assertTrue(text.getText().toString().startsWith(app.getString(com.norvanor.devappsdirect.lib.R.string.ias_dad_license_intro)));

        toggle.performClick();
        assertEquals(app.getString(com.norvanor.devappsdirect.lib.R.string.ias_dad_license), text.getText().toString());
        assertEquals("License", toggle.getText().toString());
    }

    @Test
    public void bootResetsTheScheduleAndStartsTheRefresh() throws Exception {
        // 42 is a nonzero marker, so a 0 after boot shows the receiver reset the schedule.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lastscheduledrefresh", 42)
                .putBoolean("refresh.enabled", true).commit();

        // The receiver is called directly rather than through a sent broadcast.
        new BootCompletedBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // The default of -1 tells a missing value apart from the expected 0.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("lastscheduledrefresh", -1));
        // peekNextStartedService leaves the request in the queue for later reads.
        assertEquals(RefreshService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()
                .getComponent().getClassName());
        assertEquals("com.norvanor.devappsdirect.FEEDUPDATED",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        // The refresh service then fetches the feed at once.
        waitForEntries(null, 3);
    }

    /** Taps the settings row of the preference with the given key. */
    private static void tap(ApplicationPreferencesActivity settings, String key) {
        // Lays out the preference list so its rows exist as children, then clicks the first row
        // whose Preference has the key; only rows within the 2000 pixels are children.
        ListView rows = settings.getListView();
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((android.preference.Preference) rows.getItemAtPosition(i)).getKey())) {
                rows.performItemClick(rows.getChildAt(i), i, rows.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no setting " + key);
    }

    @Test
    public void theSettingsApplyAtOnce() throws Exception {
        // Installing the sample archive leaves a file in the cache that clearing must delete.
        File installed = new File(com.norvanor.ProxyEnvironment.parseIAP(app,
                com.norvanor.install.InstallPipelineTest.download("sample.iap")).getTargetFileNames().getResourceFile());
        ApplicationPreferencesActivity settings = Robolectric.buildActivity(ApplicationPreferencesActivity.class).setup().get();
        // The settings screen starts dark, with Host.background below 0.5; after the light theme
        // it is above 0.5.
        assertTrue(Host.background(settings) < 0.5);

        tap(settings, "clear_cache");
        AlertDialog clear = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The cache holds 0 MB. Clear it?",
                ((TextView) clear.findViewById(android.R.id.message)).getText().toString());
        clear.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run();
        assertFalse(installed.exists());

        // The first tap turns refresh on; the wait holds until a RefreshService start is recorded.
        tap(settings, "refresh.enabled");
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
                return started != null && RefreshService.class.getName().equals(started.getComponent().getClassName());
            }
        });
        // With the marker set to 42, the second tap turns refresh off, which records a stop of
        // RefreshService and resets the schedule to 0.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lastscheduledrefresh", 42).commit();
        tap(settings, "refresh.enabled");
        assertEquals(RefreshService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("lastscheduledrefresh", -1));

        tap(settings, "cache.size");
        AlertDialog size = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) size.findViewById(android.R.id.edit)).setText("20");
        size.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run();
        assertEquals(20, com.norvanor.install.IASInstallProvider.getCacheSizeInMB(app));

        // Choosing the light theme stores the preference and kills the process, which
        // ShadowProcess records.
        tap(settings, "lighttheme");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("lighttheme", false));
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Started again, every screen is light.
        Host.newProcess();
        // Both the settings and the main screen now draw a light background.
        assertTrue(Host.background(Robolectric.buildActivity(ApplicationPreferencesActivity.class).setup().get()) > 0.5);
        assertTrue(Host.background(Robolectric.buildActivity(MainTabActivity.class).setup().get()) > 0.5);
    }
}
