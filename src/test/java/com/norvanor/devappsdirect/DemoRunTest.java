/*
 * Runs DemoRunActivity against a FeedServer on port 8089, which serves the feed directory and,
 * when given the iap directory, the demo packages. Before each test, Host binds fresh services and
 * free space is registered. Afterwards the server is stopped and the proxy environment reset, so
 * the next test can bind the port again. Tests build the activity from a link and then let
 * background work run through Host.waitFor until an activity starts or the error view shows. The
 * flows cover a start from the list into a placeholder activity, refused links, a failed download
 * that is retried, and leaving the screen during a download.
 */
package com.norvanor.devappsdirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvanor.ApplicationProxy;
import com.norvanor.ProxyEnvironmentTest;
import com.norvanor.TargetActivitiesTest;
import com.norvanor.devappsdirect.lib.R;
import com.norvanor.install.IASInstallProvider;
import com.norvanor.sample.Events;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import stubs.server.FeedServer;

/** A demo run from the app, with the stand-in server as feed and CDN. */
@RunWith(RobolectricTestRunner.class)
public class DemoRunTest {

    /**
     * The iap folder under the built test classes holds the packages the server hands out;
     * InstallPipelineTest reads the same files as resources.
     */
    private static final File IAPS = new File("target/test-classes/iap");
    /**
     * A complete run link. Bad cases are made from it by replacing one parameter, for example vc=1
     * with vc=99.
     */
    private static final String SAMPLE_LINK = "devappsdirect://run?id=1&an=Sample%20demo&fs=2048&fn=sample.apk"
            + "&pn=com.norvanor.sample&sa=com.norvanor.sample.MainActivity&vc=1";

