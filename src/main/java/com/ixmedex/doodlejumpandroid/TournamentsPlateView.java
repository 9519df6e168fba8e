/*
 * A list row for one tournament, showing its title, subtitle, icon, a countdown to its end and one
 * button. initWithInformation reads the JSON fields and keeps the ids and end time.
 * onAttachedToWindow sizes the row once, then starts a one-second Timer whose tasks move to the UI
 * thread and call timeLoop until the time runs out. onDetachedFromWindow cancels that timer. The
 * button hands the stored tournament and match ids to the listener given at init. The context must
 * be an Activity, because the timer task casts it to reach the UI thread.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dormetix.doodlejumpmod.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TournamentsPlateView extends ConstraintLayout
{
    // context
    private Context mContext = null;
    /**
     * Milliseconds left. It is recomputed from endTime on init and on each attach, then lowered by
     * 1000 per tick.
     */
    private long timeLeft = 0;
    /**
     * End time in epoch milliseconds, taken from dateEnd. While it stays 0, the time left is
     * negative, so no countdown starts.
     */
    private long endTime = 0;
    /**
     * The running countdown, held so that a detach can cancel it.
     */
    private Timer timerCounter = null;
    private TextView timeLabel = null;
    private TournamentsPlateView.onClickInterface buttonListener = null;
    private String tournamentId = null;
    private String matchId = null;
    /**
     * Set after the first attach so the sizing runs once. Without it, each re-attach would scale
     * the button padding again, compounding it.
     */
    private boolean sizeAligned = false;
    /**
     * Fetched once in the constructor. It stays empty when the layout has no time label, in which
     * case timeLoop is never called.
     */
    private String timerFormat = "";
    /**
     * Callback for the row's button. It receives the ids parsed by initWithInformation, or null if
     * parsing never reached them.
     */
    interface onClickInterface
    {
        void onButtonClicked( String tournamentId, String matchId );
    }

    // constructors
    public TournamentsPlateView(Context context, AttributeSet attrs)
    {
        super(context,attrs);

        mContext = context;

        // Inflated with this view as root, so every later findViewById finds the layout's
        // children.
        LayoutInflater.from(context).inflate(R.layout.tournament_plate_view, this);

        timeLabel = ( TextView ) this.findViewById( R.id.timeLabel );
        if( timeLabel != null )
        {
            // set timer default text values
            timeLabel.setTypeface( TournamentsManager.typeFace );
            timerFormat = TournamentsManager.instance.getString( "TIMER_FORMAT" );
        }
    }

    // fonts and labels transport method
    private void setTextAndFontsForView( String title, String subtitle )
    {
        // set title and subtitle texts values
        TextView titleView = ( TextView ) this.findViewById( R.id.titleLabel );
        if( titleView != null ) {
            titleView.setTypeface(TournamentsManager.typeFace);
            titleView.setText( title );
        }
        TextView subTitleView = ( TextView ) this.findViewById( R.id.subTitleLabel );
        if( subTitleView != null ) {
            subTitleView.setTypeface(TournamentsManager.typeFace);
            subTitleView.setText( subtitle );
        }
    }

    // shows the remaining time and counts one second down; false once finished
    private boolean timeLoop()
    {
        if( timeLeft > 0 )
        {
            // The label shows the value from before the decrement, so the first call draws the
            // full time. Example: 90,061,000 ms gives 1 day, leaving 3,661,000 for 1 hour, and
            // 61,000 within the hour gives 1 minute and 1 second.
            long thisTimeLeft = timeLeft;
            timeLeft -= 1000;
            long daysLeft = ( thisTimeLeft / ( 1000 * 60 * 60 * 24 ) );
            long hoursLeft = ( ( thisTimeLeft % ( 1000 * 60 * 60 * 24 ) ) / ( 1000 * 60 * 60 ) );
            long minutesLeft = ((thisTimeLeft % (1000 * 60 * 60)) / (1000 * 60));
            long secondsLeft = (((thisTimeLeft % (1000 * 60 * 60)) % (1000 * 60)) / (1000));
            // timerFormat receives four longs in the order days, hours, minutes, seconds.
            timeLabel.setText( String.format( timerFormat, daysLeft, hoursLeft, minutesLeft, secondsLeft ) );
            return true;
        }
        else
        {
            // Reached at zero or below, including a dateEnd already in the past.
            timeLabel.setText( TournamentsManager.instance.getString( "FINISHED" ) );
        }
        return false;
    }

    // fill the plate with the tournament info
    public void initWithInformation( JSONObject plateInfo, TournamentsPlateView.onClickInterface listener )
    {
        // Stored before parsing, so it is set even if a JSON field is missing. The click handler
        // reads it only when clicked.
        buttonListener = listener;

        if( plateInfo != null )
        {
            // The org.json getters throw on a missing key. That stops the setup at that point,
            // while fields assigned before the failure keep their values.
            try {

                // get tournament id
                tournamentId = plateInfo.getString("tournamentId");

                // get match id
                matchId = plateInfo.getString("matchId");

                // get title
                String title = plateInfo.getString("title");

                // get subtitle
                String subtitle = "";
                // Subtitle is optional: a missing key or JSON null leaves it empty.
                if (plateInfo.isNull("subtitle") == false) {
                    subtitle = plateInfo.getString("subtitle");
                }

                // Read as epoch milliseconds, since it is compared with System.currentTimeMillis.
                endTime = plateInfo.getLong("dateEnd");
                long currentTime = System.currentTimeMillis();

                // set time left
                timeLeft = endTime - currentTime;

                // see prize bundle status
                String prizeBundleClaimStatus = "";
                // Any status other than FULFILLED, compared ignoring case, shows the prize box. A
                // missing or null status keeps the box hidden and leaves the string empty, which
                // the button text below relies on.
                if( plateInfo.isNull( "prizeBundleClaimStatus" ) == false ) {
                    prizeBundleClaimStatus = plateInfo.getString("prizeBundleClaimStatus");
                    if( prizeBundleClaimStatus.compareToIgnoreCase( "FULFILLED" ) != 0 )
                    {
                        View prizeBox = findViewById( R.id.prizeBoxView );
                        if( prizeBox != null )
                            prizeBox.setVisibility( View.VISIBLE );
                    }
                }

                // update time left info
                if( timeLabel != null ) {
                    // The first call draws the starting value right away. The countdown runs
                    // while the plate is attached.
                    timeLoop();
                }

                // set text values
                setTextAndFontsForView( title, subtitle );

                // get image
                NetImageView img =( NetImageView ) findViewById( R.id.iconView );
                // imageUrl is required: a missing key throws here and skips the button setup.
                img.processUrl( plateInfo.getString("imageUrl") );

                // check if can enter button should be present
                boolean canEnter = plateInfo.getBoolean("canEnter");

                // set button text values
                Button enterBtn = ( Button ) this.findViewById( R.id.enterBtn );
                if( enterBtn != null )
                {
                    enterBtn.setTypeface(TournamentsManager.typeFace);

                    // ENTER when the player can enter. Otherwise CLAIM when a non-empty status
                    // other than FULFILLED exists, else SHOW. Example: canEnter false with status
                    // FULFILLED, or with no status, gives SHOW.
                    if( canEnter )
                    {
                        // set enter button value enter
                        enterBtn.setText( TournamentsManager.instance.getString("ENTER") );
                    }
                    else
                    {
                        // if can be claimed
                        if( prizeBundleClaimStatus.length() > 0 && prizeBundleClaimStatus.compareToIgnoreCase( "FULFILLED" ) != 0 )
                        {
                            // set button text to claim
                            enterBtn.setText( TournamentsManager.instance.getString("CLAIM") );
                        }
                        else
                        {
                            // set button text to show
                            enterBtn.setText( TournamentsManager.instance.getString("SHOW") );
                        }
                    }
                    // set button click listener
                    enterBtn.setOnClickListener( new OnClickListener() {
                        @Override
                        public void onClick( View v ) {
                            // The ids are read at click time, so they hold whatever the last parse
                            // stored.
                            if( buttonListener != null )
                            {
                                buttonListener.onButtonClicked( tournamentId, matchId );
                            }
                        }
                    });
                }
            }
            catch ( JSONException err)
            {
                // Logged only. The row stays filled up to the field that failed.
                Log.d("Doodle Jump", "error parsing json");
            }
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // initialize resize
        if( sizeAligned == false )
        {
            // get parent view
            View parentView = (( View ) getParent());

            // if has parent
            if( parentView != null )
            {
                // get display metrics
                DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
                // Sizes are 300×72 dp for the row and 268×72 dp inside it, turned into pixels with
                // the system density and then scaled by viewScale. Example: density 2 with scale
                // 1.5 gives a row of 900×216 px.
                float scaleFactor = TournamentsManager.viewScale;

                // tournament plate
                ConstraintLayout tournamentPlate = ( ConstraintLayout ) findViewById( R.id.tournamentplate );
                ViewGroup.MarginLayoutParams layoutParams = ( ViewGroup.MarginLayoutParams ) tournamentPlate.getLayoutParams();
                layoutParams.width =  ( int ) ( 300.0f * metrics.density * scaleFactor );
                layoutParams.height = ( int ) ( 72.0f *  metrics.density * scaleFactor );
                tournamentPlate.setLayoutParams( layoutParams );

                // prize box resize
                TournamentsManager.resizeView( findViewById( R.id.prizeBoxView ) );

                // plate inner view
                ConstraintLayout plateInnerView = ( ConstraintLayout ) findViewById( R.id.innerplate );
                ViewGroup.MarginLayoutParams innerlayoutParams = ( ViewGroup.MarginLayoutParams ) plateInnerView.getLayoutParams();
                innerlayoutParams.width =  ( int ) ( 268.0f * metrics.density * scaleFactor );
                innerlayoutParams.height = ( int ) ( 72.0f * metrics.density * scaleFactor );
                plateInnerView.setLayoutParams( innerlayoutParams );
                // resize the rest
                for( int i = 0 ; i < plateInnerView.getChildCount() ; i++ )
                {
                    // resize views
                    TournamentsManager.resizeView( plateInnerView.getChildAt( i ) );
                }

                // enter btn resize
                Button enterBtn = ( Button ) this.findViewById( R.id.enterBtn );
                // Padding is scaled from its current value, which is why this block must run only
                // on the first attach.
                if( enterBtn != null )
                {
                    // fix default padding resize
                    enterBtn.setPadding(  (int)( enterBtn.getPaddingLeft() * scaleFactor ),
                            (int)( enterBtn.getPaddingTop() * scaleFactor ),
                            (int)( enterBtn.getPaddingRight() * scaleFactor ),
                            (int)( enterBtn.getPaddingBottom() * scaleFactor ) );
                }
            }
            // Set whether or not a parent was found, so sizing is tried only on the first attach.
            sizeAligned = true;
        }

        // The countdown goes on from the time really left, and only while time is left.
        timeLeft = endTime - System.currentTimeMillis();
        // Calling timeLoop here draws the fresh value at once and takes one second off. The
        // timer's first tick then comes one second later, as set by its 1000 ms delay.
        if( timeLabel != null && timeLeft > 0 && timeLoop() )
        {
            // countdown timer
            final Timer timer = timerCounter = new Timer();

            // update the time left every second on the ui thread
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    ( ( Activity ) mContext ).runOnUiThread( new Runnable() {
                        public void run() {
                            // Runs on the UI thread because it changes the label. When time runs
                            // out, the FINISHED text is set and the timer cancels itself from
                            // inside its own task.
                            if ( timeLoop() == false ) {
                                // time is over, stop counting
                                timer.cancel();
                            }
                        }
                    });
                }
            }, 1000, 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // A detached row counts no more; attaching it again starts a new countdown.
        if( timerCounter != null )
            timerCounter.cancel();
        super.onDetachedFromWindow();
    }
}
