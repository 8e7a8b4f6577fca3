/*
 * Drives a dialog that starts a station rotator and shows its progress. Pressing start builds a
 * StationRotator from the player's station list and stores it in PlayerController as the
 * interstitial, where prev, next and the close path find it again. Once started, player events
 * from EventBus switch the layout between a seeking look and a playing look, each applied on the
 * UI thread. Done, cancel, a touch outside or the rotator's own callback all close the dialog
 * through onCancel, which stops the rotator, removes it from PlayerController and unregisters the
 * dialog.
 */
package app.radio.ui;

import static com.lorlalor.radyokulesi.AppUtils.logDebug;
import static com.lorlalor.radyokulesi.AppUtils.logError;
import static com.lorlalor.radyokulesi.AppUtils.logVerbose;
import static com.lorlalor.radyokulesi.AppUtils.logWarn;
import static com.lorlalor.radyokulesi.AppUtils.sendAnalyticsEvent;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.github.nikartm.button.FitButton;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.manager.EventMessage;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.PlayerController;
import com.lorlalor.radyokulesi.manager.StationRotator;
import com.lorlalor.radyokulesi.model.Station;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.github.florent37.viewanimator.AnimationBuilder;
import com.github.florent37.viewanimator.ViewAnimator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import net.bluespiresoftware.aRadioCat.R;

import java.util.ArrayList;

public class RandomSeekDialog extends DialogFragment {
  /**
   * Width and height limits in dp that updateWindowSize clamps the computed window size to: width
   * 250 to 350, height 320 to 400.
   */
  private final int[] minSizeDp = { 250, 320 };
  private final int[] maxSizeDp = { 350, 400 };

  private ViewGroup bottomButtons;
  private ViewGroup showtimeControls;

  private FitButton startButton;
  private FitButton prevButton;
  private FitButton nextButton;
  private FitButton doneButton;
  private FitButton cancelButton;

  private TextView stationNameView;
  private TextView metadataView;
  private TextView bottomMessageView;

  private ImageView stationLogoView;

  private ProgressBar playtimeProgressBar;
  private ProgressBar seekingProgressBar;

  /**
   * Running fill of the playtime bar, kept so that a new playing phase can end the old fill before
   * starting its own.
   */
  private ObjectAnimator progressAnimator;

  /**
   * Set by dismissWithResult just before the dialog is cancelled, and read by onCancel as the
   * argument to the rotator's stop. A back press or an outside touch keeps the last value, which
   * is false unless cancel was pressed.
   */
  private boolean cancelRequested;
  /**
   * Shown in the title line and sent with the start analytics event; when it is null, both are
   * skipped.
   */
  private String listTitle;

  /**
   * Static, so animators from every instance share one list; each showBottomElement call cancels
   * and clears all of them before it queues its own.
   */
  private static final ArrayList<ViewAnimator> pendingAnimators = new ArrayList<>();

  /**
   * While this is true, onEvent ignores player events, so playback changes before start is pressed
   * leave the layout alone. startScanner clears it, and only showStoppedState sets it again.
   */
  private boolean idle = true;

  /**
   * Playing look: shows the current station's name and circle-cropped logo, hides start, swaps the
   * bottom message for the buttons and restarts the playtime fill. It expects a current station to
   * exist when it runs.
   */
  private void decoratePlaytime() {
    Station station = PlayerController.getCurrentStation();
    stationNameView.setText(station.getName());
    metadataView.setText(R.string.playing_state_playing);

    //load station logo
    LocalDataManager.loadStationLogo(getContext(), station).apply(RequestOptions.circleCropTransform()).transition(DrawableTransitionOptions.withCrossFade()).into(stationLogoView);

    showControls(stationLogoView, true);
    showControls(showtimeControls, true);
    hideControls(startButton, true);
    showControls(prevButton, true);
    showProgressBar(playtimeProgressBar);
    showBottomElement(bottomButtons, true);

    startPlaytimeAnimation();
  }

