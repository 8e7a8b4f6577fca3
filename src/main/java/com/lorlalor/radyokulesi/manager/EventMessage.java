/*
 * Wraps a text message for EventBus; post sends one on the default bus, where subscribers such as
 * StationRotator match on the text.
 */
package com.lorlalor.radyokulesi.manager;

import org.greenrobot.eventbus.EventBus;

public class EventMessage{

    String message;

    public EventMessage(String message) {
        this.message = message;
    }

    public static void post(String message, Object object) {
        EventBus.getDefault().post(new EventMessage(message));
    }

    public String getMessage() {
        return message;
    }
}
