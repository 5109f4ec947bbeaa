/*
 * Compound view that wraps a Gallery with left and right arrow buttons and a progress overlay
 * inflated from fixed_gal_layout. init registers this view as the gallery's selection listener and
 * the arrows' click listener, then hides arrows and overlay; setAdapter and onItemSelected then
 * show or hide the arrows by item count and position. Selection events reach an optional outside
 * listener after the arrows are updated, and each arrow moves the selection one step, clamped at
 * both ends.
 */
package com.cytavex.android.worklib.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.cytavex.android.worklib.R;

public class FixedGallery extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	
	private RelativeLayout progressLayout;
	private TextView progressTitle;
	private String progressTitleString;
	
	private RelativeLayout.LayoutParams galParams, leftParams, rightParams;
	
	private boolean touchScrollEnabel;
	private AdapterView.OnItemSelectedListener listener;
	ImageButton left, right;
	Gallery gal;
	
	private Drawable drawableLeft, drawableRight;
	
	int leftID = "toLeft".hashCode();
	int rightID = "toRight".hashCode();
	private Drawable btnbackground;
	
	public FixedGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
	
	public FixedGallery(Context context) {
		super(context);
		init(null);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	private void init(AttributeSet attrs) {
		int resIdLeft = -1;
		int resIdRight = -1;
		
		// The layout is inflated without a parent and then added, so the findViewById calls below
		// find its children through this view.
		View v = inflate(getContext(), R.layout.fixed_gal_layout, null);
		addView(v);
		
		progressLayout = (RelativeLayout) findViewById(R.id.fixed_gallery_progress_layout);
		
		
		gal = (Gallery) findViewById(R.id.fixed_gallery);
		gal.setSpacing(20);
		gal.setOnItemSelectedListener(this);
		left = (ImageButton) findViewById(R.id.toLeft);
		left.setOnClickListener(this);
		right = (ImageButton) findViewById(R.id.toRight);
		right.setOnClickListener(this);
		
		if (resIdLeft != -1)
			setImageLeft(resIdLeft);
		if (resIdRight != -1)
			setImageRight(resIdRight);
		
		// Arrows and overlay start hidden; the arrows return through onItemSelected.
		makeArrowInvisible();
		
		
		hideBar();
	}
	
	public void setTouchScrollEnabel(boolean val) {
		touchScrollEnabel = val;
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		if (gal != null)
			gal.setOnItemClickListener(l);
	}
	
	/**
	 * The gallery keeps this view as its listener; the stored listener is called from
	 * onItemSelected and onNothingSelected.
	 */
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		this.listener = listener;
	}
	
	/**
	 * With a null adapter, no item or exactly one item, the bar and arrows are hidden. For other
	 * counts, onItemSelected decides arrow visibility.
	 */
	public void setAdapter(SpinnerAdapter ada) {
		gal.setAdapter(ada);
		if (ada == null || ada.getCount() <= 1) {
			hideBar();
			makeArrowInvisible();
		}
	}
	
	/**
	 * Any view other than the left arrow moves right; only the two arrows register this listener.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.toLeft)
			moveLeft();
		else
			moveRight();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// With 3 items, position 0 hides the left arrow, 2 hides the right and 1 shows both; with
		// a single item both arrows are first set GONE, then the left one INVISIBLE.
		if (gal.getAdapter().getCount() == 0 || gal.getAdapter().getCount() == 1)
			makeArrowInvisible();
		else
			makeArrowVisible();
		
		if (pos == 0)
			left.setVisibility(INVISIBLE);
		else if (pos == gal.getAdapter().getCount() - 1)
			right.setVisibility(INVISIBLE);
		else {
			left.setVisibility(VISIBLE);
			right.setVisibility(VISIBLE);
		}
		if (listener != null)
			listener.onItemSelected(parent, view, pos, id);
	}
	
	private void makeArrowInvisible() {
		left.setVisibility(GONE);
		right.setVisibility(GONE);
	}
	
	private void makeArrowVisible() {
		left.setVisibility(VISIBLE);
		right.setVisibility(VISIBLE);
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		if (listener != null)
			listener.onNothingSelected(parent);
	}
	
	public void setImageLeft(int resId) {
		setImageLeft(getResources().getDrawable(resId));
	}
	
	public void setImageRight(int resId) {
		setImageRight(getResources().getDrawable(resId));
	}
	
	public void setImageLeft(Drawable d) {
		drawableLeft = d;
		if (left != null)
			left.setBackgroundDrawable(d);
	}
	
	public void setImageRight(Drawable d) {
		drawableRight = d;
		if (right != null)
			right.setBackgroundDrawable(d);
	}
	
	public void moveLeft() {
		// Steps back one item with animation, staying at 0 when already first; the right arrow is
		// shown afterwards.
		gal.setSelection((gal.getSelectedItemPosition() != 0) ? gal.getSelectedItemPosition() - 1 : 0, true);
		if (gal.getSelectedItemPosition() == 0)
			left.setVisibility(INVISIBLE);
		right.setVisibility(VISIBLE);
	}
	
	public void moveRight() {
		// Steps forward one item, staying put on the last; with 5 items, position 4 stays 4 and
		// hides the right arrow.
		gal.setSelection((gal.getSelectedItemPosition() != gal.getAdapter().getCount() - 1) ? gal.getSelectedItemPosition() + 1 : gal.getSelectedItemPosition(), true);
		if (gal.getSelectedItemPosition() == gal.getAdapter().getCount() - 1)
			right.setVisibility(INVISIBLE);
		left.setVisibility(VISIBLE);
	}
	
	public void showBar() {
		if (progressLayout != null)
			progressLayout.setVisibility(View.VISIBLE);
	}
	
	public void hideBar() {
		if (progressLayout != null)
			progressLayout.setVisibility(View.GONE);
	}
	
	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		// The null check covers calls made before init has found the gallery.
		if (gal != null)
			gal.setBackgroundColor(color);
	}
}
