/*
 * Shows the current station and playback state in a mini-player, which sits on a bottom sheet that
 * expands into a full-screen player driven by FullScreenController. All state is read from
 * PlayerController's static getters and redrawn when EventBus messages arrive, such as station,
 * playback state, metadata, favourites and init data changes. The sheet's slide offset cross-fades
 * the mini-player against the full-screen mask. Reaching the expanded state sets up a
 * detail-screen banner ad, and reaching the collapsed state removes it. Mini-player clicks toggle
 * playback, favourites or the sheet, or open a station popup menu with tag and province
 * navigation, a sleep timer, error reporting and sharing. The bus is registered in onCreate,
 * before any view exists, so the event handler must tolerate null views.
 */
package com.lorlalor.radyokulesi.fragment.nowplaying;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.ads.AdmobBannerAd;
import app.ads.BannerAd;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorlalor.radyokulesi.API.ServiceManager;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.EventMessage;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.PlayerController;
import com.lorlalor.radyokulesi.manager.PlayerController.PlaybackState;
import com.lorlalor.radyokulesi.manager.SessionManager;
import com.lorlalor.radyokulesi.model.Province;
import com.lorlalor.radyokulesi.model.Station;
import com.lorlalor.radyokulesi.model.Tag;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.bluespiresoftware.aRadioCat.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Serves as the click listener for every mini-player view, and as the FullScreenHost that lends
 * the full-screen controller its window and current state text.
 */
public class NowPlayingFragment extends Fragment implements View.OnClickListener, FullScreenHost
{
	//station actions menu groups and item ids
	private static final int STATION_TAG_MENUGROUP = 1000;
	/**
	 * Tag menu item ids are this offset plus the tag id, so tag 5 becomes item 1005; the group id,
	 * not the item id range, tells tags and provinces apart when a click is dispatched.
	 */
	private static final int STATION_TAG_SUBMENU_ITEMID_OFFSET = 1000;
	private static final int STATION_PROVINCE_MENUGROUP = 2000;
	/**
	 * Province item ids use the same scheme, so province 34 becomes item 2034 and is turned back
	 * into 34 by subtracting this offset on click.
	 */
	private static final int STATION_PROVINCE_SUBMENU_ITEMID_OFFSET = 2000;
	/**
	 * These fixed items are added with group Menu.NONE, so they reach the default branch of
	 * onStationMenuItemSelected and are matched by item id there.
	 */
	private static final int MENU_SLEEP = 1;
	private static final int MENU_REPORT_ERROR = 2;
	private static final int MENU_SHARE = 3;

	private TextView stationNameView;
	private TextView playingStateView;
	private ImageView stationLogo;
	private ImageButton favoriteButton, menuButton, playPauseButton;

	/**
	 * Holds only the last animator started for playing, stopped or error states, so the next one
	 * can cancel it; the loading animators are not kept here.
	 */
	private ObjectAnimator progressAnimator = null;
	private Animation playPauseAnimation, labelAnimation;
	private ProgressBar loadingProgress, playingStateProgress;
	/**
	 * Stays null until onViewCreated finds the activity's sheet; every method that uses it checks
	 * for null first, except the station-changed event branch.
	 */
	private BottomSheetBehaviorWithDisabledState bottomSheet;
	
	private ViewGroup bannerContainer;
	/**
	 * Non-null only while an ad is set up; loadBannerAd does nothing while it is set, and
	 * removeBannerAd sets it back to null.
	 */
	private BannerAd bannerAd;

	//on fullscreen (player details virtual screen)
	private ViewGroup miniplayerContainer;
	/**
	 * Its alpha always moves opposite to the mini-player's alpha as the sheet slides.
	 */
	private View fullscreenMask;
	private FullScreenController fullScreenController;


	//<editor-fold desc="Lifecycle">
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without attaching to the container, because the fragment manager adds the
		// returned view itself.
		View rootView = inflater.inflate(R.layout.fragment_now_playing, container, false);
		this.stationNameView = rootView.findViewById(R.id.now_playing_station_name);
		this.playingStateView = rootView.findViewById(R.id.now_playing_playing_state);
		this.stationLogo = rootView.findViewById(R.id.now_playing_station_logo);
		this.playPauseButton = rootView.findViewById(R.id.now_playing_playpause_button);
		this.loadingProgress = rootView.findViewById(R.id.now_playing_loading_progressbar);
		this.favoriteButton = rootView.findViewById(R.id.now_playing_button_fav);
		this.menuButton = rootView.findViewById(R.id.now_playing_button_menu);
		
		this.bannerContainer = rootView.findViewById(R.id.fs_banner_container);
		
		//state progress bar
		this.playingStateProgress = rootView.findViewById(R.id.now_playing_playing_state_progressbar);
		// A large maximum gives smooth integer steps for the percentage targets; for example 15
		// percent maps to progress 1500.
		this.playingStateProgress.setMax(10000);
		this.fullscreenMask = rootView.findViewById(R.id.now_playing_playing_state_progressbar_fullscreen_mask);
		
		this.miniplayerContainer = rootView.findViewById(R.id.now_playing_miniplayer_container);

