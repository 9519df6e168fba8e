/*
 * Exercises the support features MainActivity runs when NotificationCenter delivers messages -24,
 * -22 and -21. These open FormActivity for a result, store the sent form in the Firebase database
 * under income/<category>/<device id>, and read replies from activeactions and pass them to the
 * engine. They also show a reply in a dialog with its tokens replaced and upload a config under
 * userconfigs. State passes through the shared preferences file named sharedPreferences, which
 * tests seed before starting the activity and read afterwards, and through the database, read back
 * with read(). A registered MessageHandler records every message the app sends to the engine.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.dormetix.doodlejumpmod.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Support form (-24), support replies (-23, -22) and config upload (-21), as MainActivity runs them. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest
{
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Ids of messages the app sent to the engine, in send order; sentData holds each one's payload
     * at the same index.
     */
    private final List<Integer> sent = new ArrayList<>();
    private final List<Object> sentData = new ArrayList<>();
    /**
     * Records each outgoing message and answers 0.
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

    // The database stand-in lives as long as the JVM: each test uses a device id of its own.
    private String deviceId;
    private SharedPreferences prefs;

    @Before
    public void setUp()
    {
        Context context = RuntimeEnvironment.getApplication();
        // nanoTime makes the id differ between tests in the same JVM, so database paths written by
        // one test are not seen by another.
        deviceId = "device" + System.nanoTime();
        // The assertions read database paths built from this id, so the app is expected to take
        // its device id from ANDROID_ID.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        prefs = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
        // From here on, messages the app sends to the engine land in sent and sentData.
        NotificationCenter.registerMessageHandler(engine);
    }

    @After
    public void tearDown()
    {
        NotificationCenter.unregisterMessageHandler(engine);
        // One test switches anonymous sign-in offline through this property; clearing it keeps the
        // next test online.
        System.clearProperty("firebase.auth.offline");
    }

    @Test
    public void supportFormOpensWithCachedFieldsAndItsResultIsStored()
    {
        // Cached category 1 is expected to select the suggestions button in the form.
        prefs.edit().putString("cachedSupport_name", "Ann").putString("cachedSupport_email", "ann@example.org")
                .putString("cachedSupport_message", "draft").putInt("cachedSupport_category", 1).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        Messages.MsgAndroidSupportInfoData info = new Messages.MsgAndroidSupportInfoData();
        info.inventory = "hat,cape";
        info.totalPlayTime = 3600;
        info.numberOfSessions = 12;
        info.numberOfAchievements = 7;
        NotificationCenter.receiveMessageFromNative(-24, info, 0, 0);
        idle();
        // The form is started for a result with request code 1001; the result is fed back below
        // with receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, started.requestCode);
        assertEquals(FormActivity.class.getName(), started.intent.getComponent().getClassName());

        // The form shows the cached fields; the user finishes the message and picks "complains".
        FormActivity form = Robolectric.buildActivity(FormActivity.class, started.intent).setup().get();
        EditText message = (EditText) form.findViewById(R.id.form_message);
        assertEquals("Ann", ((EditText) form.findViewById(R.id.form_name)).getText().toString());
        assertEquals("ann@example.org", ((EditText) form.findViewById(R.id.form_email)).getText().toString());
        assertEquals("draft", message.getText().toString());
        assertEquals(R.id.form_category_suggestions, ((RadioGroup) form.findViewById(R.id.form_category)).getCheckedRadioButtonId());
        message.setText("The game stops after level 3");
        ((RadioGroup) form.findViewById(R.id.form_category)).check(R.id.form_category_complains);
        // Sending sets the form's result and finishes it; this test checks only that it is
        // finishing.
        form.findViewById(R.id.form_send).performClick();
        assertTrue(form.isFinishing());

        // Hands the form's result code and intent back to MainActivity as the system would after
        // the form closes.
        shadowOf(activity).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle();

        // The "complains" choice puts the record under income/complains.
        Map<?, ?> stored = (Map<?, ?>) read("income/complains/" + deviceId);
        assertEquals("Ann", stored.get("name"));
        assertEquals("ann@example.org", stored.get("email"));
        assertEquals("The game stops after level 3", stored.get("message"));
        assertEquals("hat,cape", stored.get("inventory"));
        // Whole numbers come back from the database as Long, hence the L suffixes.
        assertEquals(3600L, stored.get("totalPlayTime"));
        assertEquals(12L, stored.get("numberOfSessions"));
        assertEquals(7L, stored.get("numberOfAchievements"));
        assertEquals("3.10.5 (3910015)", stored.get("build"));
        assertEquals(15, stored.size()); // also time, locale, os, cpu, device, installTime, upgradeTime

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.feedback_success_sending), shadowOf(dialog).getMessage().toString());
        // After a successful send, the draft is cleared, the category goes back to 3 (the value a
        // form without a choice returns), and the app starts waiting for a reply.
        assertNull(prefs.getString("cachedSupport_message", null));
        assertEquals(3, prefs.getInt("cachedSupport_category", -1));
        assertTrue(prefs.getBoolean("isWaitingForSupportResponce", false));
        controller.pause().stop().destroy();
    }

    @Test
    public void formWithoutInfoAndFailedSendingShowsTheErrorAndKeepsTheMessage()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // With no info, the form still opens: name and message are absent, the category is 3 and
        // the inventory is an empty string.
        NotificationCenter.receiveMessageFromNative(-24, null, 0, 0);
        idle();
        Intent form = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNull(form.getStringExtra("NAME"));
        assertNull(form.getStringExtra("MESSAGE"));
        assertEquals(3, form.getIntExtra("CATEGORY", -1));
        assertEquals("", form.getStringExtra("INVENTORY"));

        // No network: anonymous sign-in fails.
        System.setProperty("firebase.auth.offline", "true");
        // The result is built by hand rather than through FormActivity; category 0 is expected
        // under income/bugs, which stays empty because the send fails.
        Intent result = new Intent().putExtra("NAME", "Bo").putExtra("EMAIL", "bo@example.org")
                .putExtra("MESSAGE", "Crash on start").putExtra("CATEGORY", 0).putExtra("INVENTORY", "");
        shadowOf(activity).receiveResult(form, Activity.RESULT_OK, result);
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.feedback_error_sending), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.feedback_error_sending_button), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertNull(read("income/bugs/" + deviceId));
        // A failed send keeps the typed message in the cache so it is not lost.
        assertEquals("Crash on start", prefs.getString("cachedSupport_message", null));
        controller.pause().stop().destroy();
    }

    @Test
    public void formSendsNoCategoryWhenNoneIsPickedAndBackCancels()
    {
        // Category 3 with no radio button checked is passed back unchanged, and empty text fields
        // come back as empty strings, not null.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormActivity.class)
                .putExtra("CATEGORY", 3).putExtra("INVENTORY", "inv").putExtra("TOTALPLAYTIME", 9);
        FormActivity form = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
        form.findViewById(R.id.form_send).performClick();
        Intent result = shadowOf(form).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals(3, result.getIntExtra("CATEGORY", -1));
        assertEquals("", result.getStringExtra("NAME"));
        assertEquals("inv", result.getStringExtra("INVENTORY"));
        assertEquals(9, result.getIntExtra("TOTALPLAYTIME", 0));

        FormActivity back = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
        // Back finishes the form with RESULT_CANCELED, so MainActivity gets no data to send.
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }

    @Test
    public void repliesAreReadEverySecondStartOrWhileAComplaintWaits()
    {
        // Seeds a reply for this device before the first start.
        FirebaseDatabase.getInstance().getReference().child("activeactions").child(deviceId).setValue("Here are {coins}");

        // First start: the counter goes from 2 to 1, nothing is read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(1, prefs.getInt("checkForSupportResponceCounter", -1));
        assertTrue(!sent.contains(-25));
        controller.pause().stop().destroy();

        // Second start: the reply is sent to the engine and moved to completedactions.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Message -25 carries the reply text to the engine; its payload sits at the same index in
        // sentData.
        assertEquals("Here are {coins}", ((Messages.MsgSupportMessageData) sentData.get(sent.indexOf(-25))).message_text);
        assertNull(read("activeactions/" + deviceId));
        // The reply is moved under a single new child of completedactions, whose key is not
        // checked, and removed from activeactions.
        Map<?, ?> completed = (Map<?, ?>) read("completedactions/" + deviceId);
        assertEquals(1, completed.size());
        assertEquals("Here are {coins}", completed.values().iterator().next());
        // After a read, the counter is set back to 2, so the next read comes two starts later.
        assertEquals(2, prefs.getInt("checkForSupportResponceCounter", -1));
        controller.pause().stop().destroy();

        // A waiting complaint makes the next start read although the counter only went down to 1.
        prefs.edit().putBoolean("isWaitingForSupportResponce", true).commit();
        FirebaseDatabase.getInstance().getReference().child("activeactions").child(deviceId).setValue("Sorry");
        sent.clear();
        sentData.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals("Sorry", ((Messages.MsgSupportMessageData) sentData.get(sent.indexOf(-25))).message_text);
        // Delivering a reply also clears the waiting flag.
        assertTrue(!prefs.getBoolean("isWaitingForSupportResponce", true));
        assertEquals(2, prefs.getInt("checkForSupportResponceCounter", -1));
        controller.pause().stop().destroy();

        // Still waiting and nothing there: the counter stays as the start wrote it.
        prefs.edit().putBoolean("isWaitingForSupportResponce", true).commit();
        sent.clear();
        sentData.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertTrue(!sent.contains(-25));
        // With nothing found the counter is left at 1 from its decrement, and the waiting flag
        // stays set.
        assertEquals(1, prefs.getInt("checkForSupportResponceCounter", -1));
        assertTrue(prefs.getBoolean("isWaitingForSupportResponce", false));
        controller.pause().stop().destroy();
    }

    @Test
    public void replyIsShownWithItsTokensReplaced()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Messages.MsgSupportMessageData reply = new Messages.MsgSupportMessageData();
        // The tokens are separated by | so the dialog text shows whether each one was replaced in
        // place; the expected text builds the same order from string resources.
        reply.message_text = "{achs}|{fullgame}|{gold}|{coins}|{eggs}|{candies}|{inventory}";
        NotificationCenter.receiveMessageFromNative(-22, reply, 0, 0);
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String expected = activity.getString(R.string.feedback_success_received_achs) + "|"
                + activity.getString(R.string.feedback_success_received_unlock_fullgame) + "|"
                + activity.getString(R.string.feedback_success_received_gold) + "|"
                + activity.getString(R.string.feedback_success_received_coins) + "|"
                + activity.getString(R.string.feedback_success_received_eggs) + "|"
                + activity.getString(R.string.feedback_success_received_candies) + "|"
                + activity.getString(R.string.feedback_success_received_inventory);
        assertEquals(expected, shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.feedback_success_received_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.feedback_success_received_ok_button), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void configIsUploadedAtMostEveryFourDaysAndAnEmptyOneOnlyStampsTheTime()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // No stamp yet: the last upload time defaults to now, so nothing is uploaded.
        sendConfig("first");
        assertNull(read("userconfigs/" + deviceId));
        assertTrue(!prefs.contains("configLastUploadTime"));

        // Five days since the last upload is far enough back for the next config to be uploaded
        // and the stamp refreshed.
        prefs.edit().putLong("configLastUploadTime", System.currentTimeMillis() - 5 * DAY).commit();
        sendConfig("second");
        assertEquals("second", ((Map<?, ?>) read("userconfigs/" + deviceId)).get("data"));
        long stamp = prefs.getLong("configLastUploadTime", 0);
        assertTrue(System.currentTimeMillis() - stamp < DAY);

        // Three days is too recent: "third" is not uploaded and "second" stays.
        prefs.edit().putLong("configLastUploadTime", System.currentTimeMillis() - 3 * DAY).commit();
        sendConfig("third");
        assertEquals("second", ((Map<?, ?>) read("userconfigs/" + deviceId)).get("data"));

        prefs.edit().putLong("configLastUploadTime", System.currentTimeMillis() - 5 * DAY).commit();
        // An empty config after five days refreshes the stamp but writes nothing, so "second" is
        // still stored.
        sendConfig("");
        assertTrue(System.currentTimeMillis() - prefs.getLong("configLastUploadTime", 0) < DAY);
        assertEquals("second", ((Map<?, ?>) read("userconfigs/" + deviceId)).get("data"));
        controller.pause().stop().destroy();
    }

    /**
     * Wraps the text in a MsgSupportMessageData, sends it as -21 and idles so the upload has run
     * before checks.
     */
    private void sendConfig(String text)
    {
        Messages.MsgSupportMessageData msg = new Messages.MsgSupportMessageData();
        msg.message_text = text;
        NotificationCenter.receiveMessageFromNative(-21, msg, 0, 0);
        idle();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reads a location of the support database the way the app does. */
    private static Object read(String path)
    {
        // A one-element array lets the anonymous listener pass the value out. The result stays
        // null when the location is empty, when the read is cancelled (onCancelled ignores it), or
        // when no callback arrives during the idle.
        final Object[] value = { null };
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
            }
        });
        idle();
        return value[0];
    }
}
