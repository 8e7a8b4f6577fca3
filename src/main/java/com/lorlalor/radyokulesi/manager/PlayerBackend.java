/*
 * Defines the contract a playback engine must meet: lifecycle checks, URI parsing, start, stop and
 * volume calls, and a PlaybackListener for reporting errors, start of playback and stream titles
 * back to the caller. The constructor calls the subclass's initialize before it stores the
 * listener, so a subclass must not call the listener during initialize. checkInitialized and
 * checkPrepared let subclasses turn a call in the wrong state into an AssertionError.
 */
package com.lorlalor.radyokulesi.manager;

import android.content.Context;
import android.net.Uri;

abstract class PlayerBackend {
	protected PlaybackListener listener;

	PlayerBackend(Context context, PlaybackListener listener) {
		// Runs the subclass's initialize before the subclass constructor body and before
		// this.listener is set.
		initialize(context);

		this.listener = listener;
	}

	static Uri parseUri(String uriString) {
		Uri uri = Uri.parse(uriString);

		// The null check turns a null result into IllegalArgumentException, the exception
		// beginPlaying implementations rethrow.
		if(uri == null) {
			throw new IllegalArgumentException("Uri.parse returned null for " + uriString);
		}

		return uri;
	}

	abstract void cleanupAfterPlayback();

	/** stops and releases all resources held inside the backend */
	abstract void destroy();

	protected void checkInitialized(boolean desiredState, String immediateAction) {
		boolean actualState = isInitialized();

		// Throws AssertionError, not an assert statement, so the check runs even when assertions
		// are disabled. For example, desiredState true with nothing initialized picks the word
		// "not".
		if(desiredState != actualState) {
			throw new AssertionError("Can't " + immediateAction + "if " + (desiredState ? "not" : "already") + " initialized.");
		}
	}

	protected void checkPrepared(boolean desiredState, String immediateAction) {
		boolean actualState = isPrepared();

		if(desiredState != actualState) {
			throw new AssertionError("Can't " + immediateAction + "if " + (desiredState ? "not" : "already") + " prepared for playback.");
		}
	}

	abstract void initialize(Context context);

	abstract boolean isInitialized();

	abstract boolean isPrepared();

	abstract void prepareForPlayback();

	/** throws IllegalArgumentException if the given uri is wrong */
	abstract boolean beginPlaying(String uri) throws IllegalArgumentException;

	abstract void setVolume(int level);

	abstract void stopPlaying();

	public interface PlaybackListener {
		void onPlaybackError(boolean recoverable);

		/** called when the current station begins playing */
		void onPlaying();

		/** the title comes from the stream metadata */
		void onTitleChanged(String newTitle);
	}
}
