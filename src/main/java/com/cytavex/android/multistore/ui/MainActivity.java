/*
 * Home screen: builds a ViewPager filled by ViewPagerAdapter with a PlayIndicator strip bound to
 * it, registers the device through Tools once the layout exists, and opens settings or the my-apps
 * list from the options menu.
 */
package com.cytavex.android.multistore.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.cytavex.android.multistore.R;
import com.cytavex.android.multistore.adapter.ViewPagerAdapter;
import com.cytavex.android.multistore.ui.view.PlayIndicator;
import com.cytavex.android.multistore.util.AppUtils;
import com.cytavex.android.multistore.util.Tools;

public class MainActivity extends StoreBaseActivity {

    private ViewPagerAdapter viewPagerAdapter;

    public static void start(Context context) {
        Intent mainIntent = generateStartIntent(context);
        // Clears the existing task so the home screen is the only activity left in it; the clear
        // takes effect only together with the new-task flag, which any context may start.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(mainIntent);
    }

    /**
     * Carries no extras or flags; start adds the task flags, so callers of this method get a plain
     * launch.
     */
    public static Intent generateStartIntent(Context context) {
        Intent mainIntent = new Intent(context, MainActivity.class);
        return mainIntent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings:
                // Request code 1 identifies the settings result, though no result handler exists
                // in this class.
                SettingsActivity.startForResult(this, 1);
                break;
            case R.id.menu_myapps:
                MyAppsActivity.start(this);
                break;
            default:
                break;
        }

        // The base class still sees every item, including the two handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onShowErrorDialog(int resId) {
        super.onShowErrorDialog(resId, false);
    }

    ////////////////////////////////////////////
    // OVERRIDE METHODS FOR UI COMPONENTS
    ////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.isDebugMode();
        setContentView(R.layout.activity_main);
        initUI();

        // Runs after initUI, so registration starts only once the pager and indicator are in
        // place.
        Tools.registrationDevice(this);
    }

    private PlayIndicator tbIndicator;

    private void initUI() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager_main);
        tbIndicator = (PlayIndicator) findViewById(R.id.titles_play_indicator);
        viewPagerAdapter = new ViewPagerAdapter(this);
        viewPager.setAdapter(viewPagerAdapter);

        // The pager needs its adapter before the indicator attaches, since the indicator reads its
        // pages from it.
        tbIndicator.setViewPager(viewPager);
    }
}
