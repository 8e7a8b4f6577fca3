/*
 * Drives a full-screen now-playing panel inside a bottom sheet. It binds the panel's views, routes
 * button clicks to station, sleep-timer, keep-screen-on, mute and favorite actions, and mirrors
 * the system music volume in a seek bar. The panel counts as active exactly when this object is
 * registered on the default EventBus, and onSheetStateChanged activates it for every sheet state
 * except collapsed. Activation registers for events and a Settings content observer, then re-reads
 * the volume, mute, sleep timer, playback state and station. Deactivation undoes both
 * registrations, clears the logo, hides the spinner and clears keep-screen-on.
 */
package com.lorlalor.radyokulesi.fragment.nowplaying;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.github.nikartm.button.FitButton;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.SessionManager;
import com.lorlalor.radyokulesi.manager.PlayerController;
import com.lorlalor.radyokulesi.model.Station;

import com.bumptech.glide.request.RequestOptions;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import net.bluespiresoftware.aRadioCat.R;

/**
 * The host and views are fixed at construction. The muted and savedVolume fields carry the mute
 * state from one click to the next.
 */
public class FullScreenController {
	private final ViewGroup root;
	private final FullScreenHost host;
	private final ViewGroup toolbar;
	private final TextView stationName;
	private final TextView listName;
	private final TextView stateText;
	private final ImageView logo;
	private final ImageButton prevButton;
	private final ImageButton playPauseButton;
	private final ProgressBar loadingBar;
	private final ImageButton nextButton;
	private final FitButton sleepModeButton;
	private final FitButton screenLockButton;
	private final FitButton muteButton;
	private final FitButton shareButton;
	private final FitButton faveButton;
	private final SeekBar volumeSeekBar;
	/**
	 * Icon tint for selected bottom buttons, used together with normalColor by setButtonState.
	 */
	private final int selectedColor;
	private final int normalColor;

	// Lazily created observer for system settings changes.
	private VolumeObserver volumeObserver;

	/**
	 * Cached result of the last updateMuteState call: true when the music stream volume read 0.
	 * toggleMute branches on it.
	 */
	private boolean muted;
	/**
	 * Music volume saved when muting and restored on unmute, then reset to 0. A value of 0 means
	 * nothing was saved.
	 */
	private int savedVolume = 0;

	/**
	 * Registered on all of Settings.System with descendants, so it is notified of every settings
	 * change. Only URIs containing "volume_music" refresh the seek bar.
	 */
	private class VolumeObserver extends ContentObserver {
		private final Context context;

		VolumeObserver(Context context, Handler handler) {
			super(handler);
			this.context = context;
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// A null URI throws NullPointerException here instead of failing inside the contains
			// check.
			Objects.requireNonNull(uri);
			if (uri.toString().contains("volume_music")) {
				final AudioManager audioManager =
						(AudioManager)context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
				// Setting the progress programmatically reaches onProgressChanged with fromUser
				// false whenever the value changes. That only refreshes the mute state and does
				// not write the volume back.
				updateVolumeSeekBar(audioManager);
			}
			super.onChange(selfChange, uri);
		}
	}

	/**
	 * Looks up every view by id under the fullscreen layout and syncs the volume bar from
	 * AudioManager. The click listeners for the play/pause, share and close controls are supplied
	 * later through the setters.
	 */
	FullScreenController(ViewGroup fullscreen, FullScreenHost host, Configuration config) {
		this.host = host;
		Context context = this.host.getActivity().getApplicationContext();

		root = fullscreen;
		toolbar = fullscreen.findViewById(R.id.fs_top_toolbar);
		stationName = fullscreen.findViewById(R.id.fs_textview_station_name);
		listName = fullscreen.findViewById(R.id.fs_textview_listname);
		stateText = fullscreen.findViewById(R.id.fs_textview_state);
		stateText.setSelected(true); // this enables marquee scrolling
		logo = fullscreen.findViewById(R.id.fs_imageview_stationlogo);
		prevButton = fullscreen.findViewById(R.id.fs_button_prevstation);
		playPauseButton = fullscreen.findViewById(R.id.fs_button_playpause);
		loadingBar = fullscreen.findViewById(R.id.fs_loading_progressbar);
		nextButton = fullscreen.findViewById(R.id.fs_button_nextstation);
		sleepModeButton = fullscreen.findViewById(R.id.fs_bottom_button_sleepmode);
		screenLockButton = fullscreen.findViewById(R.id.fs_bottom_button_screenlock);
		muteButton = fullscreen.findViewById(R.id.fs_bottom_button_mute);
		shareButton = fullscreen.findViewById(R.id.fs_bottom_button_share);
		faveButton = fullscreen.findViewById(R.id.fs_bottom_button_fave);
		volumeSeekBar = fullscreen.findViewById(R.id.fs_volume_seekbar);
		setupVolumeBar(context, volumeSeekBar);

		selectedColor = ContextCompat.getColor(context, R.color.colorFullScreenBottomButtonSelected);
		normalColor = ContextCompat.getColor(context, R.color.colorFullScreenBottomButtonNormal);
		// playPauseButton gets onButtonClick here, which has no branch for it, until
		// setPlayPauseListener replaces the listener. shareButton is left out and gets its
		// listener only from setShareListener.
		View[] buttons = {prevButton, playPauseButton, nextButton, sleepModeButton, screenLockButton, muteButton , faveButton};
		for (View v : buttons) {
			v.setOnClickListener(view -> onButtonClick(view));
		}

		// Starts with the spinner hidden and the logo area sized to the current configuration.
		setLoading(false);
		onConfigurationChanged(config);
	}

