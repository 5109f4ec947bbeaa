/*
 * Lists an app's install lifecycle states, each pairing an action label resource with a status
 * text resource, resolved through a Context when needed.
 */
package com.cytavex.android.multistore.entity;

import android.content.Context;

import com.cytavex.android.multistore.R;

public enum AppStateEnum {

    DOWNLOADING(R.string.label_downloading, R.string.status_downloading),
    INSTALLING(R.string.label_installing, R.string.status_installing),
    UPDATE_AVAILABLE(R.string.label_update, R.string.status_update_available),
    INSTALLED(R.string.label_launch, R.string.status_installed),
    NOT_INSTALLED(R.string.label_not_installed, R.string.status_not_installed),
    UNINSTALLING(R.string.label_uninstalling, R.string.status_uninstalling),
    /**
     * Both failure states reuse the not-installed action label and differ only in their status
     * text.
     */
    DOWNLOAD_FAILED(R.string.label_not_installed, R.string.status_download_failed),
    INSTALLING_FAILED(R.string.label_not_installed, R.string.status_installing_failed);

    private final int action;
    private final int statusName;

    AppStateEnum(int nameAction, int statusName) {
        this.action = nameAction;
        this.statusName = statusName;
    }

    /**
     * Unlike getAction, this has no null guard and requires a non-null context.
     */
    public String getStatus(Context context) {
        return context.getString(statusName);
    }

    public String getAction(Context context) {
        return context == null ? "" : context.getString(action);
    }
}
