/*
 * Starts the game. It binds the native library, stacks the GL surface under two hidden full-screen
 * black overlays, and builds the managers. Then it registers them and itself with
 * NotificationCenter, so the engine's messages reach them. The activity lifecycle is forwarded to
 * the managers that take it, and some steps also signal the engine. onDestroy unregisters every
 * handler in reverse order before tearing anything down. As a handler itself it shows
 * engine-requested alert dialogs and hides an overlay when a tournament match starts.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dormetix.doodlejumpmod.R;
import com.mopub.common.MoPub;

/**
 * The program's start: loads the engine, shows the game surface and runs the managers that answer
 * the engine's messages.
 */
public class MainActivity extends Activity implements MessageHandler
{
    static
    {
        // Runs once when the class is initialised, before onCreate, so the native methods exist
        // before any message is exchanged.
        System.loadLibrary("DoodleJump");
    }

    private OpenGLSurfaceView surfaceView;
    private AudioTrackManager audioTrackManager;
    private TournamentsManager tournamentsManager;
    private AndroidSupportManager androidSupportManager;
    private NotificationsManager notificationsManager;
    private MoPubManager moPubManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before the managers are built: AudioTrack opens its assets through
        // NotificationCenter.getAssetManager().
        NotificationCenter.initialize(getAssets());

        FrameLayout root = new FrameLayout(this);
        surfaceView = new OpenGLSurfaceView(this);
        root.addView(surfaceView);
        // Added after the surface, so both overlays draw above it; they start GONE until shown.
        root.addView(createOverlay(R.id.progress_frame));
        root.addView(createOverlay(R.id.frameLayout));
        setContentView(root);

        audioTrackManager = new AudioTrackManager(this);
        tournamentsManager = new TournamentsManager(this);
        androidSupportManager = new AndroidSupportManager(this);
        notificationsManager = new NotificationsManager(this);
        // The mask is 1|2|4|8 = 15, the same value the tests pass as "any type" in messages 31 and
        // 26.
        moPubManager = new MoPubManager(this, AdType.Interstitial | AdType.BannerInterstitial
                | AdType.VideoInterstitial | AdType.VideoGiftInterstitial);

        // Registered only once every manager exists, so no message can reach a half-built set.
        NotificationCenter.registerMessageHandler(audioTrackManager);
        NotificationCenter.registerMessageHandler(tournamentsManager);
        NotificationCenter.registerMessageHandler(androidSupportManager);
        NotificationCenter.registerMessageHandler(notificationsManager);
        NotificationCenter.registerMessageHandler(moPubManager);
        NotificationCenter.registerMessageHandler(this);

        // A stored consent choice turns this off, so the dialog appears only while no choice is
        // kept.
        if (MoPub.getPersonalInformationManager().shouldShowConsentDialog())
        {
            MoPubConsentDialog.showDialog(this);
        }

        // Support replies are looked for once per start; the configurations come from the servers.
        NotificationCenter.sendMessage(-23, null, 0, 0);
        new DownloadAdsServerConfigurationTask(this).execute();
        new DownloadABTestingConfigurationTask(this).execute();
    }

    /**
     * The id lets handleMessage find the overlay again by findViewById.
     */
    private FrameLayout createOverlay(int id)
    {
        FrameLayout overlay = new FrameLayout(this);
        overlay.setId(id);
        overlay.setBackgroundColor(Color.BLACK);
        overlay.setVisibility(View.GONE);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return overlay;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Only these three get start and stop; the audio and notification managers get no
        // lifecycle calls here.
        tournamentsManager.onStart();
        androidSupportManager.onStart();
        moPubManager.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        surfaceView.onResume();
        androidSupportManager.onResume();
        moPubManager.onResume();
        // Sent after the surface and ads have resumed.
        NotificationCenter.sendMessage(29, null, 0, 0);
    }

    @Override
    protected void onPause()
    {
        // Mirrors onResume in reverse: the engine is told first, before the ads and the surface
        // pause.
        NotificationCenter.sendMessage(28, null, 0, 0);
        moPubManager.onPause();
        surfaceView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        moPubManager.onStop();
        androidSupportManager.onStop();
        tournamentsManager.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Handlers leave first, so no message reaches a manager that is being destroyed below.
        NotificationCenter.unregisterMessageHandler(this);
        NotificationCenter.unregisterMessageHandler(moPubManager);
        NotificationCenter.unregisterMessageHandler(notificationsManager);
        NotificationCenter.unregisterMessageHandler(androidSupportManager);
        NotificationCenter.unregisterMessageHandler(tournamentsManager);
        NotificationCenter.unregisterMessageHandler(audioTrackManager);

        moPubManager.onDestroy();
        // destroy clears the manager's taskDispatcher, so delayed ad reloads cannot run after the
        // activity is gone.
        moPubManager.destroy();
        audioTrackManager.destroy();
        surfaceView.destroy();
        NotificationCenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // super is not called, so Back never finishes the activity by itself. The ad manager acts
        // first (the tests see it close a banner with 33), then -7 goes to the engine.
        moPubManager.onBackPressed();
        NotificationCenter.sendMessage(-7, null, 0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the support form's request code; cancelled or empty results are ignored.
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null)
        {
            androidSupportManager.sendSupportMessageToServer(data);
        }
    }

    @Override
    public int handleMessage(int msgId, Object msgData, int sender)
    {
        // Only buttons with non-null text are added. Their listeners are null, so any press just
        // dismisses the dialog. alert_dialog_id and user_data are not read here.
        if (msgId == 25 && msgData != null)
        {
            Messages.MsgShowAlertDialogData data = (Messages.MsgShowAlertDialogData) msgData;
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(data.title)
                    .setMessage(data.message);
            if (data.positive_button_text != null)
                builder.setPositiveButton(data.positive_button_text, null);
            if (data.negative_button_text != null)
                builder.setNegativeButton(data.negative_button_text, null);
            if (data.neutral_button_text != null)
                builder.setNeutralButton(data.neutral_button_text, null);
            builder.show();
        }
        else if (msgId == TournamentsMessages.Msg_Tournaments_StartMatch
                || msgId == TournamentsMessages.Msg_Tournaments_ReStartMatch)
        {
            // The match starts under the overlay that the loading or ranks screen faded in.
            findViewById(msgId == TournamentsMessages.Msg_Tournaments_StartMatch ? R.id.progress_frame : R.id.frameLayout)
                    .setVisibility(View.GONE);
        }
        // Returns 0 for every message, including ones it ignores.
        return 0;
    }
}
