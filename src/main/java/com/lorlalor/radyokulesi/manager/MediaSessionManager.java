/*
 * Keeps one MediaSessionCompat shared by several owner classes and routes its transport controls
 * into the player. Owners register through getMediaSessionToken, which creates the session on
 * first use. They leave through releaseMediaSession, which releases the session once no owner is
 * left. The session callback turns media buttons, play, pause, stop, skip and play-from-id or
 * play-from-search requests into player widget actions or PlayerController calls. It tags their
 * source by whether RKMediaBrowserService is an owner. The package-level setters push active
 * state, metadata and playback state, and only log an error when no session exists.
 */
package com.lorlalor.radyokulesi.manager;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.RKMediaBrowserService;
import com.lorlalor.radyokulesi.manager.PlayerService.MediaButtonIntentReceiver;
import com.lorlalor.radyokulesi.model.Station;

import me.xdrop.fuzzywuzzy.model.BoundExtractedResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MediaSessionManager {

    /**
     * Holds owner classes, not instances: registering the same class twice counts once, and a
     * single release by that class removes it.
     */
    private static final Set<Class<?>> mediaSessionOwners = new HashSet<>();
    private static MediaSessionCompat mediaSession;

    // Registers the owner and lazily creates the shared media session.
    public static MediaSessionCompat.Token getMediaSessionToken(Context appCtx, Class<?> ownerClass) {
        mediaSessionOwners.add(ownerClass);
        AppUtils.logInfo("[MediaSession](Lifecycle): getMediaSession called by " + ownerClass.getSimpleName() + " mediaSessionActiveOwners: " + mediaSessionOwners);

        // The session is built only when none exists; later owners just receive the token of the
        // existing one.
        if (mediaSession == null) {
            AppUtils.logDebug("[MediaSession](Lifecycle): MediaSessionCompat object was not in place. Instantiating...");
            ComponentName mediaButtonReceiverComponentName = new ComponentName(appCtx, MediaButtonIntentReceiver.class);
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setClass(appCtx, MediaButtonIntentReceiver.class);
            // The media-button PendingIntent broadcasts to MediaButtonIntentReceiver.
            // FLAG_IMMUTABLE is added only on API 23 and later, where the flag exists.
            PendingIntent mbrIntent = PendingIntent.getBroadcast(appCtx, 0, mediaButtonIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

            // Passing the receiver component and PendingIntent lets media buttons reach
            // MediaButtonIntentReceiver even when this callback is not the one handling them.
            mediaSession = new MediaSessionCompat(appCtx, "RK_MEDIA_SESSION", mediaButtonReceiverComponentName, mbrIntent);
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    AppUtils.logVerbose("[ButCont] Media button event captured by MediaSessionCompat.Callback.onMediaButtonEvent: " + mediaButtonEvent + " session:"+mediaSession);
                    // below code basically replicates
                    // MediaButtonReceiver’s onReceive() & handleIntent()
                    if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                        KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        String action = MediaButtonIntentReceiver.mapKeyEventToAction(event);

                        if (action != null) {
                            // Requests count as coming from a media browser only while
                            // RKMediaBrowserService holds the session.
                            MediaButtonIntentReceiver.ActionSource source = isMediaBrowserActive() ? MediaButtonIntentReceiver.ActionSource.AndroidAutoOrOtherMediaBrowser : MediaButtonIntentReceiver.ActionSource.Other;
                            MediaButtonIntentReceiver.sendWidgetAction(appCtx, source, action);
                            return true;
                        } else {
                            AppUtils.logError("MediaSessionCompat.Callback.onMediaButtonEvent: Unrecognized Media Button event. Keycode was: " + ((event != null) ? event.getKeyCode() : "<NULL EVENT WITH MEDIA SESSION OPEN>"));
                        }
                    }
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }

                @Override
                public void onPause() {
                    RKMediaBrowserService.log("MediaSession.Callback.onPause");
                    MediaButtonIntentReceiver.sendWidgetAction(appCtx, MediaButtonIntentReceiver.ActionSource.AndroidAutoOrOtherMediaBrowser, "PLAYER_WIDGET_BUTTON_EVENT_STOP");
                    super.onPause();
                }

                @Override
                public void onPlay() {
                    RKMediaBrowserService.log("MediaSession.Callback.onPlay (or pause if the state was loading)");
                    MediaButtonIntentReceiver.sendWidgetAction(appCtx, MediaButtonIntentReceiver.ActionSource.AndroidAutoOrOtherMediaBrowser, "PLAYER_WIDGET_BUTTON_EVENT_PLAY_PAUSE");
                    super.onPlay();
                }

                @Override
                public void onPlayFromMediaId(String mediaId, Bundle extras) {
                    try {
                        Station targetStation = DataManager.getStationById(Integer.parseInt(mediaId));

                        if (targetStation != null) {
                            AppUtils.logDebug("MediaSession.Callback.onPlayFromMediaId: called with mediaId: " + mediaId + ", station found is: " + targetStation + " extras: " + extras + ")");
                            PlayerController.setStation(targetStation, true, false);
                        } else {
                            AppUtils.logError("MediaSession.Callback.onPlayFromMediaId: called with mediaId: " + mediaId + ", BUT NO STATION COULD BE FOUND! (extras: " + extras + ")");
                        }
                    } catch (NumberFormatException e) {
                        AppUtils.logError("MediaSessionCompat.Callback.onPlayFromMediaId: WEIRD! mediaId could not be parsed to an integer: " + mediaId + " extras: " + extras);
                    }

                    super.onPlayFromMediaId(mediaId, extras);
                }

                @Override
                public void onPlayFromSearch(String query, Bundle extras) {
                    RKMediaBrowserService.log("MediaSessionCallback.onPlayFromSearch:(query:" + query + ") extras: " + extras);
                    String searchResult;

                    if (query == null || query.isEmpty()) {
                        if (PlayerController.getCurrentStation() != null) {
                            if (!PlayerController.isPlayingOrLoading()) {
                                PlayerController.beginPlayingCurrentStation(false);
                            }
                        } else {
                            PlayerController.retrieveAndPlayLastStation(appCtx, "MediaSessionCallback.onPlayFromSearch with empty query (Android Auto/Other MediaBrowser)");
                        }

                        searchResult = "NoQuery-PlayMostRecentStation";
                    } else {
                        // A limit of 1 returns only the best match; the null returned for a
                        // blocked query is treated like no results.
                        ArrayList<BoundExtractedResult<Station>> results = DataManager.searchStations(query, 1, null);

                        if (results != null && results.size() > 0) {
                            Station stationFound = results.get(0).getReferent();
                            AppUtils.logDebug("MediaSessionCallback.onPlayFromSearch: found station based on query (" + query + "): " + stationFound);
                            PlayerController.setStation(stationFound, true, false);
                            searchResult = "Queried-FoundResults";
                        } else {
                            searchResult = "Queried-NoResults";
                        }
                    }

                    // The query is logged as given, and searchResult is one of three labels naming
                    // the branch taken.
                    AppUtils.sendAnalyticsEvent(appCtx, "External_Search", new String[]{"source", "query", "result"}, new String[]{"MediaSessionCallback.onPlayFromSearch", query, searchResult});

                    super.onPlayFromSearch(query, extras);
                }

                @Override
                public void onSkipToNext() {
                    RKMediaBrowserService.log("MediaSessionCallback.onSkipToNext");
                    MediaButtonIntentReceiver.sendWidgetAction(appCtx, MediaButtonIntentReceiver.ActionSource.AndroidAutoOrOtherMediaBrowser, "PLAYER_WIDGET_BUTTON_EVENT_FORWARD");
                    super.onSkipToNext();
                }

                @Override
                public void onSkipToPrevious() {
                    RKMediaBrowserService.log("MediaSessionCallback.onSkipToPrevious");
                    MediaButtonIntentReceiver.sendWidgetAction(appCtx, MediaButtonIntentReceiver.ActionSource.AndroidAutoOrOtherMediaBrowser, "PLAYER_WIDGET_BUTTON_EVENT_REWIND");
                    super.onSkipToPrevious();
                }

                @Override
                public void onStop() {
                    RKMediaBrowserService.log("MediaSession.Callback.onStop");
                    MediaButtonIntentReceiver.sendWidgetAction(appCtx, MediaButtonIntentReceiver.ActionSource.AndroidAutoOrOtherMediaBrowser, "PLAYER_WIDGET_BUTTON_EVENT_STOP");
                    super.onStop();
                }
            });

            // Set at creation time, so a session rebuilt after a full release gets the flag again.
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
        }

        return mediaSession.getSessionToken();
    }

    public static boolean isMediaBrowserActive() {
        // True only while RKMediaBrowserService is a registered owner, between its
        // getMediaSessionToken and releaseMediaSession calls.
        return mediaSessionOwners.contains(RKMediaBrowserService.class);
    }

    /**
     * Drops the owner; when it was the last one, deactivates and releases the session and clears
     * the reference so the next getMediaSessionToken builds a fresh one. With no session in place,
     * the owner set is left untouched and only a warning is logged.
     */
    public static void releaseMediaSession(Class<?> ownerClass) {
        if (mediaSession != null) {
            mediaSessionOwners.remove(ownerClass);
            AppUtils.logInfo("[MediaSession](Lifecycle): " + ownerClass.getSimpleName() + " releasing ownership of MediaSession... (remaining mediaSessionActiveOwners:" + mediaSessionOwners + ")");

            if (mediaSessionOwners.size() == 0) {
                AppUtils.logDebug("[MediaSession](Lifecycle): MediaSession has no owners left! Destroying MediaSessionCompat...");
                mediaSession.setActive(false);
                // below releases local resources
                mediaSession.release();
                mediaSession = null;
            }
        } else {
            AppUtils.logWarn("[MediaSession](Lifecycle): releaseMediaSession called but there is not MediaSession in place!");
        }
    }

    static void setMediaSessionActive(Context context, boolean active) {
        if (mediaSession != null) {
            // setActive is called only on a real change, so repeated calls with the same value do
            // nothing.
            if (mediaSession.isActive() != active) {
                mediaSession.setActive(active);
                AppUtils.logVerbose("[MediaSession]: setActive:" + active);
            }
        } else {
            AppUtils.logError("[MediaSession]: setActive:" + active + " called bu there is not MediaSession in place!");
        }
    }

    /**
     * The artist is always set; the title and artwork only when albumTitle is non-null. In that
     * case the bitmap must be non-null too, because its recycled state is checked.
     */
    static void setMediaMetadata(String artist, String albumTitle, Bitmap bitmapToSendToClients) {
        if (mediaSession != null) {
            AppUtils.logVerbose("[MediaSession]: setMetadata:" + artist + ", " + albumTitle);
            MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);

            if (albumTitle != null) {
                metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, albumTitle);

                // Passing a recycled bitmap into MediaMetadataCache will give the error "Can't use a recycled bitmap"
                if (!bitmapToSendToClients.isRecycled()) {
                    metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmapToSendToClients);
                }
            }

            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1000);
            mediaSession.setMetadata(metadataBuilder.build());
        } else {
            AppUtils.logError("[MediaSession]: setMetaData:" + artist + " called bu there is not MediaSession in place!");
        }
    }

    /**
     * Maps the player state to a session state, with position unknown, and speed 1 while playing
     * and 0 otherwise. LOADING becomes buffering, PLAYING playing, ERROR error, and any other
     * state stopped.
     */
    static void setPlaybackState(boolean forLollipopOverride, PlayerController.PlaybackState stateToSet) {
        if (mediaSession != null) {
            AppUtils.logVerbose("[MediaSession]: setPlaybackState:" + stateToSet);
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
            int mediaSessionStateEnumFriendly;

            switch (stateToSet) {
                case LOADING ->
                        mediaSessionStateEnumFriendly = PlaybackStateCompat.STATE_BUFFERING;
                case PLAYING -> mediaSessionStateEnumFriendly = PlaybackStateCompat.STATE_PLAYING;
                case ERROR -> mediaSessionStateEnumFriendly = PlaybackStateCompat.STATE_ERROR;
                default -> mediaSessionStateEnumFriendly = PlaybackStateCompat.STATE_STOPPED;
            }

            //here, STATE_NONE is also possible but we keep that at stopped.
            stateBuilder.setState(mediaSessionStateEnumFriendly, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, (mediaSessionStateEnumFriendly == PlaybackStateCompat.STATE_PLAYING) ? 1 : 0);

            // Only when forLollipopOverride is true does the state list its supported actions:
            // play, pause, toggle, both skips, and play from media id or search. Otherwise no
            // actions are set on the builder.
            if (forLollipopOverride) {
                stateBuilder.setActions(PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                        | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                );
            }

            mediaSession.setPlaybackState(stateBuilder.build());
        } else {
            AppUtils.logError("[MediaSession]: setPlaybackState:" + stateToSet + " called bu there is not MediaSession in place!");
        }
    }
}
