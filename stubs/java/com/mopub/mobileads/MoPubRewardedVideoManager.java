// Stand-in for the MoPub SDK's MoPubRewardedVideoManager: loads, tracks and shows rewarded videos
// per ad unit (behind MoPub.loadRewardedVideo / hasRewardedVideo / showRewardedVideo). An ad unit's
// custom event comes from AdServer's settings (mopub.<adUnitId>.class, server extras
// mopub.<adUnitId>.<key>); no class means NETWORK_NO_FILL. The event runs as
// checkAndInitializeSdk, then (when that returns true) loadWithSdkInitialized; false fails the load
// with ADAPTER_CONFIGURATION_ERROR unless the event reported a failure already. Its static
// onRewardedVideo... reports, naming the event's class and getAdNetworkId(), are mapped back to the
// ad units whose current event matches and passed to the registered MoPubRewardedVideoListener.
package com.mopub.mobileads;

import android.app.Activity;
import android.util.Log;

import com.mopub.common.MoPubReward;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All state is static and shared by every ad unit: init invalidates and forgets all events, and
 * the activity is held weakly, so a load answered after it is gone fails with INTERNAL_ERROR. An
 * ad unit is in loading from loadVideo until its first success or failure and in loaded from
 * success until a close, and hasVideo also needs the event to still have a video. A report fans
 * out to every ad unit whose current event matches, so two ad units sharing a class and network id
 * both receive it, and completion arrives as one set.
 */
public final class MoPubRewardedVideoManager
{
    private static final String TAG = "MoPub";

    public static final class RequestParameters
    {
        final String mKeywords;

        public RequestParameters(String keywords)
        {
            mKeywords = keywords;
        }
    }

    private static WeakReference<Activity> activityReference = new WeakReference<Activity>(null);
    private static MoPubRewardedVideoListener videoListener;
    /** The current custom event of each ad unit. */
    private static final Map<String, CustomEventRewardedVideo> events =
            new HashMap<String, CustomEventRewardedVideo>();
    /** Ad units whose load has not been answered yet. */
    private static final Set<String> loading = new HashSet<String>();
    /** Ad units whose event reported a loaded video that has not been closed since. */
    private static final Set<String> loaded = new HashSet<String>();

    private MoPubRewardedVideoManager()
    {
    }

    /** Binds rewarded videos to the activity and drops the ads loaded for an earlier one. */
    static void init(Activity activity)
    {
        activityReference = new WeakReference<Activity>(activity);
        for (CustomEventRewardedVideo event : events.values())
        {
            event.onInvalidate();
        }
        events.clear();
        loading.clear();
        loaded.clear();
    }

    static void setListener(MoPubRewardedVideoListener listener)
    {
        videoListener = listener;
    }

