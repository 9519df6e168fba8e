/*
 * Shows the detail panel for one tournament, built from a JSON object passed to the constructor.
 * The constructor inflates the layout, styles the labels and wires three controls: back, ranks and
 * play, each of which posts a message through NotificationCenter. It then calls
 * showTournamentInfoView to fill in the title, icon and prize plates and to decide which buttons
 * appear. A countdown is kept in timeLeft, which is derived from dateEnd and drawn by timeLoop.
 * onAttachedToWindow starts a one-second Timer whose ticks are posted to the UI thread, and
 * onDetachedFromWindow cancels it. Layout sizing is done once, on the first attach.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormetix.doodlejumpmod.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TournamentInfoView extends ConstraintLayout
{
    private Context mContext = null;
    /**
     * Milliseconds still to count. Each timeLoop call lowers it by 1000, and every attach
     * recomputes it from dateEnd.
     */
    private long timeLeft = 0;
    /**
     * End instant read from "dateEnd" and compared against System.currentTimeMillis, so it is
     * treated as epoch milliseconds.
     */
    private long dateEnd = 0;
    /**
     * Timer from the most recent attach, kept so that onDetachedFromWindow can cancel it.
     */
    private Timer timerCounter = null;
    private TextView timeLabel = null;
    private GenericButtonView ranksBtn = null;
    private GenericButtonView playBtn = null;
    /**
     * Guards the resize calls in onAttachedToWindow so they run on the first attach only.
     */
    private boolean sizeAligned = false;
    /**
     * Format string that receives four long values: days, hours, minutes and seconds. It stays
     * empty when the layout has no timer label.
     */
    private String timerFormat = "";
    
    /**
     * The order matters here: the layout must be inflated before any findViewById call. timeLabel,
     * ranksBtn and playBtn must also be set before the final showTournamentInfoView call, because
     * that method reads them.
     */
    public TournamentInfoView(Context context, JSONObject tournamentData)
    {
        super(context, null);
        mContext = context;
        
        loadParentContainer(R.layout.tournament_info_view);
    
        // Styles the labels and blanks them. The real title and subtitle come later from
        // showTournamentInfoView.
        setTextAndFontsForViews("", "");
        timeLabel = (TextView)findViewById(R.id.timerText);
        if (timeLabel != null)
        {
            timeLabel.setTypeface(TournamentsManager.typeFace);
            timerFormat = TournamentsManager.instance.getString("TIMER_FORMAT");
        }
    
        TextView remaining = (TextView)findViewById(R.id.remainingText);
        if (remaining != null)
        {
            remaining.setTypeface(TournamentsManager.typeFace);
            remaining.setText(TournamentsManager.instance.getString("REMAINING"));
        }
        
        android.widget.ImageButton btn = (android.widget.ImageButton)findViewById(R.id.backBtnIcon);
        if (btn != null)
        {
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The back control returns to the list of active tournaments.
                    TournamentsMessages.MsgTournamentsViewMessageData msg = new TournamentsMessages.MsgTournamentsViewMessageData();
                    msg.type = TournamentsMessages.TOURNAMENTS_TYPE_LIST_VIEW;
                    msg.subtype = TournamentsMessages.TOURNAMENTS_SUBTYPE_ACTIVE_LISTVIEW;
                    msg.data = "";
                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ViewMessage, msg, 0, 0);
                }
            });
        }
    
        FrameLayout ranks = (FrameLayout)findViewById(R.id.ranksBtnContainer);
        if (ranks != null)
        {
            ranksBtn = new GenericButtonView(mContext);
            ranksBtn.initWithInformation(TournamentsManager.instance.getStringObject("RANKS"), new GenericButtonView.onClickInterface()
            {
                @Override
                public void onButtonClicked()
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject();
                        // matchId is only added when it is non-empty, so with no current match the
                        // ranks request carries "{}".
                        if (TournamentsManager.instance.currentMatchId.length() > 0)
                            jsonObject.put("matchId", TournamentsManager.instance.currentMatchId);
                        Messages.MsgStringMessageData msgData = new Messages.MsgStringMessageData();
                        msgData.message_text = jsonObject.toString();
                        NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_LoadRanks, msgData, 0, 0);
                    }
                    catch (JSONException e)
                    {
                        Log.d("Doodle Jump", "error creating json");
                    }
                }
            });
    
            TournamentsManager.resizeView(ranks);
            ranks.addView(ranksBtn);
            // Hidden and disabled until showTournamentInfoView sees a non-empty current match id.
            ranksBtn.setEnabled(false);
            ranksBtn.setVisibility(View.INVISIBLE);
        }
    
        FrameLayout play = (FrameLayout)findViewById(R.id.playBtnContainer);
        if (play != null)
        {
            playBtn = new GenericButtonView(mContext);
            playBtn.initWithInformation(TournamentsManager.instance.getStringObject("PLAY"), new GenericButtonView.onClickInterface()
            {
                @Override
                public void onButtonClicked()
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject();
                        // A match id takes priority over a tournament id. When both are empty the
                        // enter request carries "{}".
                        if (TournamentsManager.instance.currentMatchId.length() > 0)
                            jsonObject.put("matchId", TournamentsManager.instance.currentMatchId);
                        else
                            if (TournamentsManager.instance.currentTournamentId.length() > 0)
                                jsonObject.put("tournamentId", TournamentsManager.instance.currentTournamentId);
                        Messages.MsgStringMessageData msgData = new Messages.MsgStringMessageData();
                        msgData.message_text = jsonObject.toString();
                        NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_EnterTournament, msgData, 0, 0);
                    }
                    catch (JSONException e)
                    {
                        Log.d("Doodle Jump", "error creating json");
                    }
                }
            });
    
            TournamentsManager.resizeBottomView(play);
            play.addView(playBtn);
            // Play stays hidden until tournament data is shown, and it is only enabled when
            // "canEnter" is true.
            playBtn.setEnabled(false);
            playBtn.setVisibility(View.INVISIBLE);
        }
    
        // With null data, the panel keeps its blank labels and hidden buttons, and no countdown is
        // drawn.
        showTournamentInfoView(tournamentData);
    }
    
    private void loadParentContainer(int contentId)
    {
        LayoutInflater.from(mContext).inflate(contentId, this);
    }
    
    private void setTextAndFontsForViews(String title, String subtitle)
    {
        TextView tourneyTitle = (TextView)findViewById(R.id.titleLabel);
        if (tourneyTitle != null)
        {
            tourneyTitle.setTypeface(TournamentsManager.typeFace);
            tourneyTitle.setText(title);
        }
        
        TextView tourneySubtitle = (TextView)findViewById(R.id.subTitleLabel);
        if (tourneySubtitle != null)
        {
            tourneySubtitle.setTypeface(TournamentsManager.typeFace);
            tourneySubtitle.setText(subtitle);
        }
    }
    
    /**
     * Any JSONException stops the remaining steps, while steps already done stay in place. For
     * example, a missing "canEnter" leaves the title set but the buttons hidden, with no countdown
     * and no prize plates. A missing or null "subtitle" becomes "".
     */
    private void showTournamentInfoView(JSONObject tournamentData)
    {
        if (tournamentData != null)
        {
            try
            {
                setTextAndFontsForViews(tournamentData.getString("title"), (!tournamentData.isNull("subtitle") ? tournamentData.getString("subtitle") : ""));
                boolean canEnter = tournamentData.getBoolean("canEnter");
                
                if (playBtn != null)
                {
                    // Play becomes visible as soon as the data parses, but it is only clickable
                    // when canEnter is true.
                    playBtn.setVisibility(View.VISIBLE);
                    if (canEnter)
                        playBtn.setEnabled(true);
                }
                
                if (TournamentsManager.instance.currentMatchId.length() > 0 && ranksBtn != null)
                {
                    ranksBtn.setEnabled(true);
                    ranksBtn.setVisibility(View.VISIBLE);
                }
                
                // iconView is expected in the layout; it is cast and used without a null check.
                NetImageView iconView = (NetImageView)findViewById(R.id.iconView);
                iconView.processUrl(tournamentData.getString("imageUrl"));
                
                dateEnd = tournamentData.getLong("dateEnd");
                // If the end has already passed, timeLeft is zero or negative, and timeLoop goes
                // straight to the finished state.
                timeLeft = dateEnd - System.currentTimeMillis();
                // The first timeLoop call draws the initial value right away; if time is already
                // up, the FINISHED state is shown instead. The countdown runs while the panel is
                // attached.
                if (timeLabel != null)
                    timeLoop();
                
                JSONArray prizesInfo = tournamentData.getJSONArray("prizeBundles");
                LinearLayout prizesLayout = (LinearLayout)findViewById(R.id.prizesLayout);
                
                // Each bundle gets one plate, and its position picks the heading. Positions 0 to 2
                // get the first, second and third prize titles, and later ones get an empty
                // heading.
                for (int i = 0; i < prizesInfo.length(); i++)
                {
                    JSONObject prizeInfo = prizesInfo.getJSONObject(i);
                    TournamentPrizePlateView prizePlateView = new TournamentPrizePlateView(mContext, null);
                    prizePlateView.initWithInformation(prizeInfo);
                    prizePlateView.setPlateIndex(i);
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
     * Draws the current value of timeLeft and then lowers it by one second. It returns true while
     * counting and false once time is up, and the timer tick uses that result to stop itself.
     */
    private boolean timeLoop()
    {
        if (timeLeft > 0L)
        {
            long t = timeLeft;
            timeLeft -= 1000;
            // Worked example: t = 90,061,000 gives days 1 with 3,661,000 left, hours 1 with 61,000
            // left, minutes 1 with 1,000 left, and seconds 1. The label shows 1 day 01:01:01 in
            // the shape timerFormat sets, and timeLeft becomes 90,060,000.
            long days = t / (1000 * 60 * 60 * 24);
            t = t % (1000 * 60 * 60 * 24);
            long hours = t / (1000 * 60 * 60);
            t = t % (1000 * 60 * 60);
            long minutes = t / (1000 * 60);
            t = t % (1000 * 60);
            long seconds = t / (1000);
            timeLabel.setText(String.format(timerFormat, days, hours, minutes, seconds));
            return true;
        }
    
        // Finished state: the label shows FINISHED, the "remaining" caption is hidden and Play is
        // made visible. Play's enabled state is left as it was.
        timeLabel.setText(TournamentsManager.instance.getString("FINISHED"));
        
        TextView remaining = (TextView)findViewById(R.id.remainingText);
        if (remaining != null)
            remaining.setVisibility(View.INVISIBLE);
    
        if (playBtn != null)
            playBtn.setVisibility(View.VISIBLE);
        
        return false;
    }
    
    /**
     * Calls super first, then sizes the children once. tournament_timer_container is cast and
     * looped over without a null check, so the layout must contain it.
     */
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        
        if (!sizeAligned)
        {
            TournamentsManager.resizeView(findViewById(R.id.prizesLayout));
            TournamentsManager.resizeTopView(findViewById(R.id.titleLabel), 440.0f);
            TournamentsManager.resizeView(findViewById(R.id.subTitleLabel));
            TournamentsManager.resizeView(findViewById(R.id.backBtnIcon));
            ConstraintLayout infoParentContainer = (ConstraintLayout)findViewById(R.id.tournament_timer_container);
            TournamentsManager.resizeView(infoParentContainer);
            
            for (int i = 0; i < infoParentContainer.getChildCount(); ++i)
                TournamentsManager.resizeView(infoParentContainer.getChildAt(i));
            
            sizeAligned = true;
        }
        
        // The countdown goes on from the time really left, and only while time is left.
        timeLeft = dateEnd - System.currentTimeMillis();
        // Because of short-circuiting, timeLoop is only reached when the label exists and time is
        // left, so here it always draws a value and returns true.
        if (timeLabel != null && timeLeft > 0 && timeLoop())
        {
            // The local final copy lets each tick cancel the exact timer it belongs to, even if a
            // later attach has replaced timerCounter.
            final Timer timer = timerCounter = new Timer();
            // Timer ticks arrive on a background thread, so label updates are posted to the UI
            // thread. This requires mContext to be an Activity. The first tick comes one second
            // after the draw above.
            timer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    ((Activity)mContext).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // On the tick that finds no time left, FINISHED is drawn first and
                            // then the timer is cancelled.
                            if (!timeLoop())
                                timer.cancel();
                        }
                    });
                }
            }, 1000, 1000);
        }
    }
    
    protected void onDetachedFromWindow()
    {
        // A detached panel counts no more; attaching it again starts a new countdown.
        if (timerCounter != null)
            timerCounter.cancel();
        super.onDetachedFromWindow();
    }
    
    /**
     * Routes a hardware back press through the back control's click listener, so both paths send
     * the same message. It does nothing if the layout has no back control.
     */
    public void onBackPressed()
    {
        android.widget.ImageButton btn = (android.widget.ImageButton)findViewById(R.id.backBtnIcon);
        if (btn != null)
            btn.performClick();
    }
}
