/*
 * Shows the tournaments list screen, with active and completed tabs that each fill a column of
 * plate views from JSON held by TournamentsManager. The static parseTournamentsJSON sorts raw
 * tournaments into active and completed sets and stores both on the manager, capped by the shared
 * maxPlates that processMaxPlatesNumber derives from the screen height. The fill methods later
 * turn those sets into plates once per instance and cache them. The tab buttons do not switch
 * content themselves; they post a view message with the matching subtype, and content changes only
 * through showViewByType.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormetix.doodlejumpmod.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TournamentsListView extends ConstraintLayout {
    /**
     * Shared by every instance and by the static parser. It caps how many plates a tab holds and
     * is recomputed on each construction.
     */
    private static int maxPlates = 5;

    private Context mContext = null;
    /**
     * Set after the first attach so the resizing in onAttachedToWindow runs once per instance.
     */
    private boolean sizeAligned = false;
    private android.widget.Button activeBtn = null;
    private android.widget.Button completedBtn = null;
    /**
     * Starts at 0. A request for the subtype already shown is ignored by showViewByType.
     */
    private int currentSubViewType = 0;
    /**
     * Plate caches: once a list is non-empty it is reused and never rebuilt from the manager's
     * JSON.
     */
    private ArrayList<TournamentsPlateView> activeTournaments = new ArrayList<TournamentsPlateView>();
    private ArrayList<TournamentsPlateView> completedTournaments = new ArrayList<TournamentsPlateView>();
    private LinearLayout tournamentsContainer = null;

    public TournamentsListView(Context context) {
        super(context, null);

        mContext = context;

        // Runs before any plate is built so the cap reflects this screen's size.
        processMaxPlatesNumber();

        loadParentContainer(R.layout.tournaments_list_view);

        setTextAndFontsForViews(TournamentsManager.instance.getString("TOURNAMENTS"),
                                TournamentsManager.instance.getString("TOURNAMENTS_SUBSTR"));

        tournamentsContainer = (LinearLayout)findViewById(R.id.tournamentsLayout);

        ImageButton backBtn = (ImageButton) findViewById(R.id.backBtn);
        if (backBtn != null) {
            backBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_TournamentsViewClosed, null,0, 0);
                }
            });
        }

        activeBtn = (android.widget.Button) findViewById(R.id.activeBtn);
        if (activeBtn != null) {
            activeBtn.setTypeface(TournamentsManager.typeFace);
            activeBtn.setText(TournamentsManager.instance.getString("ACTIVE"));

            activeBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    TournamentsMessages.MsgTournamentsViewMessageData messageObject = new TournamentsMessages.MsgTournamentsViewMessageData();
                    messageObject.type = TournamentsMessages.TOURNAMENTS_TYPE_LIST_VIEW;
                    messageObject.subtype = TournamentsMessages.TOURNAMENTS_SUBTYPE_ACTIVE_LISTVIEW;
                    messageObject.data = "";
                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ViewMessage, messageObject,0, 0);
                }
            });
        }

        completedBtn = (android.widget.Button) findViewById(R.id.completedBtn);
        if (completedBtn != null) {
            completedBtn.setTypeface(TournamentsManager.typeFace);
            completedBtn.setText(TournamentsManager.instance.getString("COMPLETED"));
            // The completed tab starts disabled and is enabled only once completed plates exist
            // (see the show methods).
            completedBtn.setEnabled(false);

            completedBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    TournamentsMessages.MsgTournamentsViewMessageData messageObject = new TournamentsMessages.MsgTournamentsViewMessageData();
                    messageObject.type = TournamentsMessages.TOURNAMENTS_TYPE_LIST_VIEW;
                    messageObject.subtype = TournamentsMessages.TOURNAMENTS_SUBTYPE_COMPLETED_LISTVIEW;
                    messageObject.data = "";
                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ViewMessage, messageObject,0, 0);
                }
            });
        }
    }

    /**
     * Returns true when at least one active plate exists. A non-empty cache returns at once, so
     * later data changes are not picked up by this instance. Building stops at maxPlates plates. A
     * null source or a JSON error clears the cache and returns false, and an empty source ends the
     * same way.
     */
    private boolean fillActiveTournamentsPlates() {
        if (activeTournaments.size() > 0) return true;

        JSONObject availableTournaments = TournamentsManager.instance.getAvailableTournaments();
        if (availableTournaments == null) {
            activeTournaments.clear();
            return false;
        }

        try {
            Iterator iterator = availableTournaments.keys();
            while (iterator.hasNext()) {
	            String key = (String)iterator.next();

                JSONObject tournament = availableTournaments.getJSONObject(key);

                TournamentsPlateView casePlate = new TournamentsPlateView(mContext, null);
                // The click stores the plate's ids on the shared manager before posting the
                // info-view message, so they are already set when that message is handled.
                casePlate.initWithInformation(tournament, new TournamentsPlateView.onClickInterface() {
                    @Override
                    public void onButtonClicked(String currentTournamentId, String currentMatchId) {
                        TournamentsManager.instance.currentTournamentId = currentTournamentId;
                        TournamentsManager.instance.currentMatchId = currentMatchId;

                        TournamentsMessages.MsgTournamentsViewMessageData messageObject = new TournamentsMessages.MsgTournamentsViewMessageData();
                        messageObject.type = TournamentsMessages.TOURNAMENTS_TYPE_INFO_VIEW;
                        messageObject.subtype = -1;
                        messageObject.data = "";
                        NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ViewMessage, messageObject,0, 0);
                    }
                });
                activeTournaments.add(casePlate);

                if (activeTournaments.size() >= TournamentsListView.maxPlates) {
                    break;
                }
		    }

            if (activeTournaments.size() > 0) {
                return true;
            }
        }
        catch (org.json.JSONException e) {
            Log.d("Doodle Jump", "error parsing json");
        }

        activeTournaments.clear();
        return false;
    }

    /**
     * Same caching and failure rules as the active variant, but with no cap here;
     * parseTournamentsJSON already limits the completed set to maxPlates entries.
     */
    private boolean fillCompletedTournamentsPlates() {
        if (completedTournaments.size() > 0) return true;

        JSONObject availableCompletedTournaments = TournamentsManager.instance.getAvailableCompletedTournaments();
        if (availableCompletedTournaments == null) {
            completedTournaments.clear();
            return false;
        }

        try {
            Iterator iterator = availableCompletedTournaments.keys();
            while (iterator.hasNext()) {
	            String key = (String)iterator.next();

                JSONObject tournament = availableCompletedTournaments.getJSONObject(key);

                TournamentsPlateView casePlate = new TournamentsPlateView(mContext, null);
                // Completed plates request awards info instead of the info view. The payload
                // string is {"matchId":"m1"} for a match id of m1, or {} when the id is empty.
                casePlate.initWithInformation(tournament, new TournamentsPlateView.onClickInterface() {
                    @Override
                    public void onButtonClicked(String currentTournamentId, String currentMatchId) {
                        TournamentsManager.instance.currentTournamentId = currentTournamentId;
                        TournamentsManager.instance.currentMatchId = currentMatchId;

					    try {
				            JSONObject json = new JSONObject();

				            String matchId = TournamentsManager.instance.currentMatchId;
				            if (matchId.length() > 0) {
				                json.put("matchId", matchId);
                            }

                            Messages.MsgStringMessageData messageObject = new Messages.MsgStringMessageData();
                            messageObject.message_text = json.toString();
                            NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_LoadAwardsInfo, messageObject,0, 0);

						} catch (JSONException e) {
							Log.d("Doodle Jump", "error creating json");
						}
                    }
                });
                completedTournaments.add(casePlate);
		    }

            if (completedTournaments.size() > 0) {
                return true;
            }
        }
        catch (org.json.JSONException e) {
            Log.d("Doodle Jump", "error parsing json");
        }

        completedTournaments.clear();
        return false;
    }

    private void loadParentContainer(int parentContainerId) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        inflater.inflate(parentContainerId, this);
    }

    /**
     * Puts every tournament into either the active set or the completed candidates, stores the
     * active set on the manager, then builds a capped completed set in two passes. A missing
     * attemptsRemaining, dateEnd or canEnter throws JSONException, which aborts the rest. An error
     * in the first loop stores neither set; one in the later passes stores only the active set.
     * Input objects are changed in place when imageUrl gets its default.
     */
    public static void parseTournamentsJSON(JSONObject tournamentsJSON) {
        // Wall-clock milliseconds compared directly with dateEnd, so dateEnd is read as epoch
        // milliseconds.
        long time = System.currentTimeMillis();

        try {
            JSONObject activeJSON = new JSONObject();
            JSONObject completedCandidates = new JSONObject();

            // go through all
            Iterator iterator = tournamentsJSON.keys();
            while (iterator.hasNext()) {
                String key = (String)iterator.next();

                JSONObject tournament = tournamentsJSON.getJSONObject(key);

                long attemptsRemaining = tournament.getLong("attemptsRemaining");
                long dateEnd = tournament.getLong("dateEnd");
                boolean canEnter = tournament.getBoolean("canEnter");

                // fallback icon for tournaments without an image
                if (tournament.isNull("imageUrl")) {
                    tournament.put("imageUrl", "https://s3.amazonaws.com/limaskytournaments/classic-theme-icon.png");
                }

                // check the tournament status
                if (canEnter) {
                    activeJSON.put(key, tournament);
                }
                else {
                    if (attemptsRemaining < 1) {
                        if (dateEnd > time) { // wait
                            if (tournament.isNull("prizeBundleClaimStatus")) {
                                activeJSON.put(key, tournament);
                            }
                            else {
                                completedCandidates.put(key, tournament);
                            }
                        }
                        else { // completed
                            completedCandidates.put(key, tournament);
                        }
                    }
                    else {
                        completedCandidates.put(key, tournament);
                    }
                }
            }

            TournamentsManager.instance.setAvailableTournaments(activeJSON);

            JSONObject completedJSON = new JSONObject();

            // unfulfilled prize claims first, then tournaments without a claim status
            Iterator claimIterator = completedCandidates.keys();
            while (claimIterator.hasNext()) {
                String key = (String)claimIterator.next();

                // Reads from tournamentsJSON by key; completedCandidates holds the same objects
                // under the same keys.
                JSONObject tournament = tournamentsJSON.getJSONObject(key);

                if (!tournament.isNull("prizeBundleClaimStatus")) {
                    String status = tournament.getString("prizeBundleClaimStatus");
                    // Claims equal to FULFILLED in any letter case are dropped entirely. Each pass
                    // adds only while fewer than maxPlates are stored. With maxPlates 5 and 7
                    // unfulfilled claims, only the first 5 in key order are kept, and no unclaimed
                    // tournaments follow.
                    if (completedJSON.length() < maxPlates) {
                        if (status.compareToIgnoreCase("FULFILLED") != 0) {
                            completedJSON.put(key, tournament);
                        }
                    }
                }
            }

            Iterator noClaimIterator = completedCandidates.keys();
            while (noClaimIterator.hasNext()) {
                String key = (String)noClaimIterator.next();

                JSONObject tournament = tournamentsJSON.getJSONObject(key);

                if (tournament.isNull("prizeBundleClaimStatus")) {
                    if (completedJSON.length() < maxPlates) {
                        completedJSON.put(key, tournament);
                    }
                }
            }

            TournamentsManager.instance.setAvailableCompletedTournaments(completedJSON);
        }
        catch (org.json.JSONException e) {
            Log.d("Doodle Jump", "error parsing message json");
        }
    }

    /**
     * Fits as many 72dp plates as the screen height leaves below a 160dp header, both scaled by
     * viewScale. Example: height 1920px, density 3, viewScale 1 gives free = 1920 - 480 = 1440 and
     * plate = 216, so floor(6.67) = 6 plates. The int cast truncates the free space before the
     * division.
     */
    public static void processMaxPlatesNumber() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

        int defaultPlateHeight = 72;
        int headerHeight = 160;
        int freeSpaceHeight = (int)(TournamentsManager.screenBounds.height() - metrics.density * headerHeight * TournamentsManager.viewScale);
        int maxPlatesTotal = (int)Math.floor((float)freeSpaceHeight / (float)(metrics.density * defaultPlateHeight * TournamentsManager.viewScale));

        TournamentsListView.maxPlates = maxPlatesTotal;
    }

    private void setTextAndFontsForViews(String titleLabelText, String infoLabelText) {
        android.widget.TextView titleLabel = (android.widget.TextView)findViewById(R.id.titleLabel);
        if (titleLabel != null) {
            titleLabel.setTypeface(TournamentsManager.typeFace);
            titleLabel.setText(titleLabelText);
        }

        android.widget.TextView infoLabel = (android.widget.TextView)findViewById(R.id.subTitleLabel);
        if (infoLabel != null) {
            infoLabel.setTypeface(TournamentsManager.typeFace);
            infoLabel.setText(infoLabelText);
        }
    }

    /**
     * With needToUpdateViews true (a tab switch), it marks the active tab as selected and fills
     * the empty container. With false (data added), it only enables tabs that now have plates.
     * With no active plates, a tab switch adds a centred no-tournaments label, which leaves the
     * container non-empty so the plate loop below adds nothing.
     */
    private void showActiveTournamentsView(JSONObject json, boolean needToUpdateViews) {
        if (fillActiveTournamentsPlates()) {
            if (activeBtn != null) {
                if (needToUpdateViews) {
                    activeBtn.setTextColor(getResources().getColorStateList(R.color.ac_active_button_color));
                }
                activeBtn.setEnabled(true);
            }
        }
        else {
            if (needToUpdateViews) {
                if (activeBtn != null) {
                    activeBtn.setTextColor(getResources().getColorStateList(R.color.ac_active_button_color));
                    activeBtn.setEnabled(true);
                }

                TextView infoLabel = new TextView(mContext);
                infoLabel.setTypeface(TournamentsManager.typeFace);
                infoLabel.setTextSize(24 * TournamentsManager.viewScale);
                infoLabel.setText(TournamentsManager.instance.getString("NO_TOURNAMENTS"));
                infoLabel.setTextColor(Color.parseColor("#3887ab"));
                infoLabel.setGravity(Gravity.CENTER);
                tournamentsContainer.addView(infoLabel);
            }
        }

        // Building completed plates here lets the completed tab become enabled while the active
        // tab is shown.
        if (fillCompletedTournamentsPlates()) {
            if (completedBtn != null) {
                if (needToUpdateViews) {
                    completedBtn.setTextColor(getResources().getColorStateList(R.color.ac_passive_button_color));
                }
                completedBtn.setEnabled(true);
            }
        }

        // Only fills an empty container, so a repeated call does not duplicate plates; tab
        // switches clear the container first in showViewByType.
        if (needToUpdateViews && tournamentsContainer.getChildCount() == 0) {
            // add cases first
            for (TournamentsPlateView casePlate : activeTournaments) {
                tournamentsContainer.addView(casePlate);
            }
        }
    }

    /**
     * Mirrors the active method with the tab colours swapped. With no active plates, the active
     * tab is still coloured as unselected but its enabled state is left alone. It adds no
     * empty-state label, so an empty completed set leaves the container empty.
     */
    private void showCompletedTournamentsView(JSONObject json, boolean needToUpdateViews) {
        if (fillActiveTournamentsPlates()) {
            if (activeBtn != null) {
                if (needToUpdateViews) {
                    activeBtn.setTextColor(getResources().getColorStateList(R.color.ac_passive_button_color));
                }
                activeBtn.setEnabled(true);
            }
        }
        else {
            if (activeBtn != null) {
                activeBtn.setTextColor(getResources().getColorStateList(R.color.ac_passive_button_color));
            }
        }

        if (fillCompletedTournamentsPlates()) {
            if (completedBtn != null) {
                if (needToUpdateViews) {
                    completedBtn.setTextColor(getResources().getColorStateList(R.color.ac_active_button_color));
                }
                completedBtn.setEnabled(true);
            }
        }

        if (needToUpdateViews && tournamentsContainer.getChildCount() == 0) {
            // add cases first
            for (TournamentsPlateView casePlate : completedTournaments) {
                tournamentsContainer.addView(casePlate);
            }
        }
    }

    /**
     * Resizing waits until attach and is guarded by sizeAligned, so reattaching the same view does
     * not apply it again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!sizeAligned) {
            TournamentsManager.resizeView(findViewById(R.id.tournamentsLayout));
            TournamentsManager.resizeTopView(findViewById(R.id.titleLabel), 500);
            TournamentsManager.resizeTopView(findViewById(R.id.subTitleLabel), 500);
            TournamentsManager.resizeView(findViewById(R.id.backBtn));
            ConstraintLayout mainLayout = (ConstraintLayout)findViewById(R.id.buttonsContainer);
            TournamentsManager.resizeTopView(mainLayout, 500);
            // After the container itself, each tab button inside buttonsContainer is resized
            // separately.
            for (int i = 0; i < mainLayout.getChildCount(); i++) {
                TournamentsManager.resizeView(mainLayout.getChildAt(i));
            }

            sizeAligned = true;
        }
    }

    /**
     * Reuses the back button's click so the back key sends the same closed message; does nothing
     * if the button is not in the layout.
     */
    public void onBackPressed() {
        ImageButton backBtn = (ImageButton)findViewById(R.id.backBtn);
        if (backBtn != null) {
            backBtn.performClick();
        }
    }

    /**
     * The active and completed subtypes rebuild the container only when switching from another
     * subtype. The ADD subtypes never clear or fill the container; they only refresh the tab
     * states after new data.
     */
    public void showViewByType(int type, JSONObject json) {
        if (type == TournamentsMessages.TOURNAMENTS_SUBTYPE_ACTIVE_LISTVIEW) {
            if (currentSubViewType != type) {
                currentSubViewType = type;

                if (tournamentsContainer != null) {
                    tournamentsContainer.removeAllViews();
                }
                showActiveTournamentsView(json, true);
            }
        }
        else if (type == TournamentsMessages.TOURNAMENTS_SUBTYPE_COMPLETED_LISTVIEW) {
            if (currentSubViewType != type) {
                currentSubViewType = type;

                if (tournamentsContainer != null) {
                    tournamentsContainer.removeAllViews();
                }
                showCompletedTournamentsView(json, true);
                // Falls back to active content when the completed tab produced nothing, while
                // currentSubViewType stays completed. Pressing completed again then does nothing,
                // and pressing active rebuilds.
                if (tournamentsContainer.getChildCount() == 0) {
                    showActiveTournamentsView(json, true);
                }
            }
        }
        else if (type == TournamentsMessages.TOURNAMENTS_SUBTYPE_ACTIVEADD_LISTVIEW) {
            showActiveTournamentsView(json, false);
        }
        else if (type == TournamentsMessages.TOURNAMENTS_SUBTYPE_COMPLETEDADD_LISTVIEW) {
            showCompletedTournamentsView(json, false);
        }
    }
}
