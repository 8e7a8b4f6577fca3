/*
 * Requests and releases audio focus for music playback and turns the system's focus changes into
 * calls on one AudioFocusCallback. requestFocus creates the focus listener on its first call,
 * binding it to that call's context, and registers media buttons only when focus is granted.
 * releaseFocus and a permanent loss both abandon focus with that same listener, but only the
 * permanent loss reports onFocusLost. A transient loss reports onTransientLoss only when the user
 * setting allows ducking, and a can-duck loss is ignored.
 */
package com.lorlalor.radyokulesi.manager;

import android.content.Context;
import android.media.AudioManager;

import com.lorlalor.radyokulesi.AppUtils;

public class AudioFocusManager {

    private static AudioFocusManager instance;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private AudioFocusCallback callback;

    /**
     * externalReason separates a loss forced by another app, which is reported to the callback,
     * from a voluntary release, which is silent.
     */
    private void abandonFocus(Context context, boolean externalReason) {
        // The listener only exists after requestFocus, so calling releaseFocus before any request
        // throws here.
        if (focusListener == null) {
            throw new AssertionError("onAudioFocusChangeListener must be set before audio focus operations.");
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager != null)
            audioManager.abandonAudioFocus(focusListener);
        if (externalReason && callback != null) {
            callback.onFocusLost();
        }
    }

    public static AudioFocusManager getInstance() {
        if (instance == null) {
            instance = new AudioFocusManager();
        }
        return instance;
    }

    private void onFocusChange(Context context,int focusChange) {
        AppUtils.logDebug("[AudioFocus] Got a focus change event " + focusChange + ".");
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // The setting is read on each event, so a change applies without requesting focus
            // again.
            boolean shouldDuck = !LocalDataManager.isNoDuckingOnAudioFocusLoss(context);
            AppUtils.logDebug("[AudioFocus] AUDIOFOCUS_LOSS_TRANSIENT: (Will duck based on user setting:" + shouldDuck + ")");
            if (callback != null && shouldDuck) {
                callback.onTransientLoss();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            AppUtils.logDebug("[AudioFocus] AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK (noop)");
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            AppUtils.logDebug("[AudioFocus] Audio Focus regained.");
            if (callback != null) {
                callback.onFocusRegained();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            AppUtils.logDebug("[AudioFocus] AUDIOFOCUS_LOSS: Audio focus was lost to another app.");
            // A permanent loss is handled like a release, plus the onFocusLost callback.
            abandonFocus(context,  true);
        }
    }

    public boolean requestFocus(Context context) {
        if (focusListener == null) {
            // The lambda captures the context of the first request; contexts passed to later
            // requests do not reach onFocusChange.
            focusListener = focusChange -> onFocusChange(context,focusChange);
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Stays 0 when no AudioManager is available, which is not AUDIOFOCUS_REQUEST_GRANTED, so
        // the method then returns false.
        int result = 0;
        if(audioManager != null) {
            result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            PlayerService.MediaButtonIntentReceiver.registerMediaButtons(context);
            return true;
        }

        AppUtils.logError("Couldn't get Audio Focus! (Result was: " + result + ")");
        return false;
    }

    public void releaseFocus(Context context) {
        abandonFocus(context, false);
    }

    public void setCallback(AudioFocusCallback cb) {
        this.callback = cb;
    }

    public interface AudioFocusCallback {
        void onFocusRegained();

        void onFocusLost();

        void onTransientLoss();
    }
}
