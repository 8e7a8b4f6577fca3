/*
 * Hands the work identified by a token, with its runtime extras, to WorkManager's Processor to
 * start; all state comes from the constructor, and run only delegates.
 */
package app.work;

import androidx.work.WorkerParameters;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;

/**
 * A {@link Runnable} that starts work on the {@link WorkManagerImpl}
 */
public class StartWorkRunnable implements Runnable {

    private WorkManagerImpl workManagerImpl;
    private StartStopToken token;
    private WorkerParameters.RuntimeExtras runtimeExtras;

    public StartWorkRunnable(WorkManagerImpl workManagerImpl,
                             StartStopToken token,
                             WorkerParameters.RuntimeExtras runtimeExtras) {
        this.workManagerImpl = workManagerImpl;
        this.token = token;
        this.runtimeExtras = runtimeExtras;
    }

    @Override
    public void run() {
        workManagerImpl.getProcessor().startWork(token, runtimeExtras);
    }
}
