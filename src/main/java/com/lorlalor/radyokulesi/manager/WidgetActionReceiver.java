/*
 * Receives broadcasts from the player widget's buttons and routes each action into
 * handleMediaAction, a static entry that other callers also use with their own action source. Each
 * action reads and drives PlayerController: play and pause, play only, stop, quit, favourite
 * toggle, and previous or next station. While a random-seek interstitial is showing, the press
 * first finishes the random seek; play/pause, play and stop then end there, while the other
 * actions go on to run. Any action not handled throws AssertionError.
 */
package com.lorlalor.radyokulesi.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.model.Station;

public class WidgetActionReceiver extends BroadcastReceiver{

    public void register(Context context) {
        // Only these five actions are registered, so PLAY and STOP reach handleMediaAction solely
        // through other callers.
        String[] actions = new String[]{
                "PLAYER_WIDGET_BUTTON_EVENT_REWIND",
                "PLAYER_WIDGET_BUTTON_EVENT_PLAY_PAUSE",
                "PLAYER_WIDGET_BUTTON_EVENT_FORWARD",
                "PLAYER_WIDGET_BUTTON_EVENT_FAV_UNFAV",
                "PLAYER_WIDGET_BUTTON_EVENT_QUIT"};
        IntentFilter filter = new IntentFilter();
        for (String eventType : actions) {
            filter.addAction(eventType);
        }
        // Not exported, so broadcasts from other apps are not delivered here.
        ContextCompat.registerReceiver(context, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            AppUtils.logDebug("Got widget action: " + action);

            handleMediaAction(
                    context,
                    PlayerService.MediaButtonIntentReceiver.ActionSource.Other,
                    action);
        }
    }

    public static void handleMediaAction(Context context, PlayerService.MediaButtonIntentReceiver.ActionSource actionSource, String action) {
        AppUtils.logDebug("didReceiveMediaAction: " + action + "(Source: " + actionSource + " context: " + context + ")");

        switch (action) {
            case "PLAYER_WIDGET_BUTTON_EVENT_PLAY_PAUSE":
                // When an interstitial was showing, this press only ends the random seek.
                if(cancelPendingPlayback()) return;

                if(PlayerController.getCurrentStation() != null) {
                    if(PlayerController.isPlayingOrLoading()) {
                        PlayerController.stopPlaying();
                    } else {
                        PlayerController.beginPlayingCurrentStation(false);
                    }
                } else {
                    // With no current station, the last played station is looked up and played.
                    PlayerController.retrieveAndPlayLastStation(context, "WidgetActionReceiver.didReceiveMediaAction(PLAY_PAUSE)");
                }
                break;

            case "PLAYER_WIDGET_BUTTON_EVENT_PLAY":
                if(cancelPendingPlayback()) return;

                // Unlike play/pause, this only starts playback and never stops it.
                if(PlayerController.getCurrentStation() != null) {
                    if(!PlayerController.isPlayingOrLoading()) {
                        PlayerController.beginPlayingCurrentStation(false);
                    }
                } else {
                    PlayerController.retrieveAndPlayLastStation(context, "WidgetActionReceiver.didReceiveMediaAction(PLAY)");
                }
                break;

            case "PLAYER_WIDGET_BUTTON_EVENT_FAV_UNFAV":
                // Only the favourite toggle needs a context, so only this case checks for null.
                if(context == null){
                    AppUtils.logError("didReceiveMediaAction called with null context, and an action that requires a non-null context! Check code.");
                    return;
                }
                Station current = PlayerController.getCurrentStation();
                if(current != null) {
                    // Toggling needs the station list loaded, which may be absent when no main
                    // screen was opened.
                    if(DataManager.getStations() == null) {
                        AppUtils.logWarn("Stationis in DataManager not found while trying to fav/unfav station from notification." +
                                "Probably no mainActivity is in place (station might be set in response to alarm)");
                        return;
                    }
                    int stationId = current.getId();
                    // Flips the current station between favourite and not favourite.
                    if (!LocalDataManager.isFavorite(context, stationId)) {
                        LocalDataManager.addFavorite(context, stationId);
                    } else {
                        LocalDataManager.removeFavorite(context, stationId);
                    }
                }
                break;

            case "PLAYER_WIDGET_BUTTON_EVENT_QUIT":
                // The result is ignored, so quitting always goes on after finishing any random
                // seek.
                cancelPendingPlayback();
                PlayerController.quitPlayerService();
                break;

            case "PLAYER_WIDGET_BUTTON_EVENT_STOP":
                if (cancelPendingPlayback()) return;
                Station currentStation = PlayerController.getCurrentStation();
                if(currentStation != null) {
                    if(PlayerController.isPlayingOrLoading()) {
                        PlayerController.stopPlaying();
                    }
                }
                break;

            case "PLAYER_WIDGET_BUTTON_EVENT_REWIND":
            case "PLAYER_WIDGET_BUTTON_EVENT_FORWARD":
                cancelPendingPlayback();

                // The new station auto-plays if the player is playing, loading, in error or has no
                // station; a paused player only switches station.
                boolean willAutoplay = false;
                if (PlayerController.isPlayingOrLoading()
                        || PlayerController.getState() == PlayerController.PlaybackState.ERROR
                        || PlayerController.getCurrentStation() == null) {
                    willAutoplay = true;
                }
                AppUtils.logDebug("didReceiveMediaAction: The next/prev will autoplay: "+willAutoplay);
                Station next;
                // Station lookups take the Android Auto or media-browser source into account.
                boolean isAndroidAuto = (actionSource == PlayerService.MediaButtonIntentReceiver.ActionSource.AndroidAutoOrOtherMediaBrowser);
                if (action.equals("PLAYER_WIDGET_BUTTON_EVENT_REWIND")) {
                    next = PlayerController.getPreviousStation(isAndroidAuto);
                } else {
                    next = PlayerController.getNextStation(isAndroidAuto);
                }
                if (next != null) {
                    PlayerController.setStation(next, willAutoplay, false);
                } else {
                    AppUtils.logWarn("didReceiveMediaAction: next or previous station could not be found");
                }
                break;

            default:
                // Any other action string, from any caller, ends here.
                throw new AssertionError("Wrong button event type");
        }
    }

    /**
     * Returns true only when an interstitial was showing and the random seek was finished.
     */
    private static boolean cancelPendingPlayback() {
        if(PlayerController.isInterstitialShowing()){
            PlayerController.finishRandomSeek();
            return true;
        }
        return false;
    }

}
