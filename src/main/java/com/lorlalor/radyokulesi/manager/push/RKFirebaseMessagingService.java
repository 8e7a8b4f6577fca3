/*
 * Receives Firebase Cloud Messaging callbacks and only logs them: each incoming message's sender,
 * data map and notification body, and each refreshed registration token. Control then passes back
 * to the base FirebaseMessagingService implementation, and nothing is stored or shown here.
 */
package com.lorlalor.radyokulesi.manager.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorlalor.radyokulesi.AppUtils;

public class RKFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppUtils.logError("PUSHO RECEIVO -- " + remoteMessage);
        AppUtils.logWarn("From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // The data and notification checks are independent, so a message carrying both
            // payloads logs both lines.
            AppUtils.logWarn("Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            AppUtils.logWarn("Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        AppUtils.logWarn("Push token refreshed to " + token + ". ");
        super.onNewToken(token);
    }
}
