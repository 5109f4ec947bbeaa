/*
 * Base for app adapters: subclasses take a full app list, refresh states from a later list and get
 * start/stop hooks, while setListView stores the hosting view so subclasses can adapt their rows
 * to it.
 */
package com.cytavex.android.multistore.adapter;

import android.view.View;
import android.widget.BaseAdapter;

import com.cytavex.android.multistore.entity.App;

import java.util.List;

public abstract class AppsBaseAdapter extends BaseAdapter {

    protected View listView;

    public abstract void setData(List<App> listApp);

    public abstract void onStartRunner();

    public abstract void onStopRunner();

    public abstract void synchApps(List<App> apps);

    public void setListView(View listView) {
        this.listView = listView;
    }
}