  /**
   * Seeking look: clears the station texts, hides the logo and shows the larger seeking message,
   * with the seeking bar in place of the playtime bar.
   */
  private void decorateSeeking() {
    stationNameView.setText(null);
    metadataView.setText(null);
    bottomMessageView.setText(R.string.randomseek_title_seeking);
    bottomMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

    hideControls(stationLogoView, true);
    showControls(showtimeControls, true);
    hideControls(startButton, true);
    showControls(prevButton, true);
    showProgressBar(seekingProgressBar);
    showBottomElement(bottomMessageView, true);
  }

  /**
   * Stopped look, applied without animation because it is first used straight after the views are
   * bound. Only the start button and the smaller instructions text stay visible, and passing null
   * hides both progress bars.
   */
  private void decorateStopped() {
    stationNameView.setText(null);
    metadataView.setText(null);
    bottomMessageView.setText(getString(R.string.randomseek_title_instructions));
    bottomMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

    hideControls(stationLogoView, false);
    hideControls(showtimeControls, false);
    showControls(startButton, false);
    hideControls(prevButton, false);
    showProgressBar(null);
    showBottomElement(bottomMessageView, false);
  }

  private static void setInvisible(View v) {
    v.setVisibility(View.INVISIBLE);
  }

  private void updateMetadata() {
    String songName = PlayerController.getMetadata();
    // Null or empty metadata leaves the previous text in place instead of blanking it.
    if (songName != null && songName.length() > 0) {
      metadataView.setText(songName);
    }
  }

  // region CLICK HANDLERS
  private void onStartClicked(View v) {
    onControlClicked(startButton);
  }

  private void onPrevClicked(View v) {
    onControlClicked(prevButton);
  }

  private void onNextClicked(View v) {
    onControlClicked(nextButton);
  }

  private void onDoneClicked(View v) {
    onControlClicked(doneButton);
  }

  private void onCancelClicked(View v) {
    onControlClicked(cancelButton);
  }
  //endregion

  private static void setInvisibleAfterFade(View v) {
    v.setVisibility(View.INVISIBLE);
  }

  private static void setVisible(View v) {
    v.setVisibility(View.VISIBLE);
  }

  public static RandomSeekDialog newInstance(String listTitle) {
    RandomSeekDialog dialogFragment = new RandomSeekDialog();
    dialogFragment.listTitle = listTitle;
    // Kept in the arguments too, which a fragment that the system recreates gets back.
    Bundle arguments = new Bundle();
    arguments.putString("listTitle", listTitle);
    dialogFragment.setArguments(arguments);
    return dialogFragment;
  }

  /**
   * Tells the buttons apart by identity. Prev and next act on the rotator stored in
   * PlayerController, and do nothing while none is stored. Done closes with a finished result and
   * Cancel with a cancelled one.
   */
  private void onControlClicked(View target) {
    StationRotator rotator = PlayerController.getInterstitial();

    //start
    if (target == startButton) {
      Activity activity = getActivity();
      if (activity != null) {
        logDebug("RandomSeeker: Start pressed");
        startScanner(activity);
      }
    }
    //previous
    else if (target == prevButton) {
      logDebug("RandomSeeker: Prev pressed");
      if (rotator != null) {
        rotator.previous();
      }
    }
    //next
    else if (target == nextButton) {
      logDebug("RandomSeeker: Next pressed");
      if (rotator != null) {
        rotator.next();
      }
    }
    //Done
    else if (target == doneButton) {
      logDebug("RandomSeeker: Done pressed");
      dismissWithResult(false);
    }
    //Cancel
    else if (target == cancelButton) {
      logDebug("RandomSeeker: Cancel pressed");
      dismissWithResult(true);
    }
  }

