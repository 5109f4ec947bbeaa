/*
 * Builds one equal-width TextView per pager page from the adapter's titles and keeps the row and
 * the pager in step both ways: a tap on a title turns the pager, and the pager's page-change
 * callback restyles the titles. setViewPager wires both directions and must run after the pager
 * has its adapter, since it reads the page count at that moment.
 */
package com.cytavex.android.multistore.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of the pager's page titles: the current page's title is marked, and a tap on a title
 * turns to its page.
 */
public class PlayIndicator extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPager viewPager;

    public PlayIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Call once the pager has its adapter.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Clearing first lets setViewPager be called again without leaving titles of an earlier
        // adapter behind.
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView title = new TextView(getContext());
            title.setText(adapter.getPageTitle(i));
            title.setGravity(Gravity.CENTER);
            int padding = Math.round(12 * getResources().getDisplayMetrics().density);
            title.setPadding(padding, padding, padding, padding);
            // The page index travels in the tag; onClick reads it back to turn the pager.
            title.setTag(i);
            title.setOnClickListener(this);
            // Width 0 with weight 1 splits the row evenly among the titles.
            addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // ViewPager keeps a single listener through this setter, so any earlier one is replaced.
        pager.setOnPageChangeListener(this);
        // Marks the page the pager already shows, since no page-change callback announces it.
        onPageSelected(pager.getCurrentItem());
    }

    @Override
    public void onClick(View title) {
        viewPager.setCurrentItem((Integer) title.getTag());
    }

    @Override
    public void onPageSelected(int position) {
        // Only the title at position gets the current style; every other child is reset, so an
        // earlier selection does not stay marked.
        for (int i = 0; i < getChildCount(); i++) {
            TextView title = (TextView) getChildAt(i);
            title.setSelected(i == position);
            title.setTextColor(i == position ? Color.WHITE : Color.DKGRAY);
            title.setBackgroundColor(i == position ? Color.rgb(0x2E, 0x7D, 0x32) : Color.TRANSPARENT);
            title.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
