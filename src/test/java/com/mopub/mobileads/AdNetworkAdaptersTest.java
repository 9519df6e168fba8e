/*
 * Runs the MediaBrix, myTarget and rewarded custom events through MoPubInterstitial and through
 * MainActivity's engine messages. Each ad unit is configured with mopub.<unit>.* system properties
 * that tearDown clears. The engine queries ad status synchronously with ids 30 and 31 by reading
 * the status field after delivery, and requests a show with 26. A lambda handler keeps only result
 * ids 32 to 35, and the main looper is idled so callbacks arrive before asserts. Reports turns
 * listener callbacks into strings so whole sequences can be compared.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.ixmedex.doodlejumpandroid.AdColonyListener;
import com.ixmedex.doodlejumpandroid.MainActivity;
import com.ixmedex.doodlejumpandroid.MessageHandler;
import com.ixmedex.doodlejumpandroid.Messages;
import com.ixmedex.doodlejumpandroid.MoPubRewardedInterstitial;
import com.ixmedex.doodlejumpandroid.NotificationCenter;
import com.jirbo.adcolony.AdColonyVideoAd;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The MediaBrix and myTarget custom events as the MoPub stand-in runs them for MainActivity's
 * MoPubManager (ad units set by mopub.<adUnitId>.* system properties), the rules they rest on, and
 * AdColonyListener.
 */
@RunWith(RobolectricTestRunner.class)
public class AdNetworkAdaptersTest
{
    /**
     * Ad unit ids that showAd(1) and showAd(4) draw from in these tests.
     */
    private static final String INTERSTITIAL = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    private static final String VIDEO = "YOUR_VIDEO_AD_UNIT_ID";
    /**
     * The unit that a MoPubRewardedInterstitial delegates to through its "adUnit" extra.
     */
    private static final String REWARDED = "rewarded_unit";
    /**
     * Manifest base passed straight to loadMediaBrixSDK.
     */
    private static final String URL = "http://mobile.mediabrix.com/v2/manifest/";

    /** A custom event's or a MoPubInterstitial's reports, in order. */
    static class Reports extends ArrayList<String> implements CustomEventInterstitial.CustomEventInterstitialListener,
            MoPubInterstitial.InterstitialAdListener
    {
        /**
         * Each callback appends a fixed string, and failures carry the error code name, so one
         * assertEquals checks an entire sequence.
         */
        public void onInterstitialLoaded() { add("loaded"); }
        public void onInterstitialFailed(MoPubErrorCode errorCode) { add("failed:" + errorCode); }
        public void onInterstitialShown() { add("shown"); }
        public void onInterstitialClicked() { add("clicked"); }
        public void onInterstitialDismissed() { add("dismissed"); }
        /**
         * The MoPubInterstitial overloads ignore the ad and delegate, so both listener kinds
         * record the same strings.
         */
        public void onInterstitialLoaded(MoPubInterstitial ad) { onInterstitialLoaded(); }
        public void onInterstitialFailed(MoPubInterstitial ad, MoPubErrorCode errorCode) { onInterstitialFailed(errorCode); }
        public void onInterstitialShown(MoPubInterstitial ad) { onInterstitialShown(); }
        public void onInterstitialClicked(MoPubInterstitial ad) { onInterstitialClicked(); }
        public void onInterstitialDismissed(MoPubInterstitial ad) { onInterstitialDismissed(); }
    }

    /** The ad results the Java side sends to the engine: 32 shown, 33 dismissed, 34 none, 35 reward. */
    private final List<Integer> sent = new ArrayList<>();
    /**
     * Ids outside 32 to 35 are ignored.
     */
    private final MessageHandler engine = (msgId, msgData, sender) ->
    {
        if (msgId >= 32 && msgId <= 35)
        {
            sent.add(msgId);
        }
        return 0;
    };
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception
    {
        // The MediaBrix wrapper is a process-wide singleton: each test starts with a new one.
        Field instance = MediaBrixMoPubWrapper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        NotificationCenter.registerMessageHandler(engine);
    }

    @After
    public void tearDown()
    {
        if (controller != null)
        {
            controller.pause().stop().destroy();
        }
        NotificationCenter.unregisterMessageHandler(engine);
        // stringPropertyNames returns a snapshot, so clearing properties inside the loop does not
        // disturb the iteration; no unit setting reaches the next test.
        for (String name : System.getProperties().stringPropertyNames())
        {
            if (name.startsWith("mopub."))
            {
                System.clearProperty(name);
            }
        }
    }

