/*
 * Wraps MoPub ad objects behind the AdsMediationManager interface: a banner shown as a full-screen
 * overlay, a full-screen interstitial, a video interstitial and a "gift" slot that points at the
 * same video object. The constructor creates only the objects whose bits are set in
 * adsTypesSupported, tags them with a keyword string from buildKeywords, and starts their loads,
 * recording each start time in interstitialTimingsMap. GetAdsTypesAvailable and GetAdStatus poll
 * readiness, and polling also expires loads that stall. loadAd shows the first ready ad and posts
 * message 32, or posts 34 when none is ready. Listener callbacks reload an ad after it is
 * dismissed and retry 5000 ms after a failure through taskDispatcher, tracking pending retries in
 * pendingRefreshTasks.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.mopub.common.MoPub;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.CustomEventInterstitialAdapter;
import com.mopub.mobileads.MoPubConversionTracker;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideos;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class MoPubManager extends AdsMediationManager implements MessageHandler,
        MopubBannerInterstitial.MopubBannerInterstitialListener, MoPubInterstitial.InterstitialAdListener
{
    /**
     * Null unless the banner-interstitial bit was set at construction, and set back to null by
     * destroy; every use checks for null first.
     */
    private MopubBannerInterstitial bannerInterstitial;
    private MoPubInterstitial moPubInterstitial;
    private MoPubInterstitial moPubVideoInterstitial;
    /**
     * Once set, this refers to the same object as moPubVideoInterstitial, so readiness, show and
     * reload for both ad types act on one ad.
     */
    private MoPubInterstitial moPubVideoGiftInterstitial;
    /**
     * Start time of the latest load for each ad object; loadInterstitial writes it,
     * checkForBrokenInterstitial reads and removes it, and startVideoInterstitials drops the entry
     * of a video ad it replaces.
     */
    HashMap<MoPubInterstitial, Long> interstitialTimingsMap = new HashMap<MoPubInterstitial, Long>();

    public MoPubManager(Activity activity, int adsTypesSupported)
    {
        super(activity, adsTypesSupported);

        new MoPubConversionTracker().reportAppOpen(activity);

        // Rewarded video starts with a listener of type NullMoPubRewardedVideoListener;
        // MoPubRewardedInterstitial.loadInterstitial later installs itself in its place.
        MoPubRewardedVideos.initializeRewardedVideo(activity);
        MoPubRewardedVideos.setRewardedVideoListener(new NullMoPubRewardedVideoListener());
        MoPub.onCreate(activity);

        // Screen width in dp, e.g. 1536 px at density 2.0 gives 768 dp, which is above 728.
        float widthDp = activity.getResources().getDisplayMetrics().widthPixels
                / activity.getResources().getDisplayMetrics().density;

        String fullscreenAdUnit;
        String videoInterstitialAdUnit;

        String bannerAdUnit;
        // The COPPA check picks a separate set of ad units; buildKeywords reads the same check to
        // add its coppa tag.
        if (AgeGateSettings.isCoppaCompliant(activity))
        {
            fullscreenAdUnit = "YOUR_COPPA_INTERSTITIAL_AD_UNIT_ID";
            videoInterstitialAdUnit = "YOUR_COPPA_VIDEO_AD_UNIT_ID";
            bannerAdUnit = widthDp > 728.0F
                    ? "YOUR_COPPA_BANNER_AD_UNIT_ID"
                    : "YOUR_COPPA_BANNER_AD_UNIT_ID";
        }
        else
        {
            fullscreenAdUnit = "YOUR_INTERSTITIAL_AD_UNIT_ID";
            videoInterstitialAdUnit = "YOUR_VIDEO_AD_UNIT_ID";
            bannerAdUnit = widthDp > 728.0F
                    ? "YOUR_BANNER_AD_UNIT_ID"
                    : "YOUR_BANNER_AD_UNIT_ID";
        }

        // Built once here and shared by every ad object this constructor creates.
        String keywords = buildKeywords(activity);

        // Each ad object exists only when its type bit is set; the others stay null, and every
        // later method tests for that.
        if (AdType.HasBannerInterstitial(adsTypesSupported))
        {
            bannerInterstitial = new MopubBannerInterstitial(bannerAdUnit, activity, this);
            bannerInterstitial.setKeywords(keywords);
        }

        if (AdType.HasInterstitial(adsTypesSupported))
        {
            moPubInterstitial = new MoPubInterstitial(activity, fullscreenAdUnit);
            moPubInterstitial.setInterstitialAdListener(this);
            moPubInterstitial.setKeywords(keywords);
            loadInterstitial(moPubInterstitial);
        }

        if (AdType.HasVideoInterstitial(adsTypesSupported))
        {
            moPubVideoInterstitial = new MoPubInterstitial(activity, videoInterstitialAdUnit);
            moPubVideoInterstitial.setInterstitialAdListener(this);
            moPubVideoInterstitial.setKeywords(keywords);

            loadInterstitial(moPubVideoInterstitial);
        }

        if (AdType.HasVideoGiftInterstitial(adsTypesSupported))
        {
            // The gift type gets no ad object of its own; if the video bit is not set,
            // moPubVideoInterstitial is still null and so is the gift slot.
            moPubVideoGiftInterstitial = moPubVideoInterstitial;
        }
    }

    private void loadInterstitial(MoPubInterstitial moPubInterstitial)
    {
        // The timestamp is stored after the load request and replaces any earlier entry for this
        // object, which restarts its 40000 ms window.
        moPubInterstitial.load();

        long now;
        try
        {
            now = System.currentTimeMillis();
        }
        catch (Exception e)
        {
            // A clock failure falls back to 0 rather than leaving the object without an entry.
            now = 0L;
        }

        interstitialTimingsMap.put(moPubInterstitial, now);
    }

    /**
     * Called for interstitials that are not ready. One whose latest load started more than 40000
     * ms ago is failed with EXPIRED, e.g. loaded at t=0 and polled at t=41000, and loses its entry
     * until its next load. An object never loaded through loadInterstitial has no entry and is
     * left alone.
     */
    private void checkForBrokenInterstitial(MoPubInterstitial moPubInterstitial)
    {
        // A showing ad that is not ready is failed straight away, whatever its load time.
        if (moPubInterstitial.isShowing())
        {
            moPubInterstitial.onCustomEventInterstitialFailed(MoPubErrorCode.EXPIRED);
        }
        else if (interstitialTimingsMap.containsKey(moPubInterstitial))
        {
            long now;
            try
            {
                now = System.currentTimeMillis();
            }
            catch (Exception e)
            {
                now = 0L;
            }

            if (now - interstitialTimingsMap.get(moPubInterstitial) > 40000)
            {
                // The entry is removed before failing, so later polls do not fail this object
                // again until loadInterstitial records a new load.
                interstitialTimingsMap.remove(moPubInterstitial);
                moPubInterstitial.onCustomEventInterstitialFailed(MoPubErrorCode.EXPIRED);
                Log.i("DoodleJump", "MoPub interstitial failed to load in 40 seconds, invalidating!");
            }
        }
    }

    @Override
    public void setMediationBehaviour(String mediationBehaviour)
    {
        // Kept in the field so startVideoInterstitials can reapply it to the video ad it creates.
        this.mediationBehaviour = mediationBehaviour;

        Map<String, Object> extras;

        // Each existing ad object gets "mediationBehaviour" added to its current local extras,
        // which keeps any other entries; when the gift slot aliases the video ad, the same extras
        // are written twice.
        if (bannerInterstitial != null)
        {
            extras = bannerInterstitial.getLocalExtras();
            extras.put("mediationBehaviour", this.mediationBehaviour);
            bannerInterstitial.setLocalExtras(extras);

        }

        if (moPubInterstitial != null)
        {
            extras = moPubInterstitial.getLocalExtras();
            extras.put("mediationBehaviour", this.mediationBehaviour);
            moPubInterstitial.setLocalExtras(extras);
        }

        if (moPubVideoInterstitial != null)
        {
            extras = moPubVideoInterstitial.getLocalExtras();
            extras.put("mediationBehaviour", this.mediationBehaviour);
            moPubVideoInterstitial.setLocalExtras(extras);
        }

        if (moPubVideoGiftInterstitial != null)
        {
            extras = moPubVideoGiftInterstitial.getLocalExtras();
            extras.put("mediationBehaviour", this.mediationBehaviour);
            moPubVideoGiftInterstitial.setLocalExtras(extras);
        }
    }

    @Override
    public void startVideoInterstitials()
    {
        // Calling this clears the no-permission flag, then rebuilds the video ad with the current
        // COPPA setting and fresh keywords.
        noPermissionsForVideoInterstitials = false;
        String keywords = buildKeywords(activity);
        String videoAdUnit = AgeGateSettings.isCoppaCompliant(activity) ?
                "YOUR_COPPA_VIDEO_AD_UNIT_ID" :
                "YOUR_VIDEO_AD_UNIT_ID";
        // A fresh video interstitial replaces the previous one, which is destroyed, and the gift
        // slot is rebound to it.
        if (moPubVideoInterstitial != null)
        {
            interstitialTimingsMap.remove(moPubVideoInterstitial);
            moPubVideoInterstitial.destroy();
        }
        moPubVideoInterstitial = new MoPubInterstitial(activity, videoAdUnit);
        moPubVideoInterstitial.setInterstitialAdListener(this);
        moPubVideoInterstitial.setKeywords(keywords);

        loadInterstitial(moPubVideoInterstitial);
        moPubVideoGiftInterstitial = moPubVideoInterstitial;
        // The new object's local extras do not yet hold the mediation setting, so it is written
        // again.
        setMediationBehaviour(mediationBehaviour);
    }

    /**
     * Picks "A" or "B" once and caches it in a static field of AdsMediationManager, so later
     * calls, from any instance, return the same value.
     */
    private static String selectABTestingSubscription(Context context)
    {
        if (AdsMediationManager.abTestingSubscription == null)
        {
            String result = "A";
            // Set before the random draw, so an exception leaves "A" cached.
            AdsMediationManager.abTestingSubscription = result;

            try
            {
                Random generator = new Random(System.currentTimeMillis());
                int random = generator.nextInt(100);
                // With nextInt(100), values 0-49 give "A" and 50-99 give "B", e.g. 37 gives "A"
                // and 50 gives "B".
                if (random < 50)
                {
                    result = "A";
                }
                else
                {
                    result = "B";
                } // emulate ad distribution A::B => 50::50

                AdsMediationManager.abTestingSubscription = result;
            }
            catch (Exception ex)
            {
                // nothing to do
            }

        }

        return abTestingSubscription;
    }

    /**
     * Builds a comma-separated key:value string of device and SDK traits; on an exception thrown
     * before the format call it returns an empty string.
     */
    public String buildKeywords(Activity activity)
    {
        String result = "";
        try
        {
            int density = Util.getDeviceResolutionLevel(activity);
            String metricsString;
            // Resolution level 2 maps to "high", 1 to "med", and any other value to "low".
            if (density == 2)
            {
                metricsString = "high";
            }
            else if (density == 1)
            {
                metricsString = "med";
            }
            else
            {
                metricsString = "low";
            }

            String screenSizeString;
            int screenSize =
                    activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            // Undefined size counts as "normal", and any size not listed, such as XLARGE, becomes
            // "xlarge".
            switch (screenSize)
            {
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    screenSizeString = "large";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                    screenSizeString = "normal";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    screenSizeString = "small";
                    break;
                default:
                    screenSizeString = "xlarge";
                    break;
            }

            int sdkVersion = Build.VERSION.SDK_INT;
            String abSubscription = selectABTestingSubscription(activity);

            String appLovinSdkVersion = "";

            // Looks up AppLovin's static VERSION field by reflection and turns dots into
            // underscores; a missing class leaves the part empty, but a missing field escapes to
            // the outer catch and the whole result stays empty.
            try
            {
                Class clazz = Class.forName("com.applovin.sdk.AppLovinSdk");
                if (clazz != null)
                {
                    Field field = clazz.getField("VERSION");
                    if (field != null)
                    {
                        appLovinSdkVersion =
                                String.format(",applovinsdk:%s", ((String) field.get(clazz)).replaceAll("\\.", "_"));
                    }
                }
            }
            catch (ClassNotFoundException exp)
            {
                appLovinSdkVersion = "";
            }
            // Removing the dots turns "3.10.2" into "3102".
            String mopubVersion = "3.10.2".replaceAll("\\.", "");

            // Example: resolution level 2, SDK 19, subscription B, normal screen and no AppLovin
            // give "dev:high,osver:19,absub:B,cbver:5_2_0,screensize:normal,mver:3102".
            result = String.format("dev:%s,osver:%d,absub:%s,cbver:5_2_0,screensize:%s,mver:%s%s", metricsString,
                                   sdkVersion, abSubscription, screenSizeString, mopubVersion, appLovinSdkVersion);

            if (AgeGateSettings.isCoppaCompliant(activity))
            {
                result += ",coppa:adult";
            }
        }
        catch (Exception ex)
        {

        }
        return result;
    }

    @Override
    public void destroy()
    {
        // Ad objects are destroyed and nulled before MoPub.onDestroy and super.destroy run; after
        // this the fields are null and pendingRefreshTasks is null too.
        if (moPubInterstitial != null)
        {
            moPubInterstitial.destroy();
            moPubInterstitial = null;
        }
        if (bannerInterstitial != null)
        {
            bannerInterstitial.destroy();
            bannerInterstitial = null;
        }
        if (moPubVideoInterstitial != null)
        {
            moPubVideoInterstitial.destroy();
            moPubVideoInterstitial = null;
        }
        if (moPubVideoGiftInterstitial != null)
        {
            moPubVideoGiftInterstitial.destroy();
            moPubVideoGiftInterstitial = null;
        }

        MoPub.onDestroy(activity);

        pendingRefreshTasks.clear();
        pendingRefreshTasks = null;

        super.destroy();
    }

    /**
     * Starts a new load only for ad objects that are not ready; the banner is refreshed instead,
     * because it is loaded through its view.
     */
    public void refreshAdsIfNeeded()
    {

        if (moPubVideoInterstitial != null && !moPubVideoInterstitial.isReady())
        {
            loadInterstitial(moPubVideoInterstitial);
        }

        if (moPubVideoGiftInterstitial != null && !moPubVideoGiftInterstitial.isReady())
        {
            loadInterstitial(moPubVideoGiftInterstitial);
        }

        if (moPubInterstitial != null && !moPubInterstitial.isReady())
        {
            loadInterstitial(moPubInterstitial);
        }

        if (bannerInterstitial != null && !bannerInterstitial.isReady())
        {
            bannerInterstitial.refresh();
        }
    }

    @Override
    protected void OnStart()
    {
        MoPub.onStart(activity);
    }

    @Override
    protected void OnStop()
    {
        MoPub.onStop(activity);
    }

    @Override
    protected void OnDestroy()
    {
    }

    @Override
    protected void OnPause()
    {
        MoPub.onPause(activity);
        if (bannerInterstitial != null)
        {
            bannerInterstitial.onPause();
        }
    }

    @Override
    protected void OnResume()
    {
        MoPub.onResume(activity);
        if (bannerInterstitial != null)
        {
            bannerInterstitial.onResume();
        }
    }

    @Override
    protected void OnBackPressed()
    {
        MoPub.onBackPressed(activity);
        if (bannerInterstitial != null)
        {
            bannerInterstitial.onBackPressed();
        }
    }

    /**
     * Builds a bitmask of ready types; an ad that is not ready is checked for a stalled load, so
     * this polling also expires them. When the gift slot aliases a ready video ad, both the
     * VideoGiftInterstitial and VideoInterstitial bits are set.
     */
    @Override
    protected int GetAdsTypesAvailable()
    {
        int result = 0;

        if (moPubVideoGiftInterstitial != null)
        {
            if (moPubVideoGiftInterstitial.isReady())
            {
                result |= AdType.VideoGiftInterstitial;
            }
            else
            {
                checkForBrokenInterstitial(moPubVideoGiftInterstitial);
            }
        }

        if (moPubVideoInterstitial != null)
        {
            if (moPubVideoInterstitial.isReady())
            {
                result |= AdType.VideoInterstitial;
            }
            else
            {
                checkForBrokenInterstitial(moPubVideoInterstitial);
            }
        }

        if (moPubInterstitial != null)
        {
            if (moPubInterstitial.isReady())
            {
                result |= AdType.Interstitial;
            }
            else
            {
                checkForBrokenInterstitial(moPubInterstitial);
            }
        }

        if (bannerInterstitial != null && bannerInterstitial.isReady())
        {
            result |= AdType.BannerInterstitial;
        }

        return result;
    }

    /**
     * Returns a single type: video, then interstitial, then banner, limited to the types in
     * adTypePreferred; a ready gift ad then overrides that pick, e.g. a preference for both video
     * and gift with the shared ad ready gives VideoGiftInterstitial.
     */
    @Override
    protected int GetAdStatus(int adTypePreferred)
    {
        int result = 0;

        if (AdType.HasVideoInterstitial(adTypePreferred) && moPubVideoInterstitial != null
                && moPubVideoInterstitial.isReady())
        {
            result = AdType.VideoInterstitial;
        }
        else if (AdType.HasInterstitial(adTypePreferred) && moPubInterstitial != null
                && moPubInterstitial.isReady())
        {
            result = AdType.Interstitial;
        }
        else if (AdType.HasBannerInterstitial(adTypePreferred) && bannerInterstitial != null
                && bannerInterstitial.isReady())
        {
            result = AdType.BannerInterstitial;
        }

        if (AdType.HasVideoGiftInterstitial(adTypePreferred) && moPubVideoGiftInterstitial != null
                && moPubVideoGiftInterstitial.isReady())
        {
            result = AdType.VideoGiftInterstitial;
        }

        return result;
    }

    /**
     * Shows the first ready ad in the order video, gift, interstitial, banner, sending message 32
     * with the chosen type and status 1 before show().
     */
    @Override
    protected void loadAd(int adTypePreferred)
    {
        if (AdType.HasVideoInterstitial(adTypePreferred) && moPubVideoInterstitial != null
                && moPubVideoInterstitial.isReady())
        {
            Messages.MsgAdStatusData adStatusData = new Messages.MsgAdStatusData();
            adStatusData.adTypeSelected = AdType.VideoInterstitial;
            adStatusData.status = 1;
            NotificationCenter.sendMessage(32, adStatusData, 0, 0);
            moPubVideoInterstitial.show();
        }
        else if (AdType.HasVideoGiftInterstitial(adTypePreferred) && moPubVideoGiftInterstitial != null
                && moPubVideoGiftInterstitial.isReady())
        {
            Messages.MsgAdStatusData adStatusData = new Messages.MsgAdStatusData();
            adStatusData.adTypeSelected = AdType.VideoGiftInterstitial;
            adStatusData.status = 1;
            NotificationCenter.sendMessage(32, adStatusData, 0, 0);
            moPubVideoGiftInterstitial.show();
        }
        else if (AdType.HasInterstitial(adTypePreferred) && moPubInterstitial != null && moPubInterstitial.isReady())
        {
            Messages.MsgAdStatusData adStatusData = new Messages.MsgAdStatusData();
            adStatusData.adTypeSelected = AdType.Interstitial;
            adStatusData.status = 1;
            NotificationCenter.sendMessage(32, adStatusData, 0, 0);
            moPubInterstitial.show();
        }
        else if (AdType.HasBannerInterstitial(adTypePreferred) && bannerInterstitial != null
                && bannerInterstitial.isReady())
        {
            Messages.MsgAdStatusData adStatusData = new Messages.MsgAdStatusData();
            adStatusData.adTypeSelected = AdType.BannerInterstitial;
            adStatusData.status = 1;
            NotificationCenter.sendMessage(32, adStatusData, 0, 0);
            bannerInterstitial.show();
        }
        else
        {
            // Nothing preferred is ready, so only message 34 is sent and nothing is shown.
            NotificationCenter.sendMessage(34, null, 0, 0);
        }
    }

    // MoPubInterstitial.InterstitialAdListener
    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial)
    {
        Log.i("DoodleJump", "onInterstitialLoaded");
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode)
    {
        Log.i("DoodleJump", "onInterstitialFailed");

        // Message 34 goes out only when a banner interstitial exists and is not on screen; with no
        // banner object, nothing is sent.
        if ((this.bannerInterstitial != null) && !this.bannerInterstitial.isPresented())
        {
            // Report the failure only while the banner interstitial is not shown.
            NotificationCenter.sendMessage(34, null, 0, 0);
        }

        // A retry is scheduled 5000 ms later and tracked in pendingRefreshTasks until it runs.
        RefreshInterstitialTask task = new RefreshInterstitialTask(interstitial);
        pendingRefreshTasks.add(task);
        taskDispatcher.postDelayed(task, 5000);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial)
    {
        Log.i("DoodleJump", "onInterstitialShown");

        // Both flags are overwritten on each show; with the gift slot aliasing the video ad,
        // showing it sets only the video flag.
        isInterstitialShown = (interstitial == moPubInterstitial);
        isVideoInterstitialShown = (interstitial == moPubVideoInterstitial
                || interstitial == moPubVideoGiftInterstitial);
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial)
    {
        Log.i("DoodleJump", "onInterstitialClicked");
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial)
    {
        Log.i("DoodleJump", "onInterstitialDismissed");

        // For video ads, message 35 is sent here only when the ad is not a MoPubRewardedInterface;
        // rewarded ads send 35 themselves, and only when the reward succeeds.
        if (interstitial == moPubVideoInterstitial || interstitial == moPubVideoGiftInterstitial)
        {
            CustomEventInterstitialAdapter adapter = interstitial.getCustomEventInterstitialAdapter();
            boolean isReward = false;
            if (adapter != null)
            {
                CustomEventInterstitial event = adapter.getCustomEventInterstitial();
                if (event != null)
                {
                    isReward = event instanceof MoPubRewardedInterface;
                }
            }
            if (!isReward)
            {
				/*
				 * Reward dismiss.
				 *
				 */
                NotificationCenter.sendMessage(35, null, 0, 0);
            }
        }

        // Every dismissal sends 33, clears the interstitial flag and starts a new load with a
        // fresh timestamp.
        NotificationCenter.sendMessage(33, null, 0, 0);
        isInterstitialShown = false;

        loadInterstitial(interstitial); // Auto-load it again
    }

    // MopubBannerInterstitialListener
    @Override
    public void onMopubBannerInterstitalDismissed(MopubBannerInterstitial bannerInterstitial)
    {
        // The parameter shadows the field, so the banner that reported the dismissal is the one
        // refreshed.
        NotificationCenter.sendMessage(33, null, 0, 0);

        if (bannerInterstitial != null)
        {
            bannerInterstitial.refresh();
        }
    }

    @Override
    public void onMopubBannerInterstitialFailedToLoad(MopubBannerInterstitial bannerInterstitial)
    {
        // Banner failures are retried after 5000 ms, like interstitial failures.
        RefreshBannerInterstitialTask task = new RefreshBannerInterstitialTask(bannerInterstitial);
        pendingRefreshTasks.add(task);
        taskDispatcher.postDelayed(task, 5000);
    }

    /**
     * Deferred reload for one interstitial, posted by onInterstitialFailed.
     */
    class RefreshInterstitialTask implements Runnable
    {
        MoPubInterstitial moPubInterstitial;

        RefreshInterstitialTask(MoPubInterstitial moPubInterstitial)
        {
            this.moPubInterstitial = moPubInterstitial;
        }

        @Override
        public void run()
        {
            // Removing itself first keeps pendingRefreshTasks limited to tasks that have not run
            // yet; the load is skipped if the ad became ready meanwhile.
            pendingRefreshTasks.remove(this);
            if (!moPubInterstitial.isReady())
            {
                loadInterstitial(moPubInterstitial);
            }
        }
    }

    class RefreshBannerInterstitialTask implements Runnable
    {
        MopubBannerInterstitial mopubBannerInterstitial;

        RefreshBannerInterstitialTask(MopubBannerInterstitial mopubBannerInterstitial)
        {
            this.mopubBannerInterstitial = mopubBannerInterstitial;
        }

        @Override
        public void run()
        {
            pendingRefreshTasks.remove(this);
            if (!mopubBannerInterstitial.isReady())
            {
                mopubBannerInterstitial.refresh();
            }
        }
    }
}
