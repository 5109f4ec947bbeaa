/*
 * Stand-in for the device's privileged package installer, which Robolectric lacks: the app's
 * package manager with the hidden installPackage(Uri, IPackageInstallObserver, int, String) and
 * deletePackage(String, IPackageDeleteObserver, int) that ApplicationManager finds by reflection.
 * An install parses the package file and adds its package, with the components and intent
 * filters its manifest declares, to Robolectric's package manager; a delete removes it. Each
 * tells the observer with the platform's codes, from another thread as the platform does. It
 * lies in android.app to reach the hidden ContextImpl.
 */
package android.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageParser;
import android.net.Uri;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowPackageParser;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;

public class HostPackageManager extends ApplicationPackageManager {

    private static final int INSTALL_SUCCEEDED = 1;
    private static final int INSTALL_FAILED_INVALID_APK = -2;
    private static final int DELETE_SUCCEEDED = 1;
    private static final int DELETE_FAILED_INTERNAL_ERROR = -1;

    private HostPackageManager(ContextImpl context) {
        super(context, ActivityThread.getPackageManager());
    }

    /** Gives the application this package manager. */
    public static void install(Application app) {
        ContextImpl context = (ContextImpl) app.getBaseContext();
        ReflectionHelpers.setField(context, "mPackageManager", new HostPackageManager(context));
    }

    public void installPackage(final Uri packageURI, final IPackageInstallObserver observer, int flags, String installerPackageName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PackageParser.Package info;
                try {
                    info = ShadowPackageParser.callParsePackage(Paths.get(packageURI.getPath()));
                    shadowOf(HostPackageManager.this).addPackageInternal(info);
                } catch (RuntimeException notAPackage) {
                    info = null;
                }
                try {
                    observer.packageInstalled(info == null ? null : info.packageName, info == null ? INSTALL_FAILED_INVALID_APK : INSTALL_SUCCEEDED);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        }).start();
    }

    @Override
    public void deletePackage(final String packageName, final IPackageDeleteObserver observer, int flags) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean installed = getInstalledPackages(0).stream().anyMatch(p -> p.packageName.equals(packageName));
                if (installed) {
                    shadowOf(HostPackageManager.this).removePackage(packageName);
                }
                try {
                    observer.packageDeleted(packageName, installed ? DELETE_SUCCEEDED : DELETE_FAILED_INTERNAL_ERROR);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        }).start();
    }
}
