package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dormetix.doodlejumpmod.R;

/**
 * Screen shown for a connection error. Try again sends Msg_Tournaments_TryAgainEnter, reset sends
 * Msg_Tournaments_ResetPlayer, and back sends Msg_Tournaments_TournamentsViewClosed.
 */
public class TournamentsResetView  extends ConstraintLayout
{
    // context
    private Context mContext = null;

    // constructors
    public TournamentsResetView(Context context )
    {
        // Built only from code, with no XML attributes.
        super(context,null);

        mContext = context;

        // build the view
        showResetView();

        // setup all sizing
        TournamentsManager.resizeAutoContainer( this.findViewById( R.id.resetContainer ) );
        // Resizing has to come after showResetView, because the views exist only once the layout
        // is inflated. The title is resized with resizeTopView instead of resizeView.
        TournamentsManager.resizeView( this.findViewById( R.id.backBtn ) );
        TournamentsManager.resizeTopView( this.findViewById( R.id.titleLabel ), 440 );
        TournamentsManager.resizeView( this.findViewById( R.id.infoLabel ) );
        TournamentsManager.resizeView( this.findViewById( R.id.warnLabel ) );
        TournamentsManager.resizeView( this.findViewById( R.id.tryAgainBtn ) );
        TournamentsManager.resizeView( this.findViewById( R.id.resetBtn ) );
    }

    // inflate the given layout into this view
    private void loadParentContainer( int layoutId  )
    {
        LayoutInflater.from(mContext).inflate( layoutId, this );
    }

    // fonts and labels transport method
    private void setTextAndFontForView( int viewId, String text )
    {
        // set text and font of the given view
        TextView textView = ( TextView ) this.findViewById( viewId );
        if( textView != null )
        {
            textView.setTypeface( TournamentsManager.typeFace );
            textView.setText( text );
        }
    }

    // reset view
    private void showResetView()
    {
        // load parent
        loadParentContainer( R.layout.tournaments_reset_view );

        // set titles and labels
        setTextAndFontForView( R.id.titleLabel,     TournamentsManager.instance.getString( "TOURNAMENTS"    ) );
        // Each text is looked up by key through TournamentsManager.instance.getString.
        setTextAndFontForView( R.id.infoLabel,      TournamentsManager.instance.getString( "ERROR_CONNECTION"   ) );
        setTextAndFontForView( R.id.warnLabel,      TournamentsManager.instance.getString( "RESET_SUGGEST"  ) );
        // Buttons are TextViews, so the same helper sets their label and font. A missing view id
        // is skipped.
        setTextAndFontForView( R.id.tryAgainBtn,    TournamentsManager.instance.getString( "TRY_AGAIN"      ) );
        setTextAndFontForView( R.id.resetBtn,       TournamentsManager.instance.getString( "RESET_ACCOUNT"  ) );

        // try again submit button
        Button tryAgainBtn = ( Button ) this.findViewById( R.id.tryAgainBtn );
        if( tryAgainBtn != null )
        {
            // set button click listener
            tryAgainBtn.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // call btn try again click to main controller
                    NotificationCenter.sendMessageThreadSafe( TournamentsMessages.
                            Msg_Tournaments_TryAgainEnter, null, 0, 0 );
                }
            });
        }

        // reset submit button
        Button resetBtn = ( Button ) this.findViewById( R.id.resetBtn );
        if( resetBtn != null )
        {
            // set button click listener
            resetBtn.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // call btn reset click to main controller
                    NotificationCenter.sendMessageThreadSafe( TournamentsMessages.
                            Msg_Tournaments_ResetPlayer, null, 0, 0 );

                }
            });
        }

        // setup back button send back msg
        ImageButton backBtn = ( ImageButton ) this.findViewById( R.id.backBtn );
        if( backBtn != null )
        {
            // set button click listener
            backBtn.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Back always closes. Unlike the register screen, it has no focus check.
                    NotificationCenter.sendMessageThreadSafe( TournamentsMessages.
                            Msg_Tournaments_TournamentsViewClosed, null, 0, 0 );
                }
            });
        }
    }

    // special function from view controller to controller presentation in response to up button
    public void onBackPressed()
    {
        // Runs the back button's click handler. Does nothing if the layout has no backBtn.
        ImageButton backBtn = ( ImageButton ) this.findViewById( R.id.backBtn );
        if( backBtn != null )
        {
            backBtn.performClick();
        }
    }
}
