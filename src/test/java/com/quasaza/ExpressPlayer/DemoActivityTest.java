/*
 * Robolectric tests that drive DemoActivity through its lifecycle and through links fed straight
 * to its WebViewClient, then check the URL the WebView last loaded and any activity it started.
 * Helpers write a small HLS playlist into the cache folder and build a wasabi:hls.txt link to it.
 * The proxied address is then read from the static DemoPlayerActivity.uri and fetched over real
 * HTTP, to show the file comes back unchanged. Replies that arrive later are awaited by polling
 * the last loaded URL while running the main looper's queued tasks.
 */
package com.quasaza.ExpressPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.VideoView;

import com.quasaza.wasabi.ErrorCodeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest
{
    private static final String DEFAULT_PAGE = "file:///android_asset/content/index.html";
    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-SESSION-DATA:DATA-ID=\"title\",VALUE=\"a\\b\"\n";

    /**
     * JUnit 4 makes a new test instance for each test method, so every test gets its own
     * controller and activity.
     */
    private final ActivityController<DemoActivity> controller = Robolectric.buildActivity(DemoActivity.class);

    private WebView webView() { return (WebView) controller.get().findViewById(R.id.webView); }

    private String lastUrl() { return shadowOf(webView()).getLastLoadedUrl(); }

    /**
     * Returns true when the client handled the link itself; false means the WebView loads the URL
     * as usual.
     */
    private boolean click(String url) { return shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url); }

    private String playlistLink(String extra) throws IOException
    {
        File playlist = new File(controller.get().getCacheDir(), "test.m3u8");
        Files.write(playlist.toPath(), PLAYLIST.getBytes(StandardCharsets.UTF_8));
        // Uri.encode escapes the file URI's ':' and '/' so it stays one query value; extra is
        // appended raw and must start with '&'.
        return "wasabi:hls.txt?url=" + Uri.encode(playlist.toURI().toString()) + extra;
    }

    private void awaitLoad(String prefix) throws InterruptedException
    {
        // Tries at most 400 times with 25 ms sleeps, so about 10 seconds; idling the looper lets
        // results posted from other threads reach the WebView.
        for (int i = 0; i < 400 && !lastUrl().startsWith(prefix); i++)
        {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(lastUrl(), lastUrl().startsWith(prefix));
    }

    private static String fetch(Uri uri) throws IOException
    {
        // Any connection is real and goes to the loopback port; getInputStream throws IOException
        // both when nothing listens and on an error status.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        try (InputStream input = connection.getInputStream())
        {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void startLoadsDefaultPage() throws IOException
    {
        controller.setup();
        assertEquals(DEFAULT_PAGE, lastUrl());
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        assertTrue(webView().getSettings().getDomStorageEnabled());
        // open throws IOException if the page is not packaged under assets/content, which fails
        // the test.
        controller.get().getAssets().open("content/index.html").close();
    }

    @Test
    public void startLoadsSetStartUrl()
    {
        // Written before setup so the value is already there when onCreate picks the first page.
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putString("startUrl", "https://example.org/start.html").commit();
        controller.setup();
        assertEquals("https://example.org/start.html", lastUrl());
    }

    @Test
    public void rotateKeepsActivityAndPage()
    {
        DemoActivity activity = controller.setup().get();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // The controller only keeps the same instance when the activity handles orientation
        // changes itself; otherwise it would be recreated.
        assertSame(activity, controller.get());
        assertEquals(DEFAULT_PAGE, lastUrl());
        assertTrue(ShadowLog.getLogsForTag("WasabiDemoActivity").stream().anyMatch(log -> log.msg.equals("landscape")));
    }

    @Test
    public void closeStopsProxyAndRuntime() throws IOException
    {
        controller.setup();
        click(playlistLink(""));
        // Captured before the activity is destroyed, so the same address can be tried again
        // afterwards.
        Uri proxied = DemoPlayerActivity.uri;
        assertEquals(PLAYLIST, fetch(proxied));
        controller.pause().stop().destroy();
        assertThrows(IOException.class, () -> fetch(proxied));
        // Runtime.shutdown throws when the runtime is not initialized, so this shows destroy
        // already shut it down.
        assertThrows(ErrorCodeException.class, () -> com.quasaza.wasabi.Runtime.shutdown());
    }

    @Test
    public void settingsMenuEditsStartUrl()
    {
        DemoActivity activity = controller.setup().get();
        shadowOf(activity).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DemoPreferences.class.getName(), intent.getComponent().getClassName());
        DemoPreferences preferences = Robolectric.buildActivity(DemoPreferences.class, intent).setup().get();
        EditTextPreference startUrl = (EditTextPreference) preferences.findPreference("startUrl");

        startUrl.setText("https://example.org/new.html");
        shadowOf(Looper.getMainLooper()).idle();
        // The new value is loaded straight away, with no restart of DemoActivity.
        assertEquals("https://example.org/new.html", lastUrl());

        // A value of only whitespace counts as unset and brings back the bundled default page.
        startUrl.setText(" ");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DEFAULT_PAGE, lastUrl());
    }

    @Test
    public void playOpensPlayerAndCallsBackWhenDone() throws IOException
    {
        controller.setup();
        assertTrue(click(playlistLink("")));
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(DemoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(PLAYLIST, fetch(DemoPlayerActivity.uri));
        controller.pause();

        DemoPlayerActivity player = Robolectric.buildActivity(DemoPlayerActivity.class, intent).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView));
        assertEquals(DemoPlayerActivity.uri.toString(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The listener does not use its argument here, so null is enough to simulate playback
        // reaching its end.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());

        controller.resume();
        assertEquals("javascript:videoDoneCallback()", lastUrl());
    }

    @Test
    public void proxyRequestCallsBackWithResultAndContent() throws Exception
    {
        controller.setup();
        assertTrue(click(playlistLink("&check-only=true&callback=cb")));
        // With check-only the playlist is only fetched, so no player activity is started.
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
        awaitLoad("javascript:cb(");
        // Expected reply: result 0, then the body as a JavaScript string, with newlines as \n and
        // quotes and backslashes escaped.
        assertEquals("javascript:cb(0, \"#EXTM3U\\n#EXT-X-SESSION-DATA:DATA-ID=\\\"title\\\",VALUE=\\\"a\\\\b\\\"\\n\")", lastUrl());

        click("wasabi:hls.txt?url=" + Uri.encode("file:///missing/x.m3u8") + "&check-only=true&callback=cb");
        awaitLoad("javascript:cb(-");
        // A file that does not exist gives a negative result code, and the message names the path
        // it failed on.
        assertTrue(lastUrl(), lastUrl().matches("javascript:cb\\(-\\d+, \".*/missing/x.m3u8.*\"\\)"));
    }

    @Test
    public void personalizeRestartsRuntimeOnce() throws Exception
    {
        controller.setup();
        assertTrue(click("app:personalize"));
        // The first reply, with status 1, comes back at once; the final 0 'OK' only arrives later,
        // so it is polled for.
        assertTrue(lastUrl(), lastUrl().startsWith("javascript:personalizationCallback(1, "));
        awaitLoad("javascript:personalizationCallback(0,'OK')");

        click(playlistLink(""));
        // The proxy still serves after personalizing, so the restarted runtime and proxy are
        // usable.
        assertEquals(PLAYLIST, fetch(DemoPlayerActivity.uri));

        click("app:personalize");
        // A second request is refused at once with status 2 and no restart.
        assertEquals("javascript:personalizationCallback(2, 'already personalized');", lastUrl());
    }

    @Test
    public void otherLinks()
    {
        controller.setup();
        // An http link ending in .m3u8 is handled by the app and passed to the system as
        // ACTION_VIEW.
        assertTrue(click("http://example.org/live.m3u8"));
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.org/live.m3u8", intent.getDataString());
        // A plain web page is not handled, so the WebView navigates to it itself.
        assertFalse(click("http://example.org/page.html"));
    }
}
