/*
 * Fetches A/B-test configuration text in the background with an HTTP GET that carries the device's
 * country as a query parameter. The body must contain both marker tokens. The markers are stripped
 * and the rest is split on backticks into a list. On the UI thread the list, or null after any
 * failure, is wrapped in a MsgServerAdsConfiguration and sent through NotificationCenter. The
 * stored context is released when the background work ends.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

public class DownloadABTestingConfigurationTask extends AsyncTask<Void, Void, List<String>>
{
private Context context = null;

public DownloadABTestingConfigurationTask (Context context)
{
this.context = context;
}

private String buildURIWithQueryString (String uri)
{
// "US" is used only if reading the default locale's country throws.
String locale = "US";

try
{
locale = java.util.Locale.getDefault ().getCountry ();
}
catch (Exception x)
{
}

// Example: with a German locale this yields the base URL followed by "?locale=DE".
return String.format ("%s?locale=%s",uri, locale);
}

private java.io.InputStream createHttpConnection (String stringUrl)
{
// Connect and read each time out after 3 seconds, after which the exception is printed and null
// returned.
final int TIMEOUT_CONNECTION = 3000;
final int TIMEOUT_SOCKET = 3000;
java.io.InputStream inputStream = null;

try
{
java.net.URLConnection urlConnection = new java.net.URL (stringUrl).openConnection ();

urlConnection.setConnectTimeout (TIMEOUT_CONNECTION);
urlConnection.setReadTimeout (TIMEOUT_SOCKET);

java.net.HttpURLConnection httpConnection = (java.net.HttpURLConnection) urlConnection;

httpConnection.setRequestMethod ("GET");
httpConnection.connect ();

int responseCode = httpConnection.getResponseCode ();

// Any status other than 200 leaves the stream null, which the caller treats as failure. The caller
// owns and closes a returned stream.
if (responseCode == java.net.HttpURLConnection.HTTP_OK)
{
inputStream = httpConnection.getInputStream ();
}
}
catch (Exception e)
{
e.printStackTrace ();
}

return inputStream;
}

@Override
protected List<String> doInBackground (Void... params)
{
java.io.InputStream inputStream = null;

try
{
final String urlConfiguration = "https://news.gamestudio.example/dju-config/abtest.aspx";
inputStream = createHttpConnection (buildURIWithQueryString (urlConfiguration));

if (inputStream != null)
{
java.io.BufferedReader bufferedReader = new java.io.BufferedReader (new java.io.InputStreamReader (inputStream, "utf8"));
StringBuilder result = new StringBuilder ();

String line;

// readLine drops line terminators, so multi-line bodies are joined with no separator.
while ((line = bufferedReader.readLine ()) != null)
result.append (line);

String resultString = result.toString ();

// Check configuration format
if (resultString.contains ("|djuabst|") && resultString.contains ("|djuaben|"))
{
// replaceAll takes a regex, so the pipes are escaped. Example: "|djuabst|a`b|djuaben|" becomes
// "a`b", then ["a", "b"].
resultString = resultString.replaceAll ("\\|djuabst\\|","");
resultString = resultString.replaceAll ("\\|djuaben\\|","");

// split drops trailing empty strings, so a trailing backtick adds no empty entry.
String[] resultsArray = resultString.split ("`");

return java.util.Arrays.asList (resultsArray);
}
}
}
catch (Exception e)
{
e.printStackTrace ();
}
finally
{
try
{
if (null != inputStream)
inputStream.close ();
}
catch (java.io.IOException e)
{
e.printStackTrace ();
}

context = null;
}

return null;
}

@Override
protected void onPostExecute (List<String> list)
{
Messages.MsgServerAdsConfiguration message = new Messages.MsgServerAdsConfiguration ();

if (list != null)
{
// A null params value tells the receiver that download or validation failed.
message.params = list.toArray (new String[0]);
}
else
{
message.params = null;
}

NotificationCenter.sendMessageThreadSafe (-10000, message, 0, 0);
}
}
