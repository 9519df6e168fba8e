/*
 * Starts MainActivity under Robolectric with a MessageHandler on NotificationCenter that records
 * every message id and payload sent to the engine. The tests check which ids are sent through the
 * lifecycle, how an engine alert message becomes a dialog, and that configuration texts fetched
 * over the network arrive as MsgServerAdsConfiguration payloads. listen and stopListening add and
 * remove the recorder around each test. sent and sentData are appended together, so index i in one
 * matches index i in the other. The network test serves files from a temporary folder through
 * ConfigServer.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dormetix.doodlejumpmod.R;
import com.ixmedex.doodlejumpandroid.host.ConfigServer;

import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Integer> sent = new ArrayList<>();
    private final List<Object> sentData = new ArrayList<>();
    /**
     * Records each message in arrival order and answers 0 to every one.
     */
    private final MessageHandler engine = new MessageHandler()
    {
        @Override
        public int handleMessage(int msgId, Object msgData, int sender)
        {
            sent.add(msgId);
            sentData.add(msgData);
            return 0;
        }
    };

    @Before
    public void listen()
    {
        NotificationCenter.registerMessageHandler(engine);
    }

    @After
    public void stopListening()
    {
        NotificationCenter.unregisterMessageHandler(engine);
    }

    @Test
    public void startShowsTheGameAndForwardsTheLifecycle() throws Exception
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The first child of the content frame is the layout the activity set, and the surface
        // view must be that layout's first child.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        assertTrue(root.getChildAt(0) instanceof OpenGLSurfaceView);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_frame).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.frameLayout).getVisibility());
        // During start, message -23 must be sent before 29.
        assertTrue(sent.indexOf(-23) < sent.indexOf(29));

        // The engine's alert reaches MainActivity through NotificationCenter.
        Messages.MsgShowAlertDialogData alert = new Messages.MsgShowAlertDialogData();
        alert.title = "Title";
        alert.message = "Text";
        alert.positive_button_text = "ok";
        // Message 25 carries the alert; idle runs whatever the message queued on the main looper
        // before the dialog is looked for.
        NotificationCenter.receiveMessageFromNative(25, alert, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Text", shadowOf(dialog).getMessage().toString());
        assertNotNull(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // Only a positive text was set, so the negative button exists but is hidden.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        // Cleared so the checks below see only what back and pause send.
        sent.clear();
        activity.onBackPressed();
        controller.pause();
        assertTrue(sent.contains(-7));
        assertTrue(sent.contains(28));

        // Destroying tears down every handler the start registered.
        controller.stop().destroy();
        // Reads the private static handler list by reflection; only the recorder registered in
        // listen may remain.
        java.lang.reflect.Field handlers = NotificationCenter.class.getDeclaredField("messageHandlers");
        handlers.setAccessible(true);
        assertEquals(java.util.Collections.singletonList(engine), handlers.get(null));
    }

    @Test
    public void configurationDownloadsReachTheEngine() throws Exception
    {
        File root = folder.getRoot();
        // Files are laid out as host, then path, under the root handed to ConfigServer.
        write(root, "config.example/dju-config/default.aspx", "|djust|a`b|djuen|");
        write(root, "news.gamestudio.example/dju-config/abtest.aspx", "|djuabst|B`1|djuaben|");
        // Both come over TLS: plain HTTP has no way out.
        String httpProxy = System.clearProperty("http.proxyHost");
        try (ConfigServer server = ConfigServer.start(root))
        {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // Polls up to 100 times, 50 ms apart (about 5 s), running main-looper work each time,
            // until both -28 and -10000 have been sent.
            for (int i = 0; i < 100 && !(sent.contains(-28) && sent.contains(-10000)); i++)
            {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The ads text between its markers arrives split on the backquote, so a`b becomes a
            // and b.
            String[] ads = ((Messages.MsgServerAdsConfiguration) sentData.get(sent.indexOf(-28))).params;
            assertEquals("a,b", String.join(",", ads));
            // Likewise the A/B test text B`1 becomes B and 1.
            String[] abTest = ((Messages.MsgServerAdsConfiguration) sentData.get(sent.indexOf(-10000))).params;
            assertEquals("B,1", String.join(",", abTest));
            controller.pause().stop().destroy();
        }
        finally
        {
            System.setProperty("http.proxyHost", httpProxy);
        }
    }

    private static void write(File root, String path, String text) throws Exception
    {
        // Creates any missing parent folders first, then writes the text as UTF-8 bytes.
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
