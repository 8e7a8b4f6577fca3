/*
 * Adapts ExoPlayer to the PlayerBackend contract so that callers can start, stop, set the volume
 * of and tear down a stream URI. initialize builds one player with only an audio renderer and a
 * metadata renderer, and attaches a listener that passes stream titles, errors and the start of
 * playback to the shared PlaybackListener. Being prepared is the same as being initialized here,
 * so prepareForPlayback and cleanupAfterPlayback only check state. The call order is construct,
 * then beginPlaying, stopPlaying or setVolume as often as needed, then destroy once, after which
 * every other call fails its state check.
 */
package com.lorlalor.radyokulesi.manager;

import static com.lorlalor.radyokulesi.AppUtils.logDebug;
import static com.lorlalor.radyokulesi.AppUtils.logError;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorlalor.radyokulesi.AppUtils;

class ExoPlayerBackend extends PlayerBackend {
	/**
	 * Has no field initializer, so the value assigned by initialize, which runs inside the super
	 * constructor, is not reset when this subclass's constructor finishes.
	 */
	private ExoPlayer player;
	private Player.Listener playerListener;

	ExoPlayerBackend(Context context, PlaybackListener listener) {
		super(context, listener);
	}

	/**
	 * Builds only an audio renderer and a metadata renderer, so the video and text listeners the
	 * player passes in are ignored and streams play as audio only. The metadata renderer runs on
	 * the event handler's looper, so metadata reaches the player listener on that thread.
	 */
	private static Renderer[] createRenderers(Context context, Handler eventHandler,
											  VideoRendererEventListener videoRendererEventListener,
											  AudioRendererEventListener audioRendererEventListener,
											  TextOutput textRendererOutput, MetadataOutput metadataRendererOutput) {
		return new Renderer[]{
				new MediaCodecAudioRenderer(context, MediaCodecSelector.DEFAULT, eventHandler, audioRendererEventListener),
				new MetadataRenderer(metadataRendererOutput, eventHandler.getLooper())
		};
	}

	@Override
	void cleanupAfterPlayback() {
		AppUtils.logVerbose("[SM][EXOPLYR] cleanupAfterPlayback...");

		// Only asserts state; this backend keeps nothing that needs freeing between streams.
		checkPrepared(true, "cleanupAfterPlayback");
		// nothing to do
	}

	@Override
	void destroy() {
		AppUtils.logVerbose("[SM][EXOPLYR] Destroying.");

		checkInitialized(true, "destroy");

		// isPrepared equals isInitialized here, so once the check above passes this branch always
		// runs.
		if(isPrepared()) {
			cleanupAfterPlayback();
		}

		// The listener is detached before release so that it gets no events from a player being
		// torn down.
		player.removeListener(playerListener);
		player.release();

		// Nulling the player makes isInitialized false, so a second destroy, or any later playback
		// call, throws AssertionError.
		player = null;
		playerListener = null;
	}

	@Override
	void initialize(Context applicationContext) {
		AppUtils.logVerbose("[SM][EXOPLYR] initializing...");

		// The callbacks read the inherited listener field when an event arrives, not when this
		// object is created, so the listener assigned after initialize returns is the one that
		// gets called.
		playerListener = new Player.Listener() {
			@Override
			public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
				logDebug("[SM][EXOPLYR][EVENT_META] Got metadata: " + mediaMetadata + " title:" + mediaMetadata.title + " artist:" + mediaMetadata.artist + " displayTitle:" + mediaMetadata.displayTitle);

				CharSequence title = mediaMetadata.title;

				// A metadata change without a title is ignored, and a title is only forwarded
				// while the controller reports playing or loading, so late metadata after a stop
				// does not overwrite the display.
				if(title != null) {
					if(PlayerController.isPlayingOrLoading()) {
						listener.onTitleChanged(title.toString());
					}
				}
			}

			@Override
			public void onPlayerError(PlaybackException playbackException) {
				logError("[SM][EXOPLYR] onPlayerError: " + playbackException.getMessage() + " cause: " + playbackException.getCause());
				boolean unrecoverable = false;

				// An AudioSink.InitializationException cause marks the error as unrecoverable and
				// is reported to Crashlytics. Any other cause is passed on as recoverable.
				if(playbackException.getCause() instanceof AudioSink.InitializationException) {
					AudioSink.InitializationException cause = (AudioSink.InitializationException) playbackException.getCause();
					logError("[SM][EXOPLYR] onPlayerError DETECTED UNRECOVERABLE EXOPLAYER ERROR! not trying again. (For research: isRecoverable: " + cause.isRecoverable + ")");

					unrecoverable = true;

					FirebaseCrashlytics.getInstance().recordException(new Exception("Exoplayer nightmare (isRecoverable:" + cause.isRecoverable + ")", playbackException));
				}

				listener.onPlaybackError(!unrecoverable);
			}

			@Override
			public void onIsPlayingChanged(boolean isPlaying) {
				if(isPlaying) {
					logError("[SM][EXOPLYR] onIsPlayingChanged:true");
					listener.onPlaying();
				} else {
					// Only logged; losing the playing state does not notify the listener, so stops
					// reach callers only through their own stopPlaying calls or through
					// onPlaybackError.
					logError("[SM][EXOPLYR] onIsPlayingChanged isPlaying:false, guess the music is stopped?");
				}
			}
		};

		// The factory closes over the application context and ignores the context the player would
		// supply.
		RenderersFactory factory =
				(eventHandler, videoRendererEventListener, audioRendererEventListener, textRendererOutput, metadataRendererOutput) ->
						createRenderers(applicationContext, eventHandler, videoRendererEventListener, audioRendererEventListener,
								textRendererOutput, metadataRendererOutput);
		player = new ExoPlayer.Builder(applicationContext, factory).build();
		player.addListener(playerListener);
	}

	@Override
	boolean isInitialized() {
		return player != null;
	}

	@Override
	boolean isPrepared() {
		return isInitialized(); // nothing to do
	}

	@Override
	void prepareForPlayback() {
		checkInitialized(true, "prepareForPlayback");

		// nothing to do
		AppUtils.logVerbose("[SM][EXOPLYR] prepareForPlayback: (Doing nothing)");
	}

	@Override
	boolean beginPlaying(String uriString) throws IllegalArgumentException {
		AppUtils.logVerbose("[SM][EXOPLYR] beginPlaying...");

		// Because prepared equals initialized, this only requires that destroy has not run.
		checkPrepared(true, "beginPlaying");

		Uri uri;

		// throw IllegalArgumentException if uri is wrong
		try {
			uri = parseUri(uriString);
		} catch(Exception ex) {
			throw new IllegalArgumentException(ex.getMessage());
		}

		MediaItem mediaItem = MediaItem.fromUri(uri);
		// setMediaItem replaces whatever item was loaded before, so calling this again switches
		// streams without calling stopPlaying first.
		player.setMediaItem(mediaItem);
		player.prepare();

		player.play();

		// Always returns false in this backend.
		return false;
	}

	@Override
	void setVolume(int level) {
		checkPrepared(true, "setVolume");
		// The cast to float happens before the division, so 50 becomes 0.5f and 100 becomes 1.0f.
		// Integer division would turn every level below 100 into 0.
		player.setVolume((float) level / 100);
	}

	@Override
	void stopPlaying() {
		AppUtils.logVerbose("[SM][EXOPLYR] stopPlaying...");

		checkPrepared(true, "stopPlaying");

		player.stop();
		// Clearing the items after stop leaves the player initialized and empty, so the next
		// beginPlaying starts from a clean playlist.
		player.clearMediaItems();
	}
}
