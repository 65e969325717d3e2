package com.ixlazo.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.ixlazo.a3049.service.AudioPlayerService;

/**
 * Retained fragment used for binding to the audio player service.
 */
public class AudioPlayerFragment extends Fragment {

	public static final String TAG = AudioPlayerFragment.class.getName();

	protected Context ctx;
	private AudioPlayerService apService;

	private String streamUrl;
	private String nextStreamUrl;
	private boolean playRequestPending = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ctx = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		ctx = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the binding, the URLs and the pending-play flag across
		// configuration changes, while ctx is replaced on every attach.
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopPlayback();
	}

	/**
	 * Starts playback by connecting to {@link AudioPlayerService}.
	 */
	public boolean startPlayback() {
		boolean result = true;

		// A URL from setStreamUrl takes effect only here, so getStreamState() and isActive() keep
		// reporting the previous stream until the next start.
		if (!TextUtils.isEmpty(nextStreamUrl)) {
			streamUrl = nextStreamUrl;
			nextStreamUrl = null;
		}

		if (TextUtils.isEmpty(streamUrl)) {
			result = false;
		} else {
			// Unbinding first leaves apService null, which lets bindService() bind again.
			stopPlayback();
			bindService();
			// The connection callback is delivered later on the main thread, so setting the flag
			// after the bind call still reaches onServiceConnected.
			playRequestPending = true;
		}

		return result;
	}

	/**
	 * Stops playback by un-binding from {@link AudioPlayerService}.
	 */
	public void stopPlayback() {
		if (apService != null) {
			apService.stop();
		}

		unbindService();
	}

	/**
	 * Binds to {@link AudioPlayerService} through the application context,
	 * which stays the same when the retained fragment gets a new activity.
	 */
	private void bindService() {
		if (apService == null) {
			ctx.getApplicationContext().bindService(new Intent(ctx, AudioPlayerService.class), connection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Un-binds from {@link AudioPlayerService}.
	 */
	private void unbindService() {
		if (apService != null) {
			ctx.getApplicationContext().unbindService(connection);
			// Unbinding does not trigger onServiceDisconnected, so the reference is cleared here.
			apService = null;
		}
	}

	/**
	 * Defines callbacks for service binding.
	 */
	private final ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			apService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AudioPlayerService.LocalBinder binder = (AudioPlayerService.LocalBinder) service;
			apService = binder.getService();

			// The flag is consumed so that a later reconnection does not restart playback by
			// itself.
			if (playRequestPending) {
				playRequestPending = false;
				if (!TextUtils.isEmpty(streamUrl)) {
					apService.play(streamUrl);
				}
			}
		}
	};

	/**
	 * Gets current media player state
	 * @return Current state.
	 */
	public int getStreamState() {
		return getStreamState(streamUrl);
	}

	/**
	 * Gets current media player state if stream matches to provided
	 * stream or state 3 if stream does not match or
	 * is not initialized.
	 *
	 * @param streamUrl URL of a stream to check.
	 * @return Current state.
	 */
	public int getStreamState(String streamUrl) {
		// 3 is returned when no service is bound or the URL is not the current stream.
		int result = 3;
		if (isActive(streamUrl)) {
			result = apService.getState();
		}
		return result;
	}

	/**
	 * Returns current stream URL.
	 * @return Media stream URL.
	 */
	public String getStreamUrl() {
		return streamUrl;
	}

	/**
	 * Sets stream URL to be played on next start playback call
	 * @param streamUrl Media stream URL.
	 */
	public void setStreamUrl(String streamUrl) {
		this.nextStreamUrl = streamUrl;
	}

	public boolean isActive(String streamUrl) {
		return (this.streamUrl != null && this.streamUrl.equals(streamUrl)) && apService != null;
	}
}
