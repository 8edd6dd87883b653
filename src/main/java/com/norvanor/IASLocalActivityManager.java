/*
 * A LocalActivityManager that sends every overridden call to another manager, target, and adds one
 * step: startActivity passes the intent to ProxyEnvironment's remapIntent, with the host activity
 * as context, before target starts it. The superclass state set up in the constructor is separate
 * from target's, and none of the overrides read it.
 */
package com.norvanor;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class IASLocalActivityManager extends LocalActivityManager {
    private LocalActivityManager target;
    private Context              context;

    public IASLocalActivityManager(Activity activity, LocalActivityManager target) {
        // The superclass needs a host activity; true is its single-mode flag, though the
        // delegating overrides never use this instance's own state.
        super(activity, true);
        this.target = target;
        // The same host activity, kept as a Context because remapIntent takes one.
        this.context = activity;
    }

    public Window destroyActivity(String id, boolean finishing)                {return target.destroyActivity(id, finishing);}

    public void    dispatchCreate(Bundle state)                                {target.dispatchCreate(state);}

    public void    dispatchDestroy(boolean finishing)                          {target.dispatchDestroy(finishing);}

    public void    dispatchPause(boolean finishing)                            {target.dispatchPause(finishing);}

    public void    dispatchResume()                                            {target.dispatchResume();}

    public void    dispatchStop()                                              {target.dispatchStop();}

    public Activity getActivity(String id)                                     {return target.getActivity(id);}

    public Activity getCurrentActivity()                                       {return target.getCurrentActivity();}

    public String   getCurrentId()                                             {return target.getCurrentId();}

    public void    removeAllActivities()                                       {target.removeAllActivities();}

    public Bundle  saveInstanceState()                                         {return target.saveInstanceState();}

    public Window  startActivity(final String id, final Intent intent)         {
        // remapIntent's return value is not used, so the same intent object is handed to target
        // afterwards.
        ProxyEnvironment.getInstance().remapIntent(context, intent);
        return target.startActivity(id, intent);
    }


}
