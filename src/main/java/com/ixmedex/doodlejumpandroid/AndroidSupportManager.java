/*
 * Connects the game's in-app support flow to Firebase, driven by numeric commands to
 * handleMessage. Those commands open FormActivity with cached form fields, upload a submitted
 * form, poll the database for a reply to this device, or upload a config string at most every four
 * days. Every server operation first calls initDatabase to create the FirebaseAuth instance, auth
 * listener and root DatabaseReference. It then signs in anonymously and signs out again in a
 * completion callback, with records keyed by the device's ANDROID_ID. Cached form fields, the
 * polling counter, the waiting flag and the last config upload time persist in the
 * "sharedPreferences" file, and results reach the user as alert messages posted through
 * NotificationCenter.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dormetix.doodlejumpmod.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Locale;

public class AndroidSupportManager implements MessageHandler {
    static final String TAG = "DoodleJump";
    private Activity mActivity = null;
    private FirebaseAuth mAuth = null;
    private FirebaseAuth.AuthStateListener mAuthListener = null;
    private DatabaseReference mDatabase = null;
    private Encryption encryption = null;
    private String android_id = null;
    /**
     * Index of "unselected" in mCategoryNames, used as the category whenever none is cached or
     * passed in.
     */
    private int numOfCategories = 3;
    /**
     * Without a pending complaint, the reply poll runs on every second call of
     * checkForSupportMessages.
     */
    private final int numOfAppStartsBeforeCheckingIncomingMessage = 2;

    /**
     * Node names under "income"; a category index must be 0 to 3 to select one of them.
     */
    private final String[] mCategoryNames = {
            "bugs",
            "suggestions",
            "complains",
            "unselected",
    };

    /**
     * Only reads the device id here; Firebase objects are created later by initDatabase.
     */
    public AndroidSupportManager(Activity activity) {
        mActivity = activity;
        android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        encryption = Encryption.getDefault("Key", "Salt", new byte[16]);
    }

    /**
     * Each of the three objects is created at most once, so repeated calls reuse them and the
     * listener is registered only once.
     */
    private void initDatabase() {
        if (mAuth == null) {
            try {
                // getInstance throws IllegalStateException when no default FirebaseApp exists,
                // which leads to initializing it from the app's resources.
                FirebaseApp.getInstance();
            } catch (IllegalStateException e) {
                Log.d(TAG, "initDatabase: FireBase was not initialised, initialize it manually");
                FirebaseOptions options = FirebaseOptions.fromResource(mActivity);
                FirebaseApp.initializeApp(mActivity, options);
            }
            mAuth = FirebaseAuth.getInstance();
        }

        // Setup Authentication
        if (mAuthListener == null) {
            mAuthListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                    FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (user != null) {
                        // User is signed in
                        Log.d("Firebase", "onAuthStateChanged:signed_in:" + user.getUid());
                    } else {
                        // User is signed out
                        Log.d("Firebase", "onAuthStateChanged:signed_out");
                    }
                }
            };
            mAuth.addAuthStateListener(mAuthListener);
        }

        // Setup Database
        if (mDatabase == null) {
            mDatabase = FirebaseDatabase.getInstance().getReference();
        }
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onStop() {
        // A non-null listener means initDatabase has run, so mAuth is also set at this point.
        if (mAuthListener != null) {
            mAuth.signOut();
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    public void showSupportPopup(String inventory, int totalPlayTime, int numberOfSessions, int numberOfAchievements) {
        // Pre-fills the form with values cached by sendSupportMessageToServer, and the default
        // category 3 selects "unselected"; the form is started for a result with request code
        // 1001.
        final SharedPreferences sp = mActivity.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);

        Intent intent = new Intent(mActivity.getApplicationContext(), FormActivity.class);
        intent.putExtra("NAME", sp.getString("cachedSupport_name", null));
        intent.putExtra("EMAIL", sp.getString("cachedSupport_email", null));
        intent.putExtra("MESSAGE", sp.getString("cachedSupport_message", null));
        intent.putExtra("CATEGORY", sp.getInt("cachedSupport_category", numOfCategories));
        intent.putExtra("INVENTORY", inventory);
        intent.putExtra("NUMBEROFSESSIONS", numberOfSessions);
        intent.putExtra("NUMBEROFACHIEVEMENTS", numberOfAchievements);
        intent.putExtra("TOTALPLAYTIME", totalPlayTime);
        mActivity.startActivityForResult(intent, 1001);
    }

    public void checkForSupportMessages() {
        final SharedPreferences sp = mActivity.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
        // The stored counter defaults to 2 and drops by one per call: the first call gives 1 and
        // skips the check, the second gives 0, checks and resets to 2.
        int checkForSupportResponceCounter = sp.getInt("checkForSupportResponceCounter", numOfAppStartsBeforeCheckingIncomingMessage) - 1;
        boolean checkForSupportMessage = checkForSupportResponceCounter <= 0 || sp.getBoolean("isWaitingForSupportResponce", false);

        final SharedPreferences.Editor spEditor = sp.edit();
        // Saves the decremented value while it is positive, otherwise the reset value of 2;
        // commit() writes synchronously before any network work starts.
        spEditor.putInt("checkForSupportResponceCounter", (checkForSupportResponceCounter > 0 ? checkForSupportResponceCounter : numOfAppStartsBeforeCheckingIncomingMessage));
        spEditor.commit();

        if (checkForSupportMessage) {
            initDatabase();

            // The single-value read below is issued right after requesting sign-in, not from this
            // callback, which only logs the outcome.
            mAuth.signInAnonymously()
                    .addOnCompleteListener(mActivity, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            Log.d("Firebase", "signInAnonymously:onComplete:" + task.isSuccessful());

                            if (!task.isSuccessful()) {
                                Log.w("Firebase", "signInAnonymously", task.getException());
                            }
                        }
                    });

            // Reads this device's pending reply once, and both the data and the cancel path end by
            // signing out.
            mDatabase.child("activeactions").child(android_id).addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            String encrypted_msg = "";
                            // A missing node gives a null value and nothing is delivered; only a
                            // non-empty string form is forwarded.
                            if (dataSnapshot.getValue() != null) {
                                encrypted_msg = dataSnapshot.getValue().toString();
                                if (encrypted_msg != null && !encrypted_msg.isEmpty()) {
                                    Messages.MsgSupportMessageData msg = new Messages.MsgSupportMessageData();
                                    msg.message_text = encrypted_msg;
                                    // Posts the raw value string with command -25 through
                                    // sendMessageThreadSafe.
                                    NotificationCenter.sendMessageThreadSafe(-25, msg, 0, 0);

                                    // Removing the pending node and archiving its text under
                                    // completedactions/<id>/<Unix seconds> keeps the same reply
                                    // from being delivered on the next poll.
                                    mDatabase.child("activeactions").child(android_id).removeValue();

                                    long currentTime = System.currentTimeMillis() / 1000;
                                    mDatabase.child("completedactions").child(android_id).child(String.valueOf(currentTime)).setValue(encrypted_msg);
                                    // A delivered reply ends the waiting state and restarts the
                                    // two-call countdown, using the editor created before the
                                    // read.
                                    spEditor.putBoolean("isWaitingForSupportResponce", false);
                                    spEditor.putInt("checkForSupportResponceCounter", numOfAppStartsBeforeCheckingIncomingMessage);
                                    spEditor.commit();
                                }
                            }
                            mAuth.signOut();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // Reading failed, log a message
                            Log.w("Firebase", "getUser:onCancelled", databaseError.toException());
                            mAuth.signOut();
                        }
                    });
        }
    }

    /**
     * Reads the form result, caches name, email, message and category, then signs in anonymously
     * and writes one child per field under income/<category>/<device id>.
     */
    public void sendSupportMessageToServer(Intent data) {

        final SharedPreferences sp = mActivity.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
        String name = data.getStringExtra("NAME");
        String email = data.getStringExtra("EMAIL");
        String msg = data.getStringExtra("MESSAGE");
        // Must be 0 to 3 for the mCategoryNames lookup in the callback; a missing extra falls back
        // to 3.
        int category = data.getIntExtra("CATEGORY", numOfCategories);
        String inventory = data.getStringExtra("INVENTORY");
        int numberOfSessions = data.getIntExtra("NUMBEROFSESSIONS", 0);
        int numberOfAchievements = data.getIntExtra("NUMBEROFACHIEVEMENTS", 0);
        int totalPlayTime = data.getIntExtra("TOTALPLAYTIME", 0);
        String versionName = "3.10.5";
        int versionCode = 3910015;
        String build = versionName + " (" + versionCode + ")";
        // Keeps only the language part of the default locale: "en_US" lowercased to "en_us"
        // becomes "en", while a locale with no underscore, or one starting with it, is kept whole.
        String fullLocale = Locale.getDefault().toString().toLowerCase();
        int separatorIndex = fullLocale.indexOf("_");
        String locale = separatorIndex > 0 ? fullLocale.substring(0, separatorIndex) : fullLocale;
        // Install time comes from PackageInfo.firstInstallTime, and upgrade time from the APK
        // file's last-modified time.
        Date apkInstallTime = installTimeFromPackageManager(mActivity.getPackageManager(), mActivity.getPackageName());
        Date apkUpgradeTime = apkUpdateTime(mActivity.getPackageManager(), mActivity.getPackageName());
        String cpu = System.getProperty("os.arch");
        String device = Build.MODEL;
        String os = Build.VERSION.RELEASE;
        // Taken before the asynchronous sign-in, so the stored time and the priority reflect when
        // the form was submitted.
        long currentTime = System.currentTimeMillis();

        // Caching before the network call means a failed send leaves the form pre-filled the next
        // time showSupportPopup opens it.
        final SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putString("cachedSupport_name", name);
        spEditor.putString("cachedSupport_email", email);
        spEditor.putString("cachedSupport_message", msg);
        spEditor.putInt("cachedSupport_category", category);
        spEditor.commit();

        initDatabase();

        mAuth.signInAnonymously()
                .addOnCompleteListener(mActivity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        Log.d("Firebase", "signInAnonymously:onComplete:" + task.isSuccessful());

                        // On sign-in failure nothing is written and an error alert is posted with
                        // command 25, while the cached fields are kept.
                        if (!task.isSuccessful()) {
                            Log.w("Firebase", "signInAnonymously", task.getException());
                            Messages.MsgShowAlertDialogData data = new Messages.MsgShowAlertDialogData();
                            data.alert_dialog_id = -1;
                            data.message = mActivity.getResources().getString(R.string.feedback_error_sending);
                            data.positive_button_text = mActivity.getResources().getString(R.string.feedback_error_sending_button);
                            data.negative_button_text = null;
                            data.neutral_button_text = null;
                            data.title = mActivity.getResources().getString(R.string.feedback_error_sending_title);
                            data.user_data = 0;
                            NotificationCenter.sendMessage(25, data, 0, 0);
                        } else {
                            // Every field is written to the same device node, so a later
                            // submission in the same category overwrites the earlier one.
                            mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("name").setValue(name);
                            mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("email").setValue(email);
                            mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("message").setValue(msg);
                            mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("cpu").setValue(cpu);
                            mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("device").setValue(device);
                            mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("installTime").setValue(apkInstallTime.getTime());
                            mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("upgradeTime").setValue(apkUpgradeTime.getTime());
                            mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("totalPlayTime").setValue(totalPlayTime);
                            mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("numberOfSessions").setValue(numberOfSessions);
                            mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("numberOfAchievements").setValue(numberOfAchievements);
                            mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("time").setValue(currentTime);
                            mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("locale").setValue(locale);
                            mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("os").setValue(os);
                            mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("build").setValue(build);
                            mDatabase.child("income").child(mCategoryNames[category]).child(android_id).child("inventory").setValue(inventory);
                            // Only the "complains" category sets the waiting flag, which makes
                            // checkForSupportMessages poll on every call until a reply is
                            // delivered.
                            if (mCategoryNames[category].compareTo("complains") == 0) {
                                spEditor.putBoolean("isWaitingForSupportResponce", true);
                            }

                            // Negating the submission time makes newer entries come first when the
                            // category is ordered by priority, which Firebase sorts ascending.
                            mDatabase.child("income").child(mCategoryNames[category]).child(android_id).setPriority(-currentTime);


                            // On success only the message and category are cleared, so name and
                            // email stay cached; this commit also saves the waiting flag set
                            // above.
                            spEditor.putString("cachedSupport_message", null);
                            spEditor.putInt("cachedSupport_category", numOfCategories);
                            spEditor.commit();

                            Messages.MsgShowAlertDialogData data = new Messages.MsgShowAlertDialogData();
                            data.alert_dialog_id = -1;
                            data.message = mActivity.getResources().getString(R.string.feedback_success_sending);
                            data.positive_button_text = "ok";
                            data.negative_button_text = null;
                            data.neutral_button_text = null;
                            data.user_data = 0;
                            NotificationCenter.sendMessage(25, data, 0, 0);
                        }

                        // Signs out after either branch.
                        mAuth.signOut();
                    }
                });


    }

    /**
     * Uploads the config string and its time under userconfigs/<device id>, and records the upload
     * time only after sign-in succeeds.
     */
    public void sendConfigToServer(final String config) {
        final SharedPreferences sharedPreferences = mActivity.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
        final long currentTime = System.currentTimeMillis();
        // With no stored time the default is now, giving a difference of 0, so nothing uploads
        // until a time is stored, for example by command -21 with empty text; the limit 4 × 24 ×
        // 60 × 60 × 1000 = 345,600,000 ms fits in an int.
        long lastUpdateTime = sharedPreferences.getLong("configLastUploadTime", currentTime);
        // upload at most once every four days
        if (currentTime - lastUpdateTime > 4 * 24 * 60 * 60 * 1000) {
            initDatabase();
            mAuth.signInAnonymously()
                    .addOnCompleteListener(mActivity, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            Log.d("Firebase", "signInAnonymously:onComplete:" + task.isSuccessful());

                            if (!task.isSuccessful()) {
                                Log.w("Firebase", "signInAnonymously", task.getException());
                            } else {
                                mDatabase.child("userconfigs").child(android_id).child("time").setValue(currentTime);
                                mDatabase.child("userconfigs").child(android_id).child("data").setValue(config);

                                final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                                sharedPreferencesEditor.putLong("configLastUploadTime", currentTime);
                                sharedPreferencesEditor.commit();
                            }

                            mAuth.signOut();
                        }
                    });
        }
    }

    /**
     * Prefers the package manager's first-install time and falls back to the APK file's
     * modification time, giving null if both lookups fail.
     */
    public Date getInstallTime(PackageManager packageManager, String appToCheckPackage) {
        return firstNonNull(
                installTimeFromPackageManager(packageManager, appToCheckPackage),
                apkUpdateTime(packageManager, appToCheckPackage));
    }

    private Date apkUpdateTime(PackageManager packageManager, String appToCheckPackage) {
        Date updateTime = null;
        try {
            // Stays null when the package is not found or its APK file does not exist.
            ApplicationInfo appInfo = packageManager.getApplicationInfo(appToCheckPackage, 0);
            File file = new File(appInfo.sourceDir);
            if (file.exists()) {
                updateTime = new Date(file.lastModified());
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return updateTime;
    }

    private Date installTimeFromPackageManager(PackageManager packageManager, String appToCheckPackage) {
        Date installTime = null;
        try {
            PackageInfo pInfo = packageManager
                    .getPackageInfo(appToCheckPackage, 0);
            // firstInstallTime is read through reflection, so a platform without the field yields
            // null instead of failing.
            Field f = PackageInfo.class.getField("firstInstallTime");
            long timestampMillis = f.getLong(pInfo);
            installTime = new Date(timestampMillis);
        } catch (PackageManager.NameNotFoundException e) {

        } catch (IllegalAccessException | NoSuchFieldException | IllegalArgumentException | SecurityException e) {
            installTime = null;
        }

        return installTime;
    }

    /**
     * Returns the first non-null argument in order, or null when all are null or none are given.
     */
    private Date firstNonNull(Date... dates) {
        Date firstNonNull = null;
        for (Date date : dates) {
            if (date != null) {
                firstNonNull = date;
                break;
            }
        }
        return firstNonNull;
    }

    @Override
    public int handleMessage(int cmd, Object data, int user_data) {
        // Every case returns 0, and unknown commands are ignored.
        switch (cmd) {
            // -23 runs the reply poll.
            case -23: {
                checkForSupportMessages();
            }
            break;
            // -22 replaces each placeholder token in the delivered text, in place, with a
            // localized string resource and shows the result in an alert posted with command 25.
            case -22: {
                Messages.MsgSupportMessageData msg = (Messages.MsgSupportMessageData) data;
                if (msg != null) {
                    msg.message_text = msg.message_text.replace("{achs}", mActivity.getResources().getString(R.string.feedback_success_received_achs));
                    msg.message_text = msg.message_text.replace("{fullgame}", mActivity.getResources().getString(R.string.feedback_success_received_unlock_fullgame));
                    msg.message_text = msg.message_text.replace("{gold}", mActivity.getResources().getString(R.string.feedback_success_received_gold));
                    msg.message_text = msg.message_text.replace("{coins}", mActivity.getResources().getString(R.string.feedback_success_received_coins));
                    msg.message_text = msg.message_text.replace("{eggs}", mActivity.getResources().getString(R.string.feedback_success_received_eggs));
                    msg.message_text = msg.message_text.replace("{candies}", mActivity.getResources().getString(R.string.feedback_success_received_candies));
                    msg.message_text = msg.message_text.replace("{inventory}", mActivity.getResources().getString(R.string.feedback_success_received_inventory));
                    Messages.MsgShowAlertDialogData res = new Messages.MsgShowAlertDialogData();
                    res.alert_dialog_id = -1;
                    res.message = msg.message_text;
                    res.positive_button_text = mActivity.getResources().getString(R.string.feedback_success_received_ok_button);
                    res.negative_button_text = null;
                    res.neutral_button_text = null;
                    res.title = mActivity.getResources().getString(R.string.feedback_success_received_title);
                    res.user_data = 0;
                    NotificationCenter.sendMessage(25, res, 0, 0);
                }
            }
            break;
            // -24 opens the support form, using empty inventory and zero statistics when no data
            // object is passed.
            case -24: {
                Messages.MsgAndroidSupportInfoData msg = (Messages.MsgAndroidSupportInfoData) data;
                if (msg != null) {
                    showSupportPopup(msg.inventory, msg.totalPlayTime, msg.numberOfSessions, msg.numberOfAchievements);
                } else {
                    showSupportPopup("",0,0,0);
                }
            }
            break;
            // -21 uploads non-empty text as the config, while empty text only stamps
            // configLastUploadTime with now, which postpones the next upload by four days.
            case -21:
                Messages.MsgSupportMessageData msg = (Messages.MsgSupportMessageData) data;
                if (msg != null) {
                    if (msg.message_text.length() > 0) {
                        sendConfigToServer(msg.message_text);
                    } else {
                        final SharedPreferences sharedPreferences = mActivity.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
                        final long currentTime = System.currentTimeMillis();
                        final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                        sharedPreferencesEditor.putLong("configLastUploadTime", currentTime);
                        sharedPreferencesEditor.commit();
                    }
                }
                break;
        }
        return 0;
    }
}
