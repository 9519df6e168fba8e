/*
 * A compound button: it inflates a layout holding an ImageButton and a label, and forwards the
 * label's touches to the button so the label area also presses it. Button clicks, and performClick
 * on this view, reach the delegate given to initWithInformation. On first attach it resizes the
 * inner layout to 112x44 dp times TournamentsManager.viewScale. It also scales the text of that
 * layout's direct TextView children and raises initialTextSize by the same factor. Label sizes
 * from initWithInformation therefore include viewScale whether it runs before or after attach,
 * provided the label is one of those children.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormetix.doodlejumpmod.R;

public class GenericButtonView extends RelativeLayout
{
private Context mContext = null;
private TextView btnLabel = null;
private ImageButton btn = null;
private Handler h = new Handler();
private GenericButtonView.onClickInterface buttonListener = null;
private boolean sizeAligned = false;
/**
 * Label text size in pixels as inflated, later multiplied by viewScale. It is the base for
 * per-item scaling.
 */
private float initialTextSize = 1.0f;

interface onClickInterface
{
void onButtonClicked();
}

public GenericButtonView (Context context)
{
super(context);
mContext = context;

LayoutInflater.from (context).inflate(R.layout.generic_button, this);

btnLabel = (TextView) findViewById (R.id.generic_button_label);
btn = (ImageButton) findViewById (R.id.generic_button);

if (btnLabel != null)
{
btnLabel.setTypeface(TournamentsManager.typeFace);
btnLabel.setText("...");
btnLabel.setOnTouchListener(new OnTouchListener() {
@Override
public boolean onTouch(View v, MotionEvent event) {
if (btn != null)
btn.onTouchEvent(event);

// Returning false leaves the label's own touch handling in effect after the button receives the
// event.
return false;
}
});
initialTextSize = btnLabel.getTextSize ();
}

if (btn != null)
{
btn.setOnClickListener (new View.OnClickListener() {
@Override
public void onClick(View v) {
if (buttonListener != null)
buttonListener.onButtonClicked ();
}
});
}
}

public void initWithInformation (TournamentsManager.TextItem item, onClickInterface delegate)
{
buttonListener = delegate;

if (item != null && btnLabel != null)
{
btnLabel.setText(item.text);
android.util.DisplayMetrics metrics = android.content.res.Resources.getSystem().getDisplayMetrics();
// setTextSize takes sp, so dividing the pixel size by scaledDensity converts it. Example: 30 px,
// item scale 1.2 and scaledDensity 2 give 18 sp, which renders as 36 px.
btnLabel.setTextSize (initialTextSize * item.scale / metrics.scaledDensity);

if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
{
float current = btnLabel.getLetterSpacing();
// The factor is 0.9 + 0.1 × space: space 1 keeps the current spacing, space 0 narrows it to 90 %.
btnLabel.setLetterSpacing((float)(current * (0.9 + (item.space * 0.1))));
btnLabel.setLineSpacing (0, 0.7f);
}
else
{
// Before API 21 letter spacing is unavailable, so the same factor stretches glyphs horizontally
// instead.
btnLabel.setTextScaleX ((float)(0.9 + (item.space * 0.1)));
}
}
}

@Override
protected void onAttachedToWindow ()
{
super.onAttachedToWindow();

// The flag keeps the scaling to a single pass; otherwise each re-attach would multiply sizes by
// viewScale again.
if (!sizeAligned)
{
View parent = (View) getParent();

if (parent != null)
{
ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.generic_button_layout);

android.util.DisplayMetrics metrics = android.content.res.Resources.getSystem().getDisplayMetrics();
float	scale = TournamentsManager.viewScale;

ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();

// Example: density 2 and viewScale 1.5 give 336x132 px.
params.width = (int) (112 * metrics.density * scale);
params.height = (int) (44 * metrics.density * scale);

layout.setLayoutParams(params);

// Find child views
for (int i = 0; i < layout.getChildCount(); i++)
{
View child = layout.getChildAt(i);

if (child != null && child instanceof TextView)
{
TextView label = (TextView) child;

label.setTextSize(label.getTextSize() * scale / metrics.scaledDensity);
}
}

if (btnLabel != null)
initialTextSize *= scale;
}

// The flag is set even when there was no parent, so scaling is not retried later.
sizeAligned = true;
}
}

@Override
public boolean performClick ()
{
super.performClick ();

if (btn != null)
btn.performClick();

return true;
}

@Override
public void setEnabled (boolean enabled)
{
super.setEnabled (enabled);

// Both inner views must have been found by the constructor, since they are used without null
// checks here.
btn.setEnabled (enabled);
btnLabel.setEnabled (enabled);
}
}
