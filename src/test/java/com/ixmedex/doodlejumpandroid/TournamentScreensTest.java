/*
 * Drives MainActivity's tournament screens under Robolectric and checks what each screen shows and
 * which messages its buttons send back. Each screen is opened by a view message 1000 that carries
 * a type, subtype and data, delivered through NotificationCenter, and is then found among the
 * children of the activity's content frame. A lambda handler is registered after the activity
 * starts and records every message the Java side sends to the engine, in order, so tests can
 * assert both ids and payloads. Tournament data lives on the shared TournamentsManager.instance:
 * sendTournaments fills it and select sets the current ids. Every image URL points to a small PNG
 * written per test.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormetix.doodlejumpmod.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each tournament screen as the engine opens it in MainActivity (message 1000), and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class TournamentScreensTest
{
    /**
     * Gives each test a fresh directory that is deleted afterwards, so the icon file written in
     * start never carries over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Ids of the messages sent to the engine, kept in step with sentData by index; payload relies
     * on this pairing.
     */
    private final List<Integer> sent = new ArrayList<>();
    private final List<Object> sentData = new ArrayList<>();
    /**
     * Records every outgoing message and returns 0 whatever the id.
     */
    private final MessageHandler engine = (msgId, msgData, sender) -> {
        sent.add(msgId);
        sentData.add(msgData);
        return 0;
    };
    private ActivityController<MainActivity> controller;
    private ViewGroup content;
    /**
     * File URI of the PNG written in start, reused as the image URL of every tournament and prize
     * bundle.
     */
    private String iconUrl;

    @Before
    public void start() throws Exception
    {
        // Writes a real 8x8 PNG so the screens can decode their icons; the info test overwrites it
        // to make the first decode fail.
        File icon = folder.newFile("icon.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(icon))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        iconUrl = icon.toURI().toString();
        // setup() creates, starts and resumes the activity before the handler is registered, so
        // anything sent during startup is not recorded.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        content = controller.get().findViewById(android.R.id.content);
        // Registered after setup, so the lists begin empty for each test.
        NotificationCenter.registerMessageHandler(engine);
    }

    @After
    public void stop()
    {
        // Unregistered before the activity is destroyed, so messages sent during teardown are not
        // recorded.
        NotificationCenter.unregisterMessageHandler(engine);
        controller.pause().stop().destroy();
    }

    static void show(int type, int subtype, String data)
    {
        // Acts as the engine opening a screen: the values are wrapped in a view message, delivered
        // as id 1000, and the looper is idled so the screen is attached before the caller looks at
        // content.
        TournamentsMessages.MsgTournamentsViewMessageData msg = new TournamentsMessages.MsgTournamentsViewMessageData();
        msg.type = type;
        msg.subtype = subtype;
        msg.data = data;
        NotificationCenter.receiveMessageFromNative(1000, msg, 0, 0);
        idle();
    }

    static void idle()
    {
        // Runs only the main-looper tasks that are already due; delayed work such as fades needs
        // idleFor with a duration.
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends View> T screen(Class<T> type)
    {
        // Checks only the direct children of the content frame and returns the first of the given
        // class, or null when none is attached; tests use null to prove that a screen was removed.
        for (int i = 0; i < content.getChildCount(); i++)
            if (type.isInstance(content.getChildAt(i)))
                return type.cast(content.getChildAt(i));
        return null;
    }

    static String text(View parent, int id)
    {
        // A missing id or a view that is not a TextView makes this throw, which fails the test.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void click(View parent, int containerId)
    {
        ((ViewGroup) parent.findViewById(containerId)).getChildAt(0).performClick();
        // The click goes to the container's first child, not to the container itself; idling then
        // runs any work the click posted.
        idle();
    }

    /** Sent payload: the JSON text of a string message, or "type/subtype" of a view message. */
    String payload(int msgId)
    {
        // lastIndexOf picks the latest message with that id; if the id was never sent, the index
        // is -1 and get throws, which fails the test.
        Object data = sentData.get(sent.lastIndexOf(msgId));
        if (data instanceof TournamentsMessages.MsgTournamentsViewMessageData)
            return ((TournamentsMessages.MsgTournamentsViewMessageData) data).type + "/"
                    + ((TournamentsMessages.MsgTournamentsViewMessageData) data).subtype;
        // Any other payload is treated as string message data; a null payload throws here.
        return ((Messages.MsgStringMessageData) data).message_text;
    }

    /** t1 can be entered (3 attempts, a day left); t2 has ended with a prize waiting to be claimed. */
    void sendTournaments()
    {
        // Three bundles covering rank 1, ranks 2 to 5 and ranks 6 to 10; the tests count three
        // prize rows and read "Places 2-5" from the second.
        String bundles = "[{'title':'Gold','rankFrom':1,'rankTo':1,'imageUrl':'" + iconUrl + "'},"
                + "{'title':'Silver','rankFrom':2,'rankTo':5,'imageUrl':'" + iconUrl + "'},"
                + "{'title':'Bronze','rankFrom':6,'rankTo':10,'imageUrl':'" + iconUrl + "'}]";
        // dateEnd is in epoch milliseconds: t1 ends 86400000 ms (one day) from now, so it is
        // active and its timer reads "0d 23:59:..". t2 ended 1000 ms ago, so it appears only on
        // the completed tab.
        long now = System.currentTimeMillis();
        // The JSON is written with single quotes and then every ' becomes ", which gives valid
        // JSON keyed by tournament id; type 2 with subtype 300 opens the list screen.
        show(2, 300, ("{'t1':{'tournamentId':'t1','matchId':'m1','title':'Spring Cup','subtitle':'Jump!',"
                + "'dateEnd':" + (now + 86400000L) + ",'attemptsRemaining':3,'canEnter':true,"
                + "'imageUrl':'" + iconUrl + "','prizeBundles':" + bundles + "},"
                + "'t2':{'tournamentId':'t2','matchId':'m2','title':'Winter Cup','dateEnd':" + (now - 1000)
                + ",'attemptsRemaining':0,'canEnter':false,'imageUrl':'" + iconUrl + "',"
                + "'prizeBundleClaimStatus':'PENDING','prizeBundles':" + bundles + "}}").replace('\'', '"'));
    }

    void select(String tournamentId, String matchId)
    {
        // Sets the current tournament directly on the shared manager, without a click; later
        // screens use these ids, so play sends matchId m1 after select("t1", "m1").
        TournamentsManager.instance.currentTournamentId = tournamentId;
        TournamentsManager.instance.currentMatchId = matchId;
    }

    /** Waits for the screen's icon download; true when it gave an image. */
    static boolean iconLoaded(View screen) throws InterruptedException
    {
        // Polls at most 100 times at 20 ms each, about 2 s, until the progress bar is GONE.
        // Sleeping gives the download time, and idling runs whatever it posted back to the main
        // looper. If the bar never hides, the drawable is checked anyway.
        for (int i = 0; i < 100 && screen.findViewById(R.id.progressBar).getVisibility() != View.GONE; i++)
        {
            Thread.sleep(20);
            idle();
        }
        Drawable icon = ((ImageView) screen.findViewById(R.id.netimageView)).getDrawable();
        // A missing drawable, or one that is not a bitmap, counts as not loaded.
        return icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null;
    }

    @Test
    public void registerSendsTheNameAndBackCloses()
    {
        // Message 1001 delivers the player name before the register screen opens, which is why the
        // field starts with "Jumper".
        TournamentsMessages.MsgTournamentsViewMessageData nameMsg = new TournamentsMessages.MsgTournamentsViewMessageData();
        nameMsg.data = "{\"playerName\":\"Jumper\"}";
        NotificationCenter.receiveMessageFromNative(1001, nameMsg, 0, 0);
        // Type 0 opens the register screen.
        show(0, 0, "");

        TournamentsRegisterView register = screen(TournamentsRegisterView.class);
        PlayerNameEditView edit = register.findViewById(R.id.playerNameEdit);
        assertEquals("Jumper", edit.getText().toString());
        assertEquals("Welcome!", text(register, R.id.titleLabel));
        click(register, R.id.regBtnPos);
        // The positive button sends 1002 with the name wrapped in JSON.
        assertEquals("{\"playerName\":\"Jumper\"}", payload(1002));

        // Back is ignored while the name is being edited.
        edit.requestFocus();
        controller.get().onBackPressed();
        idle();
        assertFalse(sent.contains(1003));
        edit.clearFocus();
        // With focus cleared, back sends 1003 and takes the register screen away.
        controller.get().onBackPressed();
        idle();
        assertTrue(sent.contains(1003));
        assertNull(screen(TournamentsRegisterView.class));
    }

    @Test
    public void loadingShowsEachTaskAndStartsTheMatchAfterTheFade()
    {
        // Type 1 is the loading screen, and the subtype picks the task text: 100 gives
        // "Registering player...", 106 gives "Loading prizes...".
        show(1, 100, "");
        TournamentsLoadingView loading = screen(TournamentsLoadingView.class);
        assertEquals("Registering player...", text(loading, R.id.subTitleLabel));
        show(1, 106, "");
        assertEquals("Loading prizes...", text(loading, R.id.subTitleLabel));
        // Identity check: a second loading message updates the same screen instead of adding
        // another.
        assertTrue(screen(TournamentsLoadingView.class) == loading);

        sendTournaments();
        select("t1", "m1");
        // Subtype 105 enters the selected tournament, and t1's attempts drop from 3 to 2 at once.
        // After the fade, 1006 is sent, the screen is removed and the progress frame is hidden.
        show(1, 105, "");
        assertEquals(2, TournamentsManager.instance.getTournamentInfo("t1").optInt("attemptsRemaining"));
        // Advances the looper clock 500 ms so the delayed fade work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(sent.contains(1006));
        assertNull(screen(TournamentsLoadingView.class));
        assertEquals(View.GONE, controller.get().findViewById(R.id.progress_frame).getVisibility());
    }

    @Test
    public void listShowsBothTabsAndOpensTournaments() throws Exception
    {
        sendTournaments();
        TournamentsListView list = screen(TournamentsListView.class);
        ViewGroup plates = list.findViewById(R.id.tournamentsLayout);
        // Only t1 is active, so the default tab holds one plate; t2 waits on the completed tab.
        assertEquals(1, plates.getChildCount());
        View plate = plates.getChildAt(0);
        assertEquals("Spring Cup", text(plate, R.id.titleLabel));
        assertEquals("Enter", text(plate, R.id.enterBtn));
        assertTrue(list.findViewById(R.id.completedBtn).isEnabled());
        assertTrue(iconLoaded(plate));
        assertEquals(View.GONE, plate.findViewById(R.id.progressBar).getVisibility());

        // An active plate opens the info screen; its back button returns to the list.
        plate.findViewById(R.id.enterBtn).performClick();
        idle();
        // Enter on an active plate sends 1000 back with type 3 and subtype -1, the same pair the
        // info test uses to open TournamentInfoView.
        assertEquals("3/-1", payload(1000));
        assertNotNull(screen(TournamentInfoView.class));
        controller.get().onBackPressed();
        idle();
        // After back, the list is looked up again through screen() before it is used.
        list = screen(TournamentsListView.class);

        // The completed tab: a waiting prize shows its box, and the plate asks for the awards.
        list.findViewById(R.id.completedBtn).performClick();
        idle();
        // The completed tab sends a view message 2/301.
        assertEquals("2/301", payload(1000));
        plate = ((ViewGroup) list.findViewById(R.id.tournamentsLayout)).getChildAt(0);
        assertEquals("Winter Cup", text(plate, R.id.titleLabel));
        // t2's PENDING claim status turns its button into Claim and shows the prize box; Claim
        // sends 1012 with t2's match id.
        assertEquals("Claim", text(plate, R.id.enterBtn));
        assertEquals(View.VISIBLE, plate.findViewById(R.id.prizeBoxView).getVisibility());
        plate.findViewById(R.id.enterBtn).performClick();
        idle();
        assertEquals("{\"matchId\":\"m2\"}", payload(1012));

        controller.get().onBackPressed();
        idle();
        // Back on the list sends 1003 and removes the list screen.
        assertTrue(sent.contains(1003));
        assertNull(screen(TournamentsListView.class));
    }

    @Test
    public void infoShowsTheTournamentAndPlaysOrOpensRanks() throws Exception
    {
        // The icon can't be decoded at first; the next screen that shows it fetches it again.
        File icon = new File(new URI(iconUrl));
        // The PNG bytes are kept so they can be restored after the first load fails on "not yet".
        byte[] png = Files.readAllBytes(icon.toPath());
        Files.write(icon.toPath(), "not yet".getBytes("UTF-8"));
        // Baseline for the countdown counter; only the increase after these steps is checked.
        int countdowns = TournamentRulesTest.countdowns();
        sendTournaments();
        select("t1", "m1");
        // Type 3 with subtype -1 opens the info screen for the selected tournament.
        show(3, -1, "");
        assertFalse(iconLoaded(screen(TournamentInfoView.class)));
        Files.write(icon.toPath(), png);
        // Opening info again with the restored file fetches the icon anew; the counter check below
        // shows that the net increase across both openings is one.
        show(3, -1, "");
        TournamentInfoView info = screen(TournamentInfoView.class);
        assertTrue(iconLoaded(info));
        // Only the info screen on show counts down.
        assertEquals(countdowns + 1, TournamentRulesTest.countdowns());
        assertNull(screen(TournamentsListView.class));
        assertEquals("Spring Cup", text(info, R.id.titleLabel));
        // One day minus the few milliseconds the test has run gives 0d 23:59:ss; the seconds are
        // not checked because they depend on timing.
        assertTrue(text(info, R.id.timerText).startsWith("0d 23:59:"));
        ViewGroup prizes = info.findViewById(R.id.prizesLayout);
        assertEquals(3, prizes.getChildCount());
        // The second bundle, ranks 2 to 5, gets the title "2nd prize".
        assertEquals("2nd prize", text(prizes.getChildAt(1), R.id.titleLabel));
        assertEquals("Places 2-5", text(prizes.getChildAt(1), R.id.subTitleLabel));

        // Play sends 1005 and ranks sends 1004, each with the selected match id.
        click(info, R.id.playBtnContainer);
        assertEquals("{\"matchId\":\"m1\"}", payload(1005));
        click(info, R.id.ranksBtnContainer);
        assertEquals("{\"matchId\":\"m1\"}", payload(1004));
    }

    @Test
    public void ranksLoadShowChangeTheNameAndFadeOut()
    {
        sendTournaments();
        select("t1", "m1");
        // Type 4 with subtype 201 opens the ranks screen in its loading state.
        show(4, 201, "");
        TournamentRanksView ranks = screen(TournamentRanksView.class);
        ViewGroup container = ranks.findViewById(R.id.ranksContainer);
        assertEquals("Spring Cup", text(ranks, R.id.ranksTitleView));
        assertEquals("Loading ranks...", text(container, R.id.loadingTitleLabel));
        // The loading placeholder has already been laid out with a nonzero height.
        assertTrue(container.getHeight() > 0);

        // Subtype 200 with a leaderboard replaces the placeholder with a WebView and enables the
        // change-name button.
        show(4, 200, "{\"leaderboard\":[{\"playerName\":\"a\",\"score\":10,\"rank\":1}]}");
        assertTrue(container.getChildAt(0) instanceof WebView);
        assertTrue(ranks.findViewById(R.id.change_name_btn).isEnabled());
        // Subtype 204 shows the empty-leaderboard text and hides the spinner.
        show(4, 204, "");
        assertEquals("No ranks yet.\nBe the first to jump!", text(container, R.id.loadingTitleLabel));
        assertEquals(View.GONE, container.findViewById(R.id.progressBar).getVisibility());

        // Change name: Cancel takes the form away, Change sends the new name.
        show(4, 205, "");
        // Subtype 205 puts the name form into the ranks container; here the right button is Cancel
        // and the left one is Change.
        assertNotNull(container.findViewById(R.id.tournamentschname_inner));
        click(ranks, R.id.rightBtnContainer);
        assertNull(container.findViewById(R.id.tournamentschname_inner));
        show(4, 205, "");
        ((TextView) container.findViewById(R.id.playerNameEdit)).setText("New Name");
        click(ranks, R.id.leftBtnContainer);
        assertEquals("{\"playerName\":\"New Name\"}", payload(1010));
        // The new name is also stored on the manager, not only sent.
        assertEquals("New Name", TournamentsManager.instance.playerName);

        // Close returns to the info screen.
        controller.get().onBackPressed();
        idle();
        // Back from ranks sends 1017.
        assertTrue(sent.contains(1017));
        assertNotNull(screen(TournamentInfoView.class));

        // Subtype 206 fades the ranks screen out; after 500 ms, 1009 is sent, the screen is gone
        // and frameLayout is hidden.
        show(4, 206, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(sent.contains(1009));
        assertNull(screen(TournamentRanksView.class));
        assertEquals(View.GONE, controller.get().findViewById(R.id.frameLayout).getVisibility());
    }

    @Test
    public void resultsOfferReplayAndMenu()
    {
        sendTournaments();
        select("t1", "m1");
        // Subtype 207 opens the results form of the ranks screen: replay starts disabled, close is
        // hidden, and replay is enabled after 2100 ms.
        show(4, 207, "");
        TournamentRanksView results = screen(TournamentRanksView.class);
        View replay = ((ViewGroup) results.findViewById(R.id.leftBtnContainer)).getChildAt(0);
        assertFalse(replay.isEnabled());
        assertEquals(View.GONE, results.findViewById(R.id.close_btn).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(replay.isEnabled());

        click(results, R.id.leftBtnContainer);
        // Replay sends 1017 and then 1008.
        assertTrue(sent.indexOf(1017) < sent.indexOf(1008));
        // Subtype 208 shows the re-entering text in the ranks container.
        show(4, 208, "");
        assertEquals("Entering the tournament again...",
                text(results.findViewById(R.id.ranksContainer), R.id.loadingTitleLabel));
        controller.get().onBackPressed();
        idle();
        // Back on results sends 1007 and removes the screen.
        assertTrue(sent.contains(1007));
        assertNull(screen(TournamentRanksView.class));
    }

    @Test
    public void prizeClaimsAndShowsItClaimed()
    {
        sendTournaments();
        select("t2", "m2");
        // Type 5 with subtype 401 is the won-prize screen; one awarded prize gives "1 prize" in
        // the subtitle.
        show(5, 401, "{\"rank\":1,\"awardedPrizes\":[{\"awardedPrizeId\":\"p1\",\"prizeInfoType\":\"coins\",\"status\":\"PENDING\"}]}");
        TournamentPrizeView prize = screen(TournamentPrizeView.class);
        assertEquals("Congratulations!", text(prize, R.id.titleLabel));
        assertEquals("You won 1 prize in Winter Cup!", text(prize, R.id.subTitleLabel));
        click(prize, R.id.claimBtnContainer);
        // The claim payload keeps only each prize's id and type and drops its status; a loading
        // container then appears.
        assertEquals("{\"awardedPrizes\":[{\"awardedPrizeId\":\"p1\",\"prizeInfoType\":\"coins\"}]}", payload(1013));
        assertNotNull(prize.findViewById(R.id.loadingcontainer));

        // Subtype 403 shows the Claimed label and sets t2's status to FULFILLED in the manager's
        // completed data.
        show(5, 403, "");
        assertEquals(View.VISIBLE, prize.findViewById(R.id.claimedLabel).getVisibility());
        assertEquals("Claimed", text(prize, R.id.claimedLabel));
        assertEquals("FULFILLED", TournamentsManager.instance.getCompletedTournamentInfo("t2")
                .optString("prizeBundleClaimStatus"));

        // Back leaves for the completed list.
        controller.get().onBackPressed();
        idle();
        // Back sends 1017 with a JSON array of two names and opens the list screen.
        assertEquals("[\"claimPrizes\",\"fulfillPrizes\"]", payload(1017));
        assertNotNull(screen(TournamentsListView.class));
    }

    @Test
    public void prizeNotWonListsEveryBundleDimmed()
    {
        sendTournaments();
        select("t2", "m2");
        // Subtype 400 means nothing was won: all three bundles are listed, each at alpha 0.5, and
        // the zero delta demands exactly 0.5.
        show(5, 400, "");
        TournamentPrizeView prize = screen(TournamentPrizeView.class);
        assertEquals("Winter Cup has ended", text(prize, R.id.titleLabel));
        ViewGroup prizes = prize.findViewById(R.id.prizesLayout);
        assertEquals(3, prizes.getChildCount());
        assertEquals(0.5f, prizes.getChildAt(2).getAlpha(), 0f);
    }

    @Test
    public void resetAndErrorScreensSendTheirChoices()
    {
        // Type 6 is the reset screen; try again sends 1015 before reset sends 1016, and that order
        // is asserted.
        show(6, 0, "");
        TournamentsResetView reset = screen(TournamentsResetView.class);
        assertEquals("Reset account", text(reset, R.id.resetBtn));
        reset.findViewById(R.id.tryAgainBtn).performClick();
        reset.findViewById(R.id.resetBtn).performClick();
        idle();
        assertTrue(sent.indexOf(1015) < sent.indexOf(1016));
        controller.get().onBackPressed();
        idle();
        assertNull(screen(TournamentsResetView.class));

        // Type 7 is the error screen, which shows the message text. sent is cleared so that the
        // 1003 checked next must come from the close button.
        show(7, 0, "{\"message\":\"Server is down\"}");
        TournamentsErrorView error = screen(TournamentsErrorView.class);
        assertEquals("Server is down", text(error, R.id.infoLabel));
        sent.clear();
        error.findViewById(R.id.closeBtn).performClick();
        idle();
        assertTrue(sent.contains(1003));
        assertNull(screen(TournamentsErrorView.class));
    }

    @Test
    public void startPutsBackADetachedScreenUnlessItWasRemoved()
    {
        // An empty JSON object is enough to open the error screen.
        show(7, 0, "{}");
        View error = screen(TournamentsErrorView.class);
        // After the screen is detached by hand, message 1003 followed by a restart puts it back
        // into content; after 1011 the restart leaves it detached.
        content.removeView(error);
        NotificationCenter.receiveMessageFromNative(1003, null, 0, 0);
        idle();
        controller.pause().stop().restart().resume();
        assertTrue(error.getParent() == content);

        content.removeView(error);
        NotificationCenter.receiveMessageFromNative(1011, null, 0, 0);
        idle();
        controller.pause().stop().restart().resume();
        assertNull(error.getParent());
    }
}
