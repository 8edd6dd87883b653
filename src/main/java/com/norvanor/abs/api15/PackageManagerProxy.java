package com.norvanor.abs.api15;

/**
 * The level 15 PackageManager has the abstract methods of level 14, so level 14's proxy serves.
 */
public class PackageManagerProxy extends com.norvanor.abs.api14.PackageManagerProxy {
}
