/*
 * What the device itself would give the app on the host: the permissions it holds. The download
 * provider, the privileged installer and the account come with their jobs.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

public class HostEnvironment {

    public static void setUp() {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }
}
