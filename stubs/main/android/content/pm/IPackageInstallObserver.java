/*
 * Stand-in for the custom system's android.content.pm.IPackageInstallObserver, which SDK 35 lacks:
 * the callback that an install reports its outcome to (1 is success), and its Stub base class.
 */
package android.content.pm;

public interface IPackageInstallObserver {
    void packageInstalled(String packageName, int returnCode);

    abstract class Stub implements IPackageInstallObserver {
    }
}
