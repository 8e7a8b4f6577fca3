/*
 * Runs radio stream playback as a started Android service. It picks a PlayerBackend, holds wake
 * and Wi‑Fi locks while a stream loads or plays, and keeps a foreground media notification and the
 * media session in step with PlayerController's state. Control enters through onStartCommand,
 * either from an alarm intent carrying a JSON Station or from a request to play the current
 * station, and through the backend, audio focus and noisy-audio callbacks this class implements. A
 * start goes beginPlaying, then the backend, then onPlaying or onPlaybackError; an error either
 * retries through beginPlayingCurrentStation or resets, releases locks and completes any wakeful
 * intent. Shared state lives in PlayerController's static station, state and metadata and in the
 * static retryCount, while nested classes turn media buttons into widget action strings and ring a
 * fallback ringtone when an alarm fails.
 */
package com.lorlalor.radyokulesi.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.API.ServiceManager;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.model.Station;

import java.util.Date;

import net.bluespiresoftware.aRadioCat.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PlayerService extends Service implements PlayerBackend.PlaybackListener, AudioBecomingNoisyReceiver.NoisyListener, AudioFocusManager.AudioFocusCallback {

    /**
     * Counts beginPlaying calls since the last resetRetryState. It is incremented before each
     * attempt and reset by onPlaying, stopPlaying, onStationChanged and the give-up path of
     * onPlaybackError. Being static, the count is shared with anything reading
     * PlayerService.retryCount, not held per instance.
     */
    public static int retryCount = 0;
    /**
     * Set in onStartCommand when a serialized station arrives and cleared by onAlarmFinished, so
     * the alarm outcome is handled at most once per alarm start.
     */
    private boolean isAlarmPlayback;
    /**
     * Applies while the current station has not yet reached PLAYING; extendedRetryLimit on the
     * next line applies after it has.
     */
    private final int defaultRetryLimit = 3;
    private final int extendedRetryLimit = 20;
    // Set once the current station has played; allows more retries after a later error.
    private boolean stationLoadingSucceeded = false;
    /**
     * Created lazily by prepareStreamingMethod and reused while its class matches the one wanted.
     * It is destroyed when the class changes and in onDestroy.
     */
    private PlayerBackend streamingMethod;
    /**
     * Created only on the first acquireWakeLock with the extra wake lock setting on, so it can
     * stay null for the whole service life; wifiLock is created on every first acquire.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Non-null only after an alarm playback has failed; stopped and dropped in onDestroy.
     */
    private AlarmFallbackRingtonePlayer fallbackRingtonePlayer;
    /**
     * Read once in onCreate and passed to MediaSessionManager.setPlaybackState on every
     * notification rebuild.
     */
    private boolean useSetActionsOnNotification = false;

    /**
     * The wakeful intent that started this service. It is completed once the started
     * operation has succeeded (onPlaying) or failed (onPlaybackError).
     */
    private Intent wakefulIntent;

    /**
     * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
     */
    private WidgetActionReceiver widgetActionReceiver;
    /**
     * Glide target for the current station's remote notification logo. It is kept across
     * notification rebuilds so the image is requested once per station and picked up by the next
     * rebuild.
     */
    private NotifRemoteImageTarget remoteImageTarget;

    /**
     * Only ExoPlayerBackend is known; any other class throws AssertionError, so
     * chooseStreamingClass must only yield that class. Passing the service as the callback routes
     * onPlaying, onPlaybackError and onTitleChanged back into this class.
     */
    private static PlayerBackend createStreamingMethod(Context context, Class streamingMethodClass, PlayerBackend.PlaybackListener callback) {
        if(streamingMethodClass == ExoPlayerBackend.class) {
            return new ExoPlayerBackend(context, callback);
        }
        else {
            throw new AssertionError("Unknown StreamingMethod class" + streamingMethodClass);
        }
    }

    /**
     * Any override value other than the ExoPlayer one falls back to defaultClass; beginPlaying
     * passes ExoPlayerBackend as that default, so both branches give the same class here.
     */
    private static Class chooseStreamingClass(int overrideWhich, Class defaultClass) {
        Class streamingClass;
        // Override type 5 forces the ExoPlayer backend.
        if(overrideWhich == Station.STATION_STREAMING_METHOD_STANDARD_EXOPLAYER) {
            streamingClass = ExoPlayerBackend.class;
        }
        else {
            streamingClass = defaultClass;
        }

        return streamingClass;
    }

    /**
     * Called from buildNotification with the same name, state label and bitmap the notification
     * uses, so the session metadata and the notification show the same image. Playback state is
     * read fresh from PlayerController.
     */
    private void updateWidgetInfo(String stationName, String stateAsString, Bitmap bm) {
        MediaSessionManager.setMediaMetadata(stationName, stateAsString, bm);
        MediaSessionManager.setPlaybackState(useSetActionsOnNotification, PlayerController.getState());
    }

    /**
     * Holds the result of one Glide load for one station id. imageLoaded turns true on both
     * success and failure, so a failed load leaves bitmap null, which buildNotification treats as
     * a cue to show the generic image and drop the target.
     */
    static class NotifRemoteImageTarget extends CustomTarget<Bitmap> {
        private final int stationId;
        private Runnable onLoadedCallback;
        boolean imageLoaded;
        private Bitmap bitmap;

        NotifRemoteImageTarget(int stationId, Runnable callback) {
            this.stationId = stationId;
            onLoadedCallback = callback;
        }

        /**
         * Marks the target done and runs the callback, which is onRemoteImageLoaded in this file,
         * unless clearCallback has removed it.
         */
        private void notifyImageLoaded() {
            AppUtils.logDebug("[NotifRemoteImageTarget] Glide finished loading image to RemoteImageTarget: Stid #" + stationId);
            imageLoaded = true;
            if(onLoadedCallback != null) {
                onLoadedCallback.run();
            }
        }

        /**
         * Called once the bitmap is shown, so a later Glide callback on this target does not
         * trigger another notification rebuild.
         */
        void clearCallback() {
            onLoadedCallback = null;
        }

        Bitmap getBitmap() {
            return bitmap;
        }

        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            AppUtils.logDebug("[NotifRemoteImageTarget] onResourceReady");
            bitmap = resource;
            notifyImageLoaded();
        }

        /**
         * Only logs; bitmap and imageLoaded keep their values.
         */
        @Override
        public void onLoadCleared(Drawable placeholder) {
            AppUtils.logDebug("[NotifRemoteImageTarget] onLoadCleared");
        }

        /**
         * A failure counts as loaded so the notification stops waiting, while bitmap stays null
         * and makes the next rebuild fall back to the generic image.
         */
        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            AppUtils.logError("[NotifRemoteImageTarget] onLoadFailed");
            notifyImageLoaded();
            super.onLoadFailed(errorDrawable);
        }

        int getStationId() {
            return stationId;
        }

        boolean isImageLoaded() {
            return imageLoaded;
        }
    }

    /**
     * Does nothing unless the extra wake lock setting is on. The timeout 1000 * 60 * 60 * 6 is
     * 21,600,000 ms, or six hours, after which the system lets the lock go even if releaseWakeLock
     * never runs. The isHeld check keeps repeated starts, such as retries, from stacking
     * acquisitions.
     */
    private void acquireWakeLock() {
        if(LocalDataManager.isExtraWakeLockEnabled(this)) {
            if(wakeLock == null) {
                PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);

                if(powerManager != null) {
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "radyokulesi:playerWakeLock");
                }
            }

            if(!wakeLock.isHeld()) {
                wakeLock.acquire(1000 * 60 * 60 * 6);
                AppUtils.logDebug("Wake lock acquired.");
            } else {
                AppUtils.logDebug("Wake lock was already held on acquire time. Doing nothing.");
            }

        }
        else {
            AppUtils.logDebug("Not acquiring wakelock because the setting is off.");
        }
    }

    /**
     * Taken on every start regardless of settings. WIFI_MODE_FULL is a deprecated constant, hence
     * the suppression. As with the wake lock, an already held lock is not acquired again.
     */
    @SuppressWarnings("deprecation")
    private void acquireWifiLock() {
        if(wifiLock == null) {
            WifiManager wifiManager =
                    (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(wifiManager != null) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "RK_PLAYERSERVICE_WIFI_LOCK");
            }
        }

        if(!wifiLock.isHeld()) {
            wifiLock.acquire();
            AppUtils.logDebug("WiFi lock acquired.");
        }
        else {
            AppUtils.logDebug("WiFi lock was already held on acquire time. Doing nothing.");
        }
    }

    /**
     * With the wake lock setting off no lock is ever created, so a call here only logs a warning.
     */
    private void releaseWakeLock() {
        if(wakeLock == null) {
            AppUtils.logWarn("Tried to release Wake lock, but there is none! Doing nothing.");
            return;
        }
        if(wakeLock.isHeld()) {
            wakeLock.release();
        }
        else {
            AppUtils.logDebug("Wake lock wasn't held at release time. Doing nothing.");
            return;
        }
        AppUtils.logDebug("Wake lock released.");
    }

    private void releaseWifiLock() {
        if(wifiLock == null) {
            AppUtils.logWarn("Tried to release WiFi lock, but there is none! Doing nothing.");
            return;
        }
        if(wifiLock.isHeld()) {
            wifiLock.release();
        }
        else {
            AppUtils.logDebug("WiFi lock wasn't held at release time. Doing nothing.");
            return;
        }
        AppUtils.logDebug("WiFi lock released.");
    }

    /**
     * You can start PlayerService with an "Alarm Intent" ("IntentExtraStationId" extra key with a serialized Station object) to play,
     * in which case it plays that station right away. Otherwise an ongoing playback is not disturbed.
     *
     * Started in three ways:
     * 1- with an alarm intent containing a json serialized station.
     * 2- with the IntentExtraMustStartPlayingImmediately
     * 3- without a station to play, in which case the service quits.
     */
    @Override
    public int onStartCommand(Intent intentThatStartedUs, int flags, int startId) {
        AppUtils.logDebug("onStartCommand: PlayerService " + this + "commanded to start...");

        String serializedStationToPlayOnStart = null;

        if(intentThatStartedUs != null) {
            // For an alarm start this extra holds a JSON-serialized Station, not a numeric id.
            serializedStationToPlayOnStart = intentThatStartedUs.getStringExtra("IntentExtraStationId");
        }

        // Only intents flagged with this extra are kept. The reference is completed by
        // finishWakefulIntent when playback starts, fails or stops, or directly below when the
        // alarm station cannot be started.
        if(intentThatStartedUs != null && intentThatStartedUs.getBooleanExtra("IntentExtraWakefulIntentMustBeCompleted", false)) {
            wakefulIntent = intentThatStartedUs;
            AppUtils.logDebug("PlayerService started with wakeful starter intent. Keeping a reference to finish it after the operation.");
        }

        if(serializedStationToPlayOnStart != null) {
            isAlarmPlayback = true;
            Gson gson = new GsonBuilder().create();
            AppUtils.logDebug("PlayerService got started with a station to play (must be an alarm). Constructing Station object...");
            // The outer try catches a JSON string that does not parse into a Station, and the
            // inner one catches failures selecting or starting it. Either way no backend callback
            // will follow, so the fallback ringtone starts and the wakeful intent is completed
            // here.
            try {
                Station stationAlarmed = gson.fromJson(serializedStationToPlayOnStart, Station.class);
                try {
                    PlayerController.selectStation(stationAlarmed);
                    beginPlayingCurrentStation();
                }
                catch (Exception e) {
                    AppUtils.logError("Alarmed PlayerService couldn't setStation or beginPlaying: Reason: " + e.getMessage() +
                            Log.getStackTraceString(e));
                    onAlarmFinished(false);
                    finishWakefulIntent();
                }
            } catch (Exception e) {
                AppUtils.logError("Alarmed PlayerService couldn't construct station " +
                        "with passed serialized string '" + serializedStationToPlayOnStart + "'. Reason: " + e.getMessage());
                onAlarmFinished(false);
                finishWakefulIntent();
            }
            // Runs after either outcome of the alarm path.
            SessionManager.resetAlarms(this);
        }

        else if(PlayerController.getCurrentStation() != null) {
            if(intentThatStartedUs != null && intentThatStartedUs.getBooleanExtra("IntentExtraMustStartPlayingImmediately", false)) {
                beginPlayingCurrentStation();
            }
        }
        else {
            // Shouldn't come here
            AppUtils.logWarn("PlayerService got started in a probably harmless, but still weird way.");
            quitService();
        }

        // START_STICKY has the system recreate the service after it is killed and call this with a
        // null intent, which lands in the station or quit branches above.
        return Service.START_STICKY;
    }

    /**
     * Throws AssertionError when no station is selected. Retries in onPlaybackError also come
     * through here, so each attempt requests audio focus again after the backend has started.
     */
    public void beginPlayingCurrentStation() {
        Station station = PlayerController.getCurrentStation();

        if (station == null) {
            throw new AssertionError("PlayerService beginPlayingCurrentStation while no station was set");
        }

        beginPlaying(station.getUrl(), station.getStreamingMethodOverrideType());
        AudioFocusManager.getInstance().requestFocus(getApplicationContext());
    }

    /**
     * Prepares the streaming method for the given stream and starts loading it.
     */
    private boolean beginPlaying(String streamUrl, int methodOverride) {
        // Incremented before anything else, so the first attempt after a reset runs with count 1.
        retryCount++;
        acquireWakeLock();
        acquireWifiLock();

        // Locks, session, LOADING state and the foreground notification are all in place before
        // the backend starts loading, so a stream that fails or succeeds at once already finds
        // them set.
        MediaSessionManager.setMediaSessionActive(this, true);

        PlayerController.setState(PlayerController.PlaybackState.LOADING);
        postStateNotification("BEGAN PLAYING");

        Class streamingClass = chooseStreamingClass(methodOverride, ExoPlayerBackend.class);

        AppUtils.logDebug("Will begin playing " + streamUrl + " using streaming method: " + streamingClass.getSimpleName());

        prepareStreamingMethod(streamingClass);

        streamingMethod.beginPlaying(streamUrl);
        // Registered after the backend starts so onNoisy can stop this playback, for example when
        // headphones are unplugged; releaseAfterStop unregisters it.
        AudioBecomingNoisyReceiver.getInstance().setRegistered(this.getApplicationContext(), true);
        return true;
    }

    /**
     * Completing the intent releases the wake lock its WakefulBroadcastReceiver took when starting
     * the service. Nulling the field means the several callers complete it only once.
     */
    private void finishWakefulIntent() {
        if(wakefulIntent != null) {
            WakefulBroadcastReceiver.completeWakefulIntent(wakefulIntent);
            wakefulIntent = null;
            AppUtils.logDebug("ServiceManager setting wakeful starter intent as complete.");
        }
    }

    /**
     * Shared tail of stop and error handling. stopForeground(false) drops foreground status but
     * keeps the notification visible, so it can still show the stopped or error state and a play
     * button.
     */
    private void releaseAfterStop() {
        Context context = this.getApplicationContext();

        AudioBecomingNoisyReceiver.getInstance().setRegistered(context, false);

        AudioFocusManager.getInstance().releaseFocus(context);
        stopForeground(false);
        releaseWakeLock();
        releaseWifiLock();
    }

    private void prepareStreamingMethod(Class streamingMethodClass) {
        PlayerBackend oldStreamingMethod;

        // Test for asserting the passed parameter will actually cast to the subclass we require.
        try {
            // asSubclass throws ClassCastException for a class outside PlayerBackend, which is
            // turned into an AssertionError here.
            streamingMethodClass.asSubclass(PlayerBackend.class);
        }
        catch (ClassCastException e) {
            throw new AssertionError("prepareStreamingMethod called with non-StreamingMethod class");
        }

        oldStreamingMethod = streamingMethod;

        boolean streamingMethodMustBeChanged = false;

        if(oldStreamingMethod == null) {
            AppUtils.logDebug("Creating new StreamingMethod instance of type " + streamingMethodClass.toString() + "...");
            streamingMethodMustBeChanged = true;
        }
        else {
            Class oldClass = oldStreamingMethod.getClass();

            if(oldClass == streamingMethodClass) {
                AppUtils.logDebug("StreamingMethod of correct type (" + oldClass + ") already in place.");
            }
            else {
                AppUtils.logWarn("Changing StreamingMethod class from " + oldClass + " to " + streamingMethodClass + ".");
                streamingMethodMustBeChanged = true;

                // Clean up on the object to dispose to prevent it from lingering
                streamingMethod.destroy();
            }
        }

        if(streamingMethodMustBeChanged) {
            streamingMethod = createStreamingMethod(PlayerService.this, streamingMethodClass, PlayerService.this);
        }

        // A backend still prepared from an earlier attempt, as on a retry without a stop, is
        // cleaned up before it is prepared again.
        if(streamingMethod.isPrepared()) {
            AppUtils.logInfo("Found existing streamingMethod not recovered after last playback. Ordering clean up...");
            streamingMethod.cleanupAfterPlayback();
        }

        AppUtils.logVerbose("Preparing streamingMethod for new playback...");

        streamingMethod.prepareForPlayback();

        // Full volume on every prepare, so a volume of 0 left by onTransientLoss is not carried
        // into the new playback.
        streamingMethod.setVolume(100);
    }

    /**
     * Clearing the flag as well as the count means the next station starts with defaultRetryLimit
     * again.
     */
    private void resetRetryState() {
        retryCount = 0;
        setStationLoadingSucceeded(false);
    }

    /**
     * Stops the player and notifies everyone that we stopped.
     */
    public void stopPlaying() {
        AppUtils.logDebug("stopPlaying: " + this);
        try {
            PlayerController.setState(PlayerController.PlaybackState.STOPPED);
        } catch (NullPointerException e) {
            AppUtils.logError("Error while PlayerService setting PlayingManager state. " + e.getMessage());
        }

        if(streamingMethod != null) {
            streamingMethod.stopPlaying();
        }

        // Posted before releaseAfterStop, so the notification already shows the stopped state when
        // stopForeground(false) detaches it.
        postStateNotification("STOPPED PLAYING");

        resetRetryState();
        releaseAfterStop();

        // A stop during alarm playback counts as success, so no fallback ringtone starts.
        if(isAlarmPlayback) {
            onAlarmFinished(true);
        }
        finishWakefulIntent();
    }

    /**
     * Updates the foreground notification for the current playing state.
     */
    public void postStateNotification(String whatDidHappen) {
        showForegroundNotification(whatDidHappen);
    }

    @Override
    public void onTransientLoss() {
        if (streamingMethod == null || !streamingMethod.isPrepared()) {
            return;
        }
        AppUtils.logDebug("Playback is ducking!");
        streamingMethod.setVolume(0);
    }

    @Override
    public void onNoisy() {
        if (PlayerController.isPlayingOrLoading() && LocalDataManager.isStopPlaybackWhenUnplugged(getApplicationContext())) {
            stopPlaying();
        }
    }

    @Override
    public void onFocusRegained() {
        if(streamingMethod == null) {
            return;
        }
        AppUtils.logDebug("Playback is unducking!");
        streamingMethod.setVolume(100);
    }

    @Override
    public void onPlaybackError(boolean recoverable) {
        // An error arriving in PLAYING means the station had loaded, which switches to the
        // extended limit.
        if(PlayerController.getState() == PlayerController.PlaybackState.PLAYING) {
            setStationLoadingSucceeded(true);
        }

        // While an interstitial shows, an error neither retries nor is reported as a station
        // failure.
        boolean interstitialPlaying = PlayerController.isInterstitialShowing();

        // Once set, the flag stays true across retries until resetRetryState, because retries run
        // through LOADING, where the check above no longer sets it.
        int applicableRetryLimit = stationLoadingSucceeded ? extendedRetryLimit : defaultRetryLimit;

        AppUtils.logError("Retry limit set to: " + applicableRetryLimit);

        // Retries only when the error is recoverable, no interstitial is showing, and
        // the count is within the limit. A station that has played before skips the network check.
        // retryCount already counts the first attempt, so with the default limit of 3 the attempts
        // run with counts 1, 2, 3 and 4, and the error after the fourth gives up. That is three
        // retries, or twenty with the extended limit.
        if (
                recoverable &&
                        !interstitialPlaying &&
                        (retryCount <= (applicableRetryLimit)) && (stationLoadingSucceeded || AppUtils.isNetworkConnected(this.getApplicationContext()))
        ) {
            // Try re-buffering.
            AppUtils.logError("Loading " + PlayerController.getCurrentStation().getName() + " failed. Retrying... (" + retryCount + "/" + applicableRetryLimit + ")");
            beginPlayingCurrentStation();
            return;
        }

        // Give-up path: counters are cleared first, so a later manual start begins with count 0
        // and the default limit.
        resetRetryState();

        PlayerController.setState(PlayerController.PlaybackState.ERROR);
        postStateNotification("PLAYING ERROR");

        // Read before releaseAfterStop and used for the failure report below.
        Station playingStation = PlayerController.getCurrentStation();

        releaseAfterStop();

        if(isAlarmPlayback) {
            onAlarmFinished(false);
        }
        else if(!interstitialPlaying) {
            // Only ordinary playback failures are reported; alarm failures go to the fallback
            // ringtone instead.
            ServiceManager.sendPlayingFail(playingStation.getUrl(), playingStation.getName(), "ANDROID FAIL");
        }
        finishWakefulIntent();
    }

    /**
     * On failure the ringtone player starts ringing from its constructor. Clearing isAlarmPlayback
     * means later stops or errors of this playback are treated as ordinary ones.
     */
    private void onAlarmFinished(boolean wasSuccessful) {
        AppUtils.logDebug("Alarm playback finished with " + (wasSuccessful ? "success." : "FAILURE. Falling back to normal ringtone."));

        if(!wasSuccessful) {
            fallbackRingtonePlayer = new AlarmFallbackRingtonePlayer();
        }

        isAlarmPlayback = false;
    }

    @Override
    public void onFocusLost() {
        // No pause feature for now.
        if (PlayerController.isPlayingOrLoading()) {
            AppUtils.logDebug("PlayerService stopping music because Audio Focus was lost...");
            stopPlaying();
        }
    }

    @Override
    public void onPlaying() {
        // Counters are reset only after an actual start, so the count built up by retries is
        // dropped once the stream plays.
        resetRetryState();
        PlayerController.setState(PlayerController.PlaybackState.PLAYING);
        postStateNotification("LOADING FINISHED");

        if(isAlarmPlayback) {
            onAlarmFinished(true);
        }
        else if(!PlayerController.isInterstitialShowing()) {
            // Ordinary plays are recorded as a hit and in the listening history with the same
            // timestamp; alarm and interstitial plays are not recorded.
            Date playDate = new Date();
            Station currentStation = PlayerController.getCurrentStation();

            SessionManager.logBag.addHit(currentStation.getId(), playDate);
            LocalDataManager.addToUserListeningHistory(this.getApplicationContext(), currentStation, playDate);
        }
        finishWakefulIntent();
    }

    @Override
    public void onTitleChanged(String newTitle) {
        // Empty titles and repeats of the stored title are ignored. A title arriving while LOADING
        // is stored but only appears with the next notification rebuild.
        if (newTitle.length() > 0 && !newTitle.equals(PlayerController.getMetadata())) {
            PlayerController.setMetadata(newTitle);
            if (PlayerController.getState() == PlayerController.PlaybackState.PLAYING) {
                postStateNotification("METADATA CHANGED WHILE PLAYING");
            }
        }
    }

    /**
     * This does the heavy lifting on the notification, both on building it and updating its look on various states.
     */
    private Notification buildNotification(String whatDidHappen) {
        // Returns null when no station is selected or the builder throws;
        // showForegroundNotification then skips startForeground.
        PlayerController.PlaybackState currentRadioState = PlayerController.getState();

        AppUtils.logVerbose("makeNotification started (" + whatDidHappen + ") (Playing state:" + currentRadioState + ")");

        Station currentStation;
        String radioName;
        int stationLogoResourceResId;
        Notification notification = null;

        currentStation = PlayerController.getCurrentStation();

        if(currentStation == null) {
            Log.e("PS", "NO STATION SET BEFORE makeNotification! Aborting.");
            return null;
        }

        Context context = getApplicationContext();
        Bitmap bitmap;

        radioName = currentStation.getName();

        String stateAsString = PlayerController.getStateLabel(this, PlayerController.getState());

        // setPackage limits these broadcasts to this app's receivers.
        Intent rewind = new Intent("PLAYER_WIDGET_BUTTON_EVENT_REWIND").setPackage(getPackageName());
        Intent playpause = new Intent("PLAYER_WIDGET_BUTTON_EVENT_PLAY_PAUSE").setPackage(getPackageName());
        Intent forward = new Intent("PLAYER_WIDGET_BUTTON_EVENT_FORWARD").setPackage(getPackageName());
        Intent quit = new Intent("PLAYER_WIDGET_BUTTON_EVENT_QUIT").setPackage(getPackageName());

        Intent openPlayer = new Intent(context, MainActivity.class);
        PendingIntent rewindPending = null;
        PendingIntent playpausePending = null;
        PendingIntent forwardPending = null;
        PendingIntent quitPending = null;
        PendingIntent openPlayerPending = null;

        // BUILD PENDING INTENTS FOR THE STATIC NOTIFICATION INTENTS
        {
            // FLAG_IMMUTABLE exists from API 23. All four broadcasts use request code 0, but their
            // actions differ, so each PendingIntent stays distinct.
            int immutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

            rewindPending = PendingIntent.getBroadcast(context, 0, rewind, immutableFlag);
            playpausePending = PendingIntent.getBroadcast(context, 0, playpause, immutableFlag);
            forwardPending = PendingIntent.getBroadcast(context, 0, forward, immutableFlag);
            quitPending = PendingIntent.getBroadcast(context, 0, quit, immutableFlag);
            openPlayerPending = PendingIntent.getActivity(context, 0, openPlayer, immutableFlag);
        }

        int play_pause_icon;

        // LOADING shows pause as well, since a load can be stopped; any state outside these four
        // throws.
        switch(currentRadioState) {
            case PLAYING:
            case LOADING:
                play_pause_icon = R.drawable.ic_player_pause;
                break;
            case STOPPED:
            case ERROR:
                play_pause_icon = R.drawable.ic_play_arrow_white_24dp;
                break;
            default:
                throw new AssertionError("nope.");
        }

        NotificationCompat.Builder notificationBuilder;

        // The channel id must match the one created in onCreate. Indexes 0, 1 and 2 in the compact
        // view refer to the three addAction calls in order: previous, play/pause and next.
        notificationBuilder = new NotificationCompat
                .Builder(this, "com.lorlalor.radyokulesi.playernotifchannel")
                .setStyle(new MediaStyle()
                        .setShowActionsInCompactView(0, 1, 2)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(quitPending)
                        .setMediaSession(MediaSessionManager.getMediaSessionToken(getApplicationContext(), this.getClass())))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                .setContentIntent(openPlayerPending)
                .setDeleteIntent(quitPending)
                .setSmallIcon(R.drawable.ic_notif_icon)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                .addAction(R.drawable.ic_player_previous, "Previous", rewindPending)
                .addAction(play_pause_icon, "Pause", playpausePending)
                .addAction(R.drawable.ic_player_next, "Next", forwardPending)
                .setContentTitle(radioName)
                .setContentText(stateAsString);

        // The logo comes from the first source that applies: a bundled resource, then a finished
        // or pending remote target for this same station, then the generic image with a fresh
        // remote load.
        stationLogoResourceResId = LocalDataManager.getStationLogoResId(context, currentStation);

        // A resource id of 0 means the station has no bundled logo.
        if(stationLogoResourceResId != 0) {
            bitmap = BitmapFactory.decodeResource(getResources(), stationLogoResourceResId);
            if (!bitmap.isRecycled()) {
                notificationBuilder.setLargeIcon(bitmap);
            }
            updateWidgetInfo(radioName, stateAsString, bitmap);
        }
        else if(remoteImageTarget != null && remoteImageTarget.getStationId() == currentStation.getId()) {

            if(remoteImageTarget.isImageLoaded()) {
                // If the target is filled, it's fine
                bitmap = remoteImageTarget.getBitmap();
                if(bitmap != null && !bitmap.isRecycled()) {
                    notificationBuilder.setLargeIcon(bitmap);
                    updateWidgetInfo(radioName, stateAsString, bitmap);
                    // The image is now in the notification, so later Glide callbacks must not
                    // rebuild it again.
                    remoteImageTarget.clearCallback();
                }
                else {
                    // The target is filled, but without a usable bitmap: use generic and drop the target.
                    notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.android_wallpaper));
                    updateWidgetInfo(radioName, stateAsString, BitmapFactory.decodeResource(getResources(), R.drawable.android_wallpaper));
                    remoteImageTarget.clearCallback();
                    remoteImageTarget = null;
                }
            }
            else {
                // If the target is unfilled, probably empty, use generic
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.android_wallpaper));
                updateWidgetInfo(radioName, stateAsString, BitmapFactory.decodeResource(getResources(), R.drawable.android_wallpaper));
            }
        }
        else {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.android_wallpaper));
            updateWidgetInfo(radioName, stateAsString, BitmapFactory.decodeResource(getResources(), R.drawable.android_wallpaper));

            // First attempt for this station's remote image: show the generic image and start loading.
            // The loaded image is used on the next notification update.
            String logoUrl = currentStation.getLogoUrl("notif");

            // Without a logo URL no target is stored, so every rebuild comes back to this branch
            // and shows the generic image.
            if(logoUrl != null) {
                // The callback is onRemoteImageLoaded, which rebuilds the notification once Glide
                // finishes, on success or failure. The request carries the station's stream
                // headers.
                remoteImageTarget = new NotifRemoteImageTarget(currentStation.getId(), this::onRemoteImageLoaded);
                AppUtils.logDebug("[NotifRemoteImageTarget] Begin loading remote image into Glide target...");
                Glide.with(getApplicationContext())
                        .asBitmap()
                        .load(new GlideUrl(logoUrl, LocalDataManager.buildStreamHeaders(currentStation.getId())))
                        .into(remoteImageTarget);
            }
        }

        try {
            notification = notificationBuilder.build();
        } catch (Exception e) {
            AppUtils.logError("Exception while building notification. " + e.getMessage());
        }

        return notification;
    }

    private void onRemoteImageLoaded() {
        // Refresh the notification so that it shows the loaded remote image.
        if(PlayerController.getState() != PlayerController.PlaybackState.STOPPED) {
            showForegroundNotification("REMOTE IMAGE LOADING FINISHED");
        }
        else {
            AppUtils.logWarn("[NotifRemoteImageTarget] Remote image loading finished while music was stopped. PlayerService is not getting foreground.");
        }

    }

    /**
     * startForeground with the fixed id 198811 both keeps the service in the foreground and
     * replaces the earlier notification with that id, so every state change updates one
     * notification.
     */
    public void showForegroundNotification(String whatDidHappen) {
        Notification notification = buildNotification(whatDidHappen);
        if(notification != null) {
            try {
                startForeground(198811, notification);
            } catch (Exception e) {
                // Only ForegroundServiceStartNotAllowedException on Android 12+ is tolerated.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ForegroundServiceErrors.isForegroundServiceStartNotAllowed(e)) {
                    AppUtils.logError("PlayerService.getForeground() failed with ForegroundServiceStartNotAllowedException: " + e.getMessage());
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Called to notify the service that a new station was set.
     */
    public void onStationChanged() {
        resetRetryState();
        postStateNotification("NEW STATION SET");
    }

    public void quitService() {
        // Each cleanup step has its own try, so an exception while stopping does not skip backend
        // cleanup or the steps after it.
        try {
            if(PlayerController.isPlayingOrLoading()) {
                stopPlaying();
            }
        } catch (Exception e) {
            AppUtils.logError("Exception handled while stopping playback on service quit: " + e.getMessage());
        }

        try {
            if(streamingMethod != null && streamingMethod.isPrepared()) {
                AppUtils.logInfo("quit(): Found existing streamingMethod ready for playback. Ordering clean up...");
                streamingMethod.cleanupAfterPlayback();
            }
        } catch (Exception e) {
            AppUtils.logError("Exception handled while cleaning up current StreamingMethod on service quit: " + e.getMessage());
        }

        MediaSessionManager.releaseMediaSession(this.getClass());

        // stopForeground(true) also removes the notification that releaseAfterStop left visible.
        stopForeground(true);
        stopSelf();
        PlayerController.setPlayerService(null);
    }

    /**
     * Public so classes outside this service can set the flag as well as onPlaybackError and
     * resetRetryState.
     */
    public void setStationLoadingSucceeded(boolean stationLoadingSucceeded) {
        this.stationLoadingSucceeded = stationLoadingSucceeded;
        AppUtils.logVerbose("setCurrentStationPlaybackLoadingFinishedSuccessfully set to: " + stationLoadingSucceeded);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Read once here and used for every later playback state update.
        useSetActionsOnNotification = DataManager.shouldUseSetActionsForMediaNotification();

        AppUtils.logDebug("PlayerService created (useSetActionsOnPlayerNotification:" + useSetActionsOnNotification + ")");

        // This is the way to get context about the Service to the other application classes.
        PlayerController.setPlayerService(this);

        widgetActionReceiver = new WidgetActionReceiver();
        widgetActionReceiver.register(PlayerService.this);

        AudioBecomingNoisyReceiver.getInstance().setListener(this);
        AudioFocusManager.getInstance().setCallback(this);

        // From API 26 a notification needs an existing channel, so the channel is created before
        // the first showForegroundNotification. Its sound is null so that state updates stay
        // silent.
        if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.O)) {
            AppUtils.logDebug("We're on API LEVEL 26 or better. Creating notification channel...");
            String name = getString(R.string.notification_channel_name);
            String description = getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel notificationChannel = new NotificationChannel("com.lorlalor.radyokulesi.playernotifchannel", name, importance);

            notificationChannel.setDescription(description);
            notificationChannel.setSound(null, null);
            notificationChannel.setShowBadge(false);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // If no station is selected yet, buildNotification returns null and nothing is shown here.
        showForegroundNotification("SERVICE CREATED");
    }

    @Override
    public void onDestroy() {
        AppUtils.logDebug("Destroying PlayerService: " + this + "...");

        PlayerController.setPlayerService(null);
        AppUtils.logDebug("onDestroy " + this);

        // Don't keep the streamingMethod in memory.
        if(streamingMethod != null && streamingMethod.isInitialized()) {
            streamingMethod.destroy();
        }

        streamingMethod = null;

        unregisterReceiver(widgetActionReceiver);
        widgetActionReceiver = null;

        // Locks are released if either exists; both release methods tolerate a null lock by
        // logging.
        if(wakeLock != null || wifiLock != null) {

            AppUtils.logVerbose("Doing PlayerService onDestroy lock cleanup...");

            releaseWakeLock();
            releaseWifiLock();

            wakeLock = null;
            wifiLock = null;

            AppUtils.logVerbose("Done.");
        }

        // A fallback ringtone still repeating would otherwise outlive the service.
        if(fallbackRingtonePlayer != null) {
            fallbackRingtonePlayer.stopRingtone();
            fallbackRingtonePlayer = null;
        }

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AppUtils.logWarn("PlayerService got onTaskRemoved: Possibly app got killed. " + rootIntent);
        if(LocalDataManager.isStopPlaybackWhenKilled(getApplicationContext())) {
            AppUtils.logWarn("Quitting PlayerService together with MainActivity because of user setting.");
            quitService();
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receives media button broadcasts and forwards them as widget actions.
     */
    public static class MediaButtonIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.logVerbose("[PlayerService.onReceive] Media button event captured by MediaButtonIntentReceiver: " + intent);
            String action;

            // Other actions are ignored. For media buttons the KeyEvent is mapped to one of the
            // widget action strings handled by WidgetActionReceiver.
            if(Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                action = MediaButtonIntentReceiver.mapKeyEventToAction(event);

                if (action != null) {
                    sendWidgetAction(context, ActionSource.Other, action);
                } else {
                     // If event was passed but there was no action mapped for it by mapKeyEventToAction
                     if(event != null) {
                         AppUtils.logError("[PlayerService.onReceive] Unrecognized Media Button event. Keycode was: " + event.getKeyCode() + " (Action was:" + event.getAction() + " (We only handle ACTION_DOWN (0) so ignore this if the action was different than this))");
                     }

                    // If event was null by the intent
                    else {
                         AppUtils.logWarn("[RestartServiceWithMediaButton] ACTION_MEDIA_BUTTON with null event! This probably is a session restart request. We'll now decide based on server setting. [START]");

                         // A media button with no event is handled below as a request to restart
                         // playback, unless a stored setting disables that.
                         boolean serverSettingInactiveMediaSessionRestartsViaMediaButtonsReceivedWithNullEventAreDisabled = LocalDataManager.isMediaButtonRestartDisabled(context);

                         if(serverSettingInactiveMediaSessionRestartsViaMediaButtonsReceivedWithNullEventAreDisabled == false) {
                             AppUtils.logDebug("[RestartServiceWithMediaButton] Sending a PLAYER_WIDGET_BUTTON_EVENT_PLAY for wake up. (Probably this is happening: https://shorturl.at/ryI15) [CONT.]");
                             sendWidgetAction(context, ActionSource.Other, "PLAYER_WIDGET_BUTTON_EVENT_PLAY");
                         } else {
                             AppUtils.logDebug("[RestartServiceWithMediaButton] DOING NOTHING as serverSettingInactiveMediaSessionRestartsViaMediaButtonsReceivedWithNullEventAreDisabled=1 [END]");
                         }
                     }
                }
            }
        }

        /**
         * Passed through to WidgetActionReceiver.handleMediaAction; this file only sends Other.
         */
        public enum ActionSource {
            AndroidAutoOrOtherMediaBrowser,
            Other
        }

        /**
         * Uses the older AudioManager API that routes media buttons to this receiver by component
         * name.
         */
        public static void registerMediaButtons(Context context) {
            AppUtils.logDebug("Registering for media button events...");

            AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            ComponentName componentName = new ComponentName(context.getPackageName(), MediaButtonIntentReceiver.class.getName());
            if(audioManager != null) {
                audioManager.registerMediaButtonEventReceiver(componentName);
            }
        }

        /**
         * A null action, as returned for unmapped keys, is dropped without reaching
         * WidgetActionReceiver.
         */
        public static void sendWidgetAction(Context context, ActionSource actionSource, String action) {
           if(action != null) {
               AppUtils.logDebug("sendWidgetAction sending: " + action);
               WidgetActionReceiver.handleMediaAction(context, actionSource, action);
           }
        }

        /**
         * Only ACTION_DOWN events map to an action, so one press does not fire twice on key up.
         * For example, KEYCODE_HEADSETHOOK down gives the play/pause action, while
         * KEYCODE_MEDIA_PAUSE gives the stop action because there is no pause action. Null events
         * and unlisted keys return null.
         */
        public static String mapKeyEventToAction(KeyEvent event) {
            if(event == null) {
                AppUtils.logWarn("MediaButtonIntentReceiver empty key event?");
                return null;
            } else {
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    AppUtils.logInfo("Media (headphone etc.) button pressed. EVENT: " + event);
                } else return null;
            }

            int keyCode = event.getKeyCode();

            switch (keyCode) {

                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    AppUtils.logDebug("Media button recognized. KEYCODE_MEDIA_PLAY_PAUSE");
                    return "PLAYER_WIDGET_BUTTON_EVENT_PLAY_PAUSE";
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    AppUtils.logDebug("Media button recognized. KEYCODE_MEDIA_PLAY_PAUSE");
                    return "PLAYER_WIDGET_BUTTON_EVENT_PLAY_PAUSE";

                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_BUTTON_START:
                    AppUtils.logDebug("Media button recognized. KEYCODE_MEDIA_PLAY or _START");
                    return "PLAYER_WIDGET_BUTTON_EVENT_PLAY";

                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    AppUtils.logDebug("Media button recognized. KEYCODE_MEDIA_STOP or _PAUSE");
                    return "PLAYER_WIDGET_BUTTON_EVENT_STOP";

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    AppUtils.logDebug("Media button recognized. KEYCODE_MEDIA_NEXT");
                    return "PLAYER_WIDGET_BUTTON_EVENT_FORWARD";

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    AppUtils.logDebug("Media button recognized. KEYCODE_MEDIA_PREVIOUS");
                    return "PLAYER_WIDGET_BUTTON_EVENT_REWIND";

                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                    AppUtils.logDebug("Media button recognized. KEYCODE_MEDIA_NEXT");
                    return "PLAYER_WIDGET_BUTTON_EVENT_FORWARD";

                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                    AppUtils.logDebug("Media button recognized. KEYCODE_MEDIA_PREVIOUS");
                    return "PLAYER_WIDGET_BUTTON_EVENT_REWIND";
            }

            return null;
        }
   }

    /**
     * An inner class, so it uses the service's application context. Ringing starts from the
     * constructor, and EventBus registration lets a later playing-state or station change silence
     * it.
     */
    public class AlarmFallbackRingtonePlayer {

        private final int maxReplays = 3; // Plays the ringtone three times at most.
        private Runnable replayRunnable;

        // Handler manages the replays.
        private Handler handler;

        private int replayCount = 0; // replays count

        private Ringtone ringtone;

        /**
         * Uses the default ringtone with alarm usage, or the alarm stream before API 21, so it
         * follows the alarm volume rather than the media volume.
         */
        AlarmFallbackRingtonePlayer() {

            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);

            if(AppUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                ringtone.setAudioAttributes(audioAttributes);
            } else {
                ringtone.setStreamType(AudioManager.STREAM_ALARM);
            }

            // Ringing is scheduled before EventBus registration, so it starts even if no event
            // ever arrives.
            startRepeatingRingtone();

            EventBus.getDefault().register(this);
        }

        /*
        This plays the default ringtone three times with three seconds of gap at minimum.
        */
        void startRepeatingRingtone() {
            // new Handler() binds to the Looper of the thread that constructs this player.
            handler = new Handler();

            replayRunnable = new Runnable() {
                @Override
                public void run() {
                    // Plays only when the ringtone is not already sounding, and replayCount counts
                    // actual plays. A long tone still playing at a check is not restarted, but
                    // checks keep repeating every 3000 ms. After the third play replayCount is 3,
                    // 3 < 3 fails, and no further check is posted.
                    if (ringtone != null && !ringtone.isPlaying()) {
                        AppUtils.logDebug("Playing/replaying ringtone...");
                        ringtone.play();
                        replayCount++;
                    }

                    if (replayCount < maxReplays) {
                        handler.postDelayed(this, 3000);
                    } else {
                        AppUtils.logDebug("No more replays for AlarmFallbackRingtonePlayer.");
                    }
                }
            };

            handler.post(replayRunnable);
        }

        /**
         * Unregisters from EventBus, cancels pending replays and stops any sound. Called from
         * onEvent and from the service's onDestroy.
         */
        void stopRingtone() {
            EventBus.getDefault().unregister(this);

            if(handler != null) {
                handler.removeCallbacks(replayRunnable);
                handler = null;
                replayRunnable = null;
            }

            if(ringtone != null) {
                if(ringtone.isPlaying()) {
                    ringtone.stop();
                }
            }
            ringtone = null;
        }

        /**
         * Any change of playing state or station stops the fallback ringtone, for example when the
         * user starts a station.
         */
        @Subscribe
        public void onEvent(EventMessage e) {
            String msg = e.getMessage();
            if(msg.equals("EVENT_PLAYING_STATE_CHANGED") || msg.equals("EVENT_STATION_CHANGED")) {
                stopRingtone();
            }
        }
    }
}
