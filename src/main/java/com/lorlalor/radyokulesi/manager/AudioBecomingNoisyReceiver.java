/*
 * Forwards the system's audio-becoming-noisy broadcast to one optional listener. A single lazily
 * created instance is registered or unregistered with a context through setRegistered, and
 * onReceive checks the action before calling the listener. Unregistering a receiver that was never
 * registered is logged and not thrown.
 */
package com.lorlalor.radyokulesi.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.lorlalor.radyokulesi.AppUtils;

import java.util.Objects;

class AudioBecomingNoisyReceiver extends BroadcastReceiver {

    private static AudioBecomingNoisyReceiver instance;
    private NoisyListener listener;

    public interface NoisyListener{
        void onNoisy();
    }

    public static AudioBecomingNoisyReceiver getInstance() {
        if(instance == null)
            instance = new AudioBecomingNoisyReceiver();
        return instance;
    }

    void setRegistered(Context context, boolean registered){
        // This local shadows the static field and always resolves to the shared instance, so
        // calling setRegistered on any object registers the same receiver.
        AudioBecomingNoisyReceiver instance = getInstance();
        if(registered){
            AppUtils.logDebug("Registering noisy event receiver...");
            context.registerReceiver(instance, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }else{
            AppUtils.logDebug("Unregistering noisy event receiver...");
            try{
                context.unregisterReceiver(instance);
            }catch(IllegalArgumentException e){
                AppUtils.logError("Error while unregistering audioEventReceiver (probably wasn't registered in the first place). (Message: "+e.getMessage()+")");
            }
        }
    }

    public void setListener(NoisyListener listener){
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Objects.equals(intent.getAction(), AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            AppUtils.logDebug("Got AUDIO_BECOMING_NOISY Event.");
            // With no listener set, the event is logged and otherwise dropped.
            if(listener != null){
                listener.onNoisy();
            }
        }
    }
}
