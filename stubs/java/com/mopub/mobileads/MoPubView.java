// Stand-in for the MoPub SDK's MoPubView: a banner ad view. loadAd() / forceRefresh() ask the
// stand-in AdServer on the main looper: an ad unit with a custom event class set
// (mopub.<adUnitId>.class) counts as filled and onBannerLoaded is reported; one without fails with
// NETWORK_NO_FILL. Banner custom events are not run, so a filled banner is an empty view (no
// creative is drawn). The stand-in never refreshes by itself, whatever setAutorefreshEnabled says.
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class MoPubView extends FrameLayout
{
    public interface BannerAdListener
    {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private String adUnitId;
    private String keywords;
    private Map<String, Object> localExtras = new HashMap<String, Object>();
    private BannerAdListener bannerAdListener;
    private boolean loading;
    private boolean destroyed;

    public MoPubView(Context context)
    {
        super(context);
    }

    public void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public void setAutorefreshEnabled(boolean enabled)
    {
        Log.d("MoPub", "Banner autorefresh " + enabled + " (the stand-in does not refresh by itself)");
    }

    public void setBannerAdListener(BannerAdListener listener)
    {
        bannerAdListener = listener;
    }

    public void setKeywords(String keywords)
    {
        this.keywords = keywords;
    }

    public Map<String, Object> getLocalExtras()
    {
        return new HashMap<String, Object>(localExtras);
    }

    public void setLocalExtras(Map<String, Object> localExtras)
    {
        this.localExtras = localExtras == null
                ? new HashMap<String, Object>() : new HashMap<String, Object>(localExtras);
    }

    public void loadAd()
    {
        if (destroyed || loading)
        {
            return;
        }
        loading = true;
        Log.d("MoPub", "Loading banner " + adUnitId + " (keywords " + keywords + ")");
        AdServer.answer(new Runnable()
        {
            @Override
            public void run()
            {
                loading = false;
                if (destroyed || bannerAdListener == null)
                {
                    return;
                }
                if (AdServer.getCustomEventClassName(adUnitId) == null)
                {
                    bannerAdListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NETWORK_NO_FILL);
                }
                else
                {
                    bannerAdListener.onBannerLoaded(MoPubView.this);
                }
            }
        });
    }

    public void forceRefresh()
    {
        loadAd();
    }

    public void destroy()
    {
        destroyed = true;
        bannerAdListener = null;
        removeAllViews();
    }
}
