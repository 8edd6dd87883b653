package com.norvanor.abs.api17;

/**
 * Levels 17 and above: the PackageManager calls that a target makes are those of level 16, so
 * level 16's proxy serves.
 */
public class PackageManagerProxy extends com.norvanor.abs.api16.PackageManagerProxy {
}
