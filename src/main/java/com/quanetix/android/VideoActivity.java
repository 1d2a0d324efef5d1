package com.quanetix.android;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at the url extra full screen, with playback controls; finishes when it ends.
 */
public class VideoActivity extends UBActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		VideoView vv = new VideoView(this);
		setContentView(vv);
		vv.setMediaController(new MediaController(this));
		vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		vv.setVideoURI(Uri.parse(getIntent().getStringExtra(IntentExtraField.url.name())));
		vv.start();
	}
}
