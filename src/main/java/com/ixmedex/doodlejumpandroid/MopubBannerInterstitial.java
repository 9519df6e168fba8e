/*
 * Shows a MoPub banner as a full-screen overlay with a close button. The constructor starts a
 * single banner load with autorefresh off and builds a translucent container that holds the banner
 * and the button. show attaches the container to the activity's content, and it counts as
 * presented while it has a parent. A close click or back press detaches it and tells the delegate,
 * and load results set the ready flag or ask the delegate to retry.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.dormetix.doodlejumpmod.R;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.Map;

public final class MopubBannerInterstitial implements View.OnClickListener, MoPubView.BannerAdListener
{
    // Delegate
    public static interface MopubBannerInterstitialListener
    {
        public void onMopubBannerInterstitalDismissed(MopubBannerInterstitial bannerInterstitial);

        public void onMopubBannerInterstitialFailedToLoad(MopubBannerInterstitial bannerInterstitial);
    }


    /**
     * Set true by onBannerLoaded and false by onBannerFailed; it is not cleared when the banner is
     * shown or refreshed.
     */
    private boolean isAdvertisementAvailable = false;
    private Activity activity;

    // Controls
    private RelativeLayout adContainer;
    private MoPubView bannerView;
    private ImageButton exitButton;

    // Delegate
    private MopubBannerInterstitialListener delegate;

    MopubBannerInterstitial(String adUnitIdentification, Activity activity, MopubBannerInterstitialListener delegate)
    {
        // setup fields
        this.activity = activity;
        this.delegate = delegate;
        this.isAdvertisementAvailable = false;

        // create banner view
        bannerView = new MoPubView(activity);
        bannerView.setAdUnitId(adUnitIdentification);
        // Autorefresh is off, so a new ad loads only through refresh(), which MoPubManager calls
        // after dismissal or a failed load.
        bannerView.setAutorefreshEnabled(false);
        bannerView.setBannerAdListener(this);
        bannerView.loadAd();
        // The banner needs an ID so the close button's ABOVE rule can refer to it.
        bannerView.setId(4501);

        // add ad banner to ad container
        adContainer = new RelativeLayout(activity);
        {
            // Alpha 0xa8 is 168 of 255, so the backdrop is about two-thirds opaque black.
            adContainer.setBackgroundColor(0xa8000000); // alpha-channel, Red, Green, Blue.
            RelativeLayout.LayoutParams adContainerParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            adContainerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            adContainer.addView(bannerView, adContainerParams);
        }

        // create controls
        {
            exitButton = new ImageButton(activity);
            exitButton.setImageResource(R.drawable.close);
            exitButton.setBackgroundColor(0x0);
            exitButton.setOnClickListener(this);
            RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Places the close button above the banner at the container's right edge.
            btnParams.addRule(RelativeLayout.ABOVE, bannerView.getId());
            btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            adContainer.addView(exitButton, btnParams);
        }
    }

    public void setKeywords(String keywords)
    {
        bannerView.setKeywords(keywords);
    }

    public void setLocalExtras(Map<String, Object> localExtras)
    {
        bannerView.setLocalExtras(localExtras);
    }

    public Map<String, Object> getLocalExtras()
    {
        return bannerView.getLocalExtras();
    }

    /**
     * A presented overlay reports its dismissal before teardown; afterwards every view and
     * reference is null.
     */
    public void destroy()
    {
        if (isPresented() && delegate != null)
        {
            delegate.onMopubBannerInterstitalDismissed(this);
        }

        remove();

        if (adContainer != null)
        {
            adContainer.removeAllViews();
        }

        if (bannerView != null)
        {
            bannerView.destroy();
            bannerView = null;
        }

        delegate = null;
        adContainer = null;
        exitButton = null;

        activity = null;
    }

    public void show()
    {
        // Only a detached container is added, so repeated calls do not try to attach it twice.
        if (adContainer.getParent() == null)
        {
            exitButton.requestLayout();
            activity.addContentView(adContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                            ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * The delegate is told of a dismissal even when the overlay was not shown, so each back press
     * makes MoPubManager send 33 and refresh the banner.
     */
    public void onBackPressed()
    {
        remove();

        if (delegate != null)
        {
            delegate.onMopubBannerInterstitalDismissed(this);
        }
    }

    public void onPause()
    {
        if (bannerView != null)
        {
            // NOTE: No call of pause for banner view.
        }
    }

    public void onResume()
    {
        if (bannerView != null)
        {
            // NOTE: No call of resume for banner view.
        }
    }

    // OnClickListener
    @Override
    public void onClick(View view)
    {
        remove();

        if (delegate != null)
        {
            delegate.onMopubBannerInterstitalDismissed(this);
        }
    }

    public void refresh()
    {
        if (bannerView != null)
        {
            bannerView.forceRefresh();
        }
    }

    public void remove()
    {
        // Detaches the container from its current parent; calling it again while detached does
        // nothing.
        if (adContainer.getParent() != null)
        {
            ((ViewGroup) adContainer.getParent()).removeView(adContainer);
        }
    }

    public boolean isPresented()
    {
        return (adContainer.getParent() != null);
    }

    public boolean isReady()
    {
        return isAdvertisementAvailable;
    }

    // MoPubView.BannerAdListener
    @Override
    public void onBannerLoaded(MoPubView banner)
    {
        this.isAdvertisementAvailable = true;
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode moPubErrorCode)
    {
        // A failed load clears readiness and lets the delegate schedule a delayed retry.
        this.isAdvertisementAvailable = false;

        if (delegate != null)
        {
            delegate.onMopubBannerInterstitialFailedToLoad(this);
        }
    }

    @Override
    public void onBannerClicked(MoPubView banner)
    {

    }

    @Override
    public void onBannerExpanded(MoPubView banner)
    {

    }

    @Override
    public void onBannerCollapsed(MoPubView banner)
    {

    }
}
