/*
 * Collects the permissions that share one group name, together with that group's display label,
 * and parcels them as name, label, then the typed list. A group built through the public
 * constructor starts with one permission, and addPermission appends more. Each add is followed by
 * trimToSize, which keeps the capacity equal to the size, at the cost of a reallocation on every
 * add.
 */
package com.cytavex.android.multistore.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PermissionGroupApp implements Parcelable {

    /**
     * Created at declaration so the Parcel constructor can fill it with readTypedList.
     */
    private ArrayList<PermissionApp> listPermission = new ArrayList<>();
    private String nameGroup;
    private String lableGroup;

    private PermissionGroupApp(Parcel in) {
        nameGroup = in.readString();
        lableGroup = in.readString();
        // Must come after the two strings to match writeToParcel's order.
        in.readTypedList(listPermission, PermissionApp.CREATOR);
    }

    public PermissionGroupApp(String nameGroup, String lableGroup, PermissionApp permissions) {
        this.nameGroup = nameGroup;
        this.lableGroup = lableGroup;
        listPermission.add(permissions);
        listPermission.trimToSize();
    }

    public static final Creator<PermissionGroupApp> CREATOR = new Creator<PermissionGroupApp>() {
        @Override
        public PermissionGroupApp createFromParcel(Parcel in) {
            return new PermissionGroupApp(in);
        }

        @Override
        public PermissionGroupApp[] newArray(int size) {
            return new PermissionGroupApp[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nameGroup);
        dest.writeString(lableGroup);
        dest.writeTypedList(listPermission);
    }

    public void addPermission(PermissionApp permission) {
        listPermission.add(permission);
        listPermission.trimToSize();
    }

    public String getNameGroup() {
        return nameGroup;
    }

    public String getLableGroup() {
        return lableGroup;
    }

    /**
     * Returns the live list, so changes made by a caller change this group.
     */
    public ArrayList<PermissionApp> getPermissions() {
        return listPermission;
    }
}
