/*
 * Robolectric tests that start MainActivity, declare ad units through mopub.<adUnitId>.class
 * system properties, and talk to MoPubManager as the engine would through
 * NotificationCenter.receiveMessageFromNative. A registered handler records every other message
 * with its payload and the Robolectric uptime. Tests then assert which ids (32 shown, 33
 * dismissed, 34 none, 35 reward) come out and in what order. Ad behaviour is driven by calling the
 * TestEvent listener callbacks by hand and idling the main looper.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.dormetix.doodlejumpmod.R;
import com.mopub.common.MoPub;
import com.mopub.mobileads.CustomEventInterstitial;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Ads as MainActivity runs them: the engine's queries and show requests to MoPubManager (through
 * the MoPub stand-in, whose ad units are set by mopub.<adUnitId>.* system properties), and the
 * consent dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
    static final String INTERSTITIAL = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    static final String VIDEO = "YOUR_VIDEO_AD_UNIT_ID";
    static final String BANNER = "YOUR_BANNER_AD_UNIT_ID";
    static final String COPPA_INTERSTITIAL = "YOUR_COPPA_INTERSTITIAL_AD_UNIT_ID";

    /** Custom event played by the test: fills every load unless "silent", shows until dismissed. */
    public static class TestEvent extends CustomEventInterstitial
    {
        /**
         * Static, so it collects loads from every manager; listen clears it before each test, so
         * index 0 is the first load of the test.
         */
        static final List<TestEvent> events = new ArrayList<>();
        CustomEventInterstitialListener listener;
        Map<String, Object> localExtras;
        Map<String, String> serverExtras;
        boolean shown;
        boolean invalidated;

        @Override
        protected void loadInterstitial(Context context, CustomEventInterstitialListener listener,
                                        Map<String, Object> localExtras, Map<String, String> serverExtras)
        {
            events.add(this);
            this.listener = listener;
            this.localExtras = localExtras;
            this.serverExtras = serverExtras;
            // The loadStuck test sets mopub.<adUnitId>.silent, and the event then sees the
            // "silent" key. With it the load never reports success or failure, which leaves it
            // pending.
            if (!serverExtras.containsKey("silent"))
            {
                listener.onInterstitialLoaded();
            }
        }

        @Override
        protected void showInterstitial()
        {
            shown = true;
            // The event never dismisses itself; tests call listener.onInterstitialDismissed to
            // finish a show.
            listener.onInterstitialShown();
        }

        @Override
        protected void onInvalidate()
        {
            invalidated = true;
        }
    }

    /** An event that sends its own reward. */
    public static class SelfRewardingEvent extends TestEvent implements MoPubRewardedInterface
    {
    }

    private final List<Integer> sent = new ArrayList<>();
    private final List<Object> sentData = new ArrayList<>();
    private final List<Long> sentAt = new ArrayList<>();
    /** The engine's own messages, which NotificationCenter hands to every handler too. */
    private static final Set<Object> fromEngine = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Without the fromEngine check, every query the test injects would also be recorded as if the
     * app had sent it.
     */
    private final MessageHandler engine = (msgId, msgData, sender) ->
    {
        if (!fromEngine.contains(msgData))
        {
            sent.add(msgId);
            sentData.add(msgData);
            // Robolectric's paused clock, so these times line up with idleFor and idleUntil
            // exactly.
            sentAt.add(SystemClock.uptimeMillis());
        }
        return 0;
    };
    private ActivityController<MainActivity> controller;

    @Before
    public void listen()
    {
        TestEvent.events.clear();
        // A device has one; AndroidSupportManager reads it at start.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "ads-test-device");
        NotificationCenter.registerMessageHandler(engine);
    }

    @After
    public void tearDown()
    {
        if (controller != null)
        {
            // Shuts down an activity a test left running so its handlers and delayed reloads do
            // not leak into the next test.
            controller.pause().stop().destroy();
        }
        NotificationCenter.unregisterMessageHandler(engine);
        // Ad unit settings are global system properties, so every mopub.* entry is removed after
        // each test.
        for (String name : System.getProperties().stringPropertyNames())
        {
            if (name.startsWith("mopub."))
            {
                System.clearProperty(name);
            }
        }
    }

    private static void adUnit(String adUnitId, Class<?> eventClass)
    {
        System.setProperty("mopub." + adUnitId + ".class", eventClass.getName());
    }

    private MainActivity start()
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the loads that were started in onCreate, so ads are ready or failed before the test
        // asks.
        idle();
        return controller.get();
    }

    private void clearSent()
    {
        sent.clear();
        sentData.clear();
        sentAt.clear();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    private static void idleUntil(long uptimeMillis)
    {
        // Advances the clock to an absolute uptime, for example failedAt + 5000 for the first
        // retry.
        idleFor(uptimeMillis - SystemClock.uptimeMillis());
    }

    /** The engine's synchronous query 30 (selected = -1) or 31 (preferred types). */
    private static int ask(int msgId, int selected)
    {
        Messages.MsgAdStatusData data = new Messages.MsgAdStatusData();
        data.adTypeSelected = selected;
        // The payload is registered before sending so the recording handler ignores the query
        // itself. status is read back after the synchronous call.
        fromEngine.add(data);
        NotificationCenter.receiveMessageFromNative(msgId, data, 0, 0);
        return data.status;
    }

    private static void showAd(int preferred)
    {
        Messages.MsgAdStatusData data = new Messages.MsgAdStatusData();
        data.adTypeSelected = preferred;
        fromEngine.add(data);
        NotificationCenter.receiveMessageFromNative(26, data, 0, 0);
        idle();
    }

    private int shownType()
    {
        // Reads the type from the first 32 message, so a test that expects a show fails with an
        // index error if none was sent.
        return ((Messages.MsgAdStatusData) sentData.get(sent.indexOf(32))).adTypeSelected;
    }

    private static TestEvent lastEvent()
    {
        return TestEvent.events.get(TestEvent.events.size() - 1);
    }

    private static MoPubManager manager(MainActivity activity) throws Exception
    {
        // The manager is a private field of MainActivity, so reflection is used to reach its
        // timings and keywords.
        Field field = MainActivity.class.getDeclaredField("moPubManager");
        field.setAccessible(true);
        return (MoPubManager) field.get(activity);
    }

    private static RelativeLayout bannerOverlay(MainActivity activity)
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
        {
            // MainActivity's own root is a FrameLayout, so the first RelativeLayout under content
            // is taken as the banner overlay; null means none is shown.
            if (content.getChildAt(i) instanceof RelativeLayout)
            {
                return (RelativeLayout) content.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void engineShowsAReadyInterstitialAndItReloadsAfterDismissal()
    {
        adUnit(INTERSTITIAL, TestEvent.class);
        start();
        // With only the interstitial unit filled, 30 reports 1 and 31 with 15 picks 1.
        assertEquals(1, ask(30, -1));
        assertEquals(1, ask(31, 15));
        TestEvent event = lastEvent();

        clearSent();
        showAd(15);
        assertEquals(1, shownType());
        assertTrue(event.shown);

        event.listener.onInterstitialDismissed();
        assertTrue(sent.contains(33));
        assertFalse(sent.contains(35));
        idle();
        // After dismissal the shown event is invalidated and a fresh load replaces it, so the type
        // is available again.
        assertTrue(lastEvent() != event && event.invalidated);
        assertEquals(1, ask(30, -1));
    }

    @Test
    public void videoGoesFirstAndItsDismissalRewardsUnlessTheEventRewardsItself()
    {
        adUnit(INTERSTITIAL, TestEvent.class);
        adUnit(VIDEO, TestEvent.class);
        start();
        assertEquals(1 | 4 | 8, ask(30, -1));
        // 5 is 1|4, and the video wins over the interstitial. 12 is 4|8, which answers 8.
        assertEquals(4, ask(31, 5));
        assertEquals(8, ask(31, 12));

        clearSent();
        showAd(15);
        assertEquals(4, shownType());
        // Swapped before the dismissal, so the reload it triggers builds a SelfRewardingEvent,
        // while the dismissed event still sends 35 before 33.
        adUnit(VIDEO, SelfRewardingEvent.class);
        lastEvent().listener.onInterstitialDismissed();
        assertTrue(sent.indexOf(35) >= 0 && sent.indexOf(35) < sent.indexOf(33));

        idle();
        clearSent();
        showAd(4);
        assertTrue(lastEvent() instanceof SelfRewardingEvent && lastEvent().shown);
        lastEvent().listener.onInterstitialDismissed();
        // The self-rewarding event gets its 33 but no 35, since the manager leaves the reward to
        // it.
        assertTrue(sent.contains(33));
        assertFalse(sent.contains(35));
    }

    @Test
    public void nothingReadyAnswers34AndDestroyDropsPendingRetries()
    {
        start();
        clearSent();
        assertEquals(0, ask(30, -1));
        assertEquals(0, ask(31, 15));
        showAd(15);
        // Both queries answer 0, and a show request with nothing ready yields only 34.
        assertEquals(Collections.singletonList(34), sent);

        // The 5 s retries of the failed loads die with the activity.
        controller.pause().stop().destroy();
        controller = null;
        // Moves the clock past the 5 s retry point after the manager is gone, so the retries
        // scheduled by the failed loads come due against a destroyed activity.
        idleFor(5000);
    }

    @Test
    public void failedLoadReports34UnlessTheBannerIsUpAndRetriesAfterFiveSeconds()
    {
        adUnit(BANNER, TestEvent.class);
        start();
        // No fill for the interstitial and the video (shared with the gift).
        assertEquals(2, sent.stream().filter(id -> id == 34).count());
        long failedAt = sentAt.get(sent.indexOf(34));

        // The banner is now up, so the retry failing at failedAt + 5000 must not report 34.
        showAd(2);
        clearSent();
        idleUntil(failedAt + 5000);
        assertFalse(sent.contains(34));
        assertEquals(2, ask(30, -1));

        // Declared after the first retry, so only the next one, another 5 s later at failedAt +
        // 10000, can load it. At 9900 ms it is still missing.
        adUnit(INTERSTITIAL, TestEvent.class);
        idleUntil(failedAt + 9900);
        assertEquals(2, ask(30, -1));
        idleUntil(failedAt + 10000);
        assertEquals(1 | 2, ask(30, -1));
    }

    @Test
    public void loadStuckForMoreThan40SecondsExpiresAndIsRetried() throws Exception
    {
        adUnit(INTERSTITIAL, TestEvent.class);
        System.setProperty("mopub." + INTERSTITIAL + ".silent", "1");
        adUnit(VIDEO, TestEvent.class);
        MoPubManager manager = manager(start());
        TestEvent event = TestEvent.events.get(0);
        clearSent();
        assertEquals(4 | 8, ask(30, -1));
        assertFalse(sent.contains(34));

        // The load started 41 s ago by the manager's clock (System.currentTimeMillis).
        manager.interstitialTimingsMap.replaceAll((ad, time) -> time - 41000);
        assertEquals(4 | 8, ask(30, -1));
        // The expiry reports one 34 and invalidates the stuck event, while 4|8 stays available
        // from the video unit.
        assertEquals(Collections.singletonList(34), sent);
        assertTrue(event.invalidated);
        // Asking again before the retry fails it no second time.
        assertEquals(4 | 8, ask(30, -1));
        assertEquals(Collections.singletonList(34), sent);

        System.clearProperty("mopub." + INTERSTITIAL + ".silent");
        // The retry comes 5 s after the expiry; with silent cleared it fills, so 1 shows up again.
        idleFor(5000);
        assertEquals(1 | 4 | 8, ask(30, -1));
    }

    @Test
    public void bannerInterstitialShowsOverTheGameAndClosesByButtonOrBack()
    {
        adUnit(BANNER, TestEvent.class);
        MainActivity activity = start();
        assertEquals(2, ask(30, -1));

        clearSent();
        showAd(2);
        assertEquals(2, shownType());
        RelativeLayout overlay = bannerOverlay(activity);
        ImageButton close = null;
        for (int i = 0; i < overlay.getChildCount(); i++)
        {
            if (overlay.getChildAt(i) instanceof ImageButton)
            {
                close = (ImageButton) overlay.getChildAt(i);
            }
        }

        // Closing by the button removes the overlay and reports 33, just as Back does below.
        close.performClick();
        assertNull(bannerOverlay(activity));
        assertTrue(sent.contains(33));
        idle();

        showAd(2);
        assertTrue(bannerOverlay(activity) != null);
        clearSent();
        activity.onBackPressed();
        assertNull(bannerOverlay(activity));
        // Order matters: the manager's 33 comes from moPubManager.onBackPressed before
        // MainActivity sends -7.
        assertEquals(Arrays.asList(33, -7), sent);
    }

    @Test
    public void mediationBehaviourAndVideoStartReachTheCustomEvents()
    {
        adUnit(INTERSTITIAL, TestEvent.class);
        adUnit(VIDEO, TestEvent.class);
        start();
        Messages.MsgStringMessageData behaviour = new Messages.MsgStringMessageData();
        behaviour.message_text = "B2";
        fromEngine.add(behaviour);
        NotificationCenter.receiveMessageFromNative(22, behaviour, 0, 0);
        idle();

        showAd(1);
        // Dismissing the first interstitial starts a reload, which is the first load to carry the
        // behaviour set by message 22.
        TestEvent.events.get(0).listener.onInterstitialDismissed();
        idle();
        assertEquals("B2", lastEvent().localExtras.get("mediationBehaviour"));

        int loads = TestEvent.events.size();
        NotificationCenter.receiveMessageFromNative(23, null, 0, 0);
        idle();
        // Message 23 starts exactly one more load, and it carries the same behaviour.
        assertEquals(loads + 1, TestEvent.events.size());
        assertEquals("B2", lastEvent().localExtras.get("mediationBehaviour"));
        assertEquals(1 | 4 | 8, ask(30, -1));
    }

    @Test
    public void ageOf13OrMorePicksTheCoppaAdUnitsAndKeyword() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // 14 * 366 days is 5124 days, more than 14 years even with leap days, so the age is at
        // least 14 and the COPPA unit and keyword apply. The later 12-year value makes the keyword
        // vanish.
        AgeGateSettings.setAge(context, System.currentTimeMillis() - 14L * 366 * 24 * 3600 * 1000);
        adUnit(COPPA_INTERSTITIAL, TestEvent.class);
        MainActivity activity = start();
        assertEquals(1, ask(30, -1));
        assertTrue(manager(activity).buildKeywords(activity).endsWith(",coppa:adult"));

        AgeGateSettings.setAge(context, System.currentTimeMillis() - 12L * 366 * 24 * 3600 * 1000);
        assertFalse(manager(activity).buildKeywords(activity).contains("coppa"));
    }

    @Test
    public void consentDialogStoresTheChoiceReportsItAndLeaves()
    {
        String[][] cases = {{"mopub://consent?yes", "accepted", "EXPLICIT_YES"},
                {"mopub://consent?no", "declined", "EXPLICIT_NO"}, {"mopub://close", "closed", null}};
        for (String[] c : cases)
        {
            // Each case starts without a stored choice, so the dialog must show.
            RuntimeEnvironment.getApplication().getSharedPreferences("mopub_personal_info", 0).edit().clear().commit();
            MainActivity activity = start();
            ViewGroup content = activity.findViewById(android.R.id.content);
            View dialog = content.getChildAt(content.getChildCount() - 1);
            assertTrue(dialog instanceof MoPubConsentDialog);
            WebView page = dialog.findViewById(R.id.webView);
            String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
            // The page links the case's URL, and the %screenScale% token has been filled in.
            assertTrue(html.contains("href=\"" + c[0] + "\"") && !html.contains("%screenScale%"));

            clearSent();
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, c[0]));
            assertEquals(20, (int) sent.get(0));
            // The first message is 20 with a MsgFlurryLogEventData whose params are "status" and
            // the choice: accepted, declined or closed.
            assertArrayEquals(new String[]{"status", c[1]}, ((Messages.MsgFlurryLogEventData) sentData.get(0)).params);
            assertEquals(c[2], activity.getSharedPreferences("mopub_personal_info", 0)
                    .getString("consent_status", null));
            // Only closing stores nothing, so the dialog stays due for the next start.
            assertEquals(c[2] == null, MoPub.getPersonalInformationManager().shouldShowConsentDialog());

            // After one second of idling the dialog is off the screen and -29 has been sent.
            idleFor(1000);
            assertTrue(sent.contains(-29));
            assertTrue(dialog.getParent() == null);
            controller.pause().stop().destroy();
            controller = null;
        }
        // A stored choice is kept over a restart: no dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("mopub_personal_info", 0).edit()
                .putString("consent_status", "EXPLICIT_NO").commit();
        ViewGroup content = start().findViewById(android.R.id.content);
        // With EXPLICIT_NO stored, onCreate skips the dialog, so the last content child is
        // something else.
        assertFalse(content.getChildAt(content.getChildCount() - 1) instanceof MoPubConsentDialog);
    }
}
