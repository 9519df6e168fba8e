/*
 * Runs MainActivity under Robolectric and drives its audio track manager with the load and audio
 * messages the engine sends through NotificationCenter. The tests check play states, volumes and
 * the bytes written to each android.media.AudioTrack. A ShadowAudioTrack listener appends every
 * write to written, keyed by player. Those writes arrive off the test thread, so the map is
 * guarded by its own monitor and awaitBytes polls it. load and audio idle the main looper after
 * each message so its effects are applied before the checks.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.util.LongSparseArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicTest
{
    /**
     * The asset both tests load; the second test also reads it directly to know what should be
     * written.
     */
    private static final String WAV = "music/loop.wav";
    private static final int PLAYING = android.media.AudioTrack.PLAYSTATE_PLAYING;
    private static final int PAUSED = android.media.AudioTrack.PLAYSTATE_PAUSED;
    private static final int STOPPED = android.media.AudioTrack.PLAYSTATE_STOPPED;

    private ActivityController<MainActivity> controller;
    // What the manager's thread wrote to each player.
    private final Map<android.media.AudioTrack, ByteArrayOutputStream> written = new HashMap<>();
    /**
     * Called for each write on a shadowed track; bytes are appended per track in arrival order.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        synchronized (written)
        {
            written.computeIfAbsent(track, t -> new ByteArrayOutputStream()).write(data, 0, data.length);
        }
    };

    @Before
    public void setUp()
    {
        // Added before the activity starts so that no write is missed.
        ShadowAudioTrack.addAudioDataListener(listener);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown()
    {
        // Null when the test already destroyed the activity itself.
        if (controller != null)
            controller.pause().stop().destroy();
        // Removed so the listener stops appending to this test's map once the test ends.
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    private static void load(long id, boolean looping)
    {
        Messages.MsgLoadSoundData data = new Messages.MsgLoadSoundData();
        data.identifier = id;
        data.filename = WAV;
        data.isLooping = looping;
        // Message 6 loads a sound under the given identifier.
        NotificationCenter.receiveMessageFromNative(6, data, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void audio(int msgId, long id, float volume, int loop)
    {
        NotificationCenter.receiveAudioMessageFromNative(msgId, id, volume, loop);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object manager()
    {
        return ReflectionHelpers.getField(controller.get(), "audioTrackManager");
    }

    /**
     * AudioTrack here is the package's own class, whose mTrack field holds the
     * android.media.AudioTrack.
     */
    private LongSparseArray<AudioTrack> tracks()
    {
        return ReflectionHelpers.getField(manager(), "mAudioTrackMap");
    }

    private android.media.AudioTrack player(long id)
    {
        return ReflectionHelpers.getField(tracks().get(id), "mTrack");
    }

    private static float volume(android.media.AudioTrack player)
    {
        // Only the left volume is read; the checks treat it as the player's volume.
        return ReflectionHelpers.getField(player, "mLeftVolume");
    }

    private byte[] bytes(android.media.AudioTrack player)
    {
        synchronized (written)
        {
            ByteArrayOutputStream out = written.get(player);
            // Empty array when nothing has been written to that player yet.
            return out == null ? new byte[0] : out.toByteArray();
        }
    }

    // Waits up to 5 s for the manager's thread.
    private byte[] awaitBytes(android.media.AudioTrack player, int count) throws InterruptedException
    {
        // Polls every 10 ms, at most 500 times, until at least count bytes have arrived; it
        // returns what is there even if fewer.
        for (int i = 0; i < 500 && bytes(player).length < count; i++)
            Thread.sleep(10);
        return bytes(player);
    }

    @Test
    public void musicMessagesDriveTheTracks() throws Exception
    {
        AudioManager audioManager = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
        // Sets the stream volume to 5, so playing at 0.8 gives a player volume of 0.8 * 5 / max.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        load(1, true);
        load(2, true);
        load(3, false); // sounds that don't loop are not streamed here
        assertEquals(2, tracks().size());
        android.media.AudioTrack one = player(1), two = player(2);

        // Message 8 plays with a volume and loop flag; 15 sets the volume without scaling, 10
        // pauses, 11 resumes and 9 stops, as the states after each show.
        audio(8, 1, 0.8f, 1);
        assertEquals(PLAYING, one.getPlayState());
        assertEquals(0.8f * 5 / max, volume(one), 1e-6f);
        assertTrue(awaitBytes(one, 1).length > 0);
        audio(15, 1, 0.3f, 0);
        assertEquals(0.3f, volume(one), 1e-6f);
        audio(10, 1, 0, 0);
        assertEquals(PAUSED, one.getPlayState());
        audio(11, 1, 0, 0);
        assertEquals(PLAYING, one.getPlayState());
        audio(9, 1, 0, 0);
        assertEquals(STOPPED, one.getPlayState());
        audio(8, 42, 1, 1); // no such sound: ignored

        audio(8, 1, 1, 1);
        audio(8, 2, 1, 1);
        // Messages 12, 13 and 14 ignore the identifier and pause, resume and stop every loaded
        // track.
        audio(12, 0, 0, 0);
        assertEquals(Arrays.asList(PAUSED, PAUSED), Arrays.asList(one.getPlayState(), two.getPlayState()));
        audio(13, 0, 0, 0);
        assertEquals(Arrays.asList(PLAYING, PLAYING), Arrays.asList(one.getPlayState(), two.getPlayState()));
        audio(14, 0, 0, 0);
        assertEquals(Arrays.asList(STOPPED, STOPPED), Arrays.asList(one.getPlayState(), two.getPlayState()));

        // The app going to the background (28) pauses the tracks and holds the thread; back (29) frees it.
        audio(8, 1, 1, 1);
        controller.pause();
        assertEquals(PAUSED, one.getPlayState());
        // threadState is compared through toString, so its private type never has to be named
        // here.
        assertEquals("Pause", ReflectionHelpers.getField(manager(), "threadState").toString());
        controller.resume();
        assertEquals("Active", ReflectionHelpers.getField(manager(), "threadState").toString());

        // Message 7 unloads the sound: it leaves the map and its player reports
        // STATE_UNINITIALIZED.
        audio(7, 1, 0, 0);
        assertEquals(1, tracks().size());
        assertEquals(android.media.AudioTrack.STATE_UNINITIALIZED, one.getState());

        // Destroying the paused activity ends the manager's thread, also once it waits in the pause.
        controller.pause();
        // Gives the manager's thread time to reach its paused wait before destroy.
        Thread.sleep(100);
        controller.stop().destroy();
        controller = null;
        // The thread may end a little after destroy returns, so it is polled for up to 2 s.
        for (int i = 0; i < 200 && audioThreadAlive(); i++)
            Thread.sleep(10);
        assertFalse(audioThreadAlive());
    }

    private static boolean audioThreadAlive()
    {
        // Found by name among all live threads, so the manager's thread must be named
        // AudioTrackManager.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("AudioTrackManager"))
                return true;
        return false;
    }

    @Test
    public void streamsTheWaveDataRewindingWhenLoopingAndStoppingAtTheEndOtherwise() throws Exception
    {
        byte[] file;
        try (InputStream in = controller.get().getAssets().open(WAV))
        {
            // available() is taken as the whole asset length, and a single read fills the array.
            file = new byte[in.available()];
            in.read(file);
        }
        // The samples follow the "data" chunk header (after "fmt " and a "LIST" chunk).
        int start = new String(file, "ISO-8859-1").indexOf("data") + 8;
        byte[] data = Arrays.copyOfRange(file, start, file.length);

        load(1, true);
        load(2, true);
        android.media.AudioTrack looping = player(1), once = player(2);
        // The player is set up from the file's header: 22050 Hz, mono.
        assertEquals(22050, looping.getSampleRate());
        assertEquals(1, looping.getChannelCount());

        audio(8, 1, 1, 1);
        // Waits for one full pass plus 2000 bytes; a looping sound goes back to the start of the
        // data, so those 2000 bytes repeat the first 2000.
        byte[] out = awaitBytes(looping, data.length + 2000);
        assertArrayEquals(data, Arrays.copyOf(out, data.length));
        assertArrayEquals(Arrays.copyOf(data, 2000), Arrays.copyOfRange(out, data.length, data.length + 2000));

        // A play without looping stops by itself once all the data is written, and writes it
        // exactly once.
        audio(8, 2, 1, 0);
        for (int i = 0; i < 500 && once.getPlayState() != STOPPED; i++)
            Thread.sleep(10);
        assertEquals(STOPPED, once.getPlayState());
        assertArrayEquals(data, bytes(once));
    }
}
