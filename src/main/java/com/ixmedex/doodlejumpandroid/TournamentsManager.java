/*
 * Drives a tournaments overlay laid over the activity's content frame. Integer messages arrive
 * through handleMessage and are routed by view type to show methods, which keep at most one
 * overlay view in the frame and swap it when a different kind is requested. Tournament JSON is
 * cached here for the views to read back, and display strings are loaded from a plist asset into a
 * static map at construction. Static helpers scale layout params and text by a factor the
 * constructor derives from the frame's measured width, so a manager must exist before they are
 * used. Backup messages write and read a text file in public DCIM storage.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import android.support.v4.content.ContextCompat;

public class TournamentsManager implements MessageHandler {

	/**
	 * Assigned during construction, after the string table is loaded but before the content frame
	 * is looked up.
	 */
	public static TournamentsManager instance;
	/**
	 * The single overlay view attached to viewContainer, or null; most show methods reuse it when
	 * it already has the requested class and otherwise remove it and build a new one.
	 */
	private View currentView = null;
    /**
     * Tournament entries keyed by tournament id; getTournamentInfo reads from it and
     * substractAttemptsFromCurrentTournamentData edits entries in place.
     */
    private JSONObject availableTournaments = null;
    /**
     * Completed tournaments keyed by id, the source for the prize view.
     */
    private JSONObject availableCompletedTournaments = null;
    public  String      playerName = "doodler";
    /**
     * Key used for lookups in both tournament caches by the info view, the prize view and attempt
     * subtraction.
     */
    public  String      currentTournamentId = "";
    public  String      currentMatchId = "";
    private Context mContext = null;
	ScheduledExecutorService scheduler = null;
	public static Typeface typeFace;
	private FrameLayout viewContainer = null;
	/**
	 * Starts as the display's pixel size and is replaced by the content frame's measured size
	 * after the first layout pass.
	 */
	static Rect screenBounds;
	/**
	 * Multiplier applied by the resize helpers; stays 1.0 until the first layout pass computes it.
	 */
	static float viewScale = 1.0f;
	/**
	 * Static, so it is shared by every instance and survives a new manager being built; keyed by
	 * plist key.
	 */
	private static HashMap<String,TextItem> textStrings;
	/**
	 * One localized string: text with literal backslash-n sequences turned into line breaks, plus
	 * the scale and space attributes read from the plist, each 1.0 when absent.
	 */
	class TextItem {
		public String text;
		public float  scale;
		public float  space;
	}
	
    /**
     * Order matters: the typeface and strings come from assets first, then the content frame is
     * found and a one-shot layout listener is registered to measure it.
     */
    public TournamentsManager(Activity ctx) {
    	mContext = ctx;
    	typeFace = Typeface.createFromAsset(mContext.getAssets(), "doodlejumpbold_v2.ttf");
        parseTournamentsTexts();
    	instance = this;
    	viewContainer = (FrameLayout)ctx.findViewById(android.R.id.content);
    	viewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
                // Below API 16 only the older removeGlobalOnLayoutListener name exists; removing
                // the listener limits the measurement to the first layout pass.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    viewContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    viewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                int width = viewContainer.getMeasuredWidth();
                int height = viewContainer.getMeasuredHeight();

                screenBounds = new Rect(0, 0, width, height);

                DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
                // scale relative to a 320dp wide layout, capped at 2x
                viewScale = (float)screenBounds.width() / (dm.density * 320.0f);
                // For example a 1600 px frame at density 2.0 gives 2.5, clamped to 2.0; 1080 px at
                // density 3.0 gives 1.125 and is kept.
                if (viewScale > 2.0f)
                    viewScale = 2.0f;
			}
		});
        // Fallback bounds from display metrics, used by resizeAutoContainer until the listener
        // replaces them with the measured frame size.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        screenBounds = new Rect(0,0,dm.widthPixels, dm.heightPixels);
    }

    /**
     * Returns an empty path when external storage is not mounted; the backup handlers check the
     * mounted state themselves before calling this.
     */
    public static String getPublicExternalStorageBaseDir(String dir) {
        String path = "";
        if (TournamentsManager.isExternalStorageMounted())
            path = Environment.getExternalStoragePublicDirectory(dir).getAbsolutePath();
        return path;
    }

    public static boolean isExternalStorageMounted() {
        boolean ret = false;
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
            ret = true;
        return ret;
    }

    /**
     * Chooses the localized asset folder only for ru, fr or de and otherwise reads the root file,
     * then pairs each key element's text with the following string element's text.
     */
    private void parseTournamentsTexts()
    {

        String locale = "";
        String code = Util.getSystemLanguageCode();
        if (
                code.compareToIgnoreCase("ru") == 0
                || code.compareToIgnoreCase("fr") == 0
                || code.compareToIgnoreCase("de") == 0
                )
            locale = "localized/" + code + "/";
        String filePath = locale + "tournaments_strings.plist";

        String result = null;
        AssetManager assets = mContext.getAssets();

        try (InputStream input = assets.open(filePath))
        {
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            // The bytes are decoded with the platform default charset.
            result = new String (buffer);
        }
        catch (IOException e1) {
            e1.printStackTrace();
        }

        if (result != null && !result.isEmpty())
        {
            String currentStringValue = "";
            String currentStringKey = "";
            float currentSpace = 1.0f;
            float currentScale = 1.0f;

            // Cleared rather than replaced, because the map is static and may already hold entries
            // from an earlier instance.
            if (textStrings != null)
                textStrings.clear();
            else
                textStrings = new HashMap<String, TextItem>();

            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput( new StringReader ( result ) );
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    // A space or scale attribute on any start tag is remembered until the next
                    // string end tag consumes it and resets both to 1.0.
                    if(eventType == XmlPullParser.START_TAG) {
                        String attribute = xpp.getAttributeValue(null, "space");
                        if (attribute != null)
                            currentSpace = Float.valueOf(attribute);
                        attribute = xpp.getAttributeValue(null,"scale");
                        if (attribute != null)
                            currentScale = Float.valueOf(attribute);
                    }
                    else if(eventType == XmlPullParser.TEXT) {
                        currentStringValue = xpp.getText();
                    }
                    else if(eventType == XmlPullParser.END_TAG) {
                        String tag = xpp.getName();
                        // For example <key>title</key><string scale="0.8">Hello\nWorld</string>
                        // stores "title" with text Hello, a line separator, World, scale 0.8 and
                        // space 1.0.
                        if (tag.compareToIgnoreCase("key") == 0) {
                            currentStringKey = currentStringValue;
                        }
                        else if (tag.compareToIgnoreCase("string") == 0) {
                            TextItem textItem = new TextItem();
                            // Replaces the two-character sequence backslash followed by n, not an
                            // actual newline character.
                            textItem.text = (currentStringValue.replace("\\n",System.getProperty("line.separator")));
                            textItem.space = currentSpace;
                            textItem.scale = currentScale;
                            textStrings.put(currentStringKey,textItem);
                            currentStringValue = currentStringKey = "";
                            currentSpace = currentScale = 1.0f;
                        }
                        // Cleared at every end tag, so only text directly inside the element that
                        // just closed becomes a key or value.
                        currentStringValue = "";
                    }
                    eventType = xpp.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception exc) {
                Log.d("Exception attribute", exc + "+" + currentStringKey);
            }
        }

    }

	/**
	 * Scales the view, then sets its width to the full screen width minus its already-scaled side
	 * margins; for example a 720 px screen with 10 px margins on each side gives 700. The view
	 * must have margin layout params.
	 */
	public static void resizeAutoContainer(View v) {
		if (v == null)
			return;
		resizeView(v);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        params.width = screenBounds.width() - (params.rightMargin + params.leftMargin);
        v.setLayoutParams(params);
	}


    /**
     * After scaling, converts the display height to dp and multiplies by viewScale; if the result
     * is under boundary, the top margin is forced to 5 px. For example 1280 px at density 2.0 with
     * viewScale 1.125 gives 720, so a boundary of 440 leaves the margin alone.
     */
    public static void resizeTopView(View v,float boundary) {
        float k = viewScale;

        if (v == null)
            return;
        resizeView(v);
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        float a = (float)(dm.heightPixels) / dm.density * k;
        if (a < boundary) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.topMargin = 5;
            v.setLayoutParams(params);
        }
    }

    /**
     * Same test as resizeTopView with a fixed threshold of 440, applied to the bottom margin.
     */
    public static void resizeBottomView(View v) {
        float k = viewScale;

        if (v == null)
            return;
        resizeView(v);
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        float a = (float)(dm.heightPixels) / dm.density * k;
        if (a < 440) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.bottomMargin = 5;
            v.setLayoutParams(params);
        }
    }


    /**
     * Multiplies the view's size and margins in place, so calling it twice on one view scales it
     * twice; each of the other resize helpers calls it exactly once.
     */
    public static void resizeView(View v) {
        float k = viewScale;

        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();

        if (v == null)
            return;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        // Each compound assignment truncates back to int, so a width of 100 with viewScale 1.125
        // becomes 112.
        params.width *= k;
        params.height *= k;
        params.rightMargin *= k;
        params.leftMargin *= k;
        params.topMargin *= k;
        params.bottomMargin *= k;
        v.setLayoutParams(params);
        if (v instanceof TextView) {
            // getTextSize is in pixels and setTextSize(float) takes sp, so dividing by
            // scaledDensity first makes the net change a factor of k; for example 32 px at
            // scaledDensity 2.0 is 16 sp, set to 18 sp when k is 1.125.
            float size = ((TextView) v).getTextSize() / dm.scaledDensity;
            ((TextView) v).setTextSize(size * k);
        }
    }

    /**
     * json is null when data fails to parse and is passed on regardless; an error view already on
     * screen is kept and does not receive the new json.
     */
    private void showErrorView(String data) {
        JSONObject json = null;
        try
        {
            json = new JSONObject(data);
        }
        catch(JSONException e)
        {
            Log.d("Doodle Jump", "error parsing json");
        }

        if ( (currentView != null) && !(currentView instanceof TournamentsErrorView) ) {
            viewContainer.removeView(currentView);
            currentView = null;
        }

        if (currentView == null) {
            currentView = new TournamentsErrorView(mContext,json);
            viewContainer.addView(currentView);
        }
	}

	/**
	 * A loading view already on screen is reused, but its description is updated on every call.
	 */
	private void showLoadingView(int type) {

        if ( (currentView != null) && !(currentView instanceof TournamentsLoadingView) ) {
            viewContainer.removeView(currentView);
            currentView = null;
        }

        if (currentView == null) {
            currentView = new TournamentsLoadingView(mContext);
            viewContainer.addView(currentView);
        }
        ((TournamentsLoadingView)currentView).assignDescription(type);
	}

	/**
	 * Builds a register view only when nothing is on screen after the type check; the message data
	 * is not used.
	 */
	private void showRegisterView() {

        if ( (currentView != null) && !(currentView instanceof TournamentsRegisterView) ) {
            viewContainer.removeView(currentView);
            currentView = null;
        }

        if (currentView == null) {
            currentView = new TournamentsRegisterView(mContext);
            viewContainer.addView(currentView);
        }
	}

    /**
     * Same reuse rule as the register view, for the reset view.
     */
    private void showResetView() {

        if ( (currentView != null) && !(currentView instanceof TournamentsResetView) ) {
            viewContainer.removeView(currentView);
            currentView = null;
        }

        if (currentView == null) {
            currentView = new TournamentsResetView(mContext);
            viewContainer.addView(currentView);
        }
    }

    /**
     * Unlike the other show methods, this always removes the current view and rebuilds from the
     * cached tournament matching currentTournamentId, ignoring data; if no cache or no entry
     * exists, nothing is shown afterwards.
     */
    private void showTournamentInfoView(String data) {

        if (currentView != null) {
            viewContainer.removeView(currentView);
            currentView = null;
        }

        if (currentView == null)
            if (availableTournaments != null) {
                JSONObject ti = getTournamentInfo(currentTournamentId);
                if (ti != null) {
                    currentView = new TournamentInfoView(mContext,ti);
                    viewContainer.addView(currentView);
                }
            }
    }

    /**
     * The prize view is built from the completed-tournament cache; an existing prize view keeps
     * its tournament entry and only receives the new type and json.
     */
    private void showTournamentPrizeView(int type, String data) {
        JSONObject json = null;
        try
        {
            json = new JSONObject(data);
        }
        catch(JSONException e)
        {
            Log.d("Doodle Jump", "error parsing json");
        }
        if ( (currentView != null) && !(currentView instanceof TournamentPrizeView) ) {
            viewContainer.removeView(currentView);
            currentView = null;
        }

        if (currentView == null)
            if (availableCompletedTournaments != null) {
                JSONObject ti = getCompletedTournamentInfo(currentTournamentId);
                if (ti != null) {
                    currentView = new TournamentPrizeView(mContext,ti);
                    viewContainer.addView(currentView);
                }
            }
        // Reaching here with a non-null view means it is a prize view, because any other kind was
        // removed above.
        if (currentView != null)
            ((TournamentPrizeView)currentView).showViewByType(type,json);
    }

    /**
     * The subtype is given to the constructor only when a ranks view is created; a reused view
     * only gets it through showViewByType.
     */
    private void showTournamentRanksView(int type, String data) {
        JSONObject json = null;
        try
        {
            json = new JSONObject(data);
        }
        catch(JSONException e)
        {
            Log.d("Doodle Jump", "error parsing json");
        }
        if ( (currentView != null) && !(currentView instanceof TournamentRanksView) ) {
            viewContainer.removeView(currentView);
            currentView = null;
        }

        if (currentView == null) {
            currentView = new TournamentRanksView(mContext,type);
            viewContainer.addView(currentView);
        }
        ((TournamentRanksView)currentView).showViewByType(type,json);
    }

	/**
	 * Parsed json is handed to TournamentsListView's static parsing before any view decision, so
	 * that data is updated even when the list is not shown.
	 */
	private void showTournamentsListView(int type, String data) {

        JSONObject json = null;
		try
		{
			json = new JSONObject(data);
		}
		catch(JSONException e)
		{
			Log.d("Doodle Jump", "error parsing message json");
		}

        if (json != null) {
            TournamentsListView.processMaxPlatesNumber();
            TournamentsListView.parseTournamentsJSON(json);
        }

        // While another view is on screen, the two add subtypes only store the json in the
        // matching cache and return, leaving that view in place; every other subtype replaces it
        // with the list.
        if ( (currentView != null) && !(currentView instanceof TournamentsListView) ) {

            if (type == TournamentsMessages.TOURNAMENTS_SUBTYPE_ACTIVEADD_LISTVIEW) {
                if (json != null)
                    setAvailableTournaments(json);
                return;
            }
            else
            if (type == TournamentsMessages.TOURNAMENTS_SUBTYPE_COMPLETEDADD_LISTVIEW) {
                if (json != null)
                    setAvailableCompletedTournaments(json);
                return;
            }
            else {
                viewContainer.removeView(currentView);
                currentView = null;
            }
        }

        if (currentView == null) {
            currentView = new TournamentsListView(mContext);
            viewContainer.addView(currentView);
        }
        ((TournamentsListView)currentView).showViewByType(type,json);
	}

	/**
	 * descr carries the message subtype; unknown types are ignored.
	 */
	private void showViewByType(int type, int descr, String data) {

	    switch (type){
	    	case TournamentsMessages.TOURNAMENTS_TYPE_ERROR_VIEW:
                showErrorView(data);
	    		break;
	    	case TournamentsMessages.TOURNAMENTS_TYPE_REGISTER_VIEW:
                showRegisterView();
	    		break;
	    	case TournamentsMessages.TOURNAMENTS_TYPE_LOADING_VIEW:
                showLoadingView(descr);
	    		break;
	    	case TournamentsMessages.TOURNAMENTS_TYPE_LIST_VIEW:
                showTournamentsListView(descr, data);
	    		break;
	    	case TournamentsMessages.TOURNAMENTS_TYPE_INFO_VIEW:
                showTournamentInfoView(data);
	    		break;
	    	case TournamentsMessages.TOURNAMENTS_TYPE_RANKS_VIEW:
                showTournamentRanksView(descr, data);
	    		break;
	    	case TournamentsMessages.TOURNAMENTS_TYPE_PRIZE_VIEW:
                showTournamentPrizeView(descr, data);
	    		break;
	    	case TournamentsMessages.TOURNAMENTS_TYPE_RESET_VIEW:
                showResetView();
	    		break;
            default:
                break;
	    }

	}

    public JSONObject getAvailableCompletedTournaments() {
        return availableCompletedTournaments;
    }

	public JSONObject getAvailableTournaments() {
        return availableTournaments;
    }

    /**
     * Returns null when the cache is unset, the id is null, the key is absent or holds JSON null,
     * or the value is not an object.
     */
    public JSONObject getCompletedTournamentInfo(String completedTournamentId) {
        if (availableCompletedTournaments == null || completedTournamentId == null)
            return null;
        try {
            if (!availableCompletedTournaments.isNull(completedTournamentId)) {
                return availableCompletedTournaments.getJSONObject(completedTournamentId);
            }
            else
                return null;
        }
        catch (JSONException e)
        {
            Log.d("Doodle Jump", "error parsing json");
            return null;
        }
    }

    /**
     * Returns "..." when the strings were never loaded or the key is missing.
     */
    public String getString(String key) {
		if (textStrings != null && textStrings.containsKey(key))
			return textStrings.get(key).text;
		return "...";
	}

    /**
     * Falls back to a new placeholder item on each miss, so callers may change the result without
     * affecting the map.
     */
    public TextItem getStringObject(String key) {
        if (textStrings != null && textStrings.containsKey(key))
            return textStrings.get(key);
        else {
            TextItem item = new TextItem();
            item.text = "...";
            item.scale = 1.0f;
            item.space = 1.0f;
            return item;
        }

    }

    public JSONObject getTournamentInfo(String tournamentId) {
        if (availableTournaments == null || tournamentId == null)
            return null;
    	try {
    		if (!availableTournaments.isNull(tournamentId)) {
    			return availableTournaments.getJSONObject(tournamentId);
    		}
    		else
    			return null;
    	}
    	catch (JSONException e)
    	{
    		Log.d("Doodle Jump", "error parsing json");
    		return null;
    	}
    }
    
	@Override
	public int handleMessage(int msg, Object data, int arg) {
        switch (msg) {

            // Back press is forwarded only while the current view is attached to a parent; a
            // detached view ignores it.
            case -7:
                // forward the back press to the view currently shown
                if (currentView != null && currentView.getParent() != null) {
                    if (currentView instanceof TournamentRanksView)
                        ((TournamentRanksView)currentView).onBackPressed();
                    else if (currentView instanceof TournamentsListView)
                        ((TournamentsListView)currentView).onBackPressed();
                    else if (currentView instanceof TournamentInfoView)
                        ((TournamentInfoView)currentView).onBackPressed();
                    else if (currentView instanceof TournamentPrizeView)
                        ((TournamentPrizeView)currentView).onBackPressed();
                    else if (currentView instanceof TournamentsRegisterView)
                        ((TournamentsRegisterView)currentView).onBackPressed();
                    else if (currentView instanceof TournamentsResetView)
                        ((TournamentsResetView)currentView).onBackPressed();
                    else if (currentView instanceof TournamentsErrorView)
                        ((TournamentsErrorView)currentView).onBackPressed();
                    else if (currentView instanceof TournamentsLoadingView)
                        ((TournamentsLoadingView)currentView).onBackPressed();
                }
                break;
            case TournamentsMessages.Msg_Tournaments_ViewMessage:
                // The cast requires data to be a view message payload; a null payload is skipped.
                TournamentsMessages.MsgTournamentsViewMessageData msgData = (TournamentsMessages.MsgTournamentsViewMessageData)data;
                if (msgData != null) {
                    showViewByType(msgData.type, msgData.subtype, msgData.data);
                }
                break;
            case TournamentsMessages.Msg_Tournaments_SetPlayerName:
                TournamentsMessages.MsgTournamentsViewMessageData nameMsgData = (TournamentsMessages.MsgTournamentsViewMessageData)data;
                if (nameMsgData != null) {
                    // Requires a non-null data string; playerName stays unchanged when parsing
                    // fails or the playerName key is absent or null.
                    if (nameMsgData.data.length() > 0) {
                        JSONObject json = null;
                        try
                        {
                            json = new JSONObject(nameMsgData.data);
                            if (json != null)
                            if (!json.isNull("playerName")) {
                                playerName = json.getString("playerName");
                            }
                        }
                        catch(JSONException e)
                        {
                            Log.d("Doodle Jump", "error parsing json");
                        }
                    }
                }
                break;
            case TournamentsMessages.Msg_Tournaments_TournamentsViewClosed:
                // Only an attached view is removed and forgotten; a detached one is kept, so
                // onStart can attach it again.
                if (currentView != null && currentView.getParent() != null) {
                    viewContainer.removeView(currentView);
                    currentView = null;
                }
                break;
            case TournamentsMessages.Msg_Tournaments_StartMatch:
            case TournamentsMessages.Msg_Tournaments_ExitMenu:
            case TournamentsMessages.Msg_Tournaments_ReStartMatch:
            case TournamentsMessages.Msg_Tournaments_RemoveView:
                if (currentView != null && currentView.getParent() != null) {
                    viewContainer.removeView(currentView);
                }
                // Unlike the closed message, these four always drop the reference, even if the
                // view was detached, so onStart shows nothing afterwards.
                currentView = null;
                break;
            case TournamentsMessages.Msg_Tournaments_MakeBackup:
                // Writes message_text to dj_meta.dat in the public DCIM directory, replacing any
                // earlier file; it silently does nothing when storage is not mounted or write
                // permission is missing, and errors are only logged.
                Messages.MsgStringMessageData sdata = (Messages.MsgStringMessageData)data;
                if (sdata != null) {
                    // write file
                    if (sdata.message_text.length() > 0) {
                        try {
                            if (isExternalStorageMounted() &&
                                    ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                String filename = "dj_meta.dat";
                                String path = getPublicExternalStorageBaseDir(Environment.DIRECTORY_DCIM);
                                File file = new File(path, filename);
                                FileWriter writer = new FileWriter(file);
                                writer.write(sdata.message_text);
                                writer.flush();
                                writer.close();
                            }
                        }
                        catch (Exception e) {
                            Log.e("Doodle Jump",e.getMessage(),e);
                        }
                    }
                }
                break;
            case TournamentsMessages.Msg_Tournaments_GetBackup:
                // status stays 0 with null text unless the file exists and is read fully, which
                // sets status to 1.
                Messages.MsgLoadTextFileData fdata = (Messages.MsgLoadTextFileData)data;
                if (fdata != null) {
                    // read file
                        fdata.status = 0;
                        fdata.text = null;
                        fdata.text_size = 0;
                        try {
                            if (isExternalStorageMounted() &&
                                    ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                String filename = "dj_meta.dat";
                                String path = getPublicExternalStorageBaseDir(Environment.DIRECTORY_DCIM);
                                File file = new File(path, filename);
                                if (file.exists()) {
                                    FileInputStream is = new FileInputStream(file);
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                                    StringBuilder sb = new StringBuilder();
                                    String str = null;
                                    // Lines are rejoined with "\n" and a trailing one is always
                                    // added, so "a\r\nb" is returned as "a\nb\n"; text_size counts
                                    // chars, not bytes.
                                    while ((str = reader.readLine()) != null) {
                                        sb.append(str);
                                        sb.append("\n");
                                    }
                                    fdata.text = sb.toString();
                                    fdata.text_size = fdata.text.length();
                                    reader.close();
                                    is.close();
                                    fdata.status = 1;
                                }
                            }
                            }
                        catch (Exception e) {
                            Log.e("Doodle Jump",e.getMessage(),e);
                        }
                }
                break;

        }
		return 0;
	}

    /**
     * Puts back a view that was detached while the activity was stopped, looking up the content
     * frame again because the old reference may no longer be on screen.
     */
    public void onStart() {
    	if (currentView != null && currentView.getParent() == null) {
            viewContainer = (FrameLayout)((Activity)mContext).findViewById(android.R.id.content);
            if (viewContainer != null)
    		    viewContainer.addView(currentView);
    	}
	}
	
 	public void onStop() {
 	}     
    
	/**
	 * Replaces the cache reference; getCompletedTournamentInfo and the prize view read whatever
	 * was stored last.
	 */
	public void setAvailableCompletedTournaments(JSONObject availableCompletedTournaments) {
		this.availableCompletedTournaments = availableCompletedTournaments;
	}
	
    /**
     * Replaces the tournament cache that the info view and attempt subtraction read.
     */
    public void setAvailableTournaments(JSONObject availableTournaments) {
    	this.availableTournaments = availableTournaments;
    }

    /**
     * Edits the cached entry for currentTournamentId in place; for example attemptsRemaining 3
     * with attemptsUsed 1 stores 2. A missing or non-numeric attemptsRemaining is logged and
     * nothing changes.
     */
    public void substractAttemptsFromCurrentTournamentData(int attemptsUsed)  {
        JSONObject tourn_data = getTournamentInfo(currentTournamentId);
        if (tourn_data != null) {
            try {
                int attempts = tourn_data.getInt("attemptsRemaining");
                attempts -= attemptsUsed;
                tourn_data.put("attemptsRemaining",attempts);
                // Stores the same object again under its id, so the cache keeps the updated entry.
                availableTournaments.put(currentTournamentId, tourn_data);
            }
            catch (JSONException e) {
                Log.d("Doodle Jump","error parsing json");
            }
        }
    }

}