  /**
   * Shows the given bottom element (message or buttons) and hides the other one.
   */
  private void showBottomElement(View element, boolean animate) {
    logWarn("RS: setBottomAreaVisibleElement " + (element == doneButton ? "DONE" : "MSG"));

    // Earlier fades are cancelled first, so an old fade no longer runs against a view whose target
    // visibility this call changes.
    for (ViewAnimator pendingAnimator : pendingAnimators) {
      pendingAnimator.cancel();
    }
    pendingAnimators.clear();

    final View[] views = new View[] { bottomMessageView, bottomButtons };
    for (View view : views) {
      boolean showThis;

      if (animate) {
        showThis = view == element;

        // Only views whose visibility must change are animated. For example, showing the buttons
        // while the message is visible fades the message from 1 to 0 and the buttons from 0 to 1,
        // while a repeated call with the same element animates nothing.
        if (showThis != (view.getVisibility() == View.VISIBLE)) {
          // The view is made visible at the start even when fading out, because an invisible view
          // would not show the fade; a fade-out then sets it invisible in onStop.
          AnimationBuilder animation = ViewAnimator.animate(view).onStart(() -> setVisible(view));

          if (showThis) {
            animation = view == bottomMessageView ? animation.fadeIn() : animation.alpha(0, 1);
          } else {
            animation = animation.alpha(1, 0);
          }

          if (!showThis) {
            animation = animation.onStop(() -> setInvisibleAfterFade(view));
          }

          ViewAnimator viewAnimator = animation.duration(250).start();
          pendingAnimators.add(viewAnimator);
        }
      } else {
        // Without animation, each view is set at once: the element becomes visible and the other
        // becomes invisible.
        view.setVisibility(element == view ? View.VISIBLE : View.INVISIBLE);
      }
    }
  }

  /**
   * Updates the dialog window size based on the current context and screen size.
   */
  private void updateWindowSize() {
    Dialog dialog = getDialog();
    if (dialog != null) {
      Window window = dialog.getWindow();
      if (window != null) {
        Context context = window.getContext();

        // Example: a 411 x 891 dp screen gives 411 - 40 = 371 wide and floor(891 * 0.66) = 588
        // high, clamped to 350 x 400 dp. A 320 x 480 dp screen gives 280 and 316, which become 280
        // x 320 dp.
        int[] screenSize = AppUtils.getScreenSize(context);
        int[] screenSizeDp = new int[2];
        int paddingDp = 20;
        screenSizeDp[0] = AppUtils.pxToDp(context, screenSize[0]);
        screenSizeDp[1] = AppUtils.pxToDp(context, screenSize[1]);

        int[] windowSizeDp = new int[2];
        windowSizeDp[0] = screenSizeDp[0] - paddingDp * 2;
        windowSizeDp[1] = (int) Math.floor(screenSizeDp[1] * 0.66);

        windowSizeDp[0] = Math.min(Math.max(windowSizeDp[0], minSizeDp[0]), maxSizeDp[0]);
        windowSizeDp[1] = Math.min(Math.max(windowSizeDp[1], minSizeDp[1]), maxSizeDp[1]);

        WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
        windowLayoutParams.width = AppUtils.dpToPxInt(context, windowSizeDp[0]);
        windowLayoutParams.height = AppUtils.dpToPxInt(context, windowSizeDp[1]);
        window.setAttributes(windowLayoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);
      }
    }
  }

  private void showProgressBar(View visibleProgressBar) {
    // At most one of the two bars is shown; null hides both.
    seekingProgressBar.setVisibility(visibleProgressBar == seekingProgressBar ? View.VISIBLE : View.INVISIBLE);
    playtimeProgressBar.setVisibility(visibleProgressBar == playtimeProgressBar ? View.VISIBLE : View.INVISIBLE);
  }

  private void showControls(View view, boolean animate) {
    // Views that are already visible are left alone. With animate, the view becomes visible at
    // once, and only showtimeControls also scales up from half size over 250 ms.
    if (view.getVisibility() != View.VISIBLE) {
      if (animate) {
        view.setVisibility(View.VISIBLE);
        AnimationBuilder animation = ViewAnimator.animate(view);
        if (view != showtimeControls) {
          return;
        }
        animation.scale(0.5f, 1).duration(250).start();
        animation.start();
      } else {
        view.setVisibility(View.VISIBLE);
      }
    }
  }

  private void startPlaytimeAnimation() {
    // The previous animator's listeners are removed before it is ended, so ending it early fires
    // none of them. The new animator moves progress from 0 to 500 over 10 s, which is 50 units per
    // second.
    if (progressAnimator != null) {
      progressAnimator.removeAllListeners();
      progressAnimator.end();
      progressAnimator.cancel();
    }

    ObjectAnimator animation = ObjectAnimator.ofInt(playtimeProgressBar, "progress", 0, 500);

    animation.setDuration(10_000); // in milliseconds
    animation.start();
    progressAnimator = animation;
  }

