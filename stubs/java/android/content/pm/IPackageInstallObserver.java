/*
 * Stand-in for the hidden platform interface android.content.pm.IPackageInstallObserver (an AIDL
 * callback that android-all 15 no longer holds), so that ApplicationManager can subclass its Stub.
 * The host's package installer (stubs/host) calls packageInstalled with the platform's codes.
 */
package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPackageInstallObserver extends IInterface {

    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    abstract class Stub extends Binder implements IPackageInstallObserver {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
