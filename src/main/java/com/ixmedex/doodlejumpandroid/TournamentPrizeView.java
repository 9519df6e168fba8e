/*
 * Shows the outcome of a completed tournament. showViewByType picks one of three states. The
 * awarded state matches the player's rank to a prize bundle and offers a claim button for prizes
 * that are not yet fulfilled. The not-awarded state shows every bundle dimmed. The claimed state
 * replaces the claim area with a note and records the tournament as FULFILLED in
 * TournamentsManager's completed-tournament map. All three paths read the tournamentData object
 * given to the constructor, and some of them write to it: the matched bundle gets "prizeNumber"
 * and "awardedPrizes", and the claimed path sets "prizeBundleClaimStatus". The back control
 * cancels the claim requests and returns to the completed list.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormetix.doodlejumpmod.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TournamentPrizeView extends ConstraintLayout
{
    private Context mContext = null;
    private GenericButtonView claimBtn = null;
    private boolean sizeAligned = false;
    /**
     * The tournament object is held by reference, so the bundle and status edits below change the
     * caller's object too.
     */
    private JSONObject tournamentData = null;
    
    public TournamentPrizeView(final Context context, JSONObject data)
    {
        super(context, null);
        mContext = context;
        tournamentData = data;
        
        loadParentContainer(R.layout.tournament_prize_view);
        // The labels stay blank until showViewByType chooses a state.
        setTextAndFontsForViews("", "");
        
        android.widget.ImageButton btn = (android.widget.ImageButton)findViewById(R.id.backBtnIcon);
        if (btn != null)
        {
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // First asks for the outstanding "claimPrizes" and "fulfillPrizes" requests to
                    // be cancelled, then switches to the completed-tournaments list.
                    JSONArray msgArray = new JSONArray();
                    msgArray.put("claimPrizes");
                    msgArray.put("fulfillPrizes");
                    Messages.MsgStringMessageData msgData = new Messages.MsgStringMessageData();
                    msgData.message_text = msgArray.toString();
                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_CancelRequests, msgData, 0, 0);
                    
                    TournamentsMessages.MsgTournamentsViewMessageData msg = new TournamentsMessages.MsgTournamentsViewMessageData();
                    msg.type = TournamentsMessages.TOURNAMENTS_TYPE_LIST_VIEW;
                    msg.subtype = TournamentsMessages.TOURNAMENTS_SUBTYPE_COMPLETED_LISTVIEW;
                    msg.data = "";
                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ViewMessage, msg, 0, 0);
                }
            });
        }
    }
    
    /**
     * Clears whatever the claim area holds, which is either the button or the loading view, and
     * puts the CLAIMED_DESC text there. It also shows the claimed label and dims every prize plate
     * to half alpha. The text size scales with viewScale; for example, 0.5 gives 13.
     */
    private void addClaimedStatus()
    {
        LinearLayout claimContainer = (LinearLayout)findViewById(R.id.claimBtnContainer);
        if (claimContainer != null)
        {
            claimContainer.removeAllViews();
        
            // add claim desc label
            TextView claimDescLabel = new TextView(mContext);
            claimDescLabel.setTypeface(TournamentsManager.typeFace);
            claimDescLabel.setTextSize(26.0f * TournamentsManager.viewScale);
            claimDescLabel.setTextColor(Color.parseColor("#000000"));
            claimDescLabel.setGravity(Gravity.CENTER);
            claimDescLabel.setText(TournamentsManager.instance.getString("CLAIMED_DESC"));
            
            claimContainer.addView(claimDescLabel);
        }
    
        TextView claimLabel = (TextView)findViewById(R.id.claimedLabel);
        if (claimLabel != null)
        {
            claimLabel.setTypeface(TournamentsManager.typeFace);
            claimLabel.setText(TournamentsManager.instance.getString("CLAIMED"));
            claimLabel.setVisibility(View.VISIBLE);
        }
        
        LinearLayout prizesLayout = (LinearLayout)findViewById(R.id.prizesLayout);
        if (prizesLayout != null)
        {
            for (int i = 0; i < prizesLayout.getChildCount(); ++i)
                prizesLayout.getChildAt(i).setAlpha(0.5f);
        }
    
        TournamentsManager.resizeAutoContainer(findViewById(R.id.claimBtnContainer));
    }
    
    private void loadParentContainer(int contentId)
    {
        LayoutInflater.from(mContext).inflate(contentId, this);
    }
    
    /**
     * Expects "rank" and "awardedPrizes" in the player data. The first bundle whose inclusive
     * range contains the rank wins. Example: rank 5 against bundles 1–1, 2–3 and 4–10 picks index
     * 2, and that bundle gets prizeNumber 2 and the awarded list added to it. If no bundle
     * matches, or the parsing fails before a match, the not-awarded view is shown instead.
     */
    private void processPlayerAwardsInfo(JSONObject jsonObject)
    {
        JSONObject badgeInfo = null;
        if (jsonObject != null && tournamentData != null)
        {
            try
            {
                long userRank = jsonObject.getLong("rank");
                JSONArray awardedPrizes = jsonObject.getJSONArray("awardedPrizes");
                JSONArray prizeBundles = tournamentData.getJSONArray("prizeBundles");
                if (awardedPrizes != null && prizeBundles != null)
                {
                    for (int i = 0; i < prizeBundles.length(); i++)
                    {
                        JSONObject prizeBundle = prizeBundles.getJSONObject(i);
                        int rankFrom = prizeBundle.getInt("rankFrom");
                        int rankTo = prizeBundle.getInt("rankTo");
            
                        if (userRank >= rankFrom && userRank <= rankTo)
                        {
                            badgeInfo = prizeBundle;
                            prizeBundle.put("prizeNumber", i);
                            prizeBundle.put("awardedPrizes", awardedPrizes);
                
                            break;
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                Log.d("Doodle Jump", "error parsing json");
            }
        }
    
        if (badgeInfo != null)
        {
            showAwardedPrizeView(badgeInfo);
            
            try
            {
                // Runs after the awarded view is built, so an already fulfilled tournament shows
                // its plate together with the claimed note.
                if (tournamentData.getString("prizeBundleClaimStatus").compareToIgnoreCase("FULFILLED") == 0)
                    addClaimedStatus();
            }
            catch (JSONException e)
            {
                Log.d("Doodle Jump", "error parsing json");
            }
        }
        else
            showNotAwardedPrizeView();
    }
    
    private void setTextAndFontsForViews(String title, String subTitle)
    {
        TextView mainLabel = (TextView)findViewById(R.id.titleLabel);
        if (mainLabel != null)
        {
            mainLabel.setTypeface(TournamentsManager.typeFace);
            mainLabel.setText(title);
        }
    
        TextView subLabel = (TextView)findViewById(R.id.subTitleLabel);
        if (subLabel != null)
        {
            subLabel.setTypeface(TournamentsManager.typeFace);
            subLabel.setText(subTitle);
        }
    }
    
    /**
     * WON_SUBSTR is formatted with the constant 1 and the tournament title. The claim button only
     * appears when the tournament's claim status is not FULFILLED and at least one awarded prize
     * has a status other than FULFILLED. Each such prize contributes its awardedPrizeId and
     * prizeInfoType to the request.
     */
    private void showAwardedPrizeView(JSONObject infoData)
    {
        if (infoData != null)
        {
            try
            {
                String title = tournamentData.getString("title");
                LinearLayout prizesLayout = (LinearLayout)findViewById(R.id.prizesLayout);
                setTextAndFontsForViews(TournamentsManager.instance.getString("CONGRATS"),
                                                String.format(TournamentsManager.instance.getString("WON_SUBSTR"), 1, title));
                
                if (tournamentData.getString("prizeBundleClaimStatus").compareToIgnoreCase("FULFILLED") != 0)
                {
                    JSONArray infos = infoData.getJSONArray("awardedPrizes");
                    final JSONArray awardedPrizeIds = new JSONArray();
                    for (int i = 0; i < infos.length(); i++)
                    {
                        JSONObject prize = infos.getJSONObject(i);
                        JSONObject obj = new JSONObject();
                        
                        if (prize.getString("status").compareToIgnoreCase("FULFILLED") != 0)
                        {
                            obj.put("awardedPrizeId", prize.get("awardedPrizeId"));
                            obj.put("prizeInfoType", prize.get("prizeInfoType"));
                            awardedPrizeIds.put(obj);
                        }
                    }
                    
                    final LinearLayout claimContainer = (LinearLayout)findViewById(R.id.claimBtnContainer);
                    if (claimContainer != null)
                    {
                        // If every awarded prize is already fulfilled, the list is empty and no
                        // claim button is added.
                        if (awardedPrizeIds != null && awardedPrizeIds.length() > 0)
                        {
                            claimBtn = new GenericButtonView(mContext);
                            claimBtn.initWithInformation(TournamentsManager.instance.getStringObject("CLAIM"), new GenericButtonView.onClickInterface()
                            {
                                @Override
                                public void onButtonClicked()
                                {
                                    try
                                    {
                                        JSONObject msgObject = new JSONObject();
                                        msgObject.put("awardedPrizes", awardedPrizeIds);
                                        Messages.MsgStringMessageData msgData = new Messages.MsgStringMessageData();
                                        msgData.message_text = msgObject.toString();
                                        NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ClaimPrize, msgData, 0, 0);
    
                                        // After the claim request is sent, the button is replaced
                                        // by the claiming layout. That layout stays until
                                        // addClaimedStatus clears the container.
                                        claimContainer.removeAllViews();
                                        LayoutInflater.from(mContext).inflate(R.layout.container_claiming_view, claimContainer);
                                        TournamentsManager.resizeView(findViewById(R.id.loadingcontainer));
                                    }
                                    catch (JSONException e)
                                    {
                                        Log.d("Doodle Jump", "error creating json");
                                    }
                                }
                            });
                            
                            TournamentsManager.resizeView(claimContainer);
                            claimContainer.addView(claimBtn);
                        }
                    }
                }
                
                // The plate heading follows the bundle's position. For example, prizeNumber 2
                // gives 3RD_PRIZE.
                int plateIndex = infoData.getInt("prizeNumber");
                TournamentPrizePlateView prizePlateView = new TournamentPrizePlateView(mContext, null);
                prizePlateView.initWithInformation(infoData);
                prizePlateView.setPlateIndex(plateIndex);
                prizesLayout.addView(prizePlateView);
            }
            catch (JSONException e)
            {
                Log.d("Doodle Jump", "error parsing json");
            }
        }
    }
    
    /**
     * Shows every prize bundle as a plate at half alpha, under the ENDED_TITLE heading formatted
     * with the tournament title.
     */
    private void showNotAwardedPrizeView()
    {
        if (tournamentData != null)
        {
            try
            {
                String title = tournamentData.getString("title");
                LinearLayout prizesLayout = (LinearLayout)findViewById(R.id.prizesLayout);
                setTextAndFontsForViews(String.format(TournamentsManager.instance.getString("ENDED_TITLE"), title),
                                                TournamentsManager.instance.getString("NO_WON_SUBSTR"));
    
                JSONArray prizesInfo = tournamentData.getJSONArray("prizeBundles");
                for (int i = 0; i < prizesInfo.length(); i++)
                {
                    JSONObject prizeInfo = prizesInfo.getJSONObject(i);
                    TournamentPrizePlateView prizePlateView = new TournamentPrizePlateView(mContext, null);
                    prizePlateView.initWithInformation(prizeInfo);
                    prizePlateView.setPlateIndex(i);
                    prizePlateView.setAlpha(0.5f);
                    prizesLayout.addView(prizePlateView);
                }
            }
            catch (JSONException e)
            {
                Log.d("Doodle Jump", "error parsing json");
            }
        }
    }
    
    /**
     * Sizes the fixed children once, on the first attach only.
     */
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        
        if (!sizeAligned)
        {
            TournamentsManager.resizeView(findViewById(R.id.prizesLayout));
            TournamentsManager.resizeView(findViewById(R.id.titleLabel));
            TournamentsManager.resizeView(findViewById(R.id.subTitleLabel));
            TournamentsManager.resizeView(findViewById(R.id.claimedLabel));
            TournamentsManager.resizeView(findViewById(R.id.backBtnIcon));
    
            sizeAligned = true;
        }
    }
    
    public void onBackPressed()
    {
        android.widget.ImageButton btn = (android.widget.ImageButton)findViewById(R.id.backBtnIcon);
        if (btn != null)
            btn.performClick();
    }
    
    /**
     * Any type other than the three handled here leaves the view unchanged.
     */
    public void showViewByType(int viewType, JSONObject jsonObject)
    {
        if (viewType == TournamentsMessages.TOURNAMENTS_SUBTYPE_AWARDED_PRIZEVIEW)
            processPlayerAwardsInfo(jsonObject);
        else
            if (viewType == TournamentsMessages.TOURNAMENTS_SUBTYPE_NOAWARDS_PRIZEVIEW)
                showNotAwardedPrizeView();
            else
                if (viewType == TournamentsMessages.TOURNAMENTS_SUBTYPE_CLAIMED_PRIZEVIEW)
                {
                    addClaimedStatus();
                    
                    // update tournament prize status
                    JSONObject completedTournaments = TournamentsManager.instance.getAvailableCompletedTournaments();
                    // Marks the held tournament object FULFILLED and stores it under its
                    // "tournamentId" in the completed map, then passes the map back to
                    // TournamentsManager. A later processPlayerAwardsInfo call on the same object
                    // therefore adds the claimed status.
                    if (completedTournaments != null && tournamentData != null)
                    {
                        try
                        {
                            String id = tournamentData.getString("tournamentId");
                            tournamentData.put("prizeBundleClaimStatus", "FULFILLED");
                            completedTournaments.put(id, tournamentData);
    
                            TournamentsManager.instance.setAvailableCompletedTournaments(completedTournaments);
                        }
                        catch (JSONException e)
                        {
                            Log.d("Doodle Jump", "error when removing from json");
                        }
                    }
                }
    }
}
