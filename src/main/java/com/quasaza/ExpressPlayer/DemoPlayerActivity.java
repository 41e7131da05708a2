/*
 * Plays the video whose URI DemoWebViewClient stores in the static uri field before starting this
 * activity. Playback starts in onStart, pauses and resumes with the activity, and is released in
 * onStop. When the video ends, the activity finishes itself, which returns to DemoActivity, whose
 * onResume then notifies the page.
 */
package com.quasaza.ExpressPlayer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

public class DemoPlayerActivity extends Activity
{
    private static final String TAG = "WasabiDemoPlayer";

    private VideoView mPlayer;
    /**
     * Never cleared, so a launch without a new value replays the previous URI.
     */
    public static Uri uri; // Set by DemoWebViewClient before this activity is started

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.demoplayer);
        mPlayer = findViewById(R.id.videoView);
        // true asks the MediaController to show fast-forward and rewind buttons.
        MediaController controller = new MediaController(this, true);
        controller.setAnchorView(mPlayer);
        mPlayer.setMediaController(controller);

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.i(TAG, "Video playback done.");
                // Finishing returns to DemoActivity, which calls videoDoneCallback in its
                // onResume.
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (uri == null)
            Log.e(TAG, "No URI for video playback?!");
        else
        {
            Log.i(TAG, "Starting video player...");
            mPlayer.setVideoURI(uri);
            mPlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPlayer.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // stopPlayback releases the video, so coming back after onStop goes through onStart again,
        // which sets the URI and starts playback anew.
        mPlayer.stopPlayback();
    }
}
