/*
 * Fetches an ad configuration on a background thread and hands the result to the rest of the app
 * as a message. doInBackground adds the device country to the request address, opens a GET
 * connection through createHttpConnection and joins the response lines. If both marker strings are
 * present, it strips them and splits the text on backticks. onPostExecute runs on the UI thread
 * and sends the list as an array, or null after any failure, as message type -28.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DownloadAdsServerConfigurationTask extends AsyncTask<Void, Void, List<String>> {

    private Context context = null;

    public DownloadAdsServerConfigurationTask(Context context) {
        this.context = context;
    }

    @Override
    protected List<String> doInBackground(Void... v) {

        InputStream httpInputStream = null;
        BufferedReader bufferedReader = null;

        List<String> response = null;

        try {
            String qs = buildURIWithQueryString("https://config.example/dju-config/default.aspx");
            httpInputStream = createHttpConnection(qs);

            if (httpInputStream != null) {
                bufferedReader = new BufferedReader(new InputStreamReader(httpInputStream, "utf8"));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // readLine drops line breaks, so the lines are joined with no separator
                    // between them.
                    builder.append(line);
                }
                String result = builder.toString();
                // Both markers must be present or the result stays null; "|djust|a`b|djuen|"
                // becomes the list ["a", "b"], and markers are removed wherever they occur.
                if ( (result.contains("|djust|")) && (result.contains("|djuen|")) ) {
                    result = result.replaceAll("\\|djust\\|", "");
                    result = result.replaceAll("\\|djuen\\|", "");
                    response = Arrays.asList(result.split("`"));
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (httpInputStream != null) {
                try {httpInputStream.close();} catch (IOException e){e.printStackTrace();}
            }
        }
        // Drops the Context reference so the finished task does not keep it alive.
        this.context = null;
        return response;
    }

    private InputStream createHttpConnection(String uri) {

        InputStream result = null;

        try {
            URL url = new URL(uri);
            URLConnection urlConnection = url.openConnection();
            // Connect and read timeouts are 3000 ms each, so a stalled server fails the fetch
            // within seconds.
            int connectTimeout = 3000;
            int readTimeout = 3000;
            urlConnection.setConnectTimeout(connectTimeout);

            urlConnection.setReadTimeout(readTimeout);
            HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnection;
            httpUrlConnection.setRequestMethod("GET");

            httpUrlConnection.connect();
            // Any status other than 200, or any exception, makes this return null, which the
            // caller treats as no configuration.
            if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                result = httpUrlConnection.getInputStream();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    private String buildURIWithQueryString(String addr){

        String locale = "US";
        try {
            // Uses the default locale's country code, with "US" kept if the lookup throws; the
            // result looks like "<addr>?locale=DE".
            locale = Locale.getDefault().getCountry();
        } catch (Exception ex) {
        }
        return String.format("%s?locale=%s", addr, locale);
    }

    @Override
    protected void onPostExecute(List<String> settings) {

        Messages.MsgServerAdsConfiguration   msgData = new Messages.MsgServerAdsConfiguration();

        if (settings != null) {
            // A null list reaches the receiver as null params, so it can tell a failed fetch from
            // an empty one.
            msgData.params = settings.toArray(new String[0]);
        } else {
            msgData.params = null;
        }
        NotificationCenter.sendMessageThreadSafe(-28, msgData, 0, 0);
    }
}
