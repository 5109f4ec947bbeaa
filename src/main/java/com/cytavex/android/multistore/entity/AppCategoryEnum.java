/*
 * Lists the store's app categories, each with a numeric id, a title string resource and a short
 * tag, and maps ids back to categories. getAdapter chooses the list adapter for a category,
 * picking among three adapters for MY_APPS by the mode returned from Tools.getModeOrientation.
 */
package com.cytavex.android.multistore.entity;

import android.app.Activity;
import android.content.Context;

import com.cytavex.android.multistore.R;
import com.cytavex.android.multistore.adapter.AppsAdapter;
import com.cytavex.android.multistore.adapter.AppsBaseAdapter;
import com.cytavex.android.multistore.adapter.MyAppsAdapter;
import com.cytavex.android.multistore.adapter.MyAppsPadAdapter;
import com.cytavex.android.multistore.adapter.MyAppsTabletsAdapter;
import com.cytavex.android.multistore.util.Tools;

public enum AppCategoryEnum {

    /**
     * NONE has no title resource (0) and is the fallback for unknown ids.
     */
    NONE(0, 0, "none"),
    FEATURED(1, R.string.category_featured, "feat"),
    WIZARD(2, R.string.category_wizard, "wizard"),
    MY_APPS(3, R.string.category_myapps, "my");

    /**
     * Cached once because values() returns a new array on every call.
     */
    private static final AppCategoryEnum[] values = AppCategoryEnum.values();

    private final int titleResourceId;
    private final int id;
    private final String categotyTag;

    AppCategoryEnum(int id, int titleResourceId, String tag) {
        this.titleResourceId = titleResourceId;
        this.id = id;
        this.categotyTag = tag;
    }

    public AppsBaseAdapter getAdapter(Context context) {
        AppsBaseAdapter adapter;
        if (this == MY_APPS) {
            // The context is cast to Activity here, so MY_APPS requires an Activity context or a
            // ClassCastException is thrown.
            int typeDev = Tools.getModeOrientation((Activity) context);
            if (typeDev == 102)
                adapter = new MyAppsPadAdapter(context);
            else if (typeDev == 101)
                adapter = new MyAppsAdapter(context);
            else
                adapter = new MyAppsTabletsAdapter(context);
        } else
            adapter = new AppsAdapter(context);
        return adapter;
    }

    /**
     * Linear scan by id; an unmatched id, such as 7, returns NONE rather than null.
     */
    public static AppCategoryEnum getCategoryById(int id) {
        for (AppCategoryEnum category : values) {
            if (category.id == id) return category;
        }
        return NONE;
    }

    public int getId() {
        return id;
    }

    public String getTag() {
        return categotyTag;
    }

}
