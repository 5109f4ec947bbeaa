/*
 * What the device itself gives the app on the host: the permissions the store holds as a
 * privileged system app, the platform's permission definitions for the permissions the catalogue
 * asks for, mounted shared storage and free space, the download provider (DownloadsProvider), the privileged installer
 * (HostPackageManager) and, where a run needs one, the account that the account's own app
 * (another app, not here) would have added.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.HostPackageManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Environment;

import com.cytavex.android.worklib.net.NetUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

public class HostEnvironment {

    /** The account type of the account's own app, and of its tokens */
    private static final String ACCOUNT_TYPE = "com.cytavex.ereader";

    /** permission, its group, label, description */
    private static final String[][] PERMISSIONS = {
            {Manifest.permission.INTERNET, "android.permission-group.NETWORK", "have full network access", "Allows the app to create network sockets."},
            {Manifest.permission.READ_CONTACTS, "android.permission-group.CONTACTS", "read your contacts", "Allows the app to read data about your contacts."},
            {Manifest.permission.CAMERA, "android.permission-group.CAMERA", "take pictures and videos", "Allows the app to take pictures and videos with the camera."},
            {Manifest.permission.ACCESS_FINE_LOCATION, "android.permission-group.LOCATION", "precise location", "Allows the app to get your precise location."},
            {Manifest.permission.READ_EXTERNAL_STORAGE, "android.permission-group.STORAGE", "read the contents of your shared storage", "Allows the app to read your shared storage."},
    };
    /** group and its label */
    private static final String[][] GROUPS = {
            {"android.permission-group.NETWORK", "Network communication"},
            {"android.permission-group.CONTACTS", "Contacts"},
            {"android.permission-group.CAMERA", "Camera"},
            {"android.permission-group.LOCATION", "Location"},
            {"android.permission-group.STORAGE", "Files and media"},
    };

    public static void setUp() {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        for (String[] group : GROUPS) {
            PermissionGroupInfo info = new PermissionGroupInfo();
            info.name = group[0];
            info.nonLocalizedLabel = group[1];
            shadowOf(Host.app().getPackageManager()).addPermissionGroupInfo(info);
        }
        for (String[] permission : PERMISSIONS) {
            PermissionInfo info = new PermissionInfo();
            info.name = permission[0];
            info.group = permission[1];
            info.nonLocalizedLabel = permission[2];
            info.nonLocalizedDescription = permission[3];
            shadowOf(Host.app().getPackageManager()).addPermissionInfo(info);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The device's free space: 1 GiB in 4 KiB blocks on the cache and data partitions.
        for (File partition : new File[]{Environment.getDownloadCacheDirectory(), Environment.getDataDirectory()}) {
            ShadowStatFs.registerStats(partition, 262144, 262144, 262144);
        }
        Robolectric.setupContentProvider(DownloadsProvider.class, "downloads");
        HostPackageManager.install(Host.app());
        // The store runs as a privileged system app, as its installer and downloads require.
        shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
    }

    /**
     * The account's own app signs the user in on the shop server and keeps the account and its
     * token in the AccountManager.
     */
    public static void signIn(String logonId, String password) {
        Account account = new Account(logonId, ACCOUNT_TYPE);
        AccountManager accounts = AccountManager.get(Host.app());
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, ACCOUNT_TYPE, NetUtils.auth(logonId, password));
    }
}
