/*
 * An image view that loops a short squash, hop and wobble animation while it is attached to a
 * window. On the first attach it sizes itself from fixed dp values and
 * TournamentsManager.viewScale and saves the resulting layout params and image matrix as the base
 * pose. A Handler then calls doAnimate about every 19 ms, and each frame rebuilds the transform
 * and margins from that base through applyMatrix3D, so poses never accumulate. Detaching removes
 * the pending callback, which is the only thing that ends the loop.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Random;

public class PrizeBoxView extends AppCompatImageView {
	private Context mContext = null;
	private TextView btnLabel = null;
	/**
	 * Created during construction, so its callbacks run on the thread that built the view.
	 */
	private Handler handler = new Handler();
	/**
	 * Makes the sizing and base snapshot run once, so reattaching does not scale the view again.
	 */
	private boolean sizeAligned = false;
	private int frameId = 0;
	private Matrix startMatrix = null;
	private android.view.ViewGroup.MarginLayoutParams startLayoutParams = null;
	
	/**
	 * Reposts itself every 19 ms while the view is attached. doAnimate always returns true, so
	 * only a detach stops the loop.
	 */
	private Runnable timerRunnable = new Runnable() {
		public void run() {
			if (doAnimate()) {
				handler.postDelayed(this, 19);
			}
		}
	};
	
	public PrizeBoxView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	public PrizeBoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public PrizeBoxView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	/**
	 * Starts from a copy of startMatrix, rotates about the centre, then scales about the
	 * bottom-centre so a squash keeps the bottom edge in place. The margins shift by viewScale:
	 * with viewScale 2, tY of -10 adds 20 px to the bottom margin. It needs the base from the
	 * first attach and MarginLayoutParams.
	 */
	private void applyMatrix3D(float tX, float tY, float rotation, float sX, float sY) {
		Matrix matrix = new Matrix(startMatrix);
		matrix.postRotate(rotation, getWidth() / 2.0f, getHeight() / 2.0f);
		matrix.postScale(sX, sY, getWidth() / 2.0f, getHeight());
		setImageMatrix(matrix);
		
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)getLayoutParams();
		params.bottomMargin = (int)(startLayoutParams.bottomMargin - tY * TournamentsManager.viewScale);
		params.leftMargin = (int)(startLayoutParams.leftMargin + tX * TournamentsManager.viewScale);
		setLayoutParams(params);
	}
	
	private boolean doAnimate() {
		// Frames run 0 to 54: 1-2 squash, 3-21 lift by 10 and swing up to 20 degrees each way,
		// 22-27 settle back. Frames 28-52 and 54 change nothing, holding the rest pose for 26
		// ticks.
		if (frameId > 54) frameId = 0;
		switch (frameId) {
		case 0:
			applyMatrix3D(0, 0, 0, 1, 1); 
			break; 
		case 1:
			applyMatrix3D(0, 0, 0, 1, 0.8f); 
			break; 
		case 2: 
			applyMatrix3D(0, 0, 0, 1, 0.9f); 
			break; 
		case 3: 
			applyMatrix3D(0, -10, 0, 1, 1); 
			break; 
		case 4: 
			applyMatrix3D(0, -10, -20, 1, 1); 
			break; 
		case 5: 
			applyMatrix3D(0, -10, -14, 1, 1); 
			break; 
		case 6: 
			applyMatrix3D(0, -10, -7, 1, 1); 
			break; 
		case 7: 
			applyMatrix3D(0, -10, 0, 1, 1); 
			break; 
		case 8: 
			applyMatrix3D(0, -10, 7, 1, 1); 
			break; 
		case 9: 
			applyMatrix3D(0, -10, 14, 1, 1); 
			break; 
		case 10: 
			applyMatrix3D(0, -10, 20, 1, 1); 
			break; 
		case 11: 
			applyMatrix3D(0, -10, 10, 1, 1); 
			break; 
		case 12: 
			applyMatrix3D(0, -10, 0, 1, 1); 
			break; 
		case 13: 
			applyMatrix3D(0, -10, -10, 1, 1); 
			break; 
		case 14: 
			applyMatrix3D(0, -10, -20, 1, 1); 
			break; 
		case 15: 
			applyMatrix3D(0, -10, -10, 1, 1); 
			break; 
		case 16: 
			applyMatrix3D(0, -10, 0, 1, 1); 
			break; 
		case 17: 
			applyMatrix3D(0, -10, 10, 1, 1); 
			break; 
		case 18: 
			applyMatrix3D(0, -10, 20, 1, 1); 
			break; 
		case 19: 
			applyMatrix3D(0, -10, 14, 1, 1); 
			break; 
		case 20: 
			applyMatrix3D(0, -10, 7, 1, 1); 
			break; 
		case 21: 
			applyMatrix3D(0, -10, 0, 1, 1); 
			break; 
		case 22: 
			applyMatrix3D(0, -10, 0, 1, 0.93f); 
			break; 
		case 23: 
			applyMatrix3D(0, -10, 0, 1, 0.86f); 
			break; 
		case 24:  
		case 25: 
			applyMatrix3D(0, 0, 0, 1, 0.8f); 
			break; 
		case 26: 
			applyMatrix3D(0, 0, 0, 1, 0.9f); 
			break; 
		case 27: 
			applyMatrix3D(0, 0, 0, 1, 1); 
			break; 
		case 53: 
			applyMatrix3D(0, 0, 0, 1, 1); 
			break; 
		default:
			break;
		}
		++frameId;
		return true;
	}
	
	private void init() {
		setScaleType(ScaleType.MATRIX);
		Random rand = new Random();
		// A random start between 0 and 19 keeps several boxes on screen out of step.
		frameId = rand.nextInt(20);		
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!sizeAligned) {
			DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
	        float viewScale = TournamentsManager.viewScale;
	        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)getLayoutParams();
	        int w = 36;
	        int h = 32;
	        // With density 2 and viewScale 1.5 the view becomes 108 by 96 px.
	        params.width = (int) (w * dm.density * viewScale);
	        params.height = (int) (h * dm.density * viewScale);
	        setLayoutParams(params);
	        startLayoutParams = new ViewGroup.MarginLayoutParams(params);
	        startMatrix = new Matrix(getImageMatrix());
	        startMatrix.postScale(dm.density * viewScale / 2.0f, viewScale * dm.density / 2.0f);
	        setImageMatrix(startMatrix);
	        sizeAligned = true;
		}
		// Restarts the loop on every attach, while the sizing above runs only once.
		handler.postDelayed(timerRunnable, 0);
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(timerRunnable);
		super.onDetachedFromWindow();
	}
}
