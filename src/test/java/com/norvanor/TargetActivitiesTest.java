/*
 * Runs the installed sample target inside the shell's placeholder process and checks what it does.
 * startDemoProcess installs the downloaded archive, activates the target package, switches the
 * runtime to the placeholder process and creates the application. start then rewrites a target
 * class name into its placeholder component, and launch builds and sets up that placeholder. Each
 * test reads the target's actions back from the shared Events.LOG list, and tearDown resets the
 * proxy environment so the next test installs afresh.
 */
package com.norvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.norvanor.install.InstallPipelineTest;
import com.norvanor.sample.Events;
import com.norvanor.sample.MainActivity;
import com.norvanor.sample.SampleFragment;

import android.app.ListActivity;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The sample demo installed, activated and run in the placeholder process, as the shell does. */
@RunWith(RobolectricTestRunner.class)
public class TargetActivitiesTest {

    private ApplicationProxy app;

    /** Installs and activates the sample demo, then starts the placeholder process. */
    public static ApplicationProxy startDemoProcess() throws Exception {
        // The cast only holds when the runner's application is an ApplicationProxy; start and
        // launch use the same RuntimeEnvironment application.
        ApplicationProxy app = (ApplicationProxy) RuntimeEnvironment.getApplication();
        // The archive is parsed before activation, which names its package, and runAs comes before
        // onCreate so the application is created as the placeholder process.
        ProxyEnvironment.parseIAP(app, InstallPipelineTest.download("sample.iap"));
        ProxyEnvironment.activateTarget(app, "com.norvanor.sample");
        ProxyEnvironmentTest.runAs(ProxyEnvironmentTest.PLACEHOLDER_PROCESS);
        // The log is cleared after install but before onCreate, so its first entry is the
        // application's own "application created", which the first test reads at index 0.
        Events.LOG.clear();
        app.onCreate();
        return app;
    }

    /** Starts a target activity as DownloadAndRunIAPService does, in the placeholder it maps to. */
    public static ActivityController<? extends Activity> start(String targetClassName) throws Exception {
        Intent intent = new Intent();
        // The intent first names the target class under the shell's own package;
        // configureIntentWithTargetComponentName then rewrites its component, for example
        // MainActivity to com.norvanor.proxy.ActivityProxy1 as the first test asserts.
        intent.setClassName(RuntimeEnvironment.getApplication().getPackageName(), targetClassName);
        ProxyEnvironment.configureIntentWithTargetComponentName(RuntimeEnvironment.getApplication(), intent);
        return launch(intent);
    }

    /** Runs the placeholder activity that a started intent names, as the platform does. */
    public static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        // The rewritten component's class is loaded and built with that same intent, so the
        // placeholder can find its target in it; setup runs create, start and resume in turn. A
        // class name not on the classpath makes Class.forName throw, and a class that is not an
        // Activity fails in asSubclass.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup();
    }

    /** Whether the shell's analytics callbacks saw a target activity start. */
    public static boolean analyticsSawATargetActivity() {
        // Every message under the analytics tag is checked with |=, so one matching entry anywhere
        // makes the result true; with no entries under the tag it stays false.
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            logged |= item.msg.contains("Target activity started");
        }
        return logged;
    }

    @Before
    public void setUp() throws Exception {
        app = startDemoProcess();
    }

    @After
    public void tearDown() throws Exception {
        // Undoes the install, activation and process switch of setUp so none of it carries into
        // the next test.
        ProxyEnvironmentTest.reset();
    }

    @Test
    public void theDemoRunsInItsPlaceholders() throws Exception {
        assertEquals("application created", Events.LOG.get(0));

        ActivityController<? extends Activity> controller = start("com.norvanor.sample.MainActivity");
        Activity placeholder = controller.get();

        assertEquals("com.norvanor.proxy.ActivityProxy1", placeholder.getClass().getName());
        assertTrue(Events.LOG.contains("main created: Hello from the sample demo in com.norvanor.sample"));
        assertTrue(Events.LOG.contains("main resumed"));
        MainActivity main = (MainActivity) ProxyEnvironment.getTargetActivity(placeholder);
        assertEquals("com.norvanor.sample", main.getPackageName());
        // The target's package manager answers for the target's own package and class names.
        boolean found = false;
        for (android.content.pm.ActivityInfo info : main.getPackageManager()
                .getPackageInfo("com.norvanor.sample", PackageManager.GET_ACTIVITIES).activities) {
            found |= "com.norvanor.sample.MainActivity".equals(info.name);
        }
        assertTrue(found);

        main.openSecond();
        // The pause comes after openSecond, as the platform pauses the current activity when
        // another starts, so "main paused" is logged.
        controller.pause();
        assertTrue(Events.LOG.contains("main paused"));
        // The target's request is recorded on the placeholder's shadow already rewritten to the
        // next placeholder slot, ActivityProxy2, which launch then runs as the platform would.
        Intent second = shadowOf(placeholder).getNextStartedActivity();
        assertEquals("com.norvanor.proxy.ActivityProxy2", second.getComponent().getClassName());
        launch(second);
        assertTrue(Events.LOG.toString(), Events.LOG.contains("second created with hi for com.norvanor.sample.SecondActivity"));

        // The analytics callbacks of the shell ran for the target activity.
        assertTrue(analyticsSawATargetActivity());
    }

    @Test
    public void eachActivityKindRunsInItsProxyKind() throws Exception {
        // Each activity kind maps to a placeholder of the same kind, here a tab activity to
        // TabActivityProxy1.
        Activity tab = start("com.norvanor.sample.SampleTabActivity").get();
        assertEquals("com.norvanor.proxy.TabActivityProxy1", tab.getClass().getName());
        assertTrue(Events.LOG.contains("tab one"));
        // After onCreate the placeholder answers through its target.
        assertEquals("PackageManagerProxy", tab.getPackageManager().getClass().getSimpleName());

        start("com.norvanor.sample.SampleGroupActivity");
        assertTrue(Events.LOG.contains("group with manager true"));

        start("com.norvanor.sample.SampleExpandableListActivity");
        assertTrue(Events.LOG.contains("expandable list true"));

        ListView list = ((ListActivity) start("com.norvanor.sample.SampleListActivity").get()).getListView();
        // A click at position 1 with id 1 and no view stands for a tap on the second row, which
        // the sample logs as "list item b".
        list.performItemClick(null, 1, 1);
        assertTrue(Events.LOG.contains("list item b"));

        start("com.norvanor.sample.SamplePreferenceActivity");
        assertTrue(Events.LOG.contains("preference true"));

        Activity main = start("com.norvanor.sample.MainActivity").get();
        // commit only queues the transaction; executePendingTransactions runs it at once so the
        // fragment's entry is in the log before the assert.
        main.getFragmentManager().beginTransaction().add(new SampleFragment(), "sample").commit();
        main.getFragmentManager().executePendingTransactions();
        assertTrue(Events.LOG.toString(), Events.LOG.contains("fragment in MainActivity"));
    }
}
