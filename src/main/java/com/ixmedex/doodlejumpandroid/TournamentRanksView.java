/*
 * Builds and drives a tournament leaderboard panel: it inflates a layout, sizes three stacked
 * cover images and an inner container to the screen, and swaps the container's content among a
 * loading message, a no-ranks message, a name-entry form and a WebView that renders the ranks as
 * generated HTML. After construction, outside code steers it through showViewByType, which picks
 * one of those states from a subtype, and through onBackPressed. showView sets container and
 * containerViewScale, which every later content swap uses. fillViewHeader sets dateEnd,
 * minimumRankForPrize and canEnter, which showLoadedRanks and the replay button read, so the
 * header must be filled before ranks load for the prize check and replay enabling to take effect.
 * Button taps do not change screens directly; they post messages through NotificationCenter.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormetix.doodlejumpmod.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works in two modes fixed at construction: a results mode with REPLAY/MENU side buttons and a
 * slide-in, and a list mode with a close button.
 */
public class TournamentRanksView extends ConstraintLayout {
    private Context mContext = null;
    private WebView webView = null;
    private FrameLayout container = null;
    /**
     * Fraction of the total row height at which the current player's row centre sits, such as
     * 0.179 for row 3 of 14; stays 0 when no row is flagged, which scrolls to the top.
     */
    private float currentPlayerPositionCoeffInView = 0.0f;
    /**
     * True only when built with the SHOWSLIDE subtype; chooses the side buttons over the close
     * button and drops the 40 dp reserve in the size maths.
     */
    private boolean isViewForResults = false;
    /**
     * Copied from TournamentsManager.viewScale at the end of showView and then used to scale the
     * sizes, margins and fonts of each content view inflated later.
     */
    private float containerViewScale = 1.0f;
    /**
     * Holds the largest rankTo found among the prize bundles, so the worst placing that still
     * wins; it starts at 1 and is never lowered, so repeated header fills keep the highest value
     * seen.
     */
    private int minimumRankForPrize = 1;
    /**
     * 0 means no end date is known, and the prize checkpoint in showLoadedRanks is then skipped.
     */
    private long dateEnd = 0;
    private GenericButtonView leftBtn = null;
    private GenericButtonView rightBtn = null;
    private Button changeNameBtn = null;
    /**
     * Set from attemptsRemaining in fillViewHeader; the replay button is only enabled while this
     * is true.
     */
    private boolean canEnter = false;

