/*
 * Install content provider inheriting all behaviour from IASInstallProvider.
 */
package com.norvanor.devappsdirect;

import com.norvanor.install.IASInstallProvider;

public class DevAppsDirectInstallProvider extends IASInstallProvider {
}
