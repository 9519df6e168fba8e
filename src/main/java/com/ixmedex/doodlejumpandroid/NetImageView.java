/*
 * Shows a progress bar until an image fetched from a URL is displayed. processUrl starts an
 * AsyncTask. Its background step first looks the URL up in a static cache shared by all instances,
 * otherwise it opens the URL and decodes the stream. Its UI-thread step sets the resulting bitmap
 * and hides the progress bar.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dormetix.doodlejumpmod.R;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class NetImageView extends ConstraintLayout {

    /**
     * Shared by every instance and never emptied. Each URL is fetched until it gives an image: a
     * download that throws or can't be decoded stores nothing, so a later request retries it.
     */
    private static Map<String, Bitmap> bitmapsStorage = new HashMap<>();

    private Context mContext = null;
    private boolean sizeAligned = false;

    private ProgressBarView progressBar = null;
    private ImageView imageView = null;

    public NetImageView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public NetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public NetImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    /**
     * Every constructor calls this; the views are looked up in net_image, and onPostExecute
     * null-checks them.
     */
    private void init() {
        // Load our XML layout into this view
        View.inflate(mContext, R.layout.net_image, this);

        progressBar = (ProgressBarView)findViewById(R.id.progressBar);
        imageView = (ImageView)findViewById(R.id.netimageView);
    }

    /**
     * Each call starts its own task, so with overlapping calls the image shown is the one whose
     * task finishes last.
     */
    public void processUrl(String url) {
        new DownloadImageTask().execute(url);
    }

    class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        private DownloadImageTask() {
        }

        protected Bitmap doInBackground(String... urls) {
            String url = urls[0];
            Bitmap bitmap = null;
            // Failed downloads store nothing, so a key that is present always maps to a non-null
            // bitmap.
            if (bitmapsStorage.containsKey(url))
            {
                bitmap = bitmapsStorage.get(url);
            }
            else
            {
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null)
                        bitmapsStorage.put(url, bitmap);
                } catch (Exception e) {
                    Log.e("Error downloading image", e.getMessage());
                    e.printStackTrace();
                }
            }
            return bitmap;
        }

        /**
         * Runs on the UI thread. A null result clears the image instead of keeping the previous
         * one, and the progress bar is hidden either way.
         */
        protected void onPostExecute(Bitmap result) {
            if (imageView != null)
            {
                imageView.setImageBitmap(result);
            }
            if (progressBar != null)
            {
                progressBar.setHidden();
            }
        }
    }

}
