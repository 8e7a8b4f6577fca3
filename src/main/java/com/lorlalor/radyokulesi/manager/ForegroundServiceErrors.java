/*
 * Reports whether an object is a ForegroundServiceStartNotAllowedException; any other object, or
 * null, gives false.
 */
package com.lorlalor.radyokulesi.manager;

import android.app.ForegroundServiceStartNotAllowedException;

public final class ForegroundServiceErrors {
    public static boolean isForegroundServiceStartNotAllowed(Object exception) {
        return exception instanceof ForegroundServiceStartNotAllowedException;
    }
}