  private void startScanner(Activity activity) {
    // idle is cleared before the rotator starts, so the first playback events it causes are
    // applied. The rotator is stored in PlayerController so that onControlClicked and onCancel can
    // reach it, and this dialog is set as its listener.
    idle = false;
    ArrayList<Station> stations = PlayerController.getStationList();
    StationRotator randomSeeker = new StationRotator(activity, stations, PlayerController.getCurrentStation());
    randomSeeker.setListener(this);
    PlayerController.setInterstitial(randomSeeker);
    randomSeeker.start();

    if (listTitle != null) {
      sendAnalyticsEvent(getContext(), "Scanner_Started", new String[] { "List" }, new String[] { listTitle });
    }
  }

  // region RANDOM SEEK STATE & LISTENER
  private void showPlaytimeState() {
    // The state methods can run off the UI thread, because onEvent uses EventBus's default
    // posting-thread delivery. Each one therefore posts its decorate method through the activity,
    // and with no activity the change is dropped.
    logVerbose("RS: decorateForPlaytimeState");
    Activity activity = getActivity();
    if (activity != null) {
      activity.runOnUiThread(this::decoratePlaytime);
    }
  }

  private void showSeekingState() {
    logVerbose("RS: decorateForSeekingState");
    Activity activity = getActivity();
    if (activity != null) {
      activity.runOnUiThread(this::decorateSeeking);
    }
  }

  private void showStoppedState() {
    logVerbose("RS: decorateForStoppedState");
    // Marks the dialog idle before decorating, so any event after this point is ignored until
    // start is pressed again.
    idle = true;

    Activity activity = getActivity();
    if (activity != null) {
      activity.runOnUiThread(this::decorateStopped);
    }
  }

