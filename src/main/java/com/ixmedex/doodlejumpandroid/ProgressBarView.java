/*
 * An image view that shows the progress_bar drawable spinning about its centre, one full turn
 * every 1500 ms at a constant speed, repeating without end. On the first attach it multiplies its
 * layout width and height by TournamentsManager.viewScale and starts the rotation. setHidden stops
 * and removes the animation and hides the view; since sizeAligned is then set, a later attach
 * restarts nothing.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.dormetix.doodlejumpmod.R;

public class ProgressBarView extends AppCompatImageView {
	private Context mContext = null;
	private boolean sizeAligned = false;
	private RotateAnimation rotate = null;

	public ProgressBarView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	public ProgressBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public ProgressBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	private void init() {
		setImageDrawable(mContext.getResources().getDrawable(R.drawable.progress_bar));
		rotate = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1500);
		rotate.setInterpolator(new LinearInterpolator());
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setRepeatMode(-1);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!sizeAligned) {
			float minScale = TournamentsManager.viewScale;
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)getLayoutParams();
			// The compound assignment casts back to int, truncating: 40 px at viewScale 1.5
			// becomes 60 px, and 45 px at 1.5 becomes 67.
			params.width *= minScale;
			params.height *= minScale;
			setLayoutParams(params);
			// The animation starts only here, once, and not at all once setHidden has cleared it.
			if (rotate != null) startAnimation(rotate);
			sizeAligned = true;
		}
	}
	
	public void setHidden() {
		clearAnimation();
		rotate = null;
		setVisibility(GONE);
	}
}
