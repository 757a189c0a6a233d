/*
 * Starts playing the file at the "videoPath" extra in a VideoView as soon as the screen opens. A
 * single button pauses and resumes, and its label changes to the action it will perform next.
 */
package com.cyneto.hide_photo_videos_lock;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

/**
 * Plays the hidden video named by the extra "videoPath", with one button that pauses and resumes.
 */
public class VideoViewNEWActivity extends Activity implements View.OnClickListener {

    VideoView videoView;
    Button playPauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        videoView = (VideoView) findViewById(R.id.videoView);
        playPauseButton = (Button) findViewById(R.id.btn_play_pause);
        playPauseButton.setOnClickListener(this);

        videoView.setVideoPath(getIntent().getStringExtra("videoPath"));
        videoView.start();
    }

    @Override
    public void onClick(View v) {
        // isPlaying is read on every click, so the button follows the player's real state even
        // after playback has ended. After a pause the label offers play, and after resuming it
        // offers pause.
        if (videoView.isPlaying()) {
            videoView.pause();
            playPauseButton.setText(R.string.vault_play);
        } else {
            videoView.start();
            playPauseButton.setText(R.string.vault_pause);
        }
    }
}
