/*
 * Collects station play hits in memory and sends them in batches through
 * ServiceManager.sendLogBag. A Handler posts the delivery runnable every 60 seconds, and addHit
 * sends at once when ten or more hits are waiting. After a success the sent hits are removed and
 * the next run comes 60 seconds later; after a failure it comes 10 seconds later. Hits added
 * during a delivery stay behind the sent ones and go in the next batch.
 */
package com.lorlalor.radyokulesi.manager;

import android.os.Handler;

import com.google.gson.annotations.SerializedName;
import com.lorlalor.radyokulesi.API.ServiceManager;
import com.lorlalor.radyokulesi.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public class LogBag {

    /**
     * Created in the constructor, so it posts to the Looper of the constructing thread, which must
     * have one.
     */
    private final Handler handler;
    private final ArrayList<LogHit> pendingHits = new ArrayList<>();
    private boolean deliveryInProgress;
    /**
     * Size of the batch at send time; only these leading entries are removed on success.
     */
    private int hitsInDelivery;

    private final Runnable deliveryRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable must never run while a delivery is in flight, since sendPendingHits is
            // always preceded by cancelling it or by its own run; an overlap fails loudly.
            if (pendingHits.size() > 0) {
                if (deliveryInProgress)
                    throw new AssertionError("Delivery schedule ran but there already is one running");

                AppUtils.logVerbose("LogBag: Schedule triggered");
                sendPendingHits();
            } else {
                AppUtils.logVerbose("LogBag: Schedule triggered but there is nothing to send.");
                scheduleDelivery(60000);
            }
        }
    };

    public LogBag() {
        handler = new Handler();
    }

    private void sendPendingHits() {
        AppUtils.logVerbose("LogBag: Beginning delivery with " + pendingHits.size() + " items...");
        deliveryInProgress = true;
        hitsInDelivery = pendingHits.size();
        ServiceManager.sendLogBag(pendingHits, ()->onDeliverySucceeded(), ()->onDeliveryFailed());
    }

    private synchronized void clearPendingHits() {
        // Removing only the first hitsInDelivery entries keeps hits appended while the send was in
        // flight: 10 sent and 2 added leave 2.
        pendingHits.subList(0, hitsInDelivery).clear();
        AppUtils.logVerbose("LogBag: Cleared list.");
    }

    private void onDeliverySucceeded() {
        this.clearPendingHits();
        scheduleDelivery(60000);
        deliveryInProgress = false;
    }

    /**
     * Failed hits stay in the list and are retried, together with any new ones, after 10 seconds.
     */
    private void onDeliveryFailed() {
        scheduleDelivery(10000);
        deliveryInProgress = false;
    }

    private void scheduleDelivery(long milliseconds) {
        AppUtils.logVerbose("LogBag: Setting up delivery schedule at " + milliseconds / 1000 + "...");
        // Cancelling first keeps at most one pending run.
        handler.removeCallbacks(deliveryRunnable);
        handler.postDelayed(this.deliveryRunnable, milliseconds);
    }

    public synchronized void addHit(int stationId, Date date) {
        String hitDateUnparsed = AppUtils.formatDateIstanbul(date, true);

        pendingHits.add(new LogHit(stationId, hitDateUnparsed));

        // Cancelling the scheduled run avoids a second send; the next run is scheduled only when
        // the delivery callback fires.
        if (pendingHits.size() >= 10 && !deliveryInProgress) {
            AppUtils.logVerbose("Logbag hits above limit. Triggering delivery.");
            handler.removeCallbacks(deliveryRunnable);
            sendPendingHits();
        }

        AppUtils.logVerbose("Converted date string is " + hitDateUnparsed);
        AppUtils.logVerbose("LogBag: Added hit for #" + stationId + " (new total:" + pendingHits.size() + ")");
    }

    /**
     * Only cancels the pending run; a delivery already in flight still reschedules from its
     * callback.
     */
    public void pause() {
        AppUtils.logVerbose("LogBag: Paused.");
        handler.removeCallbacks(deliveryRunnable);
    }

    public void resume() {
        AppUtils.logVerbose("LogBag: Resumed.");

        // While a delivery is in flight, its callback does the rescheduling instead.
        if (!deliveryInProgress) scheduleDelivery(60000);
    }

    /**
     * Serialized with the short keys s and d.
     */
    public class LogHit {
        @SuppressWarnings("unused")
        @SerializedName("s")
        public int stationId;
        @SuppressWarnings("unused")
        @SerializedName("d")
        public String date;

        public LogHit(int stationId, String date) {
            this.date = date;
            this.stationId = stationId;
        }
    }
}
