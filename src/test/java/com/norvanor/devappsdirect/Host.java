package com.norvanor.devappsdirect;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.norvanor.devappsdirect.service.DownloadAndRunIAPService;
import com.norvanor.devappsdirect.service.FetcherService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * What the platform does for the app and Robolectric leaves to the test: binding an activity to
 * the app's own services creates them and hands over their binders.
 */
public final class Host {

    private Host() {
    }

    public static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> service : new Class[] { FetcherService.class, DownloadAndRunIAPService.class }) {
            Service created = Robolectric.setupService(service);
            Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
                    created.onBind(new Intent(app, service)));
        }
    }
}
