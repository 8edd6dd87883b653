/*
 * A ContextWrapper that adds getPackageNameSuper, which returns ContextWrapper's package name even
 * when a subclass overrides getPackageName.
 */
package com.norvanor;

import android.content.Context;
import android.content.ContextWrapper;

public class IASContextWrapper extends ContextWrapper {

    public IASContextWrapper(Context base) {
        super(base);
    }
    public String getPackageNameSuper()
    {
        return super.getPackageName();
    }
}