    /** Sets an ad unit's custom event and its server extras (key, value, ...). */
    private static void adUnit(String adUnitId, Class<?> eventClass, String... extras)
    {
        // Extras come in key/value pairs, e.g. ("app", "app1") sets mopub.<unit>.app=app1; an odd
        // count throws on the last key.
        System.setProperty("mopub." + adUnitId + ".class", eventClass.getName());
        for (int i = 0; i < extras.length; i += 2)
        {
            System.setProperty("mopub." + adUnitId + "." + extras[i], extras[i + 1]);
        }
    }

    private MainActivity start()
    {
        // Tests that check engine availability set their units before calling start; units set
        // afterwards are loaded directly through load.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine's synchronous query: 30 ad types available, 31 status of the preferred types. */
    private static int ask(int msgId, int preferred)
    {
        // The handler fills status while the message is delivered, so it is read right after.
        // Flags combine as bits, e.g. 1|4|8 is 13.
        Messages.MsgAdStatusData data = new Messages.MsgAdStatusData();
        data.adTypeSelected = preferred;
        NotificationCenter.receiveMessageFromNative(msgId, data, 0, 0);
        return data.status;
    }

    /** The engine's request 26 to show an ad; returns what the Java side answered. */
    private List<Integer> showAd(int preferred)
    {
        // Cleared so the result holds only the answers to this request.
        sent.clear();
        Messages.MsgAdStatusData data = new Messages.MsgAdStatusData();
        data.adTypeSelected = preferred;
        NotificationCenter.receiveMessageFromNative(26, data, 0, 0);
        idle();
        // A copy, so later messages do not change the returned list.
        return new ArrayList<>(sent);
    }

    /** Loads an ad unit through a MoPubInterstitial of the running activity; returns its reports. */
    private Reports load(String adUnitId)
    {
        // Needs a running activity, so start must have been called.
        MoPubInterstitial ad = new MoPubInterstitial(controller.get(), adUnitId);
        Reports reports = new Reports();
        ad.setInterstitialAdListener(reports);
        ad.load();
        idle();
        return reports;
    }

    @Test
    public void rewardedInterstitialPlaysAMediaBrixVideoAndSendsItsReward()
    {
        adUnit(VIDEO, MoPubRewardedInterstitial.class, "adUnit", REWARDED);
        adUnit(REWARDED, MediaBrixRewardedVideo.class, "app", "app1", "zone", "zoneRewarded");
        start();
        // With only the rewarded setup, 30 returns 4|8 = 12, and 31 with preferred type 4 returns
        // 4.
        assertEquals(4 | 8, ask(30, 0));
        assertEquals(4, ask(31, 4));

        // Shown (32), reward (35), dismissed (33), and availability is unchanged afterwards.
        assertEquals(Arrays.asList(32, 35, 33), showAd(4));
        assertEquals(4 | 8, ask(30, 0));
    }

    @Test
    public void rewardedInterstitialWithoutAdUnitFailsWithConfigurationError()
    {
        start();
        adUnit("plain_unit", MoPubRewardedInterstitial.class);
        // A rewarded interstitial with no adUnit extra fails with a configuration error.
        assertEquals(Collections.singletonList("failed:ADAPTER_CONFIGURATION_ERROR"), load("plain_unit"));
    }

    @Test
    public void mediaBrixAndMyTargetInterstitialsLoadAndShow()
    {
        adUnit(INTERSTITIAL, MediaBrixInterstitial.class, "app", "app1", "zone", "zoneInterstitial");
        adUnit(VIDEO, MyTargetInterstitial.class, "slotId", "42");
        start();
        // Both slots plus the 8 flag give 1|4|8 = 13.
        assertEquals(1 | 4 | 8, ask(30, 0));

        // The MediaBrix interstitial reports shown and dismissed, with no reward.
        assertEquals(Arrays.asList(32, 33), showAd(1));
        // myTarget in the video slot: a plain interstitial, so its dismissal rewards.
        assertEquals(Arrays.asList(32, 35, 33), showAd(4));
        assertEquals(1 | 4 | 8, ask(30, 0));

        // A later activity's ads show through that activity.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device");
        // The first activity is destroyed and a new one started; showAd(1) still produces 32 then
        // 33.
        controller.pause().stop().destroy();
        start();
        assertEquals(Arrays.asList(32, 33), showAd(1));
    }

    @Test
    public void myTargetNeedsANumericSlotIdAndAnActivity()
    {
        start();
        adUnit("mt_unit", MyTargetInterstitial.class);
        // With no slotId the load fails with INTERNAL_ERROR; blank, negative and non-numeric ids
        // fail the same way, and the message argument names the one that failed. Only "7" loads.
        assertEquals(Collections.singletonList("failed:INTERNAL_ERROR"), load("mt_unit"));
        for (String slotId : new String[]{" ", "-1", "slot"})
        {
            adUnit("mt_unit", MyTargetInterstitial.class, "slotId", slotId);
            assertEquals(slotId, Collections.singletonList("failed:INTERNAL_ERROR"), load("mt_unit"));
        }
        adUnit("mt_unit", MyTargetInterstitial.class, "slotId", "7");
        assertEquals(Collections.singletonList("loaded"), load("mt_unit"));

        Reports reports = new Reports();
        Context application = RuntimeEnvironment.getApplication();
        CustomEventInterstitial event = new MyTargetInterstitial();
        // Given the application context instead of an activity, even a valid slot fails with a
        // configuration error.
        event.loadInterstitial(application, reports, new HashMap<>(), Collections.singletonMap("slotId", "7"));
        assertEquals(Collections.singletonList("failed:ADAPTER_CONFIGURATION_ERROR"), reports);

        // The rewarded one reports its own failure, which reaches the rewarded interstitial.
        adUnit("rw_unit", MoPubRewardedInterstitial.class, "adUnit", REWARDED);
        // This rewarded unit has a location but no slotId.
        adUnit(REWARDED, MyTargetRewardedVideo.class, "location", "menu");
        assertEquals(Collections.singletonList("failed:ADAPTER_CONFIGURATION_ERROR"), load("rw_unit"));

        // A rewarded ad that was shown and closed is no longer available.
        MyTargetRewardedVideo video = new MyTargetRewardedVideo();
        // Initialising with slot "7" returns true; loading then makes a video available, and
        // showing it clears that.
        assertTrue(video.checkAndInitializeSdk(controller.get(), new HashMap<>(), Collections.singletonMap("slotId", "7")));
        video.loadWithSdkInitialized(controller.get(), new HashMap<>(), new HashMap<>());
        idle();
        assertTrue(video.hasVideoAvailable());
        video.showVideo();
        idle();
        assertFalse(video.hasVideoAvailable());
    }

    @Test
    public void mediaBrixQueuesZonesUntilStartedAndRoutesEventsByZone()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Because setUp cleared the singleton, this is a fresh wrapper.
        MediaBrixMoPubWrapper wrapper = MediaBrixMoPubWrapper.getInstance();
        Reports reports = new Reports();
        // Before the SDK has started every zone is queued, a zone asked twice is loaded twice.
        wrapper.loadMediaBrixSDK(context, URL, "app1", "zoneI", null, reports);
        // A rewarded zone with no listener, queued along with the interstitial zone requests.
        wrapper.loadMediaBrixSDK(context, URL, "app1", null, "zoneR", null);
        wrapper.loadMediaBrixSDK(context, URL, "app1", "zoneI", null, reports);
        // Nothing is reported until the looper runs; then each of the two interstitial requests
        // reports loaded once.
        assertTrue(reports.isEmpty());
        idle();
        assertEquals(Arrays.asList("loaded", "loaded"), reports);
        assertTrue(wrapper.adloaded);

        // The rewarded zone plays to rewarded videos, not to the interstitial's listener.
        wrapper.showMediaBrixAd("zoneR");
        idle();
        // Showing the rewarded zone adds no report to this listener and clears adloaded.
        assertEquals(2, reports.size());
        assertFalse(wrapper.adloaded);
        // The interstitial zone reports shown and then dismissed.
        wrapper.showMediaBrixAd("zoneI");
        idle();
        assertEquals(Arrays.asList("loaded", "loaded", "shown", "dismissed"), reports);

        // Once started, a request loads at once; given both zones, only the rewarded one.
        wrapper.loadMediaBrixSDK(context, URL, "app1", "zoneI", "zoneR", reports);
        idle();
        assertTrue(wrapper.adloaded);
        // No new report arrives, because given both zones only the rewarded one is loaded.
        assertEquals(4, reports.size());
    }

    @Test
    public void adColonyVideoShownSends33AndOneNotShownSends34()
    {
        AdColonyVideoAd video = new AdColonyVideoAd();
        // The listener is wired to the ad in its constructor; after a show the handler records
        // only 33.
        new AdColonyListener(video);
        video.show();
        idle();
        assertEquals(Collections.singletonList(33), sent);

        sent.clear();
        AdColonyVideoAd unplayed = new AdColonyVideoAd();
        // An attempt that finishes without playing sends 34 instead.
        new AdColonyListener(unplayed).onAdColonyAdAttemptFinished(unplayed);
        idle();
        assertEquals(Collections.singletonList(34), sent);
    }
}
