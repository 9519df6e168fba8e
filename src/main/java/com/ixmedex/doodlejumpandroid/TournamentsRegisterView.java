/*
 * A form where the player confirms a name before entering tournaments. The constructor builds the
 * layout in showRegisterView and only then passes its children to TournamentsManager for sizing,
 * since those views exist only after inflation. The register button sends
 * Msg_Tournaments_RegisterPlayer with a JSON string. The back button, and onBackPressed through
 * it, sends Msg_Tournaments_TournamentsViewClosed.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dormetix.doodlejumpmod.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TournamentsRegisterView extends ConstraintLayout
{
    // context
    private Context mContext = null;


    // constructors
    public TournamentsRegisterView(Context context )
    {
        // Null attributes, since this view is built only in code.
        super(context,null);

        mContext = context;

        // build the view
        showRegisterView();

        // setup all sizing
        TournamentsManager.resizeAutoContainer( this.findViewById( R.id.regContainer ) );
        TournamentsManager.resizeView( this.findViewById( R.id.regBtnPos ) );
        TournamentsManager.resizeView( this.findViewById( R.id.backBtn ) );
        TournamentsManager.resizeView( this.findViewById( R.id.playerNameEdit ) );
        TournamentsManager.resizeView( this.findViewById( R.id.titleLabel ) );
        TournamentsManager.resizeView( this.findViewById( R.id.subTitleLabel ) );
    }

    // inflate the given layout into this view
    private void loadParentContainer( int layoutId  )
    {
        // Attached to this view as root, so later lookups on this view find the inflated children.
        LayoutInflater.from(mContext).inflate( layoutId, this );
    }

    // fonts and labels transport method
    private void setTextAndFontsForViews( String title, String subtitle )
    {
        // set title text value
        TextView titleView = ( TextView ) this.findViewById( R.id.titleLabel );
        if( titleView != null )
        {
            titleView.setTypeface( TournamentsManager.typeFace );
            titleView.setText( title );
        }

        // set subtitle text value
        TextView subtitleView = ( TextView ) this.findViewById( R.id.subTitleLabel );
        if( subtitleView != null )
        {
            subtitleView.setTypeface( TournamentsManager.typeFace );
            subtitleView.setText( subtitle );
        }
    }

    // register view
    private void showRegisterView()
    {
        // load parent
        loadParentContainer( R.layout.tournaments_register_view );

        // call player info
        final PlayerNameEditView playerNameEdit = (  PlayerNameEditView ) this.findViewById( R.id.playerNameEdit );

        // set player name
        playerNameEdit.setEditText( TournamentsManager.instance.playerName );

        // The field gets the shared tournaments typeface, like the labels set just after.
        playerNameEdit.setTypeface( TournamentsManager.typeFace );

        // set titles and labels
        setTextAndFontsForViews(TournamentsManager.instance.getString( "WELCOME_TO" ),
                                TournamentsManager.instance.getString( "CONFIRM_NAME" ) );

        // register button
        FrameLayout regBtnPos = ( FrameLayout ) this.findViewById( R.id.regBtnPos );

        // The register button is created in code and put into the regBtnPos frame rather than
        // coming from the layout. Its label comes from the REGISTER string object.
        GenericButtonView regBtn = new GenericButtonView( mContext );

        regBtn.initWithInformation( TournamentsManager.instance.getStringObject( "REGISTER" ),
                                        new GenericButtonView.onClickInterface() {
            @Override
            public void onButtonClicked() {
                try {

                    // get main object
                    JSONObject userData = new JSONObject();

                    // get player name
                    String newPlayerName = playerNameEdit.getText().toString();
                    // Only completely empty text is replaced with doodler, so the message always
                    // carries a name. Text made only of spaces is sent as typed.
                    if( newPlayerName.length() == 0 )
                    {
                        newPlayerName = "doodler";
                    }

                    // set player name
                    userData.put( "playerName", newPlayerName );

                    // send register msg
                    Messages.MsgStringMessageData msgData = new Messages.MsgStringMessageData();
                    // The payload is the JSON text, for example {"playerName":"doodler"}.
                    msgData.message_text = userData.toString();

                    // The view changes nothing on itself after sending.
                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_RegisterPlayer,
                            msgData,
                            0, 0);
                }
                catch (JSONException err)
                {
                    // Logged only, and no message goes out.
                    Log.d("Doodle Jump", "error creating json");
                }

            }
        });
        regBtnPos.addView( regBtn );

        // setup back button send back msg
        ImageButton backBtn = ( ImageButton ) this.findViewById( R.id.backBtn );
        if( backBtn != null )
        {
            // set button click listener
            backBtn.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Back is ignored while playerNameEdit.isInFocus is true, so the screen
                    // doesn't close in the middle of editing.
                    if( playerNameEdit.isInFocus == false )
                        NotificationCenter.sendMessageThreadSafe( TournamentsMessages.
                                Msg_Tournaments_TournamentsViewClosed, null, 0, 0 );
                }
            });
        }
    }

    // special function from view controller to controller presentation in response to up button
    public void onBackPressed()
    {
        ImageButton backBtn = ( ImageButton ) this.findViewById( R.id.backBtn );
        if( backBtn != null )
        {
            // Sends the system back through the same click handler, so the focus rule applies to
            // it too.
            backBtn.performClick();
        }
    }
}