    private FeedServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 8089 must be free here; tearDown stops the server so the next test can bind it
        // again.
        server = new FeedServer(8089, new File("stubs/feed"), IAPS);
        Host.bindServices();
        // The device's free space, which the download checks first.
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 50000, 50000);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        ProxyEnvironmentTest.reset();
    }

    private DemoRunActivity run(Intent intent) {
        return Robolectric.buildActivity(DemoRunActivity.class, intent).setup().get();
    }

    private static TextView errors(DemoRunActivity demo) {
        return (TextView) demo.findViewById(R.id.errors);
    }

    /** The dialog's title stands out from its theme's background. */
    private static void assertTitleReads(DemoRunActivity demo) {
        TextView title = (TextView) demo.getWindow().getDecorView().findViewById(android.R.id.title);
        assertEquals("Demo could not be started", title.getText().toString());
        // Lightness runs from 0 to 1, so a gap above 0.5 means, for example, text near 0.1 on a
        // background near 0.9.
        assertTrue(Math.abs(Host.lightness(title.getCurrentTextColor()) - Host.background(demo)) > 0.5);
    }

    /**
     * Between checks the looper and the services run, and after ten seconds the wait fails.
     */
    private void waitForError(final DemoRunActivity demo) throws Exception {
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return errors(demo).getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void aDemoFromTheListRunsInAPlaceholder() throws Exception {
        final MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The holder is filled inside the callable, and the wait ends once the content fragment's
        // list shows its three entries.
        final EntriesListFragment[] list = new EntriesListFragment[1];
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                list[0] = (EntriesListFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
                return list[0] != null && list[0].getListView().getCount() == 3;
            }
        });
        ListView rows = list[0].getListView();
        // The list has no window size, so it is measured and laid out by hand; without that it has
        // no child views and getChildAt(0) gives no row to click.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        // The row click only records this intent. The test builds EntryActivity from it itself.
        Intent view = shadowOf(main).getNextStartedActivity();
        // The button that opens the run is found by position: the third child two levels inside
        // the content view. A change to the entry layout moves it.
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, view).setup().get();
        ((Button) ((android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup) entry
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(2)).performClick();
        final DemoRunActivity demo = run(shadowOf(entry).getNextStartedActivity());

        final Intent[] started = new Intent[1];
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        // The progress bar moved with the download.
        assertTrue(((ProgressBar) demo.findViewById(R.id.downloadProgress)).getProgress() > 0);
        // The sample's main activity maps to the first activity placeholder, the same result
        // InstallPipelineTest asserts.
        assertEquals("com.norvanor.proxy.ActivityProxy1", started[0].getComponent().getClassName());

        // The platform starts the placeholder process and the demo's activity in it.
        ProxyEnvironmentTest.runAs(ProxyEnvironmentTest.PLACEHOLDER_PROCESS);
        // The log is cleared after switching to the placeholder process, so only events from that
        // side are checked.
        Events.LOG.clear();
        ((ApplicationProxy) app).onCreate();
        // Launching the started intent has to create the sample's main activity, which logs its
        // greeting.
        TargetActivitiesTest.launch(started[0]);
        assertTrue(Events.LOG.toString(), Events.LOG.contains("main created: Hello from the sample demo in com.norvanor.sample"));
        assertTrue(TargetActivitiesTest.analyticsSawATargetActivity());
    }

    @Test
    public void badLinksAndNewerVersionsAreRefused() throws Exception {
        // A link with only id, an and fs is refused as an invalid URL.
        DemoRunActivity demo = run(new Intent(Intent.ACTION_VIEW, Uri.parse("devappsdirect://run?id=1&an=x&fs=1")));
        assertEquals("Invalid URL specified.", errors(demo).getText().toString());
        assertTitleReads(demo);
        // With the light theme set, and the remembered theme cleared by newProcess, the title must
        // still contrast with the light background.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lighttheme", true).commit();
        Host.newProcess();
        assertTitleReads(run(new Intent(Intent.ACTION_VIEW, Uri.parse("devappsdirect://run?id=1&an=x&fs=1"))));

        // A version code that isn't a number asks for no newer version.
        demo = run(new Intent(Intent.ACTION_VIEW, Uri.parse(SAMPLE_LINK.replace("vc=1", "vc=x"))));
        assertEquals(View.GONE, errors(demo).getVisibility());

        // With vc=99 the run asks for a newer app, and the try-again button becomes a store link.
        demo = run(new Intent(Intent.ACTION_VIEW, Uri.parse(SAMPLE_LINK.replace("vc=1", "vc=99"))));
        assertEquals(app.getString(R.string.ias_dad_newer_version_dad), errors(demo).getText().toString());
        Button store = (Button) demo.findViewById(R.id.button_tryagain);
        assertEquals(app.getString(R.string.ias_dad_demorun_DOWNLOAD_NEW_VERSION), store.getText().toString());
        store.performClick();
        // The store button opens the market details page for the app's own package.
        assertEquals("market://details?id=com.norvanor.devappsdirect",
                shadowOf(demo).getNextStartedActivity().getData().toString());
    }

    @Test
    public void aFailedDownloadShowsItsErrorAndTryAgainWorks() throws Exception {
        // The server comes back without the iap directory, so the download fails with File not
        // found.
        server.stop();
        server = new FeedServer(8089, new File("stubs/feed"));
        DemoRunActivity demo = run(new Intent(Intent.ACTION_VIEW, Uri.parse(SAMPLE_LINK)));
        waitForError(demo);
        assertEquals("File not found.", errors(demo).getText().toString());

        server.stop();
        // Once the packages are served again, try again hides the error at once and the run goes
        // on to start an activity.
        server = new FeedServer(8089, new File("stubs/feed"), IAPS);
        demo.findViewById(R.id.button_tryagain).performClick();
        assertEquals(View.GONE, errors(demo).getVisibility());
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null;
            }
        });

        // A cache size of 0, together with a different package name, makes the finished download
        // exceed the allowed cache.
        IASInstallProvider.updateCacheSettings(app, 0);
        demo = run(new Intent(Intent.ACTION_VIEW, Uri.parse(SAMPLE_LINK.replace("pn=com.norvanor.sample", "pn=com.norvanor.other"))));
        waitForError(demo);
        assertTrue(errors(demo).getText().toString().startsWith("The downloaded application is larger than the allowed cache size"));
    }

    @Test
    public void cancelAndBackLeaveTheDownload() throws Exception {
        DemoRunActivity demo = run(new Intent(Intent.ACTION_VIEW, Uri.parse(SAMPLE_LINK)));
        demo.findViewById(R.id.button_cancel).performClick();
        assertTrue(demo.isFinishing());

        demo = run(new Intent(Intent.ACTION_VIEW, Uri.parse(SAMPLE_LINK)));
        // Back finishes the activity in the same way cancel does.
        demo.onBackPressed();
        assertTrue(demo.isFinishing());

        // Leaving the screen during a download and coming back keeps the download: a CDN that
        // holds the file back until the user has come back.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("DevAppsDirectCDN", "http://127.0.0.1:8090/");
        // The latch holds the response until the activity has been paused, stopped, restarted and
        // resumed.
        final CountDownLatch back = new CountDownLatch(1);
        HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
        held.createContext("/", exchange -> {
            try {
                back.await();
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so an interruption is wrapped in one.
                throw new IOException(e);
            }
            byte[] iap = Files.readAllBytes(new File(IAPS, "sample.iap").toPath());
            exchange.sendResponseHeaders(200, iap.length);
            exchange.getResponseBody().write(iap);
            exchange.close();
        });
        held.start();
        ActivityController<DemoRunActivity> leaving = Robolectric.buildActivity(DemoRunActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(SAMPLE_LINK))).setup();
        // This run sends the download request, which then blocks in the handler.
        Host.run();
        // The full leave-and-return cycle must keep the pending download. Once the latch opens,
        // the response completes and an activity is started.
        leaving.pause().stop().restart().resume();
        Host.run();
        back.countDown();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null;
            }
        });
        // Stopped with no delay so port 8090 is free again; this line is not reached if the wait
        // times out.
        held.stop(0);
    }
}
