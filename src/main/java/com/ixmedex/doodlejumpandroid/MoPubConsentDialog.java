package com.ixmedex.doodlejumpandroid;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormetix.doodlejumpmod.R;
import com.mopub.common.MoPub;
import com.mopub.common.Preconditions;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.common.util.Intents;
import com.mopub.exceptions.IntentNotResolvableException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * UI view for initial consent dialog, intended to be full screen
 */

public class MoPubConsentDialog extends LinearLayout {

    /**
     * The exit button becomes visible only through the postDelayed call in the constructor, after
     * this many milliseconds.
     */
    private static final int CLOSE_BUTTON_DELAY_MS = 10000; // 10 seconds

    /**
     * The WebViewClient matches these pseudo-URLs by exact string equality, so any other spelling
     * falls through to the external-viewer branch.
     */
    static final String URL_CONSENT_YES = "mopub://consent?yes";
    static final String URL_CONSENT_NO = "mopub://consent?no";
    static final String URL_CLOSE = "mopub://close";


    /**
     * Stays null until onConsentClick stores a choice; onFinishProcess treats null as a plain
     * close.
     */
    private ConsentStatus mConsentStatus;

    /**
     * Set once in the constructor and capped at 2. Both resizeView and the %screenScale%
     * placeholder in the HTML use it, so the native views and the page scale together.
     */
    private float viewScale = 1.0F;

    /**
     * Lets the anonymous animator and animation listeners recolor and remove this view.
     */
    private LinearLayout thisLayout = null;