    public TournamentRanksView(Context context, int viewType) {
        super(context, null);
        mContext = context;
        // Only the SHOWSLIDE subtype selects results mode; every other value gives list mode.
        isViewForResults = viewType == TournamentsMessages.TOURNAMENTS_SUBTYPE_SHOWSLIDE_RANKSVIEW;

        // Must run first: it inflates the layout that the findViewById calls below search, and it
        // sets container.
        showView();

        //resize side buttons if any
        FrameLayout frameLayout = findViewById(R.id.leftBtnContainer);
        // Either side container may be missing from the layout; the button field then stays null,
        // and every later use checks for that.
        if (frameLayout != null) {
            leftBtn = new GenericButtonView(mContext);
            frameLayout.addView(leftBtn);
            // The buttons are created in both modes but are only visible in results mode.
            leftBtn.setVisibility(isViewForResults ? VISIBLE : INVISIBLE);
            TournamentsManager.resizeView(frameLayout);
            TournamentsManager.resizeView(leftBtn);
        }

        frameLayout = findViewById(R.id.rightBtnContainer);
        if (frameLayout != null) {
            rightBtn = new GenericButtonView(mContext);
            frameLayout.addView(rightBtn);
            rightBtn.setVisibility(isViewForResults ? VISIBLE : INVISIBLE);
            TournamentsManager.resizeView(frameLayout);
            TournamentsManager.resizeView(rightBtn);
        }

        if (isViewForResults) {
            // With a 2000 ms delay both buttons start disabled and are re-enabled after two
            // seconds, the left one only if canEnter is true by then.
            showResultsButtons(2000);

            //remove closeBtn like button
            ImageButton closeBtn = findViewById(R.id.close_btn);
            if (closeBtn != null) {
                closeBtn.setVisibility(GONE);
            }

            //slide the view in from below the screen
            ConstraintLayout ranksLayout = findViewById(R.id.tournamentranks);
            // Starts the layout 100 px below the screen's bottom edge and moves it to its laid-out
            // place; fillAfter false leaves no transform behind once the 300 ms run ends.
            Animation animation = new TranslateAnimation(0.0f, 0.0f, TournamentsManager.screenBounds.height() + 100, 0.0f);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setFillAfter(false);
            animation.setDuration(300);
            ranksLayout.startAnimation(animation);
        } else {
            //add a back button listener
            ImageButton closeBtn = findViewById(R.id.close_btn);
            if (closeBtn != null) {
                // In list mode the close button first asks for the four named leaderboard requests
                // to be cancelled, then asks for the info view.
                closeBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //queue leaderboard callbacks
                        JSONArray jSONArray = new JSONArray();
                        jSONArray.put("getLeaderboard");
                        jSONArray.put("getLeaderboardOutside");
                        jSONArray.put("updatePlayerName");
                        jSONArray.put("processDataValue");

                        Messages.MsgStringMessageData msgStringMessageData = new Messages.MsgStringMessageData();
                        // The request names travel as one JSON array string, such as
                        // ["getLeaderboard","getLeaderboardOutside",...].
                        msgStringMessageData.message_text = jSONArray.toString();
                        NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_CancelRequests, msgStringMessageData, 0, 0);

                        //change view
                        TournamentsMessages.MsgTournamentsViewMessageData msgData = new TournamentsMessages.MsgTournamentsViewMessageData();
                        msgData.type = TournamentsMessages.TOURNAMENTS_TYPE_INFO_VIEW;
                        // Subtype -1 and empty data ask for the info view with no sub-state.
                        msgData.subtype = -1;
                        msgData.data = "";
                        NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ViewMessage, msgData, 0, 0);
                    }
                });
                TournamentsManager.resizeView(closeBtn);
            }
        }

        //scale change name button if it exists
        changeNameBtn = findViewById(R.id.change_name_btn);
        if (changeNameBtn != null) {
            // Starts hidden and disabled; showLoadedRanks, or the CANCEL button of the name form,
            // shows and enables it again.
            changeNameBtn.setEnabled(false);
            changeNameBtn.setVisibility(INVISIBLE);
            changeNameBtn.setTypeface(TournamentsManager.typeFace);
            changeNameBtn.setText(TournamentsManager.instance.getString("CHANGE_NAME"));
            //click event
            changeNameBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TournamentsMessages.MsgTournamentsViewMessageData msgData = new TournamentsMessages.MsgTournamentsViewMessageData();
                    msgData.type = TournamentsMessages.TOURNAMENTS_TYPE_RANKS_VIEW;
                    msgData.subtype = TournamentsMessages.TOURNAMENTS_SUBTYPE_CHANGENAME_RANKSVIEW;
                    msgData.data = "";
                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ViewMessage, msgData, 0, 0);
                    changeNameBtn.setEnabled(false);
                }
            });

            TournamentsManager.resizeView(changeNameBtn);
        }
    }

    private void fillViewHeader() {
        JSONObject tournamentDataObj = null;
        try {
            // An empty tournament id skips the lookup, so tournamentDataObj stays null and nothing
            // in the header changes.
            if (TournamentsManager.instance.currentTournamentId.length() > 0) {
                tournamentDataObj = TournamentsManager.instance.getTournamentInfo(TournamentsManager.instance.currentTournamentId);
            }
            // Without an imageUrl entry, the title, icon, prize fields and canEnter are all left
            // as they were.
            if (tournamentDataObj != null && !tournamentDataObj.isNull("imageUrl")) {
                String tournamentTitle = tournamentDataObj.getString("title");
                // Prize data is only read in results mode and only when both dateEnd and
                // prizeBundles are present.
                if (isViewForResults && !tournamentDataObj.isNull("dateEnd") && !tournamentDataObj.isNull("prizeBundles")) {
                    dateEnd = tournamentDataObj.getLong("dateEnd");
                    //get minimum rank for prize
                    JSONArray bundlesArr = tournamentDataObj.getJSONArray("prizeBundles");
                    // Keeps the highest rankTo; bundles ranked 1, 3 and 10 leave
                    // minimumRankForPrize at 10, and bundles without rankTo are skipped.
                    for (int i = 0; i < bundlesArr.length(); i++) {
                        JSONObject bundleObj = bundlesArr.getJSONObject(i);
                        if (!bundleObj.isNull("rankTo")) {
                            int currentRank = bundleObj.getInt("rankTo");
                            if (currentRank > minimumRankForPrize) {
                                minimumRankForPrize = currentRank;
                            }
                        }
                    }
                }

                //set title
                TextView tournamentTitleTextView = findViewById(R.id.ranksTitleView);
                if (tournamentTitleTextView != null) {
                    tournamentTitleTextView.setText(tournamentTitle);
                }

                NetImageView netImageView = findViewById(R.id.iconRanksView);
                // The icon view is used without a null check, so the layout must contain
                // iconRanksView.
                netImageView.processUrl(tournamentDataObj.getString("imageUrl"));

                //if player has attempts left he can enter tournament
                canEnter = tournamentDataObj.getInt("attemptsRemaining") > 0;
            }
        } catch (org.json.JSONException e) {
            // Any missing required key stops the remaining header steps at that point, and the
            // failure is only logged.
            Log.d("Doodle Jump", "error parsing json");
        }
    }

    private void loadParentContainer(int viewId) {
        // With a non-null root, the inflated layout is attached as a child of this view.
        LayoutInflater.from(mContext).inflate(viewId, this);
    }

    private void scrollWebView(float webViewContentHeight) {
        // Centres the player's row, clamped to the scrollable range; with 1400 px of content in a
        // 600 px view, a coefficient of 0.5 gives 700 - 300 = 400, 0.95 gives 1030 clamped to 800,
        // and 0 gives -300 clamped to 0.
        float shouldScrollToY = Math.max(0, Math.min(webViewContentHeight - webView.getMeasuredHeight(), currentPlayerPositionCoeffInView * webViewContentHeight - (webView.getMeasuredHeight() / 2.0f)));
        webView.scrollTo(0, (int) shouldScrollToY);
    }

    /**
     * Reuses the two side buttons as CHANGE and CANCEL for the name form; showResultsButtons later
     * sets them back to REPLAY and MENU.
     */
    private void showChangeNameButtons() {
        if (leftBtn != null) {
            leftBtn.setVisibility(VISIBLE);
            leftBtn.initWithInformation(TournamentsManager.instance.getStringObject("CHANGE"), new GenericButtonView.onClickInterface() {
                @Override
                public void onButtonClicked() {
                    //get new name
                    PlayerNameEditView playerNameEditView = findViewById(R.id.playerNameEdit);
                    // Falls back to the stored name when the edit view cannot be found.
                    String newPlayerName = TournamentsManager.instance.playerName;
                    if (playerNameEditView != null) {
                        newPlayerName = playerNameEditView.getText().toString();
                    }

                    //change back to ranks view
                    if (webView != null) {
                        //remove from view
                        container.removeView(webView);
                        // Only the WebView is removed and forgotten here; the inflated name form
                        // stays in container until a later call clears it, such as
                        // showLoadingView's removeAllViews.
                        webView = null;
                    }
                    // A delay of 0 restores the REPLAY/MENU labels at once; in list mode this call
                    // only hides both buttons again.
                    showResultsButtons(0);
                    //call player name send message
                    //serialize data
                    Messages.MsgStringMessageData msgStringMessageData = null;
                    try {
                        JSONObject json = new JSONObject();
                        if (newPlayerName.length() == 0) {
                            // An empty entry is replaced by the default name "doodler" before it
                            // is stored or sent.
                            newPlayerName = "doodler";
                        }
                        json.put("playerName", newPlayerName);

                        msgStringMessageData = new Messages.MsgStringMessageData();
                        msgStringMessageData.message_text = json.toString();
                        // The local copy of the name changes before the change message is sent.
                        TournamentsManager.instance.playerName = newPlayerName;
                    } catch (org.json.JSONException e) {
                        Log.d("Doodle Jump", "error creating json");
                    }

                    // Sent even when building the JSON failed, in which case the data argument is
                    // null.
                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ChangePlayerName, msgStringMessageData, 0, 0);
                }
            });
            leftBtn.setEnabled(true);
        }

        if (rightBtn != null) {
            rightBtn.setVisibility(VISIBLE);
            // CANCEL keeps the existing leaderboard: the hidden WebView is shown again and no
            // reload is needed.
            rightBtn.initWithInformation(TournamentsManager.instance.getStringObject("CANCEL"), new GenericButtonView.onClickInterface() {
                @Override
                public void onButtonClicked() {
                    //change back to ranks view
                    if (webView != null) {
                        //just show webview
                        webView.setVisibility(VISIBLE);
                    }
                    showResultsButtons(0);
                    // The WebView sits at index 0 and the name form is the last child, so the form
                    // is removed only when more than one child exists.
                    if (container.getChildCount() > 1) {
                        //remove changeNameView
                        container.removeViewAt(container.getChildCount() - 1);
                    }
                    if (changeNameBtn != null) {
                        // Undoes the disabling done by the change-name button's own click handler.
                        changeNameBtn.setEnabled(true);
                        changeNameBtn.setVisibility(VISIBLE);
                    }
                }
            });
        }
    }

    private void showChangeNameView() {
        //process name change here
        if (webView != null) {
            //just hide webview
            webView.setVisibility(INVISIBLE);
        }

        //add new view
        LayoutInflater.from(mContext).inflate(R.layout.container_changename_view, container);
        //setTypeFace
        TextView textView = findViewById(R.id.title_label);
        if (textView != null) {
            textView.setTypeface(TournamentsManager.typeFace);
            textView.setText(TournamentsManager.instance.getString("CONFIRM_NAME"));
        }

        PlayerNameEditView playerNameEditView = findViewById(R.id.playerNameEdit);
        if (playerNameEditView != null) {
            // Pre-fills the form with the current stored name.
            playerNameEditView.setEditText(TournamentsManager.instance.playerName);
            playerNameEditView.setTypeface(TournamentsManager.typeFace);
        }

        //correct sizes
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        ConstraintLayout specialConstraintLayout = findViewById(R.id.tournamentschname_inner);
        if (specialConstraintLayout != null) {
            // Multiplies every child's size and margins by containerViewScale; at 1.5, a width of
            // 200 px becomes 300 px and a margin of 10 px becomes 15 px.
            for (int i = 0; i < specialConstraintLayout.getChildCount(); ++i) {
                View currentChild = specialConstraintLayout.getChildAt(i);
                if (currentChild != null) {
                    ViewGroup.MarginLayoutParams childLayoutParams = (MarginLayoutParams) currentChild.getLayoutParams();
                    childLayoutParams.width = (int)(childLayoutParams.width * containerViewScale);
                    childLayoutParams.height = (int)(childLayoutParams.height * containerViewScale);

                    childLayoutParams.rightMargin = (int)(childLayoutParams.rightMargin * containerViewScale);
                    childLayoutParams.leftMargin = (int)(childLayoutParams.leftMargin * containerViewScale);
                    childLayoutParams.topMargin = (int)(childLayoutParams.topMargin * containerViewScale);
                    childLayoutParams.bottomMargin = (int)(childLayoutParams.bottomMargin * containerViewScale);

                    currentChild.setLayoutParams(childLayoutParams);

                    if (currentChild instanceof TextView) {
                        TextView tV = (TextView)currentChild;
                        // getTextSize returns pixels while setTextSize takes sp, so the result is
                        // divided by scaledDensity; 20 px at scale 1.5 with scaledDensity 2
                        // becomes 15 sp, which is 30 px.
                        tV.setTextSize((tV.getTextSize() * containerViewScale) / metrics.scaledDensity);
                    }
                }
            }
        }

        //show confirmation buttons
        showChangeNameButtons();
    }

    private void showLoadingView(String title) {
        //clear container
        container.removeAllViews();
        LayoutInflater.from(mContext).inflate(R.layout.container_loading_view, container);
        //setTypeFace
        TextView textView = findViewById(R.id.loadingTitleLabel);
        if (textView != null) {
            textView.setTypeface(TournamentsManager.typeFace);
            textView.setText(title);
        }

        //correct sizes
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        ConstraintLayout specialConstraintLayout = findViewById(R.id.loadingcontainer_inner);
        if (specialConstraintLayout != null) {
            for (int i = 0; i < specialConstraintLayout.getChildCount(); ++i) {
                View currentChild = specialConstraintLayout.getChildAt(i);
                // The progress bar keeps its layout size and is not scaled; all other children get
                // the same scaling as in the name form.
                if (currentChild != null && !(currentChild instanceof ProgressBarView)) {
                    ViewGroup.MarginLayoutParams childLayoutParams = (MarginLayoutParams) currentChild.getLayoutParams();
                    childLayoutParams.width = (int)(childLayoutParams.width * containerViewScale);
                    childLayoutParams.height = (int)(childLayoutParams.height * containerViewScale);

                    childLayoutParams.rightMargin = (int)(childLayoutParams.rightMargin * containerViewScale);
                    childLayoutParams.leftMargin = (int)(childLayoutParams.leftMargin * containerViewScale);
                    childLayoutParams.topMargin = (int)(childLayoutParams.topMargin * containerViewScale);
                    childLayoutParams.bottomMargin = (int)(childLayoutParams.bottomMargin * containerViewScale);

                    currentChild.setLayoutParams(childLayoutParams);

                    if (currentChild instanceof TextView) {
                        TextView tV = (TextView)currentChild;
                        tV.setTextSize((tV.getTextSize() * containerViewScale) / metrics.scaledDensity);
                    }
                }
            }
        }
    }

    /**
     * Reuses the loading layout with a fixed message and its progress bar hidden.
     */
    private void showNoRankAvailable() {
        //clear container
        container.removeAllViews();
        LayoutInflater.from(mContext).inflate(R.layout.container_loading_view, container);
        //setTypeFace
        TextView textView = findViewById(R.id.loadingTitleLabel);
        if (textView != null) {
            textView.setTypeface(TournamentsManager.typeFace);
            textView.setText(TournamentsManager.instance.getString("NO_RANKS_AVAILABLE"));
        }

        //hide progress bar
        ProgressBarView pbV = findViewById(R.id.progressBar);
        if (pbV != null) {
            // Hiding goes through the bar's own setHidden rather than the view's visibility.
            pbV.setHidden();
        }

        //correct sizes
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Applies the same scaling as showLoadingView to every child except the progress bar.
        ConstraintLayout specialConstraintLayout = findViewById(R.id.loadingcontainer_inner);
        if (specialConstraintLayout != null) {
            for (int i = 0; i < specialConstraintLayout.getChildCount(); ++i) {
                View currentChild = specialConstraintLayout.getChildAt(i);
                if (currentChild != null && !(currentChild instanceof ProgressBarView)) {
                    ViewGroup.MarginLayoutParams childLayoutParams = (MarginLayoutParams) currentChild.getLayoutParams();
                    childLayoutParams.width = (int)(childLayoutParams.width * containerViewScale);
                    childLayoutParams.height = (int)(childLayoutParams.height * containerViewScale);

                    childLayoutParams.rightMargin = (int)(childLayoutParams.rightMargin * containerViewScale);
                    childLayoutParams.leftMargin = (int)(childLayoutParams.leftMargin * containerViewScale);
                    childLayoutParams.topMargin = (int)(childLayoutParams.topMargin * containerViewScale);
                    childLayoutParams.bottomMargin = (int)(childLayoutParams.bottomMargin * containerViewScale);

                    currentChild.setLayoutParams(childLayoutParams);

                    if (currentChild instanceof TextView) {
                        TextView tV = (TextView)currentChild;
                        tV.setTextSize((tV.getTextSize() * containerViewScale) / metrics.scaledDensity);
                    }
                }
            }
        }
    }

    /**
     * Sets up the REPLAY and MENU buttons in results mode; in list mode both are only hidden.
     */
    private void showResultsButtons(int animateInWithDelayInMiliseconds) {
        if (leftBtn != null) {
            leftBtn.setVisibility(isViewForResults ? VISIBLE : INVISIBLE);
            if (isViewForResults) {
                //setup left button
                leftBtn.initWithInformation(TournamentsManager.instance.getStringObject("REPLAY"), new GenericButtonView.onClickInterface() {
                    @Override
                    public void onButtonClicked() {
                        if (changeNameBtn != null) {
                            changeNameBtn.setEnabled(false);
                        }
                        leftBtn.setEnabled(false);
                        //queue leaderboard callbacks
                        JSONArray jSONArray = new JSONArray();
                        jSONArray.put("getLeaderboard");
                        jSONArray.put("getLeaderboardOutside");
                        jSONArray.put("updatePlayerName");
                        jSONArray.put("processDataValue");

                        Messages.MsgStringMessageData msgStringMessageData = new Messages.MsgStringMessageData();
                        msgStringMessageData.message_text = jSONArray.toString();
                        NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_CancelRequests, msgStringMessageData, 0, 0);

                        NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ReEnterTournament, null, 0, 0);
                    }
                });

                // new Handler() with no arguments uses the calling thread's looper; canEnter is
                // read when the timer fires, so a header fill within the delay still counts.
                if (animateInWithDelayInMiliseconds > 0) {
                    leftBtn.setEnabled(false);
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    if (canEnter) {
                                        leftBtn.setEnabled(true);
                                    }
                                }
                            }, animateInWithDelayInMiliseconds);
                } else {
                    // With no delay, the left button is enabled at once only when the player has
                    // attempts left.
                    leftBtn.setEnabled(canEnter);
                }
            }
        }

        if (rightBtn != null) {
            rightBtn.setVisibility(isViewForResults ? VISIBLE : INVISIBLE);
            if (isViewForResults) {
                //setup right button
                rightBtn.initWithInformation(TournamentsManager.instance.getStringObject("MENU"), new GenericButtonView.onClickInterface() {
                    @Override
                    public void onButtonClicked() {
                        NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ExitMenu, null, 0, 0);
                    }
                });

                // The right button has no canEnter check, and with a delay of 0 its enabled state
                // is left as it was.
                if (animateInWithDelayInMiliseconds > 0) {
                    rightBtn.setEnabled(false);
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    rightBtn.setEnabled(true);
                                }
                            }, animateInWithDelayInMiliseconds);
                }
            }
        }
    }

    private void showView() {
        loadParentContainer(R.layout.tournament_ranks_view);

        //scale elements
        ImageView topBackgroundImage = findViewById(R.id.topCover);
        ImageView middleBackgroundImage = findViewById(R.id.middleCover);
        ImageView bottomBackgroundImage = findViewById(R.id.bottomCover);

        container = findViewById(R.id.ranksContainer);

        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

        // Cover width is 320 dp scaled by viewScale and turned into pixels; at density 2 and
        // viewScale 1 that is 640 px.
        int maxTopBackgroundWidth = (int)(320 * metrics.density * TournamentsManager.viewScale);

        LayoutParams topLayoutParams = (LayoutParams)topBackgroundImage.getLayoutParams();
        // Keeps the top cover's drawable aspect ratio at the chosen width.
        float topBackgroundScaleCoeff = (float)topBackgroundImage.getDrawable().getIntrinsicHeight() / (float)topBackgroundImage.getDrawable().getIntrinsicWidth();
        topLayoutParams.width = maxTopBackgroundWidth;
        topLayoutParams.height = (int)(topBackgroundScaleCoeff * maxTopBackgroundWidth);
        topBackgroundImage.setLayoutParams(topLayoutParams);

        //check to see if middle background is needed
        int topAndBottomCoversHeightsInPixels = (int)((bottomBackgroundImage.getDrawable().getIntrinsicHeight() / 2.0 + topBackgroundImage.getDrawable().getIntrinsicHeight() / 2.0) * TournamentsManager.viewScale);
        // The middle cover's largest height in the same units: half its intrinsic height times
        // viewScale.
        int maxMiddleBackgroundHeight = (int)(middleBackgroundImage.getDrawable().getIntrinsicHeight() * TournamentsManager.viewScale / 2.0);

        // Screen height converted from pixels to dp so it can be compared with the cover figures.
        float maxFreeSpaceOnScreenInDp = TournamentsManager.screenBounds.height() / metrics.density;
        int freeSpaceOnScreenInPixels = (int)(maxFreeSpaceOnScreenInDp - topAndBottomCoversHeightsInPixels);

        if (!isViewForResults) {
            // In list mode 40 more dp are taken from the free space, and the same reserve is taken
            // again from the centring space below.
            freeSpaceOnScreenInPixels -= 40;
        }

        // Tracks the total height of the covers in the same dp units; it sets the container height
        // and the vertical centring below.
        int editTextAreaHeightInPixels = topAndBottomCoversHeightsInPixels;

        LayoutParams middleLayoutParams = (LayoutParams)middleBackgroundImage.getLayoutParams();
        float middleBackgroundScaleCoeff;
        middleLayoutParams.width = maxTopBackgroundWidth;
        // When the end covers alone do not fit, the top cover shrinks by the overflow in pixels
        // and the middle cover collapses to 1 px; with a 640 dp screen and 700 dp of covers, the
        // overflow is 60 dp, or 120 px at density 2.
        if (freeSpaceOnScreenInPixels <= 0) {
            //we need to shrink the top background and collapse the middle background
            editTextAreaHeightInPixels = topAndBottomCoversHeightsInPixels - (-freeSpaceOnScreenInPixels);
            topLayoutParams.height = (int)(topLayoutParams.height - (-freeSpaceOnScreenInPixels) * metrics.density);
            topBackgroundImage.setLayoutParams(topLayoutParams);
            middleLayoutParams.height = 1;
            // The top ratio is recomputed from the shrunken size so the container height formula
            // matches the covers actually shown.
            topBackgroundScaleCoeff = (float)topLayoutParams.height / (float)topLayoutParams.width;
            middleBackgroundScaleCoeff = 0;
        } else {
            //we need middle background
            if (freeSpaceOnScreenInPixels < maxMiddleBackgroundHeight) {
                //middle background needs to scale
                editTextAreaHeightInPixels += freeSpaceOnScreenInPixels;
                // Sizes the middle cover to fill the free space; with 50 dp free, an intrinsic
                // width of 640, viewScale 1 and a 640 px cover width, the ratio is 0.15625 and the
                // height 100 px, which is 50 dp at density 2.
                middleBackgroundScaleCoeff = (float)freeSpaceOnScreenInPixels * 2.0f / (middleBackgroundImage.getDrawable().getIntrinsicWidth() * TournamentsManager.viewScale);
                middleLayoutParams.height = (int)(middleBackgroundScaleCoeff * maxTopBackgroundWidth);
            } else {
                // When there is room to spare, the middle cover keeps its full intrinsic ratio and
                // the covers' total grows by its largest height.
                editTextAreaHeightInPixels = (int)(topAndBottomCoversHeightsInPixels + middleBackgroundImage.getDrawable().getIntrinsicHeight() * TournamentsManager.viewScale / 2.0f);
                //middle background just stays the same size
                middleBackgroundScaleCoeff = (float)middleBackgroundImage.getDrawable().getIntrinsicHeight() / (middleBackgroundImage.getDrawable().getIntrinsicWidth());
                middleLayoutParams.height = (int)(middleBackgroundScaleCoeff * maxTopBackgroundWidth);
            }
        }

        middleBackgroundImage.setLayoutParams(middleLayoutParams);

        LayoutParams bottomLayoutParams = (LayoutParams)bottomBackgroundImage.getLayoutParams();
        float bottomBackgroundScaleCoeff = (float)bottomBackgroundImage.getDrawable().getIntrinsicHeight() / (float)bottomBackgroundImage.getDrawable().getIntrinsicWidth();
        bottomLayoutParams.width = maxTopBackgroundWidth;
        bottomLayoutParams.height = (int)(bottomBackgroundScaleCoeff * maxTopBackgroundWidth);
        bottomBackgroundImage.setLayoutParams(bottomLayoutParams);

        //now set height on container
        //make container a bit smaller
        LayoutParams containerLayoutParams = (LayoutParams)container.getLayoutParams();
        containerLayoutParams.width = (int)(containerLayoutParams.width * TournamentsManager.viewScale);
        // The sum of the three ratios times the width is the covers' pixel height, and it is
        // reduced by the share 200 × viewScale takes of the cover total; with a total of 500,
        // viewScale 1, ratios summing to 1.5 and width 640, this gives 0.6 × 960 = 576 px.
        containerLayoutParams.height = (int)(((editTextAreaHeightInPixels - 200.0f * TournamentsManager.viewScale) / (float)editTextAreaHeightInPixels * (topBackgroundScaleCoeff + middleBackgroundScaleCoeff + bottomBackgroundScaleCoeff) * maxTopBackgroundWidth));
        containerLayoutParams.topMargin = (int)(containerLayoutParams.topMargin * TournamentsManager.viewScale);
        container.setLayoutParams(containerLayoutParams);
        // Recorded so that content inflated later into container scales to match.
        containerViewScale = TournamentsManager.viewScale;

        //resize tournament icon
        View tournamentIconView = findViewById(R.id.iconRanksView);
        TournamentsManager.resizeView(tournamentIconView);
        //set typeFace
        TextView textView;
        textView = findViewById(R.id.ranksLabel);
        if (textView != null) {
            textView.setTypeface(TournamentsManager.typeFace);
            textView.setText(TournamentsManager.instance.getString("RANKS"));
        }
        TournamentsManager.resizeView(textView);

        textView = findViewById(R.id.ranksTitleView);
        if (textView != null) {
            textView.setTypeface(TournamentsManager.typeFace);
        }
        TournamentsManager.resizeView(textView);

        //center the covers vertically by offsetting the top cover
        int freeSpaceOnScreenForBottomMarginInPixels = (int)((TournamentsManager.screenBounds.height() / metrics.density) - editTextAreaHeightInPixels);
        if (!isViewForResults) {
            freeSpaceOnScreenForBottomMarginInPixels -= 40;
        }

        if (freeSpaceOnScreenForBottomMarginInPixels > 0) {
            LayoutParams topCoverLayoutParams = (LayoutParams)topBackgroundImage.getLayoutParams();
            topCoverLayoutParams.topMargin = (int)(freeSpaceOnScreenForBottomMarginInPixels * metrics.density / 2.0f);
            topBackgroundImage.setLayoutParams(topCoverLayoutParams);
        }
    }

    /**
     * Back goes to the right side button in results mode, which is MENU, or CANCEL while the name
     * form is up; otherwise it goes to the close button.
     */
    public void onBackPressed() {
        if (isViewForResults) {
            if (rightBtn != null) {
                rightBtn.performClick();
            }
        } else {
            ImageButton closeBtn = findViewById(R.id.close_btn);
            if (closeBtn != null) {
                closeBtn.performClick();
            }
        }
    }

    public void showLoadedRanks(JSONObject jsonObject) {
        //there are no ranks available
        if (jsonObject == null) {
            showNoRankAvailable();
            return;
        }
        if (container == null) {
            return;
        }

        // The view shown now, such as the loading message, is kept. Because the WebView is
        // inserted below it at index 0, it stays drawn on top until the page reports its height.
        final View currentView = container.getChildAt(0);

        webView = new WebView(mContext);
        // Matches the .lb row colour in the generated style.
        webView.setBackgroundColor(Color.parseColor("#ebe0ce"));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        //receives the page height from javascript, then drops the previous view and scrolls to the current player
        class HtmlOutJsObject {
            @JavascriptInterface
            public void toString(String webViewHeight) {
                final float currentWebViewHeight = Integer.parseInt(webViewHeight) * getResources().getDisplayMetrics().density;
                android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                handler.postDelayed(
                        new Runnable() {
                            public void run() {
                                container.removeView(currentView);
                                scrollWebView(currentWebViewHeight);
                            }
                        }, 500);
            }
        }
        // The name HTMLOUT must match the script that onPageFinished injects.
        webView.addJavascriptInterface(new HtmlOutJsObject(), "HTMLOUT");

        container.addView(webView, 0);

        //process JSON
        JSONArray jArr = null;
        // Tables with fewer entries are padded with blank rows up to this count.
        int numRanksToShow = 14;
        try {
            // Row source by priority: the neighbors list, else the whole leaderboard, else the
            // current player alone, else no rows at all.
            if (!jsonObject.isNull("neighbors")) {
                jArr = jsonObject.getJSONArray("neighbors");
            }
            if (jArr == null) {
                //no neighbors list. Try to make our own array
                jArr = new JSONArray();
                //add to jArr all the players in leaderboard
                if (!jsonObject.isNull("leaderboard")) {
                    JSONArray jArrInner = jsonObject.getJSONArray("leaderboard");
                    for (int i = 0; i < jArrInner.length(); ++i) {
                        jArr.put(jArrInner.getJSONObject(i));
                    }
                } else if (!jsonObject.isNull("currentPlayer")) {
                    jArr.put(jsonObject.getJSONObject("currentPlayer"));
                }
            }

            // The base font is 26 scaled by containerViewScale and truncated to an int, so a scale
            // of 1.5 gives 39.
            float fontSize = 26 * containerViewScale;

            String html = "";
            //start html. Rows are padded up to numRanksToShow
            String style = String.format("<html><style type=\"text/css\">@font-face{font-family:DoodleJumpBoldv2; src:url('doodlejumpbold_v2.ttf')} body {margin:0;} .ds {font-family:DoodleJumpBoldv2;font-size:%d;border-bottom:1px solid #d3b99b;padding-left:7px;padding-right:7px;padding-top:2px;padding-bottom:2px;background-color:#f1eae0;} .lb {background-color:#ebe0ce;} p {padding:0px;margin:0px;} .hs {float:right;} .rt{font-size:11px;color:#777777;}</style><body>", (int)fontSize);
            html += style;
            // A blank spacer row comes before the numbered rows and is not counted in cnt.
            html += String.format("<div class='ds'><p><span>%s</span><span class='hs'></span></p><p align='right'><span class='rt'>%s</span></p></div>", " ", "");
            // cnt is the 1-based number of the next player or padding row; currentPlayerRow stays
            // -1 unless an entry is flagged.
            int cnt = 1;
            int currentPlayerRow = -1;
            for (int i = 0; i < jArr.length(); ++i) {
                JSONObject currentPlayerObject = jArr.getJSONObject(i);
                // The name is HTML-escaped before it is put into the markup; a missing playerName,
                // score or rank throws, which skips the rest of this block, including loading the
                // page.
                String playerName = TextUtils.htmlEncode(currentPlayerObject.getString("playerName"));
                long playerScore = currentPlayerObject.getLong("score");
                long currentPlayerRank = currentPlayerObject.getLong("rank");
                String extraStyle = "";
                // isCurrentPlayer is optional; that row is coloured red, and if several entries
                // are flagged the last one wins.
                if (!currentPlayerObject.isNull("isCurrentPlayer")) {
                    boolean isCurrentPlayer = currentPlayerObject.getBoolean("isCurrentPlayer");
                    if (isCurrentPlayer) {
                        extraStyle = " style='color:#7c0906'";
                        currentPlayerRow = cnt;
                    }
                }
                // Rows alternate background colours: even rows use the base .ds colour and odd
                // rows add .lb.
                if (cnt % 2 == 0) {
                    html += String.format("<div class='ds'><p><span%s>%d.%s</span><span class='hs'%s>%d</span></p></div>", extraStyle, currentPlayerRank, playerName, extraStyle, playerScore);
                } else {
                    html += String.format("<div class='ds lb'><p><span%s>%d.%s</span><span class='hs'%s>%d</span></p></div></div>", extraStyle, currentPlayerRank, playerName, extraStyle, playerScore);
                }
                ++cnt;
            }
            //fill in with empty lines
            int linesLeft = numRanksToShow - jArr.length();
            if (linesLeft > 0) {
                for (int i = 0; i < linesLeft; ++i) {
                    if (cnt % 2 == 0) {
                        html += String.format("<div class='ds'><p><span>&nbsp;</span><span class='hs'>&nbsp;</span></p><p align='right'><span class='rt'></span></p></div>");
                    } else {
                        html += String.format("<div class='ds lb'><p><span>&nbsp;</span><span class='hs'>&nbsp;</span></p><p align='right'><span class='rt'></span></p></div>");
                    }
                    ++cnt;
                }
            }

            //end html
            html += "</body></html>";

            if (cnt > 1 && currentPlayerRow > 0) {
                // The centre of the player's row divided by the total row count, with cnt - 1
                // being that count; row 3 of 14 gives 2.5 / 14 ≈ 0.179.
                currentPlayerPositionCoeffInView = (currentPlayerRow - 1 + 0.5f) / (cnt - 1);
            }

            //report page height to HTMLOUT once loaded
            webView.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    view.loadUrl("javascript:( function () { var h = document.body.scrollHeight; window.HTMLOUT.toString(h); } ) ()");
                }
            });
            // With the asset base URL, the relative font path in @font-face resolves against the
            // app's asset folder.
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);

            //only one player on screen. Set currentPlayerRow so that leaderboard will show an award
            if (jArr.length() == 1) {
                // A single entry counts as the player's row for the prize check only; it is set
                // after the scroll coefficient, so scrolling is unaffected.
                currentPlayerRow = 1;
            }

            // Compares the row's position in the list, not its rank field, with
            // minimumRankForPrize; with a largest rankTo of 10, a player on row 4 triggers the
            // checkpoint. This needs results mode and a dateEnd from fillViewHeader.
            if (isViewForResults && currentPlayerRow > 0 && currentPlayerRow <= minimumRankForPrize && dateEnd > 0) {
                //get player wins if it wins something
                try {
                    JSONObject getWinsObj = new JSONObject();
                    if (TournamentsManager.instance.currentTournamentId.length() > 0) {
                        // The tournament id is left out when it is empty; dateEnd is always
                        // included.
                        getWinsObj.put("tournamentId", TournamentsManager.instance.currentTournamentId);
                    }
                    getWinsObj.put("dateEnd", dateEnd);

                    Messages.MsgStringMessageData getWinsMsgData = new Messages.MsgStringMessageData();
                    getWinsMsgData.message_text = getWinsObj.toString();
                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_SetCheckPoint, getWinsMsgData, 0, 0);
                } catch (org.json.JSONException e) {
                    Log.d("Doodle Jump", "error creating json");
                }
            }
        } catch (org.json.JSONException e) {
            // A parse failure leaves the empty WebView already added to container, with no page
            // loaded into it.
            Log.d("Doodle Jump", "error parsing json");
        }

        //enable change name button if any
        if (changeNameBtn != null) {
            // Runs even if parsing failed, so the change-name button appears once any ranks result
            // has been handled.
            changeNameBtn.setEnabled(true);
            changeNameBtn.setVisibility(VISIBLE);
        }
    }

    public void showViewByType(int viewType, JSONObject data) {
        // Each subtype picks one content state; only the loading, no-data and slide subtypes
        // refresh the header.
        switch(viewType) {
            case TournamentsMessages.TOURNAMENTS_SUBTYPE_LOADED_RANKSVIEW:
                showLoadedRanks(data);
                break;
            case TournamentsMessages.TOURNAMENTS_SUBTYPE_LOADING_RANKSVIEW:
                showLoadingView(TournamentsManager.instance.getString("LOADING_RANKS"));
                fillViewHeader();
                break;
            case TournamentsMessages.TOURNAMENTS_SUBTYPE_SENDINGSCORE_RANKSVIEW:
                showLoadingView(TournamentsManager.instance.getString("SENDING_UNSENT"));
                break;
            case TournamentsMessages.TOURNAMENTS_SUBTYPE_UPDATINGNAME_RANKSVIEW:
                showLoadingView(TournamentsManager.instance.getString("CHANGING_NAME"));
                break;
            case TournamentsMessages.TOURNAMENTS_SUBTYPE_NODATA_RANKSVIEW:
                showNoRankAvailable();
                fillViewHeader();
                break;
            case TournamentsMessages.TOURNAMENTS_SUBTYPE_CHANGENAME_RANKSVIEW:
                showChangeNameView();
                break;
            case TournamentsMessages.TOURNAMENTS_SUBTYPE_HIDEFADE_RANKSVIEW: {
                //substract one attempt if tournament was started
                TournamentsManager.instance.substractAttemptsFromCurrentTournamentData(1);

                // The context must be an Activity here, since the cast fails otherwise.
                Activity activity = (Activity) mContext;
                FrameLayout frameLayout = activity.findViewById(R.id.frameLayout);
                if (frameLayout != null) {
                    frameLayout.setVisibility(VISIBLE);

                    //fade in
                    Animation fadeIn = new AlphaAnimation(0, 1);
                    fadeIn.setInterpolator(new DecelerateInterpolator());
                    fadeIn.setDuration(350);

                    // The match restart message is sent only when the 350 ms fade-in ends, so a
                    // frameLayout missing from the activity means no restart is sent.
                    fadeIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ReStartMatch, null, 0, 0);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}

                        @Override
                        public void onAnimationStart(Animation animation) {}
                    });
                    frameLayout.startAnimation(fadeIn);
                }
                break;
            }
            case TournamentsMessages.TOURNAMENTS_SUBTYPE_SHOWSLIDE_RANKSVIEW:
                // The slide-in itself ran in the constructor; this only fills the header, which
                // also supplies the prize fields and canEnter.
                fillViewHeader();
                break;
            case TournamentsMessages.TOURNAMENTS_SUBTYPE_REENTER_RANKSVIEW:
                if (leftBtn != null) {
                    // Replay stays disabled while re-entry is in progress; nothing in this view
                    // enables it again except another showResultsButtons call.
                    leftBtn.setEnabled(false);
                }
                showLoadingView(TournamentsManager.instance.getString("RE_ENTERING_TOURNAMENT"));
                break;
            default:
                // Unknown subtypes are ignored and leave the view unchanged.
                break;
        }
    }
}
