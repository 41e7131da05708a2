/*
 * Hosts a WebView that loads a start page from the default shared preferences and lets that page
 * drive playback and personalization through DemoWebViewClient. onCreate configures the WebView,
 * initializes the wasabi Runtime, applies RejectSelfSignedCertificates and starts the client's
 * proxy, then loads the start URL and only afterwards registers a listener that reloads it when
 * "startUrl" changes. When the client launches the player it sets mPlayingVideo, and the next
 * onResume clears it and calls videoDoneCallback() in the page. onDestroy detaches the client,
 * stops the proxy and then shuts the runtime down.
 */
package com.quasaza.ExpressPlayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class DemoActivity extends Activity
{
    /**
     * Created in onCreate with this activity, so it can start activities and set mPlayingVideo;
     * set to null in onDestroy once its proxy is stopped.
     */
    private DemoWebViewClient mViewClient;
    private WebView mWebView;
    /**
     * True from the moment DemoWebViewClient launches the player until the next onResume consumes
     * it.
     */
    private boolean mPlayingVideo;

    private static final String TAG = "WasabiDemoActivity";

    /**
     * Used when the "startUrl" preference is absent or blank.
     */
    private static final String default_start_url = "file:///android_asset/content/index.html";

    /**
     * Kept in a field because SharedPreferences does not hold a strong reference to registered
     * listeners.
     */
    SharedPreferences.OnSharedPreferenceChangeListener mChangeListener;

    void LoadStartUrl(SharedPreferences sharedPref)
    {
        String start_url = sharedPref.getString("startUrl", default_start_url);
        // Whitespace-only values count as empty, so "  " falls back to the bundled index page.
        if (start_url.trim().isEmpty())
            start_url = default_start_url;
        mWebView.loadUrl(start_url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mWebView = findViewById(R.id.webView);
        mViewClient = new DemoWebViewClient(this);
        mWebView.setWebViewClient(mViewClient);
        mWebView.setWebChromeClient(new WebChromeClient());
        // The page is reached through javascript: URLs (videoDoneCallback, personalizationCallback
        // and page-named callbacks), which need JavaScript enabled.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Web storage data goes into the app-private "webstorage" directory.
        mWebView.getSettings().setDatabasePath(this.getDir("webstorage", MODE_PRIVATE).getAbsolutePath());
        mWebView.getSettings().setUseWideViewPort(true);

        mPlayingVideo = false;

        mChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener () {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Every changed key is logged, but only "startUrl" reloads the page, using the new
                // value or the default if it is blank.
                Log.i(TAG,"PREFERENCES for '"+key+"' changed to '"+sharedPreferences.getString(key, "unknown")+"'");
                if (key.equals("startUrl")) {
                    LoadStartUrl(sharedPreferences);
                }
            }
        };

        // A failure here is only logged. If initialize throws, the proxy is never started, and
        // wasabi: links are then consumed without any effect.
        try {
            com.quasaza.wasabi.Runtime.initialize(this.getDir("wasabi", MODE_PRIVATE).getAbsolutePath());
            Initializer.RejectSelfSignedCertificates();
            mViewClient.ProxySetup();
        } catch (Exception x) {
            Log.e(TAG, x.getLocalizedMessage());
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        LoadStartUrl(sharedPref); // load before registering listener otherwise we would load the page twice
        sharedPref.registerOnSharedPreferenceChangeListener(mChangeListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item returns true so the event is consumed; any other id is left to the
        // base class.
        boolean ret_val;
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.settings:
                // Settings option
                Intent settings_intent = new Intent(this, DemoPreferences.class);
                startActivity(settings_intent);
                ret_val = true;
                break;
            default:
                ret_val = super.onOptionsItemSelected(item);
        }
        return ret_val;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only logs the new orientation; the page is not reloaded here.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            Log.i(TAG, "landscape");
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            Log.i(TAG, "portrait");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (mPlayingVideo)
        {
            // Cleared before the callback so that later resumes do not repeat it.
            mPlayingVideo = false;
            // A javascript: URL runs the function in the page that is currently loaded.
            mWebView.loadUrl("javascript:videoDoneCallback()");
            Log.i(TAG, "videoDoneCallback invoked");
        }

        Log.i(TAG,"Resumed");
    }

    // Called by DemoWebViewClient to tell the activity that a video is being played,
    // so the page can be notified when the activity resumes.
    public void setPlayingVideo(boolean is_playing) {
        Log.i(TAG,"Playing video...");
        mPlayingVideo = is_playing;
    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, "onDestroy");
        // Detached first so that no URL callbacks reach the client while its proxy is shut down.
        mWebView.setWebViewClient(null);
        try {
            mViewClient.ProxyShutdown();

            // The runtime is shut down after the proxy, the reverse of the order used in onCreate.
            Initializer.Shutdown();
        } catch (Exception x) {
            Log.e(TAG, x.getLocalizedMessage());
        }
        mViewClient = null;
        super.onDestroy();
    }

}