  private void dismissWithResult(boolean isCancelled) {
    // cancelRequested must be set before cancel, because onCancel passes it to the rotator's stop.
    // The done toast appears only for a non-cancel result. A NullPointerException from a missing
    // context or a missing current station is logged instead.
    cancelRequested = isCancelled;
    Dialog dialog = getDialog();
    if (dialog != null) {
      dialog.cancel(); //this will be caught at onCancel
      if (!cancelRequested) {
        try {
          String done_message = getContext().getString(R.string.randomseek_done_message, PlayerController.getCurrentStation().getName());
          Toast.makeText(getContext(), done_message, Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
          logError("Error while showing random seek dialog exit toast.");
        }
      }
    }
  }

  /**
   * Hides the given view; the start button fades out with an animation.
   */
  private void hideControls(View view, boolean animate) {
    // Views that are already hidden are skipped. With animate, only the start button shrinks to
    // 0.7 and fades to 0.1 over 250 ms before becoming invisible; other views are hidden at once.
    if (view.getVisibility() == View.VISIBLE) {
      if (animate) {
        AnimationBuilder animation = ViewAnimator.animate(view);
        if (view == startButton) {
          animation.scale(0.7f).alpha(0.1f);
        } else {
          view.setVisibility(View.INVISIBLE);
          return;
        }

        animation.duration(250).onStop(() -> setInvisible(view)).start();
      } else {
        view.setVisibility(View.INVISIBLE);
      }
    }
  }

  //region DIALOG LISTENER
  public void onRandomSeekerDestroyed() {
    // Called through the rotator's listener. It closes with a done result, so onCancel stops the
    // rotator with false and the done toast names the current station.
    logWarn("RANDSEEK dialog onRandomSeekerDestroyed message received. Dismissing dialog.");
    dismissWithResult(false);
  }
  //endregion

  @Override public void onCancel(DialogInterface dialog) {
    // Undoes the EventBus.getDefault().register(this) made in onViewCreated.
    EventBus.getDefault().unregister(this);

    StationRotator rotator = PlayerController.getInterstitial();
    // The listener is cleared before stop so the rotator does not call back into this closing
    // dialog. Clearing the interstitial leaves prev and next with nothing to act on.
    if (rotator != null) {
      rotator.setListener(null);
      rotator.stop(cancelRequested);
      PlayerController.setInterstitial(null);
    }

    super.onCancel(dialog);
  }

  /**
   * A dialog that goes without a cancel (its activity finishing or recreated) lets go of the
   * EventBus and the rotator here; after onCancel both are released already.
   */
  @Override public void onDestroyView() {
    if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    StationRotator rotator = PlayerController.getInterstitial();
    if (rotator != null) rotator.setListener(null);
    super.onDestroyView();
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Recomputes the clamped size, for example after a rotation swaps the screen's width and
    // height.
    updateWindowSize();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Dialog dialog = getDialog();
    if (dialog != null) {
      // requestWindowFeature has to come before the dialog's content is set, which happens after
      // onCreateView returns.
      dialog.setCanceledOnTouchOutside(true);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    return inflater.inflate(R.layout.fragment_randomseek_dialog, container);
  }
  //endregion

  //region LIFECYCLE & EVENTS
  @Subscribe public void onEvent(EventMessage message) {
    if (idle) {
      return;
    }

    // EVENT_PLAYING_STATE_CHANGED maps PLAYING to the playing look and ERROR, LOADING and STOPPED
    // to the seeking look. Other states and other messages are ignored.
    switch (message.getMessage()) {
      case "EVENT_PLAYING_STATE_CHANGED":
        PlayerController.PlaybackState state = PlayerController.getState();
        switch (state) {
          case PLAYING:
            showPlaytimeState();
            break;

          case ERROR:
          case LOADING:
          case STOPPED:
            showSeekingState();
            break;
        }
        break;

      case "EVENT_METADATA_UPDATED":
        Activity activity = getActivity();
        if (activity != null) {
          activity.runOnUiThread(this::updateMetadata);
        }
        break;
    }
  }

  @Override public void onResume() {
    super.onResume();
    Dialog dialog = getDialog();

    //handling window animations
    if (dialog != null) {
      Window window = dialog.getWindow();
      if (window != null) {
        // Only the attributes object is changed here; updateWindowSize below commits it with
        // setAttributes.
        window.getAttributes().windowAnimations = R.style.RandomSeekDialogWindowAnimations;
      }
    }
    updateWindowSize();
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // listTitle is restored from the arguments, which survive a recreated fragment while the field
    // does not.
    if (getArguments() != null) listTitle = getArguments().getString("listTitle");

    Context context = getContext();

    showtimeControls = view.findViewById(R.id.container_randomseek_showtime_controls);

    bottomButtons = view.findViewById(R.id.container_randomseek_bottom_buttons);

    //progress bars
    seekingProgressBar = view.findViewById(R.id.progressbar_randomseek_seeking);
    playtimeProgressBar = view.findViewById(R.id.progressbar_randomseek_playtime);

    startButton = view.findViewById(R.id.button_randomseek_start);
    startButton.setOnClickListener(this::onStartClicked);

    prevButton = view.findViewById(R.id.button_randomseek_prev);
    prevButton.setOnClickListener(this::onPrevClicked);

    nextButton = view.findViewById(R.id.button_randomseek_next);
    nextButton.setOnClickListener(this::onNextClicked);

    doneButton = view.findViewById(R.id.button_randomseek_done);
    doneButton.setOnClickListener(this::onDoneClicked);

    cancelButton = view.findViewById(R.id.button_randomseek_cancel);
    cancelButton.setOnClickListener(this::onCancelClicked);

    TextView listTitleView = view.findViewById(R.id.textview_randomseek_listtitle);

    stationNameView = view.findViewById(R.id.textview_randomseek_stationname);
    metadataView = view.findViewById(R.id.textview_randomseek_metadata);
    bottomMessageView = view.findViewById(R.id.textview_randomseek_bottom_message);

    stationLogoView = view.findViewById(R.id.imageview_randomseek_stationlogo);

    metadataView.setSelected(true);
    if (context != null && listTitle != null) {
      listTitleView.setText(context.getString(R.string.otomatik_tarayici_liste_prefix, listTitle));
    }

    // Registered here and released in onCancel or onDestroyView. showStoppedState then marks the
    // dialog idle and applies the first look.
    EventBus.getDefault().register(this);
    showStoppedState();
  }
  //endregion
}
