/*
 * Compile-time stand-in, not shipped: the platform's hidden install observer, which abs/api3
 * PackageManagerProxy names and no public SDK jar has.
 */
package android.content.pm;

public interface IPackageInstallObserver {
}
