/*
 * Checks the rules behind MainActivity's tournament screens. It feeds TournamentsMessages through
 * NotificationCenter, then inspects TournamentsManager state and the views added to the activity's
 * content frame. Helpers build the JSON a tournament list message carries, list a JSONObject's
 * keys in order, find a screen by class, and count live java.util.Timer threads as a measure of
 * running countdowns. Each test gets a freshly set-up MainActivity in start, which stop tears
 * down; the backup test also writes a file under the DCIM directory.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormetix.doodlejumpmod.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The rules under the tournament screens: the list split, the countdown, the name, the backup. */
@RunWith(RobolectricTestRunner.class)
public class TournamentRulesTest
{
    private ActivityController<MainActivity> controller;
    private ViewGroup content;

    @Before
    public void start()
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Screens are added as direct children of the activity's content frame, which is where
        // screen() looks.
        content = controller.get().findViewById(android.R.id.content);
    }

    @After
    public void stop()
    {
        controller.pause().stop().destroy();
    }

    /**
     * Builds the view message, sends it and idles so the resulting view changes are in place when
     * the caller checks.
     */
    static void engine(int msgId, int type, int subtype, String data)
    {
        TournamentsMessages.MsgTournamentsViewMessageData msg = new TournamentsMessages.MsgTournamentsViewMessageData();
        msg.type = type;
        msg.subtype = subtype;
        msg.data = data;
        NotificationCenter.receiveMessageFromNative(msgId, msg, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tournament entry; no image is reachable. */
    static String tournament(String id, boolean canEnter, int attempts, long dateEnd, String claimStatus)
    {
        // Single quotes are swapped for double at the end, so an id containing a quote would break
        // the JSON. Example: tournament("a", true, 0, 5, null) yields
        // "a":{"tournamentId":"a",...,"canEnter":true,"attemptsRemaining":0,"dateEnd":5,...}. A
        // null claimStatus leaves out prizeBundleClaimStatus.
        return ("'" + id + "':{'tournamentId':'" + id + "','matchId':'','title':'" + id + "','canEnter':" + canEnter
                + ",'attemptsRemaining':" + attempts + ",'dateEnd':" + dateEnd + ",'imageUrl':'file:///nonexistent.png'"
                + (claimStatus == null ? "" : ",'prizeBundleClaimStatus':'" + claimStatus + "'") + "}").replace('\'', '"');
    }

    /**
     * Joins keys in the order JSONObject yields them; the list assertions depend on that order.
     */
    static String keys(JSONObject json)
    {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); )
            keys.add(it.next());
        return String.join(",", keys);
    }

    <T> T screen(Class<T> type)
    {
        // Searches only direct children and returns the first instance of the type, or null when
        // there is none.
        for (int i = 0; i < content.getChildCount(); i++)
            if (type.isInstance(content.getChildAt(i)))
                return type.cast(content.getChildAt(i));
        return null;
    }

    @Test
    public void listSplitsActiveFromCompletedAndPendingClaimsComeFirst() throws Exception
    {
        // Baseline of Timer threads left over from earlier tests, so only this test's countdowns
        // are counted.
        int countdowns = countdowns();
        long now = System.currentTimeMillis();
        engine(1000, 2, 300, "{" + tournament("open", true, 0, now - 1000, null)
                + "," + tournament("waiting", false, 0, now + 60000, null)
                + "," + tournament("ended", false, 0, now - 1000, null)
                + "," + tournament("closed", false, 2, now + 60000, "PENDING")
                + "," + tournament("claimed", false, 0, now - 1000, "fulfilled")
                + "," + tournament("owed", false, 0, now + 60000, "PENDING") + "}");

        // Active holds "open" (enterable though ended) and "waiting" (not enterable, not yet
        // ended). Completed lists pending claims "closed" and "owed" before "ended", and
        // "claimed", whose claim is fulfilled, is in neither.
        assertEquals("open,waiting", keys(TournamentsManager.instance.getAvailableTournaments()));
        assertEquals("closed,owed,ended", keys(TournamentsManager.instance.getAvailableCompletedTournaments()));
        assertEquals(2, ((ViewGroup) screen(TournamentsListView.class).findViewById(R.id.tournamentsLayout)).getChildCount());
        // Only the plate on show counts down ("waiting"); the completed tab's are not shown.
        assertEquals(countdowns + 1, countdowns());

        // An entry without canEnter spoils the whole message: the stored sets stay.
        engine(1000, 2, 302, "{\"bad\":{\"attemptsRemaining\":1,\"dateEnd\":1}}");
        // The bad message is rejected as a whole, so the earlier sets are unchanged.
        assertEquals("open,waiting", keys(TournamentsManager.instance.getAvailableTournaments()));
    }

    @Test
    public void platesCountDownToTheEndAndThenShowFinished()
    {
        long now = System.currentTimeMillis();
        // 25 h 1 min 30 s, that is 90,090,000 ms, which should display as "1d 01:01:30". The
        // pattern allows seconds down to 00 for the time spent before rendering.
        long left = ((24 + 1) * 60 + 1) * 60000L + 30000L;
        engine(1000, 2, 300, "{" + tournament("soon", true, 1, now + left, null)
                + "," + tournament("over", true, 1, now - 1, null) + "}");
        ViewGroup plates = screen(TournamentsListView.class).findViewById(R.id.tournamentsLayout);

        String running = ((TextView) plates.getChildAt(0).findViewById(R.id.timeLabel)).getText().toString();
        assertTrue(running, running.matches("1d 01:01:[0-3]\\d"));
        // An end one millisecond in the past already shows "Finished".
        assertEquals("Finished", ((TextView) plates.getChildAt(1).findViewById(R.id.timeLabel)).getText().toString());
    }

    /** Live java.util.Timer threads, once those that were cancelled have ended. */
    static int countdowns() throws InterruptedException
    {
        int live = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-"))
            {
                // Waits up to 300 ms per thread so timers that were just cancelled have time to
                // end before being counted.
                thread.join(300);
                live += thread.isAlive() ? 1 : 0;
            }
        return live;
    }

    @Test
    public void countdownAndPrizeBoxRestWhileTheirTabIsAwayAndGoOnWhenItIsBack() throws Exception
    {
        int before = countdowns();
        long now = System.currentTimeMillis();
        engine(1000, 2, 300, "{" + tournament("soon", true, 1, now + 3600000L, null)
                + "," + tournament("done", false, 0, now - 1000, null) + "}");
        TournamentsListView list = screen(TournamentsListView.class);
        View plate = ((ViewGroup) list.findViewById(R.id.tournamentsLayout)).getChildAt(0);
        View box = plate.findViewById(R.id.prizeBoxView);
        // Only the enterable "soon" plate starts a countdown timer.
        assertEquals(before + 1, countdowns());

        list.findViewById(R.id.completedBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // frameId is private, so it is read by reflection; an unchanged value after 500 ms of
        // looper time means the prize box animation is paused.
        int frame = ReflectionHelpers.getField(box, "frameId");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(frame, (int) ReflectionHelpers.getField(box, "frameId"));
        // Leaving the active tab stops the countdown timer.
        assertEquals(before, countdowns());

        list.findViewById(R.id.activeBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Coming back restarts both the animation and the timer.
        assertTrue(frame != (int) ReflectionHelpers.getField(box, "frameId"));
        assertEquals(before + 1, countdowns());
        String running = ((TextView) plate.findViewById(R.id.timeLabel)).getText().toString();
        // With one hour left when it was sent, the label reads 0d 00:59:xx.
        assertTrue(running, running.matches("0d 00:59:[0-5]\\d"));
    }

    @Test
    public void playerNameIsMaskedAndTakesOnlyNameCharacters()
    {
        // The 1001 name message is expected to be masked when shown, and the non-JSON one that
        // follows to leave it alone. The 1000 message with type 0 opens the register screen.
        engine(1001, 0, 0, "{\"playerName\":\"Crapper ass\"}");
        engine(1001, 0, 0, "not json");
        engine(1000, 0, 0, "");
        PlayerNameEditView edit = screen(TournamentsRegisterView.class).findViewById(R.id.playerNameEdit);
        // Matched parts of the name show as dots of the same length, as the expected text shows.
        assertEquals("....per ...", edit.getText().toString());
        edit.setEditText("Classic glass. Bass");
        assertEquals("Classic gl.... B...", edit.getText().toString());

        // Characters outside letters, digits, underscore, dot and space are refused. An append
        // containing one adds nothing, and setText with one ("bad-name") leaves the field empty.
        edit.setText("Jo_1. x");
        edit.append("-");
        edit.append("!y");
        assertEquals("Jo_1. x", edit.getText().toString());
        edit.setText("bad-name");
        assertEquals("", edit.getText().toString());
    }

    @Test
    public void backupIsWrittenAndReadBackOnlyWithStoragePermission() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "dj_meta.dat");
        // The file is deleted first so a copy left by another run cannot satisfy the checks.
        file.getParentFile().mkdirs();
        file.delete();
        Messages.MsgStringMessageData backup = new Messages.MsgStringMessageData();
        backup.message_text = "slot=1\nscore=42";
        Messages.MsgLoadTextFileData read = new Messages.MsgLoadTextFileData();

        // Refused: nothing is written and nothing read.
        NotificationCenter.receiveMessageFromNative(1018, backup, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        // Placing "old" on disk makes a refused read distinguishable from an empty file: status
        // stays 0 and text null.
        Files.write(file.toPath(), "old".getBytes("UTF-8"));
        NotificationCenter.receiveMessageFromNative(1019, read, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, read.status);
        assertNull(read.text);

        shadowOf(controller.get().getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        NotificationCenter.receiveMessageFromNative(1018, backup, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("slot=1\nscore=42", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        NotificationCenter.receiveMessageFromNative(1019, read, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // A permitted read returns status 1 and the text with a trailing newline. The 15 stored
        // characters plus that newline give text_size 16.
        assertEquals(1, read.status);
        assertEquals("slot=1\nscore=42\n", read.text);
        assertEquals(16, read.text_size);
    }
}
