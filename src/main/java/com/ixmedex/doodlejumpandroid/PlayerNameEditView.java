/*
 * An EditText for typing a player name that blocks the selection menu and suggestions, accepts
 * only letters, digits, spaces, underscores and dots, and masks listed words with dots. The
 * constructing Context must be an Activity, since init and the editor listener cast it to one.
 * Pressing Enter, Done or Search masks the text, reapplies immersive fullscreen flags, hides the
 * soft keyboard and drops focus. While attached, a global layout listener on the window's decor
 * view judges whether the keyboard is open; when it is not, it runs the same masking and
 * fullscreen reset.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import android.support.v7.widget.AppCompatEditText;

public class PlayerNameEditView extends AppCompatEditText {
	
	private String storedPlayerName = "doodler";
	private final Context context;
	private View decorView = null;
	private View.OnSystemUiVisibilityChangeListener mSystemUiVisibilityChangeListener = null;
	private android.view.ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = null; 
	private PlayerNameEditView instance = null;
	/**
	 * Written by focus changes, the editor action and the layout listener, so it reflects
	 * whichever of these ran last.
	 */
	public boolean isInFocus = false;
	
	public PlayerNameEditView(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	public PlayerNameEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public PlayerNameEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	/**
	 * Falls back to a new View when nothing in the activity has focus, so there is always a view
	 * to take a window token from.
	 */
	private void hideKeyboard(Activity activity) {
	    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    View view = activity.getCurrentFocus();
	    if (view == null) {
	        view = new View(activity);
	    }
	    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/**
	 * Replaces "ass" at the start or end of a word with "...", and "ass." anywhere with "....",
	 * then replaces every list entry case-insensitively, even inside longer words, with the same
	 * number of dots. Pattern.quote makes characters such as "*" and "." in the entries match
	 * literally. Every replacement keeps the length, so only an empty input reaches the "doodler"
	 * fallback.
	 */
	private String checkStringForCurseWords(String name) {
		String[] curseWords = { "fuck", "f.u.c.k", "f u c k", "f*ck", "penis", "vagina", "wtf", "shit", "cunt", "bitch", "whore", "dumb", "crap", "cock", "suck", "lick", "tits", "faggot", "hitler", "nazi", "dildo", "pussy", "kkk", "nigga", "nigger" };		
		String resultName = name;
		name = resultName.replaceAll("(?i)\\b" + Pattern.quote("ass"), "...");
		resultName = name.replaceAll("(?i)" + Pattern.quote("ass") + "\\b", "...");
		name = resultName.replaceAll("(?i)" + Pattern.quote("ass."), "....");
		resultName = name;
		for (int i = 0; i < curseWords.length; i++) {
			// Builds a dot run of the entry's length: a 5-letter entry formats 0 as "00000", which
			// becomes ".....".
			String replacement = String.format("%0" + curseWords[i].length() + "d", 0).replace('0', '.');
			name = resultName.replaceAll("(?i)" + Pattern.quote(curseWords[i]), replacement);
			resultName = name;
		}
		if (resultName.length() == 0) resultName = "doodler";
		return resultName;
	}
	
	private void init() {
		instance = this;
	    decorView = ((Activity)context).getWindow().getDecorView();
		this.setCustomSelectionActionModeCallback(new ActionModeCallbackInterceptor());
		this.setLongClickable(false);
		this.setOnEditorActionListener(new OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // Acts on the Search or Done action, or on an Enter key-down, unless Shift is
	            // held; returning false lets the default handling run as well.
	            if ((actionId == EditorInfo.IME_ACTION_SEARCH
	                    || actionId == EditorInfo.IME_ACTION_DONE
	                    || (event != null
	                    && event.getAction() == KeyEvent.ACTION_DOWN
	                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
	                    && (event == null || !event.isShiftPressed())) {
	                instance.setText(checkStringForCurseWords(instance.getText().toString()));
	                updateDecorSettings();
	                hideKeyboard((Activity)context);
	                v.clearFocus();
	                isInFocus = false;
	            }
	            return false;
	        }
	    });
		this.setSingleLine(true);
	    synchronized(this) {
			setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			setFocusableInTouchMode(true);
	    }
	    // Add alpha-numeric filter to PlayerNameEditText
		ArrayList<InputFilter> curFilters = new ArrayList<InputFilter>(Arrays.asList(getFilters()));
		// Inserted at index 0 so this filter runs before any filters already set, such as a length
		// limit from XML.
		curFilters.add(0, new AlphaNumericInputFilter());
		setFilters(curFilters.toArray(new InputFilter[curFilters.size()]));
	}
	
	private void updateDecorSettings() {
		// Below KitKat nothing is changed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
		             | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		             | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION                      
		             | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		             | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 
		             | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
	
	boolean canPaste() {
		return false;
	}

	@Override
    public boolean isSuggestionsEnabled() {
        return false;
    }

    /**
     * Returning false from onCreateActionMode stops the copy/paste menu from appearing; together
     * with setLongClickable(false) this leaves no way to open it.
     */
    class ActionModeCallbackInterceptor implements ActionMode.Callback 
    {
        @SuppressWarnings("unused")
		private final String TAG = PlayerNameEditView.class.getSimpleName();
        public boolean onCreateActionMode(ActionMode mode, Menu menu)              { return false; }
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)             { return false; }
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)         { return false; }
        public void onDestroyActionMode(ActionMode mode)                           {}
    }
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The null check stops repeated attaches from stacking listeners; onDetachedFromWindow
		// removes the listener and clears the field.
		if (mGlobalLayoutListener  == null) {
			mGlobalLayoutListener = new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
			        public void onGlobalLayout() {
			            Rect r = new Rect();
			            decorView.getWindowVisibleDisplayFrame(r);
			            int screenHeight = decorView.getRootView().getHeight();
			            // With a 1920 px root and a visible frame ending at 1200, keypadHeight is
			            // 720, above 288 (15%), so the keyboard counts as open; with a frame
			            // ending at 1920 it is 0 and the text is masked.
			            int keypadHeight = screenHeight - r.bottom;
			            if (keypadHeight > screenHeight * 0.15) {
			            	isInFocus = true;
			            } else {
			                instance.setText(checkStringForCurseWords(instance.getText().toString()));
			                updateDecorSettings();
			                isInFocus = false;
			            }
			        }
			    };
			decorView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mGlobalLayoutListener != null) {
			decorView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
			mGlobalLayoutListener = null;
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		isInFocus = focused;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}
	
	/**
	 * The name is masked before it is stored and shown.
	 */
	public void setEditText(String name) {
		storedPlayerName = checkStringForCurseWords(name);
		instance.setText(storedPlayerName);
	}
	
	/**
	 * Accepts an inserted chunk only if every character is allowed; otherwise the whole chunk is
	 * dropped, so pasting "ab-c" inserts nothing. Deletions pass an empty source, which fails the
	 * "+" and returns "", so deleting still works.
	 */
	static class AlphaNumericInputFilter implements InputFilter {                          
		  public CharSequence filter(CharSequence src, int start, int end, 
		                             Spanned dest, int dstart, int dend) {
		  	if (src.toString().matches("[ a-zA-Z0-9_.]+")) {
			      return src; // keep original 
		  	} else {
		  		return "";
		  	}
		  }
	}
}
