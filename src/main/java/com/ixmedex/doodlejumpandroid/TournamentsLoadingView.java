/*
 * Shows a tournaments progress panel whose title and subtitle are chosen by the loading-task
 * subtype passed to assignDescription. The constructor inflates and rescales the layout and wires
 * the cancel button to the closed message, and the back key reuses that button. For the
 * enter-finish subtype, it also takes one attempt off the current tournament and fades in the
 * activity's progress frame. The start-match message is posted when that fade ends.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.dormetix.doodlejumpmod.R;

public class TournamentsLoadingView extends ConstraintLayout {
    public static String currentViewType = "";

    private Context mContext = null;

    public TournamentsLoadingView(Context context) {
        super(context, null);

        mContext = context;

        // The layout must be inflated before the resize calls and the cancel-button lookup below.
        loadParentContainer(R.layout.tournaments_loading_view);

        TournamentsManager.resizeAutoContainer(findViewById(R.id.tournamentsreg_inner));
        TournamentsManager.resizeView(findViewById(R.id.titleLabel));
        TournamentsManager.resizeView(findViewById(R.id.subTitleLabel));

        ImageButton closeButton = (ImageButton)findViewById(R.id.cancelBtn);
        if (closeButton != null) {
            TournamentsManager.resizeView(closeButton);

            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_TournamentsViewClosed, null,0, 0);
                }
            });
        }
    }

    /**
     * mContext must be an Activity, because the progress frame is looked up in the activity's
     * window and not in this view. Start-match is posted from onAnimationEnd, so the match begins
     * only after the 350 ms fade. If the frame is absent, no start-match message is sent at all.
     */
    private void initStartPlayingMatchLoading() {
        setTextAndFontsForViews("", TournamentsManager.instance.getString("ENTERING_TOURNAMENT"));

        // define view
        FrameLayout loadingFrame = (FrameLayout)((Activity)mContext).findViewById(R.id.progress_frame);
        if ( loadingFrame != null) {
            loadingFrame.setVisibility(View.VISIBLE);

            Animation loadingAnimation = new AlphaAnimation(0.f, 1.f);
            loadingAnimation.setInterpolator(new DecelerateInterpolator());
            loadingAnimation.setDuration(350);
            loadingAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_StartMatch, null,0, 0);
                }
            });
            loadingFrame.startAnimation(loadingAnimation);
        }
    }

    private void loadParentContainer(int parentContainerId) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        inflater.inflate(parentContainerId, this);
    }

    /**
     * Null lookups are skipped, so a layout lacking either label still works.
     */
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
     * Each subtype picks its strings from the manager; an unknown subtype leaves the current text
     * unchanged. Enter-finish takes one attempt off the current tournament's data before starting
     * the match fade.
     */
    public void assignDescription(int loadingTaskType) {
        if (loadingTaskType == TournamentsMessages.TOURNAMENTS_SUBTYPE_REGISTER_LOADVIEW) {
            setTextAndFontsForViews(TournamentsManager.instance.getString("TOURNAMENTS"),
                                    TournamentsManager.instance.getString("REGISTERING_PLAYER"));
        }
        else if (loadingTaskType == TournamentsMessages.TOURNAMENTS_SUBTYPE_AUTH_LOADVIEW) {
            setTextAndFontsForViews(TournamentsManager.instance.getString("TOURNAMENTS"),
                                    TournamentsManager.instance.getString("AUTHING_PLAYER"));
        }
        else if (loadingTaskType == TournamentsMessages.TOURNAMENTS_SUBTYPE_TOURNAMENTS_LOADVIEW) {
            setTextAndFontsForViews(TournamentsManager.instance.getString("TOURNAMENTS"),
                                    TournamentsManager.instance.getString("LOADING_TOURNAMENTS"));
        }
        else if (loadingTaskType == TournamentsMessages.TOURNAMENTS_SUBTYPE_SENDUNSENT_LOADVIEW) {
            setTextAndFontsForViews(TournamentsManager.instance.getString("TOURNAMENTS"),
                                    TournamentsManager.instance.getString("SENDING_UNSENT"));
        }
        else if (loadingTaskType == TournamentsMessages.TOURNAMENTS_SUBTYPE_ENTERTOURNAMENT_LOADVIEW) {
            // Entering a tournament and loading awards clear the title and show only a subtitle.
            setTextAndFontsForViews("", TournamentsManager.instance.getString("ENTERING_TOURNAMENT"));
        }
        else if (loadingTaskType == TournamentsMessages.TOURNAMENTS_SUBTYPE_ENTERFINISH_LOADVIEW) {
            TournamentsManager.instance.substractAttemptsFromCurrentTournamentData(1);
            initStartPlayingMatchLoading();
        }
        else if (loadingTaskType == TournamentsMessages.TOURNAMENTS_SUBTYPE_AWARDSINFO_LOADVIEW) {
            setTextAndFontsForViews("", TournamentsManager.instance.getString("LOADING_AWARDS"));
        }
    }

    /**
     * Reuses the cancel button's click so the back key sends the same closed message; does nothing
     * if the button is not in the layout.
     */
    public void onBackPressed() {
        ImageButton closeBtn = (ImageButton)findViewById(R.id.cancelBtn);
        if (closeBtn != null) {
            closeBtn.performClick();
        }
    }
}
