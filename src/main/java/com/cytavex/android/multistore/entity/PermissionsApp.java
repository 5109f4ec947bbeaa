/*
 * Builds an app's permission list grouped by permission group, resolving each raw permission name
 * through the PackageManager into its name, label and description. Permissions that cannot be
 * resolved, or that have no group, go into one fallback group whose name and label are both the
 * localized label_permission_other text. getListPermissionGroup moves that fallback group to the
 * end before returning the list. Only the groups are parcelled; the context is fetched again from
 * StoreApplication when an instance is rebuilt.
 */
package com.cytavex.android.multistore.entity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.cytavex.android.multistore.R;
import com.cytavex.android.multistore.StoreApplication;

import java.util.ArrayList;

public class PermissionsApp implements Parcelable {

    private final static String TAG = PermissionsApp.class.getName();

    private ArrayList<PermissionGroupApp> listPermGroup = new ArrayList<>();

    /**
     * Used only for string lookups; it is not written to the Parcel and is taken from
     * StoreApplication in both constructors.
     */
    private Context context;

    public PermissionsApp() {
        context = StoreApplication.getContext();
    }

    private PermissionsApp(Parcel in) {
        context = StoreApplication.getContext();
        in.readTypedList(listPermGroup, PermissionGroupApp.CREATOR);
    }

    public static final Creator<PermissionsApp> CREATOR = new Creator<PermissionsApp>() {
        @Override
        public PermissionsApp createFromParcel(Parcel in) {
            return new PermissionsApp(in);
        }

        @Override
        public PermissionsApp[] newArray(int size) {
            return new PermissionsApp[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(listPermGroup);
    }

    public void addPermission(String namePermission) {
        PackageManager pm = StoreApplication.getContext().getPackageManager();
        // Defaults used when lookup fails: the fallback group, the raw permission name as both
        // name and label, and an empty description.
        String pNameGroup = context.getString(R.string.label_permission_other);
        String pLabelGroup = context.getString(R.string.label_permission_other);
        String pName = namePermission;
        String pLabel = namePermission;
        String pDesc = "";
        try {
            PermissionInfo pInfo = pm.getPermissionInfo(namePermission, PackageManager.GET_META_DATA);
            // A permission with no group keeps the fallback group but still gets its own name,
            // label and description.
            if (pInfo.group != null) {
                // If this group lookup throws, the code jumps to the catch block, so pName, pLabel
                // and pDesc keep their raw defaults as well.
                PermissionGroupInfo pGroupInfo = pm.getPermissionGroupInfo(pInfo.group, PackageManager.GET_META_DATA);
                pNameGroup = pGroupInfo.name;
                pLabelGroup = pGroupInfo.loadLabel(pm).toString();
            }
            pName = pInfo.name;
            pLabel = pInfo.loadLabel(pm).toString();
            pDesc = pInfo.loadDescription(pm) != null ? pInfo.loadDescription(pm).toString() : "";
        } catch (PackageManager.NameNotFoundException e) {
            // unknown permission: keep the raw name in the default group
        }
        // Groups are matched by name; for example, two permissions in the same platform group end
        // up as two entries in one PermissionGroupApp.
        for (PermissionGroupApp pGroup : listPermGroup) {
            if (pGroup.getNameGroup().equals(pNameGroup)) {
                pGroup.addPermission(new PermissionApp(pName, pLabel, pDesc));
                return;
            }
        }
        PermissionGroupApp pGroup = new PermissionGroupApp(pNameGroup, pLabelGroup, new PermissionApp(pName, pLabel, pDesc));
        listPermGroup.add(pGroup);
        listPermGroup.trimToSize();
    }

    public ArrayList<PermissionGroupApp> getListPermissionGroup() {
        // Uses the same localized string that addPermission gives the fallback group, so the two
        // must stay in step.
        String pNameGroup = context.getString(R.string.label_permission_other);
        for (PermissionGroupApp temp : listPermGroup) {
            if (temp.getNameGroup().equals(pNameGroup)) {
                // This reorders the stored list itself, not a copy, so every caller sees the
                // fallback group last.
                listPermGroup.remove(temp);
                listPermGroup.add(temp);
                // Leaving the loop right after changing the list avoids the
                // ConcurrentModificationException the for-each iterator would throw on its next
                // step.
                break;
            }
        }
        return listPermGroup;
    }

}
