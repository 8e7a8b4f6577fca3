/*
 * Rotates playback through a shuffled station list, giving each station a short audition. start
 * plays the first station, which gets 5 seconds to begin playing; a PLAYING event extends that by
 * 10 seconds before moving on, and an ERROR skips ahead, delayed so at least 2 seconds pass after
 * the start. Player state arrives as EventBus messages on the main thread, and timer tasks hop
 * back to the main thread and act only if they are still the current task. stop unregisters from
 * the bus, cancels all timers, optionally reselects the initial station and stops playback, then
 * tells the dialog.
 */
package com.lorlalor.radyokulesi.manager;

import android.app.Activity;

import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.model.Station;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.radio.ui.RandomSeekDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class StationRotator {

    private final List<Station> stations;

    /**
     * -1 until start sets it to 0.
     */
    private int index = -1;

    private final Activity activity;
    private final Timer timer = new Timer();
    private TimerTask pendingTask;
    private Timer skipTimer;
    private long startTime = 0;
    private boolean stopped;
    private final boolean autoAdvance = false;
    private final Station initialStation;
    private WeakReference<RandomSeekDialog> listener;


    public StationRotator(Activity activity, List<Station> stations, Station initialStation) throws IllegalArgumentException{
        // An empty list is rejected because next divides by its size and playCurrent indexes into
        // it.
        if(stations.isEmpty()) throw new IllegalArgumentException();

        this.activity = activity;
        this.stations = stations;
        // The field refers to the caller's list, so the caller's list is reordered too.
        Collections.shuffle(this.stations);

        this.initialStation = initialStation;

        // Stays subscribed until stop unregisters it.
        EventBus.getDefault().register(this);
    }

    private void playCurrent() {
        if(skipTimer != null) {
            skipTimer.cancel();
            skipTimer = null;
        }
        final Station station = stations.get(index);
        logStatus(station.getName() + " began loading...");
        // Player calls belong on the UI thread, where the timer tasks also run playCurrent.
        activity.runOnUiThread(() -> startStation(station));
        // If no PLAYING event arrives within 5 seconds, the task advances to the next station.
        scheduleAdvance(5);
    }

    private void startStation(Station station) {
        PlayerController.selectStation(station);
        PlayerController.beginPlayingCurrentStation(false);
        // Start time of the current attempt, used by onPlaybackError to judge a too-fast failure.
        startTime = System.currentTimeMillis();
    }

    private void skipIfFailed() {
        if(!stopped) {
            logStatus(PlayerController.getCurrentStation().getName()+" FAILED. Skipping...");
            next();
        }
    }

    private void onPlaybackError() {
        // Cancels the pending timeout so it cannot advance a second time after this skip.
        cancelTasks();
        final Runnable skip = this::skipIfFailed;
        long timeSince = System.currentTimeMillis()-startTime;
        // A failure 500 ms after start schedules the skip 1500 ms later; one at 3000 ms skips at
        // once.
        if(timeSince < 2000) {
            logStatus(PlayerController.getCurrentStation().getName()+" FAILED. But too fast. Scheduling skip.");
            AppUtils.logError("RandomSeek play failed too fast. ("+(System.currentTimeMillis()-startTime)+"ms). Delaying skipping to next station...");
            // Kept in skipTimer so a later playCurrent, cancelTasks or stop can cancel the delayed
            // skip.
            final Timer skipper = skipTimer = new Timer();
            skipper.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Skips on the main thread, unless a stop or another station cancelled it.
                    activity.runOnUiThread(() -> { if (skipTimer == skipper) skip.run(); });
                }
            }, 2000-timeSince);
            return;
        }
        skip.run();
    }

    private void onPlaybackStarted() {
        logStatus(PlayerController.getCurrentStation().getName()+" began PLAYING. Scheduling for playtime...");
        // Zeroing the start makes any later error look old, so it skips without delay.
        startTime = 0;
        // A station that started playing runs for 10 seconds before the next one.
        scheduleAdvance(10);
    }

    private void cancelTimers() {
        cancelTasks();
    }

    private void cancelTasks() {
        if(pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }
        if(skipTimer != null) {
            skipTimer.cancel();
            skipTimer = null;
        }
    }

    private void scheduleAdvance(int seconds) {
        // Only one advance task may be pending at a time.
        cancelTasks();
        pendingTask = new TimerTask() {
            @Override
            public void run() {
                // Advances on the main thread, where the events and stop() change the same state,
                // and only while this task is still the pending one.
                activity.runOnUiThread(() -> { if (pendingTask == this) next(); });
            }
        };
        // After stop cancels this Timer, scheduling on it throws IllegalStateException.
        timer.schedule(pendingTask, seconds * 1000);
    }

    private void logStatus(String string) {
    }

    public void start() {
        index = 0;
        playCurrent();
    }

    public void stop(boolean resetPlayer) {
        EventBus.getDefault().unregister(this);
        cancelTasks();
        timer.cancel();
        stopped = true;
        if (resetPlayer && initialStation != null) {
            PlayerController.selectStation(initialStation);
            if (PlayerController.isPlayingOrLoading()) {
                PlayerController.stopPlaying();
            }
        }
        RandomSeekDialog dialog = listener.get();
        if(dialog != null)
            dialog.onRandomSeekerDestroyed();
    }

    boolean isActive() {
        // Active means not stopped and an advance still pending, so a STOPPED event, which cancels
        // the task, also makes it inactive.
        return !stopped && pendingTask != null;
    }

    public void next() {
        // Wraps around, e.g. with 3 stations index 2 goes back to 0.
        index = (index + 1) % stations.size();
        playCurrent();
    }

    public void previous() {
        // Clamps at the first station instead of wrapping; from -1 before start it also gives 0.
        index = Math.max(0, index - 1);
        playCurrent();
    }

    @Subscribe
    public void onEventMainThread(EventMessage message) {
        // Ignores events that arrive after stop.
        if(stopped) return;
        if("EVENT_PLAYING_STATE_CHANGED".equals(message.getMessage())) {
            switch (PlayerController.getState()) {
                case ERROR:
                    onPlaybackError();
                    break;

                case PLAYING:
                    onPlaybackStarted();
                    break;

                // A stop from elsewhere halts the rotation timers but leaves the rotator
                // unstopped.
                case STOPPED:
                    cancelTimers();
                    break;
            }
        }
    }

    public void setListener(RandomSeekDialog randomSeekDialog) {
        listener = new WeakReference<>(randomSeekDialog);
    }
}
