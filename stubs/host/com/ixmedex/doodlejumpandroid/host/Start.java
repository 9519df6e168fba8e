// Stand-in for the Android device that runs the game: Robolectric hosts MainActivity, the build's
// libDoodleJump.so stands in for the engine and ConfigServer for the configuration servers. Run
// with: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package com.ixmedex.doodlejumpandroid.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ixmedex.doodlejumpandroid.MainActivity;
import com.ixmedex.doodlejumpandroid.MessageHandler;
import com.ixmedex.doodlejumpandroid.Messages;
import com.ixmedex.doodlejumpandroid.NotificationCenter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        // Prints what the Java side sends towards the engine.
        MessageHandler engineLog = new MessageHandler()
        {
            @Override
            public int handleMessage(int msgId, Object msgData, int sender)
            {
                String text = msgData instanceof Messages.MsgServerAdsConfiguration
                        ? Arrays.toString(((Messages.MsgServerAdsConfiguration) msgData).params) : "";
                System.out.println("to engine: " + msgId + " " + text);
                return 0;
            }
        };
        NotificationCenter.registerMessageHandler(engineLog);

        try (ConfigServer server = ConfigServer.start())
        {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // The two configuration downloads run in the background; their answers come on the UI thread.
            for (int i = 0; i < 50; i++)
            {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();

            View decor = controller.get().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File file = new File(System.getProperty("screenshot.dir"), "mainactivity.png");
            try (FileOutputStream out = new FileOutputStream(file))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot of MainActivity: " + file.getAbsolutePath());

            controller.pause().stop().destroy();
        }
        NotificationCenter.unregisterMessageHandler(engineLog);
    }
}
