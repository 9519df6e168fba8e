/*
 * Scales its drawable through an image matrix that is recomputed on every frame change during
 * layout. When the drawable is relatively taller than the view, it scales uniformly to the view's
 * padded width and shows the top part, cropping the bottom. Otherwise the whole drawable is mapped
 * onto the view with separate horizontal and vertical factors.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BottomCropImage extends android.support.v7.widget.AppCompatImageView
{
public BottomCropImage (Context context)
{
super (context);
setup ();
}

public BottomCropImage (Context context, AttributeSet attrs)
{
super (context, attrs);
setup ();
}

public BottomCropImage (Context context, AttributeSet attrs, int defStyle)
{
super (context, attrs, defStyle);
setup ();
}

private void setup ()
{
// The image matrix set in setFrame only takes effect with the MATRIX scale type.
setScaleType (ImageView.ScaleType.MATRIX);
}

@Override
protected boolean setFrame (
int l,
int t,
int r,
int b)
{
// Without a drawable there are no intrinsic sizes to fit.
if (getDrawable () == null)
return super.setFrame (l, t, r, b); // no image, can't do much

Matrix matrix = getImageMatrix ();

float scale;
final int viewWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
final int viewHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
final int drawableWidth = getDrawable().getIntrinsicWidth();
final int drawableHeight = getDrawable().getIntrinsicHeight();

// Set scale of background image
if (drawableWidth * viewHeight > drawableHeight * viewWidth)
{
scale = (float) viewHeight / (float) drawableHeight;
}
else
{
scale = (float) viewWidth / (float) drawableWidth;
}

// Example: a 100x200 drawable in a 50x50 view gives scale 0.5 and a source rect of 100x100. The
// top half of the drawable fills the view at a uniform 0.5.
android.graphics.RectF rectSrc = new android.graphics.RectF (0, 0, drawableWidth, viewHeight / scale);
android.graphics.RectF rectView = new android.graphics.RectF (0, 0, viewWidth, viewHeight);
matrix.setRectToRect (rectSrc, rectView, android.graphics.Matrix.ScaleToFit.FILL);

setImageMatrix (matrix);
return super.setFrame (l, t, r, b);
}
}
