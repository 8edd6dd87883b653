/*
 * Launches the app the way a user would under Robolectric, then prints the visible text of its
 * window and of any showing dialog. It binds the app's services through Host, gives the files
 * directory free space, and looks up the launcher activity through the package manager. When the
 * link system property is set, it also builds DemoRunActivity with a VIEW intent for that link.
 * Host.waitFor then runs the looper and services until an activity is started or the errors view
 * shows, and the outcome is printed the same way.
 */
package com.norvanor.devappsdirect;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the app as a user does: the manifest's launcher activity, then prints what its window and
 * any dialog show. With -Dlink=<demo link> it then opens that link, as a tap on it in a browser
 * does, and prints how the demo run ends. Run with the README's commands; it is not part of the
 * test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.bindServices();
        // The directory gets 100000 blocks, 50000 free and 50000 available, so the free-space
        // check before a download finds room.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100000, 50000, 50000);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // Only the first match is used, and an empty result throws here. The class is loaded by
        // name, so whatever activity the manifest declares as launcher is the one started.
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + launcher.getName() + ", title: " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }

        String link = System.getProperty("link");
        if (link != null) {
            final DemoRunActivity demo = Robolectric.buildActivity(DemoRunActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
            // A one-element array lets the anonymous Callable hand the started intent back out,
            // because it can capture only final locals.
            final Intent[] started = new Intent[1];
            Host.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    // Either outcome ends the wait. If neither appears within ten seconds,
                    // Host.waitFor throws an AssertionError.
                    return started[0] != null
                            || demo.findViewById(com.norvanor.devappsdirect.lib.R.id.errors).getVisibility() == View.VISIBLE;
                }
            });
            System.out.println("Demo run: " + demo.getTitle());
            print(demo.getWindow().getDecorView(), "  ");
            if (started[0] != null) {
                System.out.println("The demo starts in placeholder " + started[0].getComponent().getClassName());
            }
        }
    }

    /**
     * Depth first, with the same indent at every depth. A view that is not visible returns before
     * its children are visited, so its whole subtree is skipped. Buttons are TextViews, so their
     * labels print too.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
