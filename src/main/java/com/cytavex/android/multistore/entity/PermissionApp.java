/*
 * Describes one permission by its name, display label and description, and carries them through a
 * Parcel in the order name, label, description. Any of the three may be null, since they are
 * stored exactly as given.
 */
package com.cytavex.android.multistore.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class PermissionApp implements Parcelable {

    private String name;
    private String lable;
    private String description;

    /**
     * Values are stored as given; PermissionsApp.addPermission uses "" rather than null for a
     * missing description.
     */
    public PermissionApp(String name, String lable, String description) {
        this.name = name;
        this.lable = lable;
        this.description = description;
    }

    public static final Creator<PermissionApp> CREATOR = new Creator<PermissionApp>() {
        @Override
        public PermissionApp createFromParcel(Parcel in) {
            return new PermissionApp(in);
        }

        @Override
        public PermissionApp[] newArray(int size) {
            return new PermissionApp[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in PermissionApp(Parcel).
        dest.writeString(name);
        dest.writeString(lable);
        dest.writeString(description);
    }

    private PermissionApp(Parcel in) {
        name = in.readString();
        lable = in.readString();
        description = in.readString();
    }

    public String getLable() {
        return lable;
    }

    public String getDescription() {
        return description;
    }

}
