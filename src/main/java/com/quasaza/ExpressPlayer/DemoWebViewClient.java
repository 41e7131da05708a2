/*
 * Intercepts page navigations and maps URL schemes to app actions. "wasabi:" URLs are rewritten by
 * a local ExtendedPlaylistProxy. Playback paths open DemoPlayerActivity, and other paths are
 * fetched with WasabiUrlRequest, with the result passed to a JavaScript callback named by the
 * page. "app:personalize" reports progress through personalizationCallback and, when needed,
 * restarts the runtime and personalizes in an Initializer subclass that stops the proxy first and
 * restarts it on success. ".m3u8" and ".m3u" URLs go to an ACTION_VIEW intent, and anything else
 * is left to the WebView.
 */
package com.quasaza.ExpressPlayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quasaza.wasabi.ErrorCodeException;
import com.quasaza.wasabi.media.ExtendedPlaylistProxy;

import java.net.URL;

public class DemoWebViewClient extends WebViewClient
{
    private final DemoActivity mContext;

    /**
     * null while no proxy is running; ProxySetup and ProxyShutdown both check it, so repeated
     * calls do nothing.
     */
    private ExtendedPlaylistProxy mProxy;

    private static final String TAG = "WasabiDemoWebView";

    public DemoWebViewClient(DemoActivity context) { mContext = context; }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url)
    {
        // true tells the WebView not to load the URL itself; only the final else branch sets it to
        // false.
        boolean ret_val = true; // 'consume the event'

        if (url.startsWith("wasabi:")) {
            Log.i(TAG, "REQUESTED: "+url);
            // With no running proxy, a wasabi: link is consumed and nothing else happens.
            if (mProxy != null) {

                final URL proxy_url;
                try
                {
                    final String proxy_url_string = mProxy.rewriteUrl(url);
                    proxy_url = new URL(proxy_url_string);

                    String path = proxy_url.getPath();
                    // These five paths open the player unless the query contains check-only=true.
                    // In that case control falls through to the background request, so the page
                    // gets a result instead of playback.
                    if ((path.equals("/playlist-proxy/hls.txt") ||
                        path.equals("/playlist-proxy/playlist.html") ||
                        path.equals("/playlist-proxy/dash.txt") ||
                        path.equals("/playlist-proxy/bitstream.html") ||
                        path.equals("/playlist-proxy/mediastream"))
                        && !proxy_url.getQuery().contains("check-only=true"))
                    {
                        // Must be set before startActivity, because the player reads it in
                        // onStart.
                        DemoPlayerActivity.uri = Uri.parse(proxy_url_string);
                        Intent player_intent = new Intent(mContext, DemoPlayerActivity.class);
                        mContext.startActivity(player_intent);
                        // Lets DemoActivity.onResume call videoDoneCallback after the player
                        // finishes.
                        mContext.setPlayingVideo(true);
                        return ret_val;
                    }
                }
                catch (Exception x)
                {
                    // Rewrite or URL parse failures are logged, and the link is still consumed.
                    Log.e(TAG, x.getLocalizedMessage());
                    return ret_val;
                }

                // Any other proxy request is fetched in the background and its result
                // is passed to the JavaScript function named by the 'callback' query parameter.
                WasabiUrlRequest request = new WasabiUrlRequest()
                {
                    @Override
                    protected void onPostExecute(Void result)
                    {
                        super.onPostExecute(result);

                        // onPostExecute runs on the UI thread, where view.loadUrl may be called.
                        // With no query or no callback parameter, nothing is reported to the page.
                        String query = proxy_url.getQuery();
                        if (query != null)
                        {
                            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
                            // The URL-legal sanitizer limits which characters can appear in the
                            // callback name.
                            sanitizer.registerParameter("callback", UrlQuerySanitizer.getUrlLegal());

                            sanitizer.parseQuery(query);
                            String callback_param = sanitizer.getValue("callback");
                            if (callback_param == null)
                                return;

                            // Backslashes are escaped first, then double quotes and newlines, so
                            // the content fits inside a double-quoted JavaScript string. If
                            // backslashes were escaped last, they would double the escapes just
                            // added.
                            mContent = mContent.replaceAll("\\\\", "\\\\\\\\");
                            mContent = mContent.replaceAll("\"", "\\\\\"");
                            mContent = mContent.replaceAll("\n", "\\\\n");
                            // For example, callback=cb with result 0 and content OK builds cb(0,
                            // "OK").
                            String fun_call = callback_param + "(" + Integer.toString(mWasabiResult) + ", \"" + mContent + "\")";

                            Log.i(TAG, fun_call);
                            view.loadUrl("javascript:" + fun_call);
                        }
                    }
                };
                request.execute(proxy_url);
            }
        }
        else if (url.startsWith("app:personalize"))
        {
            Log.i(TAG, "app:personalize invoked");
            // If the device is already personalized, only code 2 is reported. Otherwise code 1 is
            // sent at once, and the final code follows from onPostExecute.
            if (com.quasaza.wasabi.Runtime.isPersonalized())
            {
                String fun_call = "personalizationCallback(2, 'already personalized');";
                Log.i(TAG, fun_call);
                view.loadUrl("javascript:"+fun_call);
            }
            else
            {
                final String fun_call1 = "personalizationCallback(1, 'personalization starting in background...');";
                Log.i(TAG, fun_call1);
                view.loadUrl("javascript:"+fun_call1);

                // The overridden onPreExecute does not call super, so the runtime is not
                // initialized on the UI thread; doInBackground restarts it instead.
                new Initializer(mContext)
                {
                    @Override
                    protected void onPreExecute()
                    {
                        // Stop the proxy here on the UI thread, which uses it; the runtime is restarted in doInBackground().
                        ProxyShutdown();
                    }

                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        try
                        {
                            // A restart failure is stored, but super.doInBackground still attempts
                            // personalization, and a later failure there replaces the stored
                            // exception.
                            com.quasaza.wasabi.Runtime.shutdown();
                            com.quasaza.wasabi.Runtime.initialize(mContext.getDir("wasabi", Context.MODE_PRIVATE).getAbsolutePath());
                            Initializer.RejectSelfSignedCertificates();
                        }
                        catch (Exception x)
                        {
                            Log.e(TAG, String.valueOf(x.getLocalizedMessage()));
                            mInitException = x;
                        }
                        return super.doInBackground(params);
                    }

                    @Override
                    protected void onPostExecute(Void result)
                    {
                        super.onPostExecute(result);
                        Exception x = getInitException();
                        // An ErrorCodeException supplies its own code; any other exception reports
                        // -1.
                        ErrorCodeException ecx = (x instanceof ErrorCodeException) ? (ErrorCodeException)x : null;

                        int result_code;
                        String result_msg;
                        if (x == null)
                        {
                            // The proxy is restarted only on success. After a failure, wasabi:
                            // links are consumed without effect until ProxySetup runs again.
                            ProxySetup();
                            result_code = 0;
                            result_msg = "OK";
                        }
                        else
                        {
                            result_code = ecx!=null ? ecx.getErrorCode() : -1;
                            result_msg = x.getLocalizedMessage();
                            if (result_msg == null) result_msg = x.toString();
                        }

                        // Single quotes are escaped because the message sits in a single-quoted
                        // JavaScript string, so it's becomes it\'s; success gives
                        // personalizationCallback(0,'OK').
                        String fun_call2  = "personalizationCallback(" + Integer.toString(result_code) + ",'" + result_msg.replaceAll("'", "\\\\'") + "')";
                        Log.i(TAG, fun_call2);
                        view.loadUrl("javascript:"+fun_call2);
                    }
                }.execute();
            }
        }
        else if (url.endsWith(".m3u8") || url.endsWith(".m3u")) // Let the extension decide whether the URL is treated as a video
        {
            // Handed to whichever app handles ACTION_VIEW for this URI; the WebView does not load
            // it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mContext.startActivity(intent);
        }
        else ret_val = false; // We don't care about this URL so return false and allow the WebView to carry on as normal and deal with it

        return ret_val;
    }

    /**
     * Creates and starts a proxy only when none exists; errors are logged rather than thrown.
     */
    public void ProxySetup()
    {
        try
        {
            if (mProxy == null)
            {
                mProxy = new ExtendedPlaylistProxy();
                mProxy.start();
            }
        }
        catch (Exception x)
        {
            Log.e(TAG, x.getLocalizedMessage());
        }
    }

    /**
     * Stops and clears the proxy, and does nothing when none is running; errors are logged rather
     * than thrown.
     */
    public void ProxyShutdown()
    {
        try
        {
            if (mProxy != null)
            {
                mProxy.stop();
                mProxy = null;
            }
        }
        catch (Exception x)
        {
            Log.e(TAG, x.getLocalizedMessage());
        }
    }

}
