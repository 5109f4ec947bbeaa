package com.cytavex.android.multistore.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cytavex.android.multistore.R;
import com.cytavex.android.multistore.entity.App;
import com.cytavex.android.multistore.entity.AppCategoryEnum;
import com.cytavex.android.multistore.storeinterface.InteractionFragment;
import com.cytavex.android.multistore.ui.fragment.AppDetailsFragment;
import com.cytavex.android.multistore.ui.fragment.MyAppsFragment;
import com.cytavex.android.multistore.ui.fragment.MyAppsPadFragment;
import com.cytavex.android.multistore.util.Tools;

/**
 * The user's apps. A wide tablet (mode 103) lists them beside the details of the chosen one;
 * phones and pads (101, 102) show the list alone, in its phone or pad form.
 */
public class MyAppsActivity extends StoreBaseActivity implements InteractionFragment {

    public static void start(Context context) {
        context.startActivity(new Intent(context, MyAppsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myapps);
        boolean withDetails = Tools.getModeOrientation(this) == 103;
        findViewById(R.id.myapps_details).setVisibility(withDetails ? View.VISIBLE : View.GONE);
        if (savedInstanceState == null) {
            Fragment list = withDetails ? MyAppsFragment.getFragment() : MyAppsPadFragment.getFragment(AppCategoryEnum.MY_APPS);
            getFragmentManager().beginTransaction().add(R.id.myapps_list, list).commit();
        }
    }

    /**
     * The chosen app's details, beside the list.
     */
    @Override
    public void onChangeDetails(App app) {
        Fragment details = getFragmentManager().findFragmentById(R.id.myapps_details);
        if (details == null) {
            getFragmentManager().beginTransaction().add(R.id.myapps_details, AppDetailsFragment.newInstance(app)).commit();
            // Added at once, so a second choice finds it rather than adding another.
            getFragmentManager().executePendingTransactions();
        } else {
            ((AppDetailsFragment) details).update(app);
        }
    }
}
