package com.velmevik.main.player;

import androidx.media3.exoplayer.util.EventLogger;

import com.velmevik.config.IConstants;
import com.velmevik.main.L;

/**
 * Логирование событий плеера в лог приложения; включается флагом {@link IConstants#APP_EVENT_LOGGER_SHOW}.
 */
public class APEventLogger extends EventLogger {

    /**
     * The flag is checked on every call, so EventLogger output reaches the app log only while the
     * flag is on.
     */
    @Override
    protected void logd(String msg) {
        if(!IConstants.APP_EVENT_LOGGER_SHOW) return;
        L.log("APEventLogger", msg, true, true, "PlayVideo");
    }
}