    public MoPubConsentDialog(final Context context) {
        super(context, null);

        thisLayout = this;

        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        final View view = layoutInflater.inflate(R.layout.consent_view, this);

        // Calculate and apply view scale ratio to support screen sizes smaller than 320dp
        // when viewport has set to device-width we can only shrink down elements on a smaller screen,
        // so we need to resize everything and create DIP sizes that are proportional to smallest width
        // supported by our UI. 320dp is default width and we try to keep proportions or downscale

        final DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // Screen width in dp divided by 320. Example: 1080 px at density 3.0 gives 1080 / 960 =
        // 1.125, and 720 px at density 2.75 gives about 0.818, which shrinks the form.
        final float screenScale = dm.widthPixels / (dm.density * 320); // 320 is defined screen width in CSS reference pixel
        // Only the upper bound is clamped, so screens narrower than 320 dp keep a ratio below 1.
        viewScale = (screenScale > 2.0f) ? 2.0f : screenScale;

        final View layout = findViewById(R.id.consentform);
        // resizeView multiplies the current layout params, so calling it a second time on the same
        // view would apply the scale twice.
        resizeView(layout);

        // start with close button invisible, enable visibility by the postDelayed call
        exitButton = (ImageButton) findViewById(R.id.consentExitButton);

        if (null != exitButton) {
            resizeView(exitButton);
            exitButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MoPubConsentDialog.this.onCloseClick();
                }
            });
            exitButton.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitButton.setVisibility(View.VISIBLE);
                }
            }, CLOSE_BUTTON_DELAY_MS);
        }

        // Returns an empty string when the asset can't be read, so the empty check below is what
        // catches a missing page; in that case the WebView is never loaded.
        String htmlData = readOwnedConsentHtml(context);
        Preconditions.checkNotNull(htmlData);

        if (TextUtils.isEmpty(htmlData)) {
            MoPubLog.e("ConsentDialogActivity htmlData can't be empty string.");
        }
        else {
            // choose content that we support localized version of
            final String[] strLangs = {"fr", "de", "es",
                                    "it", "pt", "nl"};
            // The English key is swapped only when the language matches one of the six codes,
            // ignoring case. Example: "de" turns localizedContent['en'] into
            // localizedContent['de'], while "ja" leaves the English content.
            final String lang = Util.getSystemLanguageCode();
            for (String str :
                    strLangs) {
                if (str.compareToIgnoreCase(lang) == 0)
                    htmlData = htmlData.replace("localizedContent['en']", String.format("localizedContent['%s']", lang));
            }

            // Locale.ROOT forces a dot as the decimal separator, so 1.125 becomes "1.125" even on
            // devices whose locale writes decimal commas.
            htmlData = htmlData.replace("%screenScale%", String.format(Locale.ROOT, "%.3f", viewScale));

            WebView webView = (WebView) findViewById(R.id.webView);
            if (null != webView) {
                resizeView(webView);
                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);
                // The background is transparent so the dimmed backdrop animated below shows
                // through the page.
                webView.setBackgroundColor(0x00000000);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(webViewClient);
                // With a base URL under android_asset, relative references inside the HTML resolve
                // against the app's assets.
                webView.loadDataWithBaseURL("file:///android_asset/", htmlData, "text/html", "utf-8", null);
            }
        }

        // Animates the background alpha from 0 to 123 of 255 over 300 ms, dimming the content
        // behind the dialog to roughly half; fadeOutLayout runs the reverse.
        final ValueAnimator colorAnimation = new ValueAnimator();
        colorAnimation.setIntValues(0, 123);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                thisLayout.setBackgroundColor(Color.argb((int)animator.getAnimatedValue(), 0, 0, 0));
            }

        });
        colorAnimation.setDuration(300);
        colorAnimation.start();

        final FrameLayout ll = (FrameLayout)findViewById(R.id.consentform);
        // The form starts one screen height plus 100 px below its place and decelerates up to
        // offset 0, so it begins fully off screen.
        Animation aniSlide = new TranslateAnimation(0, 0, dm.heightPixels + 100, 0);
        aniSlide.setInterpolator(new DecelerateInterpolator());
        aniSlide.setFillAfter(false);
        aniSlide.setDuration(300);
        ll.startAnimation(aniSlide);

    }

    /**
     * The field initializer runs right after the superclass constructor and before the constructor
     * body, so the client already exists when the body hands it to the WebView.
     */
    private final WebViewClient webViewClient = new WebViewClient() {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (MoPubConsentDialog.URL_CONSENT_YES.equals(url)) {
                MoPubConsentDialog.this.onConsentClick(ConsentStatus.EXPLICIT_YES);
                return true;
            } else if (MoPubConsentDialog.URL_CONSENT_NO.equals(url)) {
                MoPubConsentDialog.this.onConsentClick(ConsentStatus.EXPLICIT_NO);
                return true;
            } else if (MoPubConsentDialog.URL_CLOSE.equals(url)) {
                MoPubConsentDialog.this.onCloseClick();
                return true;
            } else {

                // Any other non-empty URL is opened with an external ACTION_VIEW intent, and
                // returning true keeps the WebView from loading it; if nothing can handle the
                // intent, the error is logged and the default handling decides.
                if (!TextUtils.isEmpty(url)) {

                    try {

                        Intents.launchActionViewIntent(getContext(), Uri.parse(url),
                                "Cannot open native browser for " + url);
                        return true;
                    }
                    catch (IntentNotResolvableException e) {
                        MoPubLog.e(e.getMessage());
                    }
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    };

    /**
     * The view is removed only in onAnimationEnd, so it stays in the hierarchy for the whole 300
     * ms slide. Its parent must be a ViewManager, such as the content FrameLayout used by
     * showDialog.
     */
    private void fadeOutLayout()
    {
        final ValueAnimator colorAnimation = new ValueAnimator();
        colorAnimation.setIntValues(123, 0);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                thisLayout.setBackgroundColor(Color.argb((int)animator.getAnimatedValue(), 0, 0, 0));
            }

        });
        colorAnimation.setDuration(300);
        colorAnimation.start();

        final DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        final FrameLayout ll = (FrameLayout)findViewById(R.id.consentform);
        Animation aniSlide = new TranslateAnimation(0,0,0, dm.heightPixels + 100);
        aniSlide.setInterpolator(new AccelerateInterpolator());
        aniSlide.setFillAfter(false);
        aniSlide.setDuration(300);

        aniSlide.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation anim)
            {

            }
            @Override
            public void onAnimationRepeat(Animation anim)
            {

            }
            @Override
            public void onAnimationEnd(Animation anim)
            {
                // Posts message -29 with no payload through the thread-safe send, then detaches
                // this view.
                NotificationCenter.sendMessageThreadSafe(-29, null, 0, 0);
                ((ViewManager)thisLayout.getParent()).removeView(thisLayout);
            }

        });
        ll.startAnimation(aniSlide);

    }

    /**
     * Common end path for closing and for choosing. When MoPub returns no PersonalInfoManager, the
     * choice is not saved and the event reports "closed" even if a choice was made.
     */
    private void onFinishProcess() {

        PersonalInfoManager mManager = MoPub.getPersonalInformationManager();
        if (mManager != null && mConsentStatus != null) {
            // If we can save the user consent choice, save it to the sdk
            switch (mConsentStatus) {
                case EXPLICIT_YES:
                    mManager.grantConsent();
                    sendFlurryConsentEvent("accepted");
                    break;
                case EXPLICIT_NO:
                    mManager.revokeConsent();
                    sendFlurryConsentEvent("declined");
                    break;
                // Only EXPLICIT_YES and EXPLICIT_NO come from the WebViewClient. Any other status
                // passed to the public onConsentClick is logged here, and neither the saving nor
                // the event happens.
                default:
                    MoPubLog.d("Invalid consent status: " + mConsentStatus + ". This is a bug " +
                            "with consent dialog.");
                    break;
            }
        } else {
           sendFlurryConsentEvent("closed");
        }
        // The fade-out runs on every path, including the default branch.
        fadeOutLayout();
    }

    // Helper methods

    private static String readOwnedConsentHtml(final Context context) {
        // Lines are appended without their line breaks, so the page is loaded as a single line.
        final StringBuilder builder = new StringBuilder();
        try {
            final InputStream input = context.getAssets().open("consent/mopub_consent.html");
            final BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));

            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
        } catch (IOException e) {
        }

        // After an IOException, whatever text was collected so far is returned, possibly empty.
        return builder.toString();

    }

    private void resizeView(View v)
    {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();

        if (v != null)
        {
            // The cast requires the view's layout params to be MarginLayoutParams. Each value is
            // truncated after scaling; for example, a width of 300 px at scale 1.125 becomes 337.
            MarginLayoutParams l = (MarginLayoutParams)v.getLayoutParams();
            l.width = (int)(l.width * viewScale);
            l.height = (int)(l.height * viewScale);
            l.rightMargin = (int)(l.rightMargin * viewScale);
            l.leftMargin = (int)(l.leftMargin * viewScale);
            l.topMargin = (int)(l.topMargin * viewScale);
            l.bottomMargin = (int)(l.bottomMargin * viewScale);
            v.setLayoutParams(l);

            if (v instanceof TextView)
            {
                TextView t = (TextView)v;
                // getTextSize returns pixels but setTextSize takes sp, so the result is divided by
                // scaledDensity. Example: 42 px at scale 1.125 and scaledDensity 3 gives 15.75 sp.
                t.setTextSize(t.getTextSize() * viewScale / dm.scaledDensity);
            }
        }

    }

    private void saveConsentStatus(final ConsentStatus consentChoice) {
        // Rejects null before the choice can reach the switch in onFinishProcess.
        Preconditions.checkNotNull(consentChoice);

        mConsentStatus = consentChoice;
    }

    private void sendFlurryConsentEvent(String status)
    {
        // The params array holds a key and its value in that order.
        String[] params = {"status", status};

        Messages.MsgFlurryLogEventData message = new Messages.MsgFlurryLogEventData();
        message.event = "Consent popup activity";
        message.params = params;

        // Sent as message 20 through the plain send, unlike the thread-safe call used in
        // fadeOutLayout.
        NotificationCenter.sendMessage(20, message, 0, 0);
    }

    /**
     * The activity's android.R.id.content view must be a FrameLayout. The dialog is added as its
     * last child, so it draws above the existing content.
     */
    static void showDialog(final Activity activity) {
        Preconditions.checkNotNull(activity);


        final FrameLayout viewGroup = (FrameLayout) activity.findViewById(android.R.id.content);

        MoPubConsentDialog consentDialog = new MoPubConsentDialog(activity);
        viewGroup.addView(consentDialog);
    }

    /**
     * Used by the exit button and by URL_CLOSE, and leaves mConsentStatus unchanged.
     */
    public void onCloseClick() {
        onFinishProcess();
    }

    /**
     * Assigned in the constructor only if the layout contains the button; the delayed Runnable is
     * posted only when it is non-null.
     */
    private ImageButton exitButton = null;

    /**
     * The exit button is hidden during the exit animation, but the delayed Runnable can still show
     * it again if ten seconds have not yet passed.
     */
    public void onConsentClick(final ConsentStatus consentStatus) {
        saveConsentStatus(consentStatus);
        if (null != exitButton)
        {
            exitButton.setVisibility(INVISIBLE);
        }
        onFinishProcess();

    }
}