	/**
	 * The maximum comes from the stream, so the progress maps one to one onto volume steps. For
	 * example, with a maximum of 15, progress 7 is volume 7.
	 */
	private void updateVolumeSeekBar(AudioManager audioManager) {
			if (volumeSeekBar != null) {
				volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
				volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			}
	}

	/**
	 * "Screen lock" here means the window's keep-screen-on flag. With no window nothing changes,
	 * and isScreenLocked then reports false.
	 */
	private void acquireScreenLock() {
		Window window = host.getWindow();
		if (window != null) {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		AppUtils.logDebug("NowPlayingFullScreenPseudoFragment.acquireScreenDimWakeLock: " +
				 "Screen lock state is now:" + isScreenLocked());
	}

	/**
	 * A 360dp-tall screen is below 400, so the logo area is GONE. A 640dp screen shows it.
	 */
	private void updateLogoVisibility(Configuration config) {
		// Hide the logo area on short screens.
		if (config.screenHeightDp < 400) {
			root.findViewById(R.id.player_controls_stationlogo_area).setVisibility(View.GONE);
		} else {
			root.findViewById(R.id.player_controls_stationlogo_area).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the same instance every time, so the unregister in setFullScreenActive removes the
	 * observer that was registered. The Handler is bound to the looper of the thread making the
	 * first call.
	 */
	private ContentObserver getVolumeObserver(Context context) {
		if (volumeObserver == null) {
			volumeObserver = new VolumeObserver(context, new Handler());
		}
		return volumeObserver;
	}

	/**
	 * Muting saves the current volume and sets 0. Unmuting restores the saved volume, or a third
	 * of the maximum when none was saved. For example, a maximum of 15 with savedVolume 0 restores
	 * 15 / 3 = 5. A flags value of 0 shows no system volume UI.
	 */
	private void toggleMute() {
		final Activity activity = host.getActivity();
		if (activity != null) {
			final AudioManager audioManager =
					(AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				if (!muted) {
					savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				} else {
					if (savedVolume <= 0) {
						savedVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3;
					}
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
					// Resetting lets a later unmute with no recorded volume fall back to the
					// one-third default.
					savedVolume = 0;
				}

				// Re-reads the stream so that muted reflects the actual volume, not just the
				// branch taken.
				updateMuteState(audioManager);
			}
		}
	}

	/**
	 * Does nothing when the activity is null. Requests that match the current EventBus
	 * registration are logged and ignored, so repeated activations do not register twice.
	 */
	private void setFullScreenActive(boolean enableFullScreen) {
		final Activity activity = host.getActivity();
		Context context = activity == null
				? null
				: activity.getApplicationContext();
		if (context != null) {
			if (enableFullScreen) {
				if (isFullScreenActive()) {
					AppUtils.logInfo("Fullscreen mode is already ACTIVE while trying to activate. Noopping.");
				} else {
					AppUtils.logDebug("Fullscreen mode is now active and responds to events.");
					// Registering first makes isFullScreenActive return true from this point on.
					EventBus.getDefault().register(this);

					// Passing true also delivers changes to child URIs such as individual volume
					// keys.
					context.getContentResolver().registerContentObserver(
							Settings.System.CONTENT_URI, true, getVolumeObserver(context));

					final AudioManager audioManager =
							(AudioManager)context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
					// Events and volume changes were not received while inactive, so the volume
					// bar, mute and sleep buttons, playback state and station are re-read here.
					updateVolumeSeekBar(audioManager);
					updateMuteState(audioManager);

					setButtonState(sleepModeButton, SessionManager.isOffTimerActive());
					updateState(PlayerController.getState(), null);
					updateStation(PlayerController.getCurrentStation(), activity);
				}
			} else {
				if (!isFullScreenActive()) {
					AppUtils.logInfo("Fullscreen mode is already DEACTIVATED while trying to deactivate. Noopping.");
				} else {
					AppUtils.logDebug("Fullscreen mode is now deactivated.");
					EventBus.getDefault().unregister(this);

					context.getContentResolver().unregisterContentObserver(getVolumeObserver(context));

					// Dropping the logo drawable releases the image while the panel is collapsed.
					// updateStation loads it again on the next activation.
					logo.setImageDrawable(null);

					setLoading(false);
					releaseScreenLock();
					// Every deactivation clears keep-screen-on, so the button is deselected to
					// match.
					setButtonState(screenLockButton, false);
				}
			}
		}
	}

	/**
	 * Dispatches on view identity. The context may be null, which only skips the actions that need
	 * it.
	 */
	private void onButtonClick(View view) {
		Context context = host.getActivity();

		if (view == prevButton) {
			changeStation(true);
		} else if (view == nextButton) {
			changeStation(false);
		} else if (view == sleepModeButton) {
			if (context != null) {
				SessionManager.toggleOffTimer(context);
			}
		} else if (view == screenLockButton) {
			// Toggles the flag and then re-reads it, so the button and toast show the real result.
			// For example, with no window the state stays false.
			if (isScreenLocked()) {
				releaseScreenLock();
			} else {
				acquireScreenLock();
			}

			boolean state = isScreenLocked();
			setButtonState(screenLockButton, state);
			if (context != null) {
				int strId = state
						? R.string.fullscreen_screen_lock_on_msg
						: R.string.fullscreen_screen_lock_off_msg;
				Toast.makeText(context, context.getString(strId), Toast.LENGTH_SHORT).show();
			}
		} else if (view == muteButton) {
			toggleMute();
		} else if (view == faveButton && context != null) {
			Station station = PlayerController.getCurrentStation();
			if (station != null) {
				// Flips the favorite flag and updates the heart directly, without waiting for an
				// event.
				boolean fave = station.isFavorite(context);
				if (!fave) {
					LocalDataManager.addFavorite(context, station.getId());
				} else {
					LocalDataManager.removeFavorite(context, station.getId());
				}
				setButtonState(faveButton, !fave);
			}
		}
	}

	/**
	 * ERROR counts as playing here, so moving on from a failed station passes wasPlaying true to
	 * setStation. A null neighbor only logs a warning.
	 */
	private void changeStation(boolean changeToPrevious) {
		boolean wasPlaying =
				PlayerController.isPlayingOrLoading() ||
				PlayerController.getState() == PlayerController.PlaybackState.ERROR;
		Station station = changeToPrevious
				? PlayerController.getPreviousStation(false)
				: PlayerController.getNextStation(false);
		if (station != null) {
			PlayerController.setStation(station, wasPlaying, true);
		} else {
			AppUtils.logWarn("next or previous station could not be found");
		}
	}

	private void releaseScreenLock() {
		Window window = host.getWindow();
		if (window != null) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		AppUtils.logDebug("NowPlayingFullScreenPseudoFragment.removeScreenDimWakeLock: " +
				 "Screen lock state is now:" + isScreenLocked());
	}

	/**
	 * Reads the keep-screen-on bit from the window attributes. It is false when there is no
	 * window.
	 */
	private boolean isScreenLocked() {
		Window window = host.getWindow();
		return window != null &&
			(window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	/**
	 * Sets the state of a button that can be active. The button color and icons are updated accordingly.
	 * @param button Button to update
	 * @param active Select the button if true. Deselect if false.
	 */
	private void setButtonState(FitButton button, boolean active) {
		button.setSelected(active);
		button.setIconColor(active ? selectedColor : normalColor);

		// Only the favorite button also swaps its icon between a filled and an outlined heart.
		if(button == faveButton) {
			final Activity activity = host.getActivity();
			if (activity != null) {
				Drawable star = ContextCompat.getDrawable(activity,
						active ? R.drawable.icon_heart_filled : R.drawable.icon_heart_outline);
				if(star !=null) button.setIcon(star);
			}
		}
	}

	/**
	 * INVISIBLE keeps the spinner's layout space, so the surrounding controls do not shift when
	 * loading toggles.
	 */
	private void setLoading(boolean loading) {
	loadingBar.setIndeterminate(loading);
	loadingBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Deriving muted from the volume means that dragging the seek bar to 0 also counts as muted.
	 */
	private void updateMuteState(AudioManager audioManager) {
		muted = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
		setButtonState(muteButton, muted);
	}

	private void setupVolumeBar(Context context, SeekBar seekBar) {
		AudioManager audioManager = (AudioManager)context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		updateVolumeSeekBar(audioManager);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					AppUtils.logError("seeky " + progress);
					if (audioManager != null) {
						if (fromUser) {
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
						}
						updateMuteState(audioManager);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
		}


	/**
	 * A null stateDetail falls back to the host's text. Only LOADING leaves loading true, which
	 * shows the spinner over a transparent icon. Any other enum value throws AssertionError.
	 */
	void updateState(PlayerController.PlaybackState state, CharSequence stateDetail) {
		if (stateDetail == null) {
			stateDetail = host.getStateText();
		}
		AppUtils.logInfo("Full screen decorating for state string: " + stateDetail);
		stateText.setText(stateDetail);

		boolean loading = true;
		int playpauseIconId;
		switch (state) {
			case PLAYING:
				playpauseIconId = R.drawable.icon_pause;
				loading = false;
				break;
			case LOADING:
				// Hide the Play or Pause icon while we are loading.
				playpauseIconId = android.R.color.transparent;
				break;
			case STOPPED:
			case ERROR:
				playpauseIconId = R.drawable.icon_play;
				loading = false;
				break;
			default:
				throw new AssertionError("unhandled PlayingManager state");
		}

		playPauseButton.setImageResource(playpauseIconId);
		setLoading(loading);
	}

	/**
	 * A null station leaves every view unchanged. The logo is loaded circle-cropped with no
	 * placeholder, and a default logo is used on error.
	 */
	@SuppressLint("CheckResult")
	void updateStation(Station station, Activity activity) {
		if (station != null) {
			stationName.setText(station.getName());

			// Stays empty unless the activity is a MainActivity with a random-seek source, which
			// clears any earlier list name.
			String listNameText = "";
			if (activity instanceof MainActivity) {
				// Shows the list the random seek is going through, if any.
				String randomSeekListName = ((MainActivity)activity).getRandomSeekSource();
				if (randomSeekListName != null) {
					listNameText = activity.getString(
							R.string.otomatik_tarayici_liste_prefix, randomSeekListName);
				}
			}

			listName.setText(listNameText);

			LocalDataManager.loadStationLogo(activity, station)
				.apply(RequestOptions.circleCropTransform())
				.error(R.drawable.icon_default_station_logo)
				.placeholder(null)
				.into(logo);

			setButtonState(faveButton, station.isFavorite(activity));
		}
	}

	/**
	 * The EventBus registration is the only active flag, so it cannot drift from the event
	 * subscription.
	 */
	boolean isFullScreenActive() {
		return EventBus.getDefault().isRegistered(this);
	}

	void onConfigurationChanged(Configuration config) {
		updateLogoVisibility(config);
	}

	void deactivate() {
		setFullScreenActive(false);
	}

	void setViewAlpha(float alpha) {
		root.setAlpha(alpha);
	}

	/**
	 * The close button and the whole toolbar share one listener.
	 */
	void setCloseListener(View.OnClickListener listener) {
		root.findViewById(R.id.fs_button_close).setOnClickListener(listener);
		toolbar.setOnClickListener(listener);
	}

	void setPlayPauseListener(View.OnClickListener listener) {
		playPauseButton.setOnClickListener(listener);
	}

	void setShareListener(View.OnClickListener listener) {
		shareButton.setOnClickListener(listener);
	}

	/**
	 * Receives EventMessage posts only while registered, that is, while active. Only two message
	 * strings update buttons, and all others are ignored.
	 */
	@Subscribe
	public void onEventMainThread(com.lorlalor.radyokulesi.manager.EventMessage event) {
		String message = event.getMessage();
		Activity activity = host.getActivity();

		switch (message) {
			case "EVENT_FAVORITES_EDITED":
				Station station = PlayerController.getCurrentStation();
				if (activity != null && station != null) {
					setButtonState(faveButton, station.isFavorite(activity));
				}
				break;
			case "EVENT_OFFTIMER_STATE_CHANGED":
				if (activity != null) {
					setButtonState(sleepModeButton, SessionManager.isOffTimerActive());
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Only STATE_COLLAPSED deactivates. Expanded, hidden, settling, dragging, half-expanded and
	 * unknown states all activate, so the panel starts updating as soon as a drag begins. A
	 * repeated activation is ignored by setFullScreenActive.
	 */
	void onSheetStateChanged(int newState) {
		boolean activate = true;
		String stateStr = "";
		switch (newState) {
			case BottomSheetBehavior.STATE_COLLAPSED:
				activate = false;
				stateStr = "Collapsed";
				break;
			case BottomSheetBehavior.STATE_EXPANDED:
				stateStr = "Expanded";
				break;
			case BottomSheetBehavior.STATE_HIDDEN:
				stateStr = "Hidden";
				break;
			case BottomSheetBehavior.STATE_SETTLING:
				stateStr = "Settling";
				break;
			case BottomSheetBehavior.STATE_DRAGGING:
				stateStr = "Dragging";
				break;
			case BottomSheetBehavior.STATE_HALF_EXPANDED:
				stateStr = "Half-expanded";
				break;
			default:
				stateStr = "N/A";
				break;
		}

		setFullScreenActive(activate);
		AppUtils.logError("Fullscreen mode stateChanged: " + stateStr);
	}
}
