/*
 * Runs the sample target's services, content provider and broadcast receivers inside the
 * placeholder process. setUp starts the demo process and the target's MainActivity through
 * TargetActivitiesTest, keeping both the placeholder and the target activity it wraps. A test has
 * the target ask for a component, reads the rewritten request back from the placeholder's shadow,
 * then builds and drives the matching placeholder service by hand, because Robolectric's shadows
 * only record start, stop and bind requests. Results come back through Events.LOG, a
 * ResultReceiver, a Messenger or a ServiceConnection, and the main looper is idled so their posted
 * callbacks run.
 */
package com.norvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;

import com.norvanor.sample.Events;
import com.norvanor.sample.MainActivity;
import com.norvanor.sample.SampleService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sample demo's services, provider and receivers, run as the shell runs them. */
@RunWith(RobolectricTestRunner.class)
public class TargetComponentsTest {

    private ApplicationProxy app;
    private Activity placeholder;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = TargetActivitiesTest.startDemoProcess();
        placeholder = TargetActivitiesTest.start("com.norvanor.sample.MainActivity").get();
        main = (MainActivity) ProxyEnvironment.getTargetActivity(placeholder);
    }

    @After
    public void tearDown() throws Exception {
        ProxyEnvironmentTest.reset();
    }

    /** Runs the placeholder service that an intent the target sent names, as the platform does. */
    private static Service service(Intent intent) throws Exception {
        // Like TargetActivitiesTest.launch, but only create runs; each test calls onStartCommand
        // itself with its own start id.
        return Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class),
                intent).create().get();
    }

    /** The intent as the platform hands it on to another process: parcelled and read back. */
    private static Intent parcelled(Intent intent) {
        // Writing and reading back sends extras such as a ResultReceiver or Messenger through
        // their Parcelable path, so the service sees a copy read from the parcel as another
        // process would.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinding to 0 makes createFromParcel read from the start of what writeToParcel wrote,
        // not from its end.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void aTargetServiceIsStartedBoundAndStopped() throws Exception {
        // A one-element array lets the anonymous receiver store its result through a final
        // reference.
        final Bundle[] result = new Bundle[1];
        // The receiver's handler is on the main looper, so result stays null until the looper is
        // idled after onStartCommand.
        main.startSampleService(new IASResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                result[0] = resultData;
            }
        });
        Intent started = parcelled(shadowOf(placeholder).getNextStartedService());
        assertEquals("com.norvanor.proxy.ServiceProxy1", started.getComponent().getClassName());
        Service service = service(started);
        // Start id 1 here; the second request on the same service instance uses 2.
        service.onStartCommand(started, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Events.LOG.toString(), Events.LOG.contains("service started in PackageManagerProxy"));
        assertEquals("done", result[0].getString("answer"));
        // Resolving SampleService through the target's package manager answers with the
        // placeholder service's name, not the target's.
        assertEquals("com.norvanor.proxy.ServiceProxy1", main.getPackageManager()
                .resolveService(new Intent(main, SampleService.class), 0).serviceInfo.name);

        final int[] message = new int[1];
        main.startSampleService(new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                message[0] = msg.what;
            }
        }));
        service.onStartCommand(parcelled(shadowOf(placeholder).getNextStartedService()), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The service answers through the Messenger with what = 7; the handler only runs once the
        // main looper is idled.
        assertEquals(7, message[0]);

        // Robolectric's bindService only connects to a binder registered for the intent, so the
        // placeholder's onBind result is registered for ServiceProxy1 before the target binds.
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), com.norvanor.proxy.ServiceProxy1.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                bind.getComponent(), service.onBind(bind));
        final IBinder[] bound = new IBinder[1];
        main.bindSampleService(new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        });
        // onServiceConnected is posted to the main looper, so bound stays null until this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bound[0] != null);

        main.stopSampleService();
        // The target's stop request is rewritten to the same placeholder; the shadow only records
        // it, so onDestroy is called by hand next.
        assertEquals("com.norvanor.proxy.ServiceProxy1",
                shadowOf(placeholder).getNextStoppedService().getComponent().getClassName());
        service.onDestroy();
        assertTrue(Events.LOG.contains("service destroyed"));
    }

    @Test
    public void aTargetIntentServiceHandlesItsIntent() throws Exception {
        main.handle("com.norvanor.sample.WORK");
        // This intent is not parcelled, as it carries no receiver to copy.
        Intent started = shadowOf(placeholder).getNextStartedService();
        assertEquals("com.norvanor.proxy.IntentServiceProxy1", started.getComponent().getClassName());
        Service service = service(started);
        service.onStartCommand(started, 0, 1);
        // The intent's work finishes off the test thread, so this loop polls for at most 5000 ms,
        // idling the main looper and sleeping 10 ms each pass; if the deadline passes, the assert
        // below fails and prints the whole log.
        long end = System.currentTimeMillis() + 5000;
        while (!Events.LOG.contains("handled com.norvanor.sample.WORK") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(Events.LOG.toString(), Events.LOG.contains("handled com.norvanor.sample.WORK"));
    }

    @Test
    public void theTargetProviderAnswersUnderItsOwnAuthority() throws Exception {
        // Registers the first provider placeholder under placeholder1; main.names() queries
        // through it, and the expected text carries the target's own authority,
        // com.norvanor.sample.data.
        Robolectric.setupContentProvider(com.norvanor.proxy.ContentProviderProxy1.class, "com.norvanor.devappsdirect.placeholder1");
        assertEquals("Ada at com.norvanor.sample.data", main.names());
    }

    @Test
    public void theTargetsReceiversGetTheirBroadcasts() throws Exception {
        // Broadcasts are sent on the shell's application and must reach the target's receivers;
        // PONG is only sent after listen has registered its receiver at run time.
        app.sendBroadcast(new Intent("com.norvanor.sample.PING"));
        app.sendBroadcast(new Intent("android.appwidget.action.APPWIDGET_UPDATE").putExtra("appWidgetIds", new int[] { 4 }));
        app.sendBroadcast(new Intent("android.app.action.DEVICE_ADMIN_ENABLED"));
        main.listen("com.norvanor.sample.PONG");
        app.sendBroadcast(new Intent("com.norvanor.sample.PONG"));
        // Delivery is posted to the main looper, so it is idled before any assert.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Events.LOG.toString(), Events.LOG.contains("manifest receiver got com.norvanor.sample.PING"));
        assertTrue(Events.LOG.toString(), Events.LOG.contains("widget update 1"));
        assertTrue(Events.LOG.toString(), Events.LOG.contains("admin enabled"));
        assertTrue(Events.LOG.toString(), Events.LOG.contains("own receiver got com.norvanor.sample.PONG"));
    }
}