    static void loadVideo(final String adUnitId, final RequestParameters requestParameters)
    {
        if (loading.contains(adUnitId))
        {
            Log.d(TAG, "Rewarded video already loading for " + adUnitId);
            return;
        }
        if (hasVideo(adUnitId))
        {
            Log.d(TAG, "Rewarded video already loaded for " + adUnitId);
            return;
        }

        CustomEventRewardedVideo previous = events.remove(adUnitId);
        if (previous != null)
        {
            previous.onInvalidate();
        }
        loaded.remove(adUnitId);
        loading.add(adUnitId);
        Log.d(TAG, "Loading rewarded video " + adUnitId + " (keywords "
                + (requestParameters == null ? null : requestParameters.mKeywords) + ")");

        AdServer.answer(new Runnable()
        {
            @Override
            public void run()
            {
                Activity activity = activityReference.get();
                String className = AdServer.getCustomEventClassName(adUnitId);
                if (activity == null)
                {
                    Log.e(TAG, "Rewarded videos are not initialized with an activity");
                    failLoad(adUnitId, MoPubErrorCode.INTERNAL_ERROR);
                    return;
                }
                if (className == null)
                {
                    failLoad(adUnitId, MoPubErrorCode.NETWORK_NO_FILL);
                    return;
                }

                CustomEventRewardedVideo event;
                try
                {
                    event = AdServer.createCustomEvent(className, CustomEventRewardedVideo.class);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Cannot create rewarded video custom event " + className, e);
                    failLoad(adUnitId, MoPubErrorCode.ADAPTER_NOT_FOUND);
                    return;
                }

                // Stored before checkAndInitializeSdk runs, so a report the event makes during
                // setup already finds this ad unit in adUnitsFor.
                events.put(adUnitId, event);
                Map<String, Object> localExtras = new HashMap<String, Object>();
                Map<String, String> serverExtras = AdServer.getServerExtras(adUnitId);
                try
                {
                    // If the event already reported a failure before returning false, failLoad
                    // finds the ad unit no longer loading and adds no second report.
                    if (event.checkAndInitializeSdk(activity, localExtras, serverExtras))
                    {
                        event.loadWithSdkInitialized(activity, localExtras, serverExtras);
                    }
                    else
                    {
                        failLoad(adUnitId, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Rewarded video custom event " + className + " failed to load", e);
                    failLoad(adUnitId, MoPubErrorCode.INTERNAL_ERROR);
                }
            }
        });
    }

    static boolean hasVideo(String adUnitId)
    {
        CustomEventRewardedVideo event = events.get(adUnitId);
        return event != null && loaded.contains(adUnitId) && event.hasVideoAvailable();
    }

    static void showVideo(String adUnitId)
    {
        if (hasVideo(adUnitId))
        {
            events.get(adUnitId).showVideo();
        }
        else
        {
            Log.w(TAG, "No rewarded video to show for " + adUnitId);
            if (videoListener != null)
            {
                videoListener.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.INTERNAL_ERROR);
            }
        }
    }

    /** Reports a failed load once, only while the ad unit is loading. */
    private static void failLoad(String adUnitId, MoPubErrorCode errorCode)
    {
        if (loading.remove(adUnitId) && videoListener != null)
        {
            videoListener.onRewardedVideoLoadFailure(adUnitId, errorCode);
        }
    }

    /** Ad units whose current custom event is of this class and has this network id. */
    private static List<String> adUnitsFor(Class<? extends CustomEventRewardedVideo> eventClass,
                                           String networkId)
    {
        List<String> adUnits = new ArrayList<String>();
        for (Map.Entry<String, CustomEventRewardedVideo> entry
                : new ArrayList<Map.Entry<String, CustomEventRewardedVideo>>(events.entrySet()))
        {
            String eventNetworkId = entry.getValue().getAdNetworkId();
            if (eventClass.isInstance(entry.getValue())
                    && (networkId == null ? eventNetworkId == null : networkId.equals(eventNetworkId)))
            {
                adUnits.add(entry.getKey());
            }
        }
        if (adUnits.isEmpty())
        {
            Log.w(TAG, "No ad unit runs " + eventClass.getSimpleName() + " with network id " + networkId);
        }
        return adUnits;
    }

    public static void onRewardedVideoLoadSuccess(Class<? extends CustomEventRewardedVideo> eventClass,
                                                  String networkId)
    {
        for (String adUnitId : adUnitsFor(eventClass, networkId))
        {
            if (loading.remove(adUnitId))
            {
                loaded.add(adUnitId);
                if (videoListener != null)
                {
                    videoListener.onRewardedVideoLoadSuccess(adUnitId);
                }
            }
        }
    }

    public static void onRewardedVideoLoadFailure(Class<? extends CustomEventRewardedVideo> eventClass,
                                                  String networkId, MoPubErrorCode errorCode)
    {
        for (String adUnitId : adUnitsFor(eventClass, networkId))
        {
            failLoad(adUnitId, errorCode);
        }
    }

    public static void onRewardedVideoStarted(Class<? extends CustomEventRewardedVideo> eventClass, String networkId)
    {
        for (String adUnitId : adUnitsFor(eventClass, networkId))
        {
            if (videoListener != null)
            {
                videoListener.onRewardedVideoStarted(adUnitId);
            }
        }
    }

    public static void onRewardedVideoClicked(Class<? extends CustomEventRewardedVideo> eventClass, String networkId)
    {
        for (String adUnitId : adUnitsFor(eventClass, networkId))
        {
            if (videoListener != null)
            {
                videoListener.onRewardedVideoClicked(adUnitId);
            }
        }
    }

    public static void onRewardedVideoClosed(Class<? extends CustomEventRewardedVideo> eventClass, String networkId)
    {
        for (String adUnitId : adUnitsFor(eventClass, networkId))
        {
            loaded.remove(adUnitId);
            if (videoListener != null)
            {
                videoListener.onRewardedVideoClosed(adUnitId);
            }
        }
    }

    public static void onRewardedVideoCompleted(Class<? extends CustomEventRewardedVideo> eventClass,
                                                String networkId, MoPubReward reward)
    {
        Set<String> adUnits = new LinkedHashSet<String>(adUnitsFor(eventClass, networkId));
        if (!adUnits.isEmpty() && videoListener != null)
        {
            videoListener.onRewardedVideoCompleted(adUnits, reward);
        }
    }
}
