/*
 * Asks WorkManager's Processor to stop the work identified by a token, then logs the work spec id
 * with the Processor's result.
 */
package app.work;

import androidx.work.Logger;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;

/**
 * A {@link Runnable} that stops work on the {@link WorkManagerImpl}
 */
public class StopWorkRunnable implements Runnable {

    private static final String TAG = Logger.tagWithPrefix("StopWorkRunnable");
    private final WorkManagerImpl workManagerImpl;
    private final StartStopToken token;
    private final boolean foreground;

    public StopWorkRunnable(WorkManagerImpl workManagerImpl,
                            StartStopToken token,
                            boolean foreground) {
        this.workManagerImpl = workManagerImpl;
        this.token = token;
        this.foreground = foreground;
    }

    @Override
    public void run() {
        boolean isStopped;
        // Foreground work goes through stopForegroundWork and other work through stopWork; either
        // way, the returned boolean is what gets logged.
        if (foreground) {
            isStopped = workManagerImpl.getProcessor().stopForegroundWork(token);
        } else {
            isStopped = workManagerImpl.getProcessor().stopWork(token);
        }
        Logger.get().debug(TAG, "StopWorkRunnable for "
                + token.getId().getWorkSpecId() + "; Processor.stopWork = " + isStopped);
    }
}
