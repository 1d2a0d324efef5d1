/*
 * Plays the given media URL in a VideoView centred in a RelativeLayout, with a MediaController
 * anchored to it. Playback starts on its own once the media is prepared. show(0) keeps the
 * controls up until they are hidden. Callers place getMediaPlayerRL in their layout and call stop
 * to end playback.
 */
package com.quanetix.android.view;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.quanetix.android.UBActivity;

/** Plays an audio or video link of a record, with the standard play/pause/seek controls. */
public class MediaView {
	private RelativeLayout mediaPlayerRL;
	private VideoView videoView;

	public MediaView(UBActivity activity, String mediaUrl) {
		mediaPlayerRL = new RelativeLayout(activity);
		videoView = new VideoView(activity);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		mediaPlayerRL.addView(videoView, lp);
		final MediaController mc = new MediaController(activity);
		mc.setAnchorView(videoView);
		videoView.setMediaController(mc);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				videoView.start();
				mc.show(0);
			}
		});
		videoView.setVideoURI(Uri.parse(mediaUrl));
	}

	public RelativeLayout getMediaPlayerRL() {
		return mediaPlayerRL;
	}

	public int getPreferredDialogHeight() {
		// MATCH_PARENT asks the dialog to fill the available height rather than use a fixed size.
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}

	public void stop() {
		videoView.stopPlayback();
	}
}
