/*
 * Checks the age gate under Robolectric. A birth time stored through AgeGateSettings yields a
 * whole age in years. An age of 13 or more makes isCoppaCompliant true and leads ALSdkShared to
 * build its AppLovin SDK from the COPPA key. AgeGateNumberPicker draws its number in the bundled
 * bold font. Every test uses the application context, and tearDown resets the stored settings so
 * no birth time carries into the next test.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.EditText;

import com.applovin.sdk.AppLovinSdk;
import com.mopub.mobileads.ALSdkShared;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The age gate: the stored birth time gives the age in years, 13 or more picks the COPPA AppLovin
 * key in ALSdkShared, and the age picker shows its number in the game font.
 */
@RunWith(RobolectricTestRunner.class)
public class AgeGateTest
{
    /**
     * Milliseconds in one day, as a long so that bornDaysAgo multiplies in long arithmetic (14 *
     * 365 days is about 4.4e11 ms).
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        // Clears only the stored birth time; the ALSdkShared singleton keeps whatever SDK a test
        // built.
        AgeGateSettings.reset(context);
    }

    private static long bornDaysAgo(long days)
    {
        // Counts days as 365-day years, so bornDaysAgo(13 * 365 + 1) is one day past 13 such
        // years; a negative count gives a birth time in the future.
        return System.currentTimeMillis() - days * DAY;
    }

    @Test
    public void playerOf13OrMoreGetsTheCoppaAppLovinKeyForGood()
    {
        // Nothing is built without a context (ALSdkShared keeps the SDK for the whole process).
        assertNull(ALSdkShared.getInstance().getSdk(null));
        // 14 * 365 days gives an age of 14, so the next getSdk call picks the COPPA key.
        AgeGateSettings.setAge(context, bornDaysAgo(14 * 365));
        AppLovinSdk sdk = ALSdkShared.getInstance().getSdk(context);
        // The checks rely on getInstance returning the same object for the same key, so identity
        // shows which key ALSdkShared used.
        assertSame(AppLovinSdk.getInstance("YOUR_APPLOVIN_SDK_KEY_COPPA", null, context), sdk);
        assertNotSame(AppLovinSdk.getInstance("YOUR_APPLOVIN_SDK_KEY", null, context), sdk);

        // Clearing the age does not rebuild the SDK: the first one built is returned again.
        AgeGateSettings.reset(context);
        assertSame(sdk, ALSdkShared.getInstance().getSdk(context));
    }

    @Test
    public void ageInYearsFromTheStoredBirthTimeDecidesCoppa()
    {
        // With no birth time stored the gate is not triggered, the age reads 0 and COPPA is off.
        assertFalse(AgeGateSettings.isTriggered(context));
        assertEquals(0, AgeGateSettings.getCurrentAgeInYears(context));
        assertFalse(AgeGateSettings.isCoppaCompliant(context));

        // One day short of 13 * 365 days gives 12 whole years, so COPPA stays off; one day over
        // gives 13 and turns it on.
        AgeGateSettings.setAge(context, bornDaysAgo(13 * 365 - 1));
        assertTrue(AgeGateSettings.isTriggered(context));
        assertEquals(12, AgeGateSettings.getCurrentAgeInYears(context));
        assertFalse(AgeGateSettings.isCoppaCompliant(context));

        AgeGateSettings.setAge(context, bornDaysAgo(13 * 365 + 1));
        assertEquals(13, AgeGateSettings.getCurrentAgeInYears(context));
        assertTrue(AgeGateSettings.isCoppaCompliant(context));

        // A birth time in the future counts as 0.
        AgeGateSettings.setAge(context, bornDaysAgo(-400));
        assertEquals(0, AgeGateSettings.getCurrentAgeInYears(context));

        AgeGateSettings.reset(context);
        assertFalse(AgeGateSettings.isTriggered(context));
    }

    @Test
    public void agePickerShowsItsNumberInTheGameFontInBlack()
    {
        // The picker is created from a started activity, whose assets also load the font compared
        // below.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AgeGateNumberPicker picker = new AgeGateNumberPicker(activity);
        picker.setMinValue(1);
        picker.setMaxValue(99);
        picker.setValue(13);
        activity.setContentView(picker);

        EditText number = null;
        // The number is shown by a child EditText; the loop keeps the last one found, and reading
        // its text throws NullPointerException if there is none.
        for (int i = 0; i < picker.getChildCount(); i++)
        {
            if (picker.getChildAt(i) instanceof EditText)
            {
                number = (EditText) picker.getChildAt(i);
            }
        }
        assertEquals("13", number.getText().toString());
        // The picker must have applied this very Typeface object, so the check is by identity;
        // assertNotSame first shows the asset loaded as something other than the default.
        Typeface gameFont = Typeface.createFromAsset(activity.getAssets(), "doodlejumpbold_v2.ttf");
        assertNotSame(Typeface.DEFAULT, gameFont);
        assertSame(gameFont, number.getTypeface());
        assertEquals(Color.BLACK, number.getCurrentTextColor());
    }
}