		// Built with the configuration current at view creation; later changes reach it through
		// onConfigurationChanged.
		fullScreenController = new FullScreenController(rootView.findViewById(R.id.now_playing_fullscreen_container),
				this, getResources().getConfiguration());
		// The full-screen buttons call these handlers directly, because onClick ignores every
		// click while the sheet is expanded.
		fullScreenController.setCloseListener(view -> NowPlayingFragment.this.onToggleSheetClick(view));
		fullScreenController.setPlayPauseListener(view -> NowPlayingFragment.this.onPlayPauseClick(view));
		fullScreenController.setShareListener(view -> NowPlayingFragment.this.onShareClick(view));

		// Hidden at first; refreshPlaybackUi shows it only for the LOADING state.
		loadingProgress.setVisibility(View.GONE);

		Context context = getActivity();
		if (context != null)
		{
			// The application context is enough for a color lookup and holds no reference to the
			// activity.
			context = context.getApplicationContext();
			loadingProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.colorAccentVibrant), PorterDuff.Mode.SRC_ATOP);
		}
		
		this.playPauseButton.setOnClickListener(this);
		this.stationLogo.setOnClickListener(this);
		this.favoriteButton.setOnClickListener(this);
		this.menuButton.setOnClickListener(this);
		// The root view falls through to the last branch of onClick, so a tap anywhere else on the
		// mini-player toggles the sheet.
		rootView.setOnClickListener(this);
		
		// Both refreshes run here because events that arrived before the views existed were
		// dropped by the handler's null check.
		refreshStationUi();
		refreshPlaybackUi();
		
		//for long titles
		this.playingStateView.setSelected(true);
		return rootView;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The controller adapts first. When an ad is showing, removeBannerAd returns the old ad
		// view's layout params and loadBannerAd builds a new ad with them; without an ad nothing
		// is loaded.
		fullScreenController.onConfigurationChanged(newConfig);
		//reload the banner for the new configuration
		if (bannerAd != null) loadBannerAd(removeBannerAd());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so events can arrive while the views are
		// gone between onDestroyView and the next onCreateView.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy()
	{
		EventBus.getDefault().unregister(this);
		// The controller is deactivated before super.onDestroy; it is null only if no view was
		// ever created.
		if (fullScreenController != null) fullScreenController.deactivate();
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView()
	{
		AppUtils.logVerbose(this + " destroying view.");
		super.onDestroyView();

		try
		{
			// Detaching the callbacks stops the drawables from holding references to the views
			// being dropped. If any getDrawable returns null, the later calls are skipped and only
			// the error is logged.
			this.stationLogo.getDrawable().setCallback(null);
			this.playPauseButton.getDrawable().setCallback(null);
			this.favoriteButton.getDrawable().setCallback(null);
			this.menuButton.getDrawable().setCallback(null);
		}
		catch (NullPointerException e)
		{
			AppUtils.logError("Error while calling getDrawable.setCallback on imageViews: "+e.getMessage());
		}

		// Only these view fields are cleared. The event handler does nothing while they are null.
		this.stationNameView = null;
		this.playingStateView = null;
		this.stationLogo = null;
		this.playPauseButton = null;
		this.loadingProgress = null;
		this.favoriteButton = null;
		this.menuButton = null;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		Activity activity = getActivity();
		if (activity != null)
		{
			// The behaviour is taken from the activity's now_playing_fragment view, not from this
			// fragment's root, and is cast to the subclass that has an interaction switch.
			setBottomSheetBehavior((BottomSheetBehaviorWithDisabledState) BottomSheetBehavior.from(activity.findViewById(R.id.now_playing_fragment)));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		//miniplayer state again
		onSheetSlide(isSheetExpanded() ? 1 : 0);
		// Both flags are false, so only the container's visibility and, for banner type 1, the
		// logo height are set; no ad is created or removed.
		updateBannerVisibility(false, false);
	}
	//</editor-fold>

	
	//<editor-fold desc="Utils">
	public void setSheetExpanded(boolean value)
	{
		// The sheet is changed only while its interaction is enabled; otherwise this call does
		// nothing.
		if (bottomSheet!=null && bottomSheet.isInteractionEnabled())
		{
			bottomSheet.setState(value ? BottomSheetBehavior.STATE_EXPANDED:BottomSheetBehavior.STATE_COLLAPSED);
		}
	}
	
	private void setBottomSheetBehavior(BottomSheetBehaviorWithDisabledState bottomSheet)
	{
		this.bottomSheet = bottomSheet;
		if (bottomSheet != null)
		{
			// Each slide offset and state change goes both to this fragment and to the full-screen
			// controller, so the two views stay in step.
			bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
			{
				@Override public void onSlide(View bottomSheet, float slideOffset) { onSheetSlide(slideOffset); }
				@Override public void onStateChanged(View bottomSheet, int newState) {
					onSheetStateChanged(newState);
					if (fullScreenController != null) fullScreenController.onSheetStateChanged(newState);
				}
			});

			// With a station already chosen, sheet interaction starts enabled. A station change
			// later enables it too.
			if (PlayerController.getCurrentStation() != null) bottomSheet.setInteractionEnabled(true);

			AppUtils.logDebug("BSB setBottomSheetBehavior "+bottomSheet);
		}
	}

	/**
	 * Maps the sheet offset (0 collapsed, 1 expanded) to opposite alphas for the mini-player and
	 * for the mask and full-screen views.
	 */
	private void onSheetSlide(float offset) {
		final float START_RADIUS_ALPHA = 0.f;
		final float START_EXTRA_LEVEL_RATIO = 0.25f;
		final float MAX_VALUE = 1.f;

		//slide: 1=expanded, 0=collapsed..
		float multiplier = (MAX_VALUE - offset - START_RADIUS_ALPHA) / MAX_VALUE;
		// alpha = min(1, (1 - offset) * 1.25). Offset 0 gives 1.25 capped to 1, offset 0.2 gives
		// 1.0, offset 0.6 gives 0.5 and offset 1 gives 0. The mini-player therefore stays fully
		// opaque for the first fifth of the slide, while the mask takes the remainder (0.5 at
		// offset 0.6).
		float alpha = Math.min(MAX_VALUE, multiplier * (MAX_VALUE + START_EXTRA_LEVEL_RATIO) + START_RADIUS_ALPHA);

		float invAlpha = 1 - alpha;

		// dim miniplayer as it approaches the top
		miniplayerContainer.setAlpha(alpha);

		//darken the rounded fullscreen mask as it approaches the fullscreen
		fullscreenMask.setAlpha(invAlpha);
		if (fullScreenController != null) fullScreenController.setViewAlpha(invAlpha);
	}
	private void onSheetStateChanged(int newState)
	{
		switch (newState) {
			case BottomSheetBehavior.STATE_EXPANDED:
				// INVISIBLE rather than GONE keeps the mini-player's space in the layout. The
				// expanded state also sets up the banner when it is enabled.
				miniplayerContainer.setVisibility(View.INVISIBLE);
				updateBannerVisibility(true, false);
				break;
			case BottomSheetBehavior.STATE_DRAGGING:
			case BottomSheetBehavior.STATE_SETTLING:
			// The mini-player is shown again as soon as a drag starts, so it can fade in with the
			// slide. The banner is dropped only on the fully collapsed state, so a drag that
			// settles back to expanded keeps the ad.
			case BottomSheetBehavior.STATE_COLLAPSED:
				miniplayerContainer.setVisibility(View.VISIBLE);
				if (newState == BottomSheetBehavior.STATE_COLLAPSED) removeBannerAd();
				break;
		}
	}

	private void toggleSheet()
	{
		if (bottomSheet != null)
		{
			// Only the two resting states toggle; a tap while dragging or settling is ignored.
			int currentState = bottomSheet.getState();
			switch (currentState) {
				case BottomSheetBehavior.STATE_EXPANDED: setSheetExpanded(false); break;
				case BottomSheetBehavior.STATE_COLLAPSED: setSheetExpanded(true); break;
			}
		}
	}

	public boolean isSheetExpanded() {
		return (bottomSheet!=null && bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
	}

	@Override
	public Window getWindow() {
		Activity activity = getActivity();
		if (activity != null) return activity.getWindow();
		return null;
	}

	@Override
	public CharSequence getStateText() {
		// Returns whatever the label shows at that moment, which can be stream metadata instead of
		// the state label.
		return playingStateView.getText();
	}

	public Activity getHostActivity() {
		return getActivity();
	}
	//</editor-fold>


	//<editor-fold desc="EventBus">
	@Subscribe
	public void onEventMainThread(EventMessage event)
	{
		// Between onDestroyView and onDestroy the views are gone; onCreateView reads the state anew.
		if (stationNameView == null) return;
		// Messages are matched by string; any other message is ignored.
		switch (event.getMessage())
		{
			case "EVENT_INIT_DATA_UPDATED":
				// Both flags are true, so an existing ad is replaced by one built from the freshly
				// read DataManager banner settings, but only while the sheet is expanded.
				if (isSheetExpanded()) updateBannerVisibility(true, true);
				break;

			case "EVENT_STATION_CHANGED":
				// This is the second way sheet interaction is enabled, after
				// setBottomSheetBehavior, covering the case where no station was chosen at
				// startup.
				bottomSheet.setInteractionEnabled(true);
				
				refreshStationUi();
				refreshPlaybackUi();
				break;
				
			case "EVENT_PLAYING_STATE_CHANGED":
				refreshPlaybackUi();
				// The button pulses on every change away from PLAYING, which covers stopped, error
				// and loading.
				if (PlayerController.getState() != PlaybackState.PLAYING) animatePlayPauseButton();
				break;
				
			case "EVENT_METADATA_UPDATED":
				// Metadata is applied only while playing, so a late update cannot replace a
				// loading or error label.
				if (PlayerController.getState() == PlaybackState.PLAYING)
				{
					String metadata = PlayerController.getMetadata();
					AppUtils.logDebug("Got metadata update event: "+metadata);
					boolean hasMetadata = metadata != null && metadata.length() > 0;
					// Cancelling the label animation stops its repeat callback from writing the
					// older state text over the metadata.
					if (hasMetadata && labelAnimation != null) labelAnimation.cancel();
					// Null or empty metadata falls back to the plain state label.
					String text = (!hasMetadata
									   ? (PlayerController.getStateLabel(getActivity(), PlayerController.getState()))
									   : (PlayerController.getMetadata()));

					playingStateView.setText(text);
					//also update fullscreen mode
					if (fullScreenController != null && fullScreenController.isFullScreenActive()) fullScreenController.updateState(PlayerController.getState(), null);
				}
				break;
				
			case "EVENT_FAVORITES_EDITED":
				updateFavoriteIcon();
				break;
		}
	}
	//</editor-fold>

	
	//<editor-fold desc="UI-side, no playing state">
	private void refreshStationUi()
	{
		Station station = PlayerController.getCurrentStation();
		Activity context = getActivity();

		if (station != null)
		{
			stationNameView.setText(station.getName());

			int logoHeight = (int)getResources().getDimension(R.dimen.now_playing_fragment_height_minus_shadow);
			// The size is kept at 100 or more.
			logoHeight = Math.max(AppUtils.dpToPxInt(context, logoHeight), 100);

			AppUtils.logDebug("[onDrawBugInvestigation] NowPlayingFragment began loading station logo into target (height: "+logoHeight+"). USING NEW WAY.");
			// Clearing any pending request on the logo first stops an older station's load from
			// still targeting this view.
			Glide.with(stationLogo).clear(stationLogo);
			// The target remembers the station id, so a result that finishes after a station
			// switch is discarded.
			LocalDataManager.loadStationLogo(context, station).into(new NowPlayingTarget(station.getId(), stationLogo, logoHeight, logoHeight));

			this.menuButton.setEnabled(true);
			this.favoriteButton.setEnabled(true);
		}
		else
		{
			stationNameView.setText(R.string.nowplaying_welcome_title);
			// Without a station, the placeholder logo is shown and the menu and favourite buttons
			// are disabled, since both act on the current station.
			stationLogo.setImageResource(R.drawable.list_item_logo_transparent);
			this.menuButton.setEnabled(false);
			this.favoriteButton.setEnabled(false);
		}

		updateFavoriteIcon();

		// The full-screen player is updated only while it is active.
		if (fullScreenController != null && fullScreenController.isFullScreenActive()) fullScreenController.updateStation(station, context);
	}
	
	private void animatePlayPauseButton()
	{
		//animate the playpause button a little
		if (playPauseAnimation == null)
		{
			// Loaded once, on first use, and reused for every later pulse.
			playPauseAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.play_pause);
			playPauseAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		}

		playPauseButton.startAnimation(playPauseAnimation);
	}

	private void animateStateLabel(final CharSequence text)
	{
		// Stops a running label animation so that the new animation and its text take over.
		playingStateView.clearAnimation();
		if (labelAnimation == null) labelAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.now_playing_state_label);
		// The listener is replaced on every call so that it holds the latest text. The text
		// changes only in onAnimationRepeat, so the animation resource must repeat at least once
		// for the new text to appear.
		labelAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				playingStateView.setText(text);
			}
		});
		labelAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

		playingStateView.startAnimation(labelAnimation);
	}

	/**
	 * Glide target that holds the ImageView only weakly, so a pending load does not keep a
	 * destroyed view alive, and that delivers the final image only if its station is still
	 * current.
	 */
	private static class NowPlayingTarget extends SimpleTarget<Drawable> {
		private final WeakReference<ImageView> viewRef;
		private final int stationId;

		NowPlayingTarget(int stationId, ImageView view, int width, int height) {
			super(width, height);
			this.viewRef = new WeakReference<>(view);
			this.stationId = stationId;
			AppUtils.logDebug("[onDrawBugInvestigation][NowPlayingTarget] NowPlayingFragment target init. stid: "+stationId);
		}

		private boolean isCurrentStation() {
			Station station = PlayerController.getCurrentStation();
			return station != null && station.getId() == stationId;
		}

		private void showDrawable(Drawable drawable) {
			final ImageView view = viewRef.get();
			if (view != null) {
				Glide.with(view).clear(view);
				view.setImageDrawable(drawable);
			}
		}

		@Override public void onLoadStarted(Drawable placeholder) {
			AppUtils.logDebug("[onDrawBugInvestigation][NowPlayingTarget] onLoadStarted: "+stationId);
			// Placeholder and error drawables are shown whatever the current station is; only the
			// final resource is checked against the station id.
			if (placeholder != null) showDrawable(placeholder);
			super.onLoadStarted(placeholder);
		}
		@Override public void onLoadCleared(Drawable placeholder) {
			//no need to set anything
			AppUtils.logDebug("[onDrawBugInvestigation][NowPlayingTarget] onLoadCleared: "+stationId+" (We only saw this method being called when the user switches stations when the app is in background)");
			super.onLoadCleared(placeholder);
		}
		@Override public void onLoadFailed(Drawable error) {
			AppUtils.logError("[onDrawBugInvestigation][NowPlayingTarget] load FAILED: "+stationId+". Error: "+error);
			if (error != null) showDrawable(error);

			super.onLoadFailed(error);
		}

		@Override
		public void onResourceReady(Drawable resource, Transition<? super Drawable> glideAnimation) {
			// For example, a load for station 7 that finishes after the user switched to station 9
			// is logged and never drawn.
			if (isCurrentStation()) {
				AppUtils.logDebug("[onDrawBugInvestigation][NowPlayingTarget] NowPlayingFragment target onResourceReady: Got drawable for stid: "+stationId+" \u2714");
				// The result is cast to BitmapDrawable. A recycled bitmap is reported to
				// Crashlytics instead of being drawn.
				Bitmap bitmap = ((BitmapDrawable)resource).getBitmap();
				if (bitmap.isRecycled()) {
					FirebaseCrashlytics.getInstance().recordException(new Exception("[onDrawBugInvestigation][NowPlayingTarget]" +
							"[XXX] CAUGHT RECYCLED BITMAP IN onResourceReady..."));
				}
				else {
					showDrawable(resource);
				}
			}
			else {
				final Station station = PlayerController.getCurrentStation();
				AppUtils.logWarn("[onDrawBugInvestigation][NowPlayingTarget] NowPlayingFragment target onResourceReady: Target Stid mismatch with currentStation (will not set in imageView): "+
						stationId+" vs "+(station==null?"NULL???!!":station.getId()));
			}
		}
	}

	private void updateFavoriteIcon()
	{
		Station station = PlayerController.getCurrentStation();

		int resourceId;
		int colorId;
		
		// No station and a non-favourite station both get the off icon and color.
		if (station == null || !station.isFavorite(getActivity()))
		{
			resourceId = R.drawable.ic_favorite_off;
			colorId = R.color.notificationFaveButtonColorOff;
		}
		else {
			resourceId = R.drawable.ic_favorite_on;
			colorId = R.color.notificationFaveButtonColorOn;
		}

		favoriteButton.setImageResource(resourceId);
		
		// The tint is skipped when the fragment is detached, but the icon resource is still set.
		Context context = getActivity();
		if (context != null)
		{
			context = context.getApplicationContext();
			favoriteButton.setColorFilter(ContextCompat.getColor(context, colorId), PorterDuff.Mode.SRC_ATOP);
		}
	}
	//</editor-fold>
	
	
	//<editor-fold desc="PlayingState-related">
	private void refreshPlaybackUi()
	{
		final PlaybackState state = PlayerController.getState();

		updatePlayIcon(state);

		//status text
		String stateText = PlayerController.getCurrentStation() != null
				? PlayerController.getStateLabel(getActivity(), state)
				: getString(R.string.now_playing_welcome_title_2);

		// A running animation forces a restart even when the text is unchanged, so the text it
		// shows on repeat is the latest.
		if (!playingStateView.getText().equals(stateText) || playingStateView.getAnimation() != null)
		{
			animateStateLabel(stateText);
		}

		boolean buffering = (state == PlaybackState.LOADING);
		if (buffering) {
			loadingProgress.setVisibility(View.VISIBLE);
		}
		else {
			loadingProgress.setVisibility(View.GONE);
		}

		//also update fullscreen mode
		if (fullScreenController != null && fullScreenController.isFullScreenActive()) fullScreenController.updateState(state, stateText);

		//animate for the new state
		animateForState(PlayerController.getState());
	}
	
	private void updatePlayIcon(PlaybackState state)
	{
		final int imageResId;
		switch (state)
		{
			case PLAYING:
				imageResId = R.drawable.icon_pause;
				break;
			case LOADING:
				// A transparent image leaves only the loading spinner visible over the button.
				imageResId = android.R.color.transparent;
				break;
			case STOPPED:
			case ERROR:
				imageResId = R.drawable.icon_play;
				break;
			default:
				// Any new PlaybackState value must be added here, or this method throws.
				throw new AssertionError("unhandled PlayingManager state");
		}
		playPauseButton.setImageResource(imageResId);
	}

	private ObjectAnimator createProgressAnimator(int percentTarget, long duration, Interpolator interpolator) {
		// For example, a target of 15 gives 0.15 * 10000 = 1500. ofInt with a single value
		// animates from the current progress to that target.
		float targetFloat = percentTarget / 100.f;
		int targetInt = (int)(playingStateProgress.getMax() * targetFloat);
		ObjectAnimator animator = ObjectAnimator.ofInt(playingStateProgress, "progress", targetInt);
		animator.setDuration(duration);
		animator.setInterpolator(interpolator);
		// With auto-cancel on, starting any of these animators cancels the others on the same bar
		// and property, so loading and playing animations never fight.
		animator.setAutoCancel(true);
		return animator;
	}
	private void animateForState(PlaybackState state)
	{
		switch (state)
		{
			case PLAYING:
				animatePlayingProgress(100, 200);
				break;

			case LOADING:
				// Loading jumps to 15 percent in 150 ms, then creeps to 90 percent over the
				// remaining 17850 ms; the bar reaches 100 only once playback starts.
				animateLoadingProgress(15, 90, 18000L);
				break;

			case STOPPED:
			case ERROR:
				animatePlayingProgress(0, 300);
				break;
		}
	}
	private void animateLoadingProgress(int zone1Percent, int zone2Percent, long totalTime) {
		//quick first zone, then a slow second zone over the rest of the total time
		final long ZONE1_DUR = 150;
		ObjectAnimator zone2Animator = createProgressAnimator(
				zone2Percent, Math.max(totalTime - ZONE1_DUR, ZONE1_DUR), new AccelerateDecelerateInterpolator());
		ObjectAnimator zone1Animator = createProgressAnimator(
				zone1Percent, ZONE1_DUR, new DecelerateInterpolator());
		zone1Animator.addListener(new Animator.AnimatorListener() {
			@Override public void onAnimationStart(Animator animation) {}
			@Override
			public void onAnimationEnd(Animator animation) {
				// The second zone starts only when the first ends on its own.
				zone2Animator.start();
			}
			@Override
			public void onAnimationCancel(Animator animation) {
				// A cancelled animator also reports onAnimationEnd, so removing the listeners here
				// keeps a cancelled first zone from starting the second.
				animation.removeAllListeners();
			}
			@Override public void onAnimationRepeat(Animator animation) {}
		});
		zone1Animator.start();
	}

	private void animatePlayingProgress(int percentTarget, long duration) {
		ObjectAnimator newAnimator = createProgressAnimator(
				percentTarget, duration, new DecelerateInterpolator());
		// The previous animator is cancelled before the new one starts, and the new one is stored
		// so the next call can cancel it.
		if (progressAnimator != null) progressAnimator.cancel();
		newAnimator.start();
		progressAnimator = newAnimator;
	}

	//</editor-fold>


	//<editor-fold desc="Buttons">
	private void onToggleSheetClick(View v)
	{
		toggleSheet();
	}

	private void onPlayPauseClick(View v)
	{
		togglePlayback();
	}

	private void onShareClick(View v)
	{
		shareStation();
	}

	@Override
	public void onClick(View v)
	{
		//no clicks when expanded
		if (isSheetExpanded())
		{
			AppUtils.logError("CLICK RECEIVED IN FULL SCREEN MODE "+v);
			return;
		}

		// The logo and the play button both toggle playback.
		if (v == playPauseButton || v == stationLogo)
		{
			togglePlayback();
		}
		else if (v == menuButton)
		{
			onMenuButtonClick((ImageButton) v);
		}
		else if (v == favoriteButton)
		{
			// The icon is not changed here; updateFavoriteIcon redraws it on the favourites-edited
			// event and on station refresh.
			final Station station = PlayerController.getCurrentStation();
			if (station != null)
			{
				Context context = getActivity();
				if (context != null)
				{
					context = context.getApplicationContext();
					if (!station.isFavorite(context))
					{
						LocalDataManager.addFavorite(context, station.getId());
					}
					else
					{
						LocalDataManager.removeFavorite(context, station.getId());
					}
				}
			}
		}
		else
		{
			// clicks on outside
			toggleSheet();
		}
	}

	private void togglePlayback() {
		AppUtils.logDebug("NowPlaying playpause button pressed");
		// Loading counts as playing, so a tap while buffering stops playback.
		if (PlayerController.isPlayingOrLoading()) PlayerController.stopPlaying();
		else {
			if (PlayerController.getCurrentStation() != null) PlayerController.beginPlayingCurrentStation(true);
			else {
				Toast.makeText(getActivity(), getString(R.string.baslamak_icin_radyo_secin), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void onMenuButtonClick(ImageButton button) {
		AppUtils.logDebug("[STMenu] stationActionsMenuButtonPressed...");
		showStationMenu(getActivity(), button);
	}

	private void showStationMenu(Context context, ImageButton button) {
		final Station station = PlayerController.getCurrentStation();
		// No menu opens without a station, because every item acts on it.
		if (station == null) return;

		PopupMenu popupMenu = new PopupMenu(
				new ContextThemeWrapper(
						context, R.style.stationActionsPopupMenuStyle), button, Gravity.TOP | Gravity.LEFT);
		popupMenu.setForceShowIcon(true);

		//populate
		Menu topLevelMenu = popupMenu.getMenu();
		final String stationTagGoMenu = getString(R.string.station_action_title_go_to_tag);
		ArrayList<Station.BasicTag> stationTags = station.getGenres();

		if (stationTags != null && stationTags.size() > 0)
		{
			for (Station.BasicTag tag : stationTags)
			{
				MenuItem createdItem;
				// The tag id is encoded in the item id with the tag offset, under the tag group.
				createdItem = topLevelMenu.add(STATION_TAG_MENUGROUP, STATION_TAG_SUBMENU_ITEMID_OFFSET + tag.getId(),
						Menu.NONE, String.format(stationTagGoMenu,tag.getName()));
				createdItem.setIcon(R.drawable.ic_genre_16dp);
			}
		}

		// A province id of -1 means the station has none; an empty name also skips the item.
		final String stationProvince = station.getProvinceId()==-1 ? null : station.getProvinceName();

		if (stationProvince != null && !stationProvince.isEmpty())
		{
			final MenuItem provItem = topLevelMenu.add(STATION_PROVINCE_MENUGROUP, STATION_PROVINCE_SUBMENU_ITEMID_OFFSET + station.getProvinceId(),
					Menu.NONE, String.format(stationTagGoMenu, stationProvince));
			provItem.setIcon(R.drawable.ic_map_16dp);
		}

		//sleep setup

		final MenuItem sleepItem = topLevelMenu.add(Menu.NONE, MENU_SLEEP, Menu.NONE,
				getString(SessionManager.isOffTimerActive() ? R.string.station_action_title_set_sleep_cancel : R.string.station_action_title_set_sleep));
		sleepItem.setIcon(R.drawable.ic_content_clock);

		//report error menu

		final MenuItem errorItem = topLevelMenu.add(Menu.NONE, MENU_REPORT_ERROR, Menu.NONE, R.string.station_action_title_report_error);
		errorItem.setIcon(R.drawable.ic_content_warning);

		//share item

		final MenuItem shareItem = topLevelMenu.add(Menu.NONE, MENU_SHARE, Menu.NONE,
				getString(R.string.station_action_title_share_station));
		shareItem.setIcon(R.drawable.ic_action_share);
		
		//invoke
		popupMenu.setOnMenuItemClickListener(item -> onStationMenuItemSelected(context, station, item));
		popupMenu.show();
	}

	private boolean onStationMenuItemSelected(Context context, Station station, MenuItem item) {
		AppUtils.logDebug("[STMenu] Station actions menu item pressed: "+item);

		int itemId;
		switch (item.getGroupId())
		{
			case STATION_TAG_MENUGROUP:
				// For example, item 1005 gives tag id 5.
				final int tagId = item.getItemId() - STATION_TAG_SUBMENU_ITEMID_OFFSET;
				AppUtils.logDebug("[STMenu] Station tag pressed: "+tagId);

				Activity activity = getActivity();
				// Navigation happens only inside MainActivity. An unknown id leads to no action,
				// but the item still counts as handled.
				if (activity instanceof MainActivity)
				{
					final Tag tag = DataManager.getTagById(tagId);
					if (tag != null) {
						((MainActivity)activity).onGenreClicked(tag, true);
					}
				}

				break;

			case STATION_PROVINCE_MENUGROUP:

				final int prId = item.getItemId() - STATION_PROVINCE_SUBMENU_ITEMID_OFFSET;
				AppUtils.logDebug("[STMenu] Station province pressed: "+prId);

				Activity ac = getActivity();
				if (ac instanceof MainActivity)
				{
					final Province pr = DataManager.getProvinceById(prId);
					if (pr != null) {
						((MainActivity)ac).onProvinceClicked(pr, true);
					}
				}

				break;

			default:
				//other items
				itemId = item.getItemId();
				switch (itemId)
				{
					case MENU_SHARE:
						AppUtils.logDebug("[STMenu] Button pressed: Share");
						shareStation();
						break;

					case MENU_SLEEP:
						AppUtils.logDebug("[STMenu] Button pressed: Sleep");
						SessionManager.toggleOffTimer(context);
						break;

					case MENU_REPORT_ERROR:
						AppUtils.logDebug("[STMenu] Button pressed: Sorun bildir");
						showReportErrorDialog(context, station);
						break;

					// Returning false leaves an unknown item to the popup menu's default handling.
					default: return false; //unhandled menu item. return
				}
		}
		return true; //ate the item
	}

	private void shareStation()
	{
		final Context callerContext = getActivity();
		if (callerContext == null)
		{
			AppUtils.logError("shareButtonPressed: Couldn't find attached activity! Returning.");
			return;
		}
		
		final Context applicationContext = callerContext.getApplicationContext();
		
		final Station station = PlayerController.getCurrentStation();
		final String stationName = station.getName();
		
		final String actionName = applicationContext.getString(R.string.share_subject) + ": " + applicationContext.getString(R.string.app_name);
		// The share text is filled with the station name, the store link with the station id
		// appended, and the app's social handle, in that order.
		String shareText = String.format(applicationContext.getString(R.string.share_text),
				stationName,
				DataManager.getStoreUrl() + "?dlrdr=andr_sharesheet&brnc=tr&s=android&stid=" + station.getId(),
				applicationContext.getString(R.string.app_social_handle));
		final Intent sendIntent = new Intent()
				.setAction(Intent.ACTION_SEND)
				.setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, actionName)
				.putExtra(Intent.EXTRA_TEXT, shareText)
				.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try
		{
			// The share event is logged only after the chooser started without an exception.
			startActivity(Intent.createChooser(sendIntent,
					applicationContext.getString(R.string.message_dinlediginiz_radyoyu_paylasin)));

			SessionManager.logShareEvent(station.getName());
		}
		catch (ActivityNotFoundException ex)
		{
			AppUtils.logError("Exception handled " + ex);
		}
	}


	//report error dialog
	private void showReportErrorDialog(Context context, Station station) {
		// The log names only the first null argument found.
		if (context == null || station == null)
		{
			AppUtils.logError("presentReportErrorDialog: " + (context==null ? "context" : "station") + " is null! No-opping.");
			return;
		}
		final String stationName = station.getName();

		final String url = station.getUrl();
		AlertDialog.Builder d = new AlertDialog.Builder(context);
		// The station name is wrapped in bold tags and the formatted title is parsed as HTML.
		d.setTitle(Html.fromHtml(String.format(context.getString(R.string.sorun_bildir_dialog_title), "<b>"+stationName+"</b>")));

		final String[] options = {
				 context.getString(R.string.station_action_report_error_option_cantconnect),
				 context.getString(R.string.station_action_report_error_option_interruptions),
				 context.getString(R.string.station_action_report_error_option_badsoundquality),
				 context.getString(R.string.station_action_report_error_option_toomanyads)
		};

		//this key will be logged & submitted (no i18n)
		final String[] optionKeys =	{"cantconnect", "interruptions", "badsoundquality", "toomanyads"};

		// A one-element array lets the lambdas change the selection; -1 means nothing chosen yet.
		final int[] selectedOptionIndex = {-1};
		d.setSingleChoiceItems(options, selectedOptionIndex[0], (dialogInterface, which) -> selectedOptionIndex[0] = which);

		//negative action: just close
		d.setNegativeButton(R.string.kapat, (dialogInterface, which) -> dialogInterface.dismiss());

		//positive action listener is set after show, so the dialog isn't dismissed without a selection
		d.setPositiveButton(R.string.sorun_bildir_ok_button_title, null);

		AlertDialog dialog = d.create();

		TextView tv = dialog.findViewById(android.R.id.message);
		if (tv != null)
		{
			tv.setSingleLine(false);
			tv.setMaxLines(Integer.MAX_VALUE);
			tv.setEllipsize(null);
		}
		
		dialog.show();

		// The button exists only after show. Setting its listener here replaces the default one
		// that closes the dialog, so pressing OK with no choice does nothing.
		final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		okButton.setOnClickListener(v -> {
			if (selectedOptionIndex[0] != -1)
			{
				dialog.dismiss();
				ServiceManager.sendPlayingFail(url, stationName, "UserReport::"+ optionKeys[selectedOptionIndex[0]]);
				Toast.makeText(context, String.format(context.getString(R.string.sorun_bildir_success_message), stationName), Toast.LENGTH_LONG).show();
			}
		});
		// OK stays disabled until a list item is tapped.
		okButton.setEnabled(false);

		// This listener on the list records the tapped position and enables OK.
		dialog.getListView().setOnItemClickListener((parent, view, position, id) -> {
			selectedOptionIndex[0] = position;
			okButton.setEnabled(position != -1);
		});
	}
	//</editor-fold>

	// banner ad
	private void loadBannerAd(ViewGroup.LayoutParams oldParams) {
		// Builds an ad only when none exists. The type comes from DataManager and the factory
		// returns null for an unknown type. Old layout params are passed through so a reload can
		// keep the previous ad view's layout.
		if (bannerAd == null) {
			final Activity activity = getActivity();
			if (activity == null) return;

			final int type = DataManager.getBannerType();

			if (bannerContainer != null) {
				//create the banner that will be put there
				bannerAd = BannerAd.create(type);
				if (bannerAd == null) {
					AppUtils.logError("UNKNOWN BANNER AD TYPE "+type+" COULDN'T INITIALIZE AD BANNER."); return;
				}

				bannerAd.setup(activity, BannerAd.Placement.Detail, bannerContainer, oldParams);

				// The container reserves the ad's preferred height before the ad has loaded.
				bannerContainer.setMinimumHeight(bannerAd.getPreferredHeight(activity));
			}
			else throw new AssertionError("no banner parent view in layout?");
		}
	}

	/**
	 * Returns the ad view's layout params for reuse by loadBannerAd, or null when there is no ad
	 * or no container.
	 */
	private ViewGroup.LayoutParams removeBannerAd() {
		ViewGroup.LayoutParams returnParams = null;
		if (bannerAd != null) {
			if (bannerContainer != null) {
				returnParams = bannerAd.getAdView().getLayoutParams();
				bannerAd.release(getActivity(), bannerContainer);
				bannerAd = null;
			}

			AppUtils.logDebug("FullScreenBanner: Banner ad scrapped.");
		}
		return returnParams;
	}

	/**
	 * Shows or hides the banner container following DataManager. With the first flag set, it also
	 * creates or removes the ad; with the second, it replaces an ad already in place.
	 */
	private void updateBannerVisibility(boolean andSetupOrScrapBannerIfNeeded, boolean reloadBannerIfAlreadyInPlace) {
		AppUtils.logDebug("FullScreenBanner: determineBannerContainerVisibility: " +
				"andSetupOrScrapBannerIfNeeded:" + andSetupOrScrapBannerIfNeeded +
				" reloadBannerIfAlreadyInPlace:" + reloadBannerIfAlreadyInPlace);
		//determine if the container needs to be hidden or not
		if (DataManager.isDetailScreenBannerEnabled()) {
			final Activity activity = getActivity();
			if (activity == null) {
				AppUtils.logError("FullScreenBanner: no activity during determineBannerContainerVisibility!");
				return;
			}

			// For banner type 1, the background logo height is set to the adaptive ad height,
			// converted from dp to pixels.
			if (DataManager.getBannerType() == 1) {
				//admob
				View backgroundLogo = bannerContainer.findViewById(R.id.banner_ad_backgroundlogo);
				ViewGroup.LayoutParams layoutParams = backgroundLogo.getLayoutParams();
				int logoHeight = AdmobBannerAd.getAdSize(activity).getHeight();
				layoutParams.height = AppUtils.dpToPxInt(activity, logoHeight);
				backgroundLogo.setLayoutParams(layoutParams);
				AppUtils.logDebug("FullScreenBanner: did set adaptive banner height to "+logoHeight);
			}

			bannerContainer.setVisibility(View.VISIBLE);
			// An ad is created only when asked for and only while the sheet is expanded; an
			// existing ad is kept unless a reload is requested.
			if (andSetupOrScrapBannerIfNeeded && isSheetExpanded()) {
				if (reloadBannerIfAlreadyInPlace || bannerAd == null) setupBannerAd();
			}
		}
		else {
			// When banners are disabled, the ad is removed only if asked for, but the container is
			// always hidden.
			if (andSetupOrScrapBannerIfNeeded) {
				removeBannerAd(); //don't need the banner or parent, remove in layout
			}
			bannerContainer.setVisibility(View.GONE); //hide the whole banner container in layout
		}
	}

	private void setupBannerAd() {
		// Removing first clears bannerAd, so the null check in loadBannerAd passes and a fresh ad
		// is built.
		removeBannerAd();

		AppUtils.logDebug("FullScreenBanner: setupBannerAdView");

		//this will setup in the container
		if (DataManager.isDetailScreenBannerEnabled()) {
			loadBannerAd(null);
		}
		else {
			// With banners disabled, the reserved height is released.
			if (bannerContainer != null) bannerContainer.setMinimumHeight(0);
		}
	}
}
