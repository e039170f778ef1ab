/*
 * Turns a playback exception into one outcome. handlePlayException first reports the error, shows
 * and logs a diagnostic banner, and stops the decoder-watch timer. It then either shows the
 * no-internet dialog, re-prepares the same player, schedules a delayed reconnect (a
 * software-decoder retry, or a normal retry up to a limit), or shows a final failure. Subclasses
 * provide the reconnect and replay actions and may override the limit, the delay and whether
 * retries are endless. State shared across calls: the attempt counters, one pending reconnect
 * Runnable on a main-looper Handler that each new schedule replaces, and the Timer that drives
 * ReconnectCheckTask.
 */
package com.velmevik.main.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer.DecoderInitializationException;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.managers.AppStatusManager;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.player.player.APlayer;
import com.velmevik.ui.activities.main.settings.PlaybackSettings;

import java.util.Timer;

import javax.net.ssl.SSLHandshakeException;

/**
 * Обработка ошибок воспроизведения ExoPlayer: диагностика, переподключение и показ ошибки.
 */
public abstract class APPlayerError {
    public static final String LOG_TAG = "APPlayerError";

    /**
     * Always called on the UI thread from a delayed Runnable. tryNewUrl is the DeadSitePolicy
     * verdict for normal retries and false for software-decoder retries. softwareDecoderStatus is
     * true only for software-decoder retries.
     */
    public abstract void reconnectStoppedVideo(boolean tryNewUrl, boolean softwareDecoderStatus);
    /**
     * ReconnectCheckTask calls this with all flags false when decoded audio and video output
     * counts drift apart.
     */
    public abstract void playStoppedVideo(boolean anotherStream, boolean softwareDecoderStatus, boolean keepStartedSuccesfully);

    /**
     * Default cap passed to PlaybackReconnectPolicy and shown as the denominator on the banner;
     * subclasses can vary it per exception.
     */
    protected int reconnectAttemptLimit(Exception ex) {
        return 5;
    }

    /**
     * When true, the banner shows the raw attemptsQty instead of clamping it to the limit.
     */
    protected boolean reconnectIsEndless(Exception ex) {
        return false;
    }

    /**
     * Wait before a normal error reconnect; the software-decoder retry uses its own fixed 2000 ms.
     */
    protected long reconnectDelayMs(Exception ex) {
        return 2000L;
    }

    /** Ошибка источника (сеть/парсинг), а не RENDERER-декодера. */
    protected final boolean isSourcePlaybackError(Exception ex) {
        // For an ExoPlaybackException only the SOURCE type counts; a bare HTTP data source or
        // parser exception counts directly.
        if (ex instanceof ExoPlaybackException) {
            return ((ExoPlaybackException) ex).type == ExoPlaybackException.TYPE_SOURCE;
        }
        return ex instanceof HttpDataSource.HttpDataSourceException
                || ex instanceof ParserException;
    }

    /**
     * Empty hook, called before anything else in handlePlayException, so it sees every error,
     * including those reached without internet.
     */
    protected void reportPlaybackErrorToServer(Exception ex) {
    }

    /** Показывать ли диагностическую плашку. */
    protected boolean shouldShowPlaybackDiagnostic() {
        return true;
    }

    /** Строка с названием текущего канала для плашки. */
    protected String playbackDiagnosticSourceLine() {
        // An empty result makes publishPlaybackDiagnostic omit the channel line entirely.
        ChannelItem channel = ChannelsManager.shared().getCurrentChannel();
        if (channel == null || Utils.isEmpty(channel.getTitle())) {
            return "";
        }
        return String.format(
                IPTVApplication.getStringUI(R.string.status_playback_channel),
                channel.getTitle());
    }

    protected void showPlaybackFailure(String detail) {
        // Clears the buffering and per-attempt error statuses so only the final failure banner
        // remains.
        AppStatusManager.shared().remove("buffering");
        AppStatusManager.shared().remove("playback_error");
        AppStatusManager.shared().showFailure(
                "playback_failed",
                playbackErrorTitle(),
                detail);
        if (callback != null) callback.showProgress(false);
    }

    private static final String LOG_TAG_RECONNECT = "TEST_RECONNECT";

    /**
     * Starts at 1 so the first error is counted as attempt 1. It rises after each scheduled normal
     * reconnect and returns to 1 only through clearAttemptsQty.
     */
    int attemptsQty = 1;
    /**
     * Number of software-decoder retries already granted; passed to SoftwareVideoFallbackPolicy
     * and reset only by clearAttemptsQty.
     */
    int softwareDecoderAttemptsQty = 0;
    /**
     * Attempt last shown on the banner; it is used only to decide whether to log an update. It
     * starts at -1 so any real attempt counts as a change.
     */
    private int playbackDiagnosticAttempt = -1;

    APPlayerOffline.IAPPlayerCallback callback;
    APlayer player = null;
    Activity activity = null;
    Context context = null;
    /**
     * Timer that runs ReconnectCheckTask; it is created and cancelled only inside the synchronized
     * start and stop methods.
     */
    Timer timerReconnect = null;
    private Handler errorReconnectHandler;
    /**
     * The single live delayed reconnect. Each Runnable compares itself with this field when it
     * runs, so a cancelled or replaced one exits without acting.
     */
    private Runnable pendingErrorReconnect;
    public String hasError = null;
    public boolean is404Error = false;

    protected void clearAttemptsQty() {
        // The pending retry is cancelled before the counters are reset, so a queued reconnect
        // cannot fire with stale state.
        cancelPendingErrorReconnect();
        attemptsQty = 1;
        softwareDecoderAttemptsQty = 0;
    }

    /** Заголовок плашки при окончательной ошибке воспроизведения. */
    protected abstract String playbackErrorTitle();

    public void handlePlayException(Exception ex) {
        reportPlaybackErrorToServer(ex);

        L.log(LOG_TAG, "PLAY ERROR: " + ex.getLocalizedMessage(), false, "CHANNELS_TEST", Log.INFO);

        // Computed once and passed to the diagnostic as well, so the banner counter and the
        // exhaustion check use the same limit.
        final int reconnectLimit = reconnectAttemptLimit(ex);
        final boolean reconnectEndless = reconnectIsEndless(ex);
        publishPlaybackDiagnostic(ex, reconnectLimit, reconnectEndless);
        // Stops the buffer-count watcher so it cannot start a second restart while this error is
        // being handled.
        stopReconnectTimer();

        // Without internet only the dialog is shown; the counters stay as they are and no
        // reconnect is scheduled.
        if (Utils.internetNotAvailable()) {
            activity.runOnUiThread(() -> {
                L.log(LOG_TAG, "handlePlayException(): Error! : NO INTERNET : ex = " + Utils.sanitizePlaybackExceptionMessageForLog(ex.getMessage()) + " : -> showNoInternetDlg(1)" + APPlayerImpl.currentUrl,
                        "Video Errors", Log.INFO);
                if (callback != null) callback.showNoInternetDlg(1);
            });
        } else {

            L.log(LOG_TAG, "handlePlayException(): attemptsQty = " + attemptsQty + " : Error! : ex = " + Utils.sanitizePlaybackExceptionMessageForLog(ex.getMessage()) + APPlayerImpl.currentUrl,
                    "Video Errors", Log.INFO);
            // The order of checks matters. Both the software-decoder check and the unrecoverable
            // check match decoder initialization errors, so such an error is treated as final only
            // after the fallback policy declines it.
            if (needToPrepary(ex)) {

                if (player.playerExo != null) {

                    // Re-prepares the existing player at its default position. No counter changes
                    // and no banner change apart from the diagnostic already shown.
                    player.playerExo.seekToDefaultPosition();
                    player.playerExo.prepare();
                    player.playerExo.setPlayWhenReady(true);

                    L.log(LOG_TAG, "handlePlayException(): prepary!",
                            "Video Errors", Log.INFO);
                }
                return;
            } else if (needToUserSoftwareDecoder(ex)) {
                L.log(LOG_TAG, "handlePlayException(): needToUserSoftwareDecoder(ex) = TRUE",
                        "Video Errors", Log.INFO);

                // Tracked like the error reconnect, so a reset or a newer reconnect replaces it.
                cancelPendingErrorReconnect();
                if (errorReconnectHandler == null) {
                    errorReconnectHandler = new Handler(Looper.getMainLooper());
                }
                pendingErrorReconnect = new Runnable() {
                    @Override
                    public void run() {
                        if (pendingErrorReconnect != this) {
                            return;
                        }
                        pendingErrorReconnect = null;
                        activity.runOnUiThread(() -> reconnectStoppedVideo(false, true));
                    }
                };
                errorReconnectHandler.postDelayed(pendingErrorReconnect, 2000);
                return;

            } else if (isUnrecoverableDecoderError(ex)) {
                L.log(LOG_TAG, "handlePlayException(): isUnrecoverableDecoderError(ex) = TRUE : -> stop",
                        "Video Errors", Log.INFO);
                // The counters are reset here and control falls through to the final failure
                // below.
                clearAttemptsQty();
            } else if (canReconnectAfterError(ex)) {
                L.log(LOG_TAG, "handlePlayException(): canReconnectAfterError(ex) = TRUE",
                        "Video Errors", Log.INFO);
                // attemptsQty is incremented after scheduling, so the next error sees the next
                // number. Example: a first recoverable error with the defaults schedules a retry
                // in 2000 ms, and attemptsQty becomes 2.
                if (!PlaybackReconnectPolicy.attemptsExhausted(attemptsQty, reconnectLimit, reconnectEndless)) {
                    final boolean useNewDomain = tryNewDomain(ex);
                    scheduleErrorReconnect(useNewDomain, reconnectDelayMs(ex));
                    attemptsQty++;
                    return;
                } else {
                    // Once attempts are exhausted, the counters are reset so a later error starts
                    // again from 1, and the failure below is shown.
                    clearAttemptsQty();
                }
            }

            // Reached for unrecoverable decoder errors, exhausted attempts, errors that
            // canReconnectAfterError rejects, and, when canReconnectAfterError is false, any other
            // error that no earlier branch handled.
            activity.runOnUiThread(() -> {

                final String errorStr = getErrorTextForException(ex);

                L.log(LOG_TAG, "handlePlayException(): Error! : ex = " + errorStr + " : -> центр кадра" + APPlayerImpl.currentUrl,
                        "Video Errors", Log.INFO);
                showPlaybackFailure(errorStr);
            });
        }
    }

    /**
     * Почему упало воспроизведение (строится из ExoPlaybackException / HTTP / IO).
     * Показываем на плашке и пишем в лог «Video Errors».
     */
    private void publishPlaybackDiagnostic(Exception ex, int reconnectLimit, boolean reconnectEndless) {
        // Builds one line per error in the shape "EXO <code> (<name>) • SOURCE • HTTP 404 •
        // InvalidResponseCodeException • <attempt>", preceded by the channel line when there is
        // one.
        StringBuilder diagnostic = new StringBuilder();
        final String sourceLine = playbackDiagnosticSourceLine();
        if (!Utils.isEmpty(sourceLine)) {
            diagnostic.append(sourceLine).append('\n');
        }
        // root starts as the exception itself and is unwrapped only for SOURCE, RENDERER and
        // UNEXPECTED. Other types keep ex, so the class name is not appended twice.
        Throwable root = ex;

        if (ex instanceof PlaybackException) {
            PlaybackException pe = (PlaybackException) ex;
            diagnostic.append("EXO ").append(pe.errorCode)
                    .append(" (").append(PlaybackException.getErrorCodeName(pe.errorCode)).append(')');
        } else {
            diagnostic.append(ex.getClass().getSimpleName());
        }

        if (ex instanceof ExoPlaybackException) {
            ExoPlaybackException epe = (ExoPlaybackException) ex;
            diagnostic.append(" • ").append(getPlaybackErrorType(epe.type));
            if (epe.type == ExoPlaybackException.TYPE_SOURCE) {
                root = epe.getSourceException();
            } else if (epe.type == ExoPlaybackException.TYPE_RENDERER) {
                root = epe.getRendererException();
            } else if (epe.type == ExoPlaybackException.TYPE_UNEXPECTED) {
                root = epe.getUnexpectedException();
            }
        }

        // The subclass is tested before its parent, so an HTTP status error shows its status code
        // rather than an IO reason.
        if (root instanceof HttpDataSource.InvalidResponseCodeException) {
            HttpDataSource.InvalidResponseCodeException http = (HttpDataSource.InvalidResponseCodeException) root;
            diagnostic.append(" • HTTP ").append(http.responseCode);
        } else if (root instanceof HttpDataSource.HttpDataSourceException) {
            HttpDataSource.HttpDataSourceException http = (HttpDataSource.HttpDataSourceException) root;
            diagnostic.append(" • IO ").append(http.reason);
        }

        if (root != null && root != ex) {
            diagnostic.append(" • ").append(root.getClass().getSimpleName());
        }

        // The values passed are min(attemptsQty, limit) and the limit. With a limit of 5, a
        // seventh error is passed as 5 and 5.
        if (PlaybackReconnectPolicy.showsAttemptCounter(reconnectEndless)) {
            diagnostic.append(" • ").append(String.format(
                    IPTVApplication.getStringUI(R.string.status_playback_attempt),
                    Math.min(attemptsQty, reconnectLimit),
                    reconnectLimit));
        }

        if (shouldShowPlaybackDiagnostic()) {
            // The shown attempt is clamped only for bounded retries; endless retries report the
            // raw counter.
            final int shownAttempt = reconnectEndless ? attemptsQty : Math.min(attemptsQty, reconnectLimit);
            // Read before showErrorProgress, so the log can tell a newly shown banner from an
            // updated one.
            final boolean firstPlaybackError = !AppStatusManager.shared().hasStatus(
                    "playback_error");
            AppStatusManager.shared().showErrorProgress(
                    "playback_error",
                    IPTVApplication.getStringUI(R.string.status_playback_error),
                    diagnostic.toString(),
                    0f);
            if (firstPlaybackError) {
                L.log(LOG_TAG, "плашка показана", "Video Errors");
            } else if (playbackDiagnosticAttempt != shownAttempt) {
                L.log(LOG_TAG, "плашка: попытка " + PlaybackReconnectPolicy.attemptNumberForLog(
                        shownAttempt, reconnectLimit, reconnectEndless) + " обновлена", "Video Errors");
            }
            // Stored even when unchanged, so the next error logs only when the number actually
            // moves.
            playbackDiagnosticAttempt = shownAttempt;
        }

        // Newlines are replaced by spaces so the log line stays on one line. This log also records
        // the unclamped attempt number and the current playback position.
        L.log(LOG_TAG, "playbackError(): " + diagnostic.toString().replace('\n', ' ')
                + " • попытка " + PlaybackReconnectPolicy.attemptNumberForLog(attemptsQty, reconnectLimit, reconnectEndless)
                + " • позиция " + Utils.getTimeStrUI(playbackPosition()) + " •" + APPlayerImpl.currentUrl,
                "Video Errors", Log.INFO);
    }

    private long playbackPosition() {
        try {
            // Returns 0 when there is no player and also when reading the position throws, so
            // building the log never fails.
            return player != null && player.playerExo != null ? player.playerExo.getCurrentPosition() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private String getPlaybackErrorType(int type) {
        if (type == ExoPlaybackException.TYPE_SOURCE) {
            return "SOURCE";
        }
        if (type == ExoPlaybackException.TYPE_RENDERER) {
            return "RENDERER";
        }
        if (type == ExoPlaybackException.TYPE_UNEXPECTED) {
            return "UNEXPECTED";
        }
        if (type == ExoPlaybackException.TYPE_REMOTE) {
            return "REMOTE";
        }
        // Unknown types are still shown, as "TYPE_" followed by the raw number.
        return "TYPE_" + type;
    }

    /**
     * Returns the decoder initialization error only when it is wrapped in a RENDERER-type
     * ExoPlaybackException; otherwise returns null.
     */
    private DecoderInitializationException asDecoderInitException(Exception ex) {
        if (ex instanceof ExoPlaybackException) {
            ExoPlaybackException exoPlaybackException = (ExoPlaybackException) ex;
            if (exoPlaybackException.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception renderer = exoPlaybackException.getRendererException();
                if (renderer instanceof DecoderInitializationException) {
                    return (DecoderInitializationException) renderer;
                }
            }
        }
        return null;
    }

    private boolean needToUserSoftwareDecoder(Exception ex) {
        DecoderInitializationException decoderEx = asDecoderInitException(ex);
        if (decoderEx == null) {
            return false;
        }
        // This cast is safe because asDecoderInitException returns non-null only for an
        // ExoPlaybackException.
        final ExoPlaybackException playbackEx = (ExoPlaybackException) ex;
        
        Format failingFormat = playbackEx.rendererFormat;
        // The MIME type prefers the failing format and falls back to the one recorded by the
        // decoder exception. Height and color values are -1 when that data is missing.
        final String mimeType = failingFormat != null && failingFormat.sampleMimeType != null
                ? failingFormat.sampleMimeType : decoderEx.mimeType;
        final int height = failingFormat != null ? failingFormat.height : -1;
        
        // HDR-параметры формата
        ColorInfo colorInfo = failingFormat == null ? null : failingFormat.colorInfo;
        final int colorTransfer = colorInfo == null ? -1 : colorInfo.colorTransfer;
        final int lumaBitdepth = colorInfo == null ? -1 : colorInfo.lumaBitdepth;

        final String decoderMode = PlaybackSettings.decoderModeForLog();
        final boolean use = SoftwareVideoFallbackPolicy.tryAgainInSoftware(mimeType, height, colorTransfer, lumaBitdepth, decoderMode,
                true, softwareDecoderAttemptsQty);
        
        L.log(LOG_TAG, "needToUserSoftwareDecoder = " + use + " : mimeType = " + mimeType + " : height = " + height + " : colorTransfer = " + colorTransfer + " : lumaBitdepth = " + lumaBitdepth + " : decoderMode = " + decoderMode + " : softwareAttempts = " + softwareDecoderAttemptsQty,
                "Video Errors", Log.INFO);
        // The counter grows only when the policy accepts a retry, so the next call passes a higher
        // count to the policy.
        if (use) {
            softwareDecoderAttemptsQty++;
        }
        return use;
    }

    /**
     * Ошибка инициализации кодека ({@link DecoderInitializationException}) — повторные попытки бесполезны.
     */
    private boolean isUnrecoverableDecoderError(Exception ex) {
        // In handlePlayException this is reached only after the software fallback has been
        // declined.
        return asDecoderInitException(ex) != null;
    }

    /**
     * @return true if the player should be prepared again
     */
    private boolean needToPrepary(Exception ex) {

        if (ex instanceof ExoPlaybackException) {
            ExoPlaybackException exoPlaybackException = ((ExoPlaybackException) ex);
            if (exoPlaybackException.type == ExoPlaybackException.TYPE_SOURCE) {
                exoPlaybackException.getSourceException();

                // Only a SOURCE-type error with this code triggers a re-prepare; every other error
                // returns false.
                final int errorCode = exoPlaybackException.errorCode;
                // PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                if(errorCode == 1002){
                    L.log(LOG_TAG, "needToPrepary: " + PlaybackException.getErrorCodeName(errorCode),
                            "Video Errors", Log.INFO);
                 return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns false only for: a SOURCE SSLHandshakeException, HTTP 400 or 500 (wrapped or bare),
     * and an HttpDataSourceException whose message contains CLEARTEXT. A ParserException returns
     * true early, and everything else, including all RENDERER errors, returns true.
     */
    private boolean canReconnectAfterError(Exception ex) {

        final String currentUrl = APPlayerImpl.currentUrl;

        if (ex instanceof ExoPlaybackException) {
            final ExoPlaybackException exoPlaybackException = ((ExoPlaybackException) ex);
            if (exoPlaybackException.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception renderer = exoPlaybackException.getRendererException();
                // The renderer branch only logs and then falls through to true.
                String message = "";
                if (renderer.getMessage() != null)
                    message = renderer.getMessage();

                L.log(LOG_TAG, "canReconnectAfterError(): Error! : RENDERER : "
                                + exoPlaybackException.getClass().getSimpleName() + ", message: " + Utils.sanitizePlaybackExceptionMessageForLog(exoPlaybackException.getLocalizedMessage()) + ", errorCode: " + exoPlaybackException.errorCode +
                                " : ex = " + Utils.sanitizePlaybackExceptionMessageForLog(message) + currentUrl,
                        "Video Errors", Log.INFO);


            } else if (exoPlaybackException.type == ExoPlaybackException.TYPE_SOURCE) {
                Exception sourceException = exoPlaybackException.getSourceException();

                L.log(LOG_TAG, "canReconnectAfterError(): Error! : SOURCE : "
                                + exoPlaybackException.getClass().getSimpleName() + ", message: " + Utils.sanitizePlaybackExceptionMessageForLog(exoPlaybackException.getLocalizedMessage()) + ", errorCode: " + exoPlaybackException.errorCode +
                                " : ex = " + Utils.sanitizePlaybackExceptionMessageForLog(sourceException.getMessage()) + currentUrl,
                        "Video Errors", Log.INFO);

                if (sourceException instanceof ParserException) {
                    L.log(LOG_TAG, "canReconnectAfterError(): Error! : SOURCE : ParserException",
                            "Video Errors", Log.INFO);
                 return true;
                } else if (sourceException instanceof SSLHandshakeException) {
                    L.log(LOG_TAG, "canReconnectAfterError(): Error! : SOURCE : SSLHandshakeException",
                            "Video Errors", Log.INFO);
                    return false;
                }

                final int errorCode = exoPlaybackException.errorCode;

                final String sourceExStr = PlaybackException.getErrorCodeName(errorCode);
                // The name is logged only when it is not empty.
                if (!sourceExStr.isEmpty())
                    L.log(LOG_TAG, "canReconnectAfterError(): Error! : " + sourceExStr
                            ,"Video Errors", Log.INFO);

                // Starts as the Exo error code and is replaced by the HTTP status or the IO reason
                // only for logging; only the 400 and 500 status checks act on it.
                int error = errorCode;

                if (sourceException instanceof HttpDataSource.InvalidResponseCodeException) {
                    HttpDataSource.InvalidResponseCodeException responseCodeException = (HttpDataSource.InvalidResponseCodeException) sourceException;
                    String message = responseCodeException.getMessage();
                    error = responseCodeException.responseCode;

                    L.log(LOG_TAG, "canReconnectAfterError(): Error! : SOURCE : # InvalidResponseCodeException : " +
                                    "message = " + message + " : errorCode = " + error,
                            "Video Errors", Log.INFO);

                    if (error == 400) {
                        L.log(LOG_TAG, "canReconnectAfterError(): Error! : SOURCE : error = 400 : errorCode = " + error, "Video Errors", Log.INFO);
                     return false;
                    } else if (error == 500) {
                        L.log(LOG_TAG, "canReconnectAfterError(): Error! : SOURCE : error = 500 : errorCode = " + error, "Video Errors", Log.INFO);
                        return false;
                    }
                } else if (sourceException instanceof HttpDataSource.HttpDataSourceException) {
                    HttpDataSource.HttpDataSourceException httpDataSourceException =
                            (HttpDataSource.HttpDataSourceException) sourceException;

                    String message = httpDataSourceException.getMessage();
                    error = httpDataSourceException.reason;

                    L.log(LOG_TAG, "canReconnectAfterError(): Error! : SOURCE : HttpDataSourceException : " +
                                    "message = " + message + " : errorCode = " + error,
                            "Video Errors", Log.INFO);

                    if (message != null && message.contains("CLEARTEXT")) {
                        L.log(LOG_TAG, "canReconnectAfterError(): Error! : CLEARTEXT : -> false",
                                "Video Errors", Log.INFO);
                        return false;
                    }
                }

            } else {
                L.log(LOG_TAG, "canReconnectAfterError(): Error! : OTHER : "
                                + exoPlaybackException.getClass().getSimpleName() + ", message: " + Utils.sanitizePlaybackExceptionMessageForLog(exoPlaybackException.getLocalizedMessage()) + ", errorCode: " + exoPlaybackException.errorCode +
                                " : ex = " + Utils.sanitizePlaybackExceptionMessageForLog(ex.getMessage()) + currentUrl,
                        "Video Errors", Log.INFO);
            }

        } else if(ex instanceof HttpDataSource.InvalidResponseCodeException){
            // A bare response-code exception follows the same rule as a wrapped one: no retry on
            // 400 or 500, retry on any other status.
            HttpDataSource.InvalidResponseCodeException responseCodeException = (HttpDataSource.InvalidResponseCodeException) ex;
            String message = responseCodeException.getMessage();
            int error = responseCodeException.responseCode;

            L.log(LOG_TAG, "canReconnectAfterError(): Error! : SOURCE : InvalidResponseCodeException : " +
                            "message = " + message + " : errorCode = " + error,
                    "Video Errors", Log.INFO);

            if (error == 500) {
                L.log(LOG_TAG, "canReconnectAfterError(): Error! : SOURCE : error = 500 " +
                                " : errorCode = " + error,
                        "Video Errors", Log.INFO);

                return false;

            } else if (error == 400) {
                L.log(LOG_TAG, "canReconnectAfterError(): Error! : SOURCE : error = 400 " +
                                " : errorCode = " + error,
                        "Video Errors", Log.INFO);

                return false;

            }

        } else {
            L.log(LOG_TAG, "canReconnectAfterError(): Error! :  "
                            + ex.getClass().getSimpleName() + ", message: " + Utils.sanitizePlaybackExceptionMessageForLog(ex.getLocalizedMessage()) +
                            " : ex = " + Utils.sanitizePlaybackExceptionMessageForLog(ex.getMessage()) + currentUrl,
                    "Video Errors", Log.INFO);
        }

        return true;
    }

    /**
     * Нужно ли при переподключении сменить домен (площадка не отвечает).
     */
    protected boolean tryNewDomain(Exception ex) {
        // The verdict becomes needNewDomain for the scheduled reconnect, which reaches
        // reconnectStoppedVideo as tryNewUrl.
        final boolean canUseNewDomain = DeadSitePolicy.isDeadSite(ex);
        
        L.log(LOG_TAG, "tryNewDomain(): Error! : " + ex.getClass().getSimpleName() + " : ex = " +  Utils.sanitizePlaybackExceptionMessageForLog(ex.getMessage()) +
                        " : глухая площадка = " + canUseNewDomain + APPlayerImpl.currentUrl,
                "Video Errors", Log.INFO);
        
        return canUseNewDomain;
    }

    private String getErrorTextForException(Exception ex) {
        final String errorStr;
        // RENDERER errors get a no-codec text or a generic render text. SOURCE errors get the HTTP
        // status or a generic source text. Anything else gets the raw message, which may be null.
        if (ex instanceof ExoPlaybackException) {
            ExoPlaybackException exoPlaybackException = ((ExoPlaybackException) ex);
            if (exoPlaybackException.type == ExoPlaybackException.TYPE_RENDERER) {
                if (asDecoderInitException(ex) != null) {
                    errorStr = IPTVApplication.getStringUI(R.string.invalid_render_no_codec);
                } else {
                    errorStr = IPTVApplication.getStringUI(R.string.invalid_render);
                }
            } else if (exoPlaybackException.type == ExoPlaybackException.TYPE_SOURCE) {
                Exception sourceException = exoPlaybackException.getSourceException();
                if (sourceException instanceof HttpDataSource.InvalidResponseCodeException) {
                    HttpDataSource.InvalidResponseCodeException responseCodeException = (HttpDataSource.InvalidResponseCodeException) sourceException;
                    int errorCode = responseCodeException.responseCode;

                    String strFormat = IPTVApplication.getStringUI(R.string.invalid_response_code_exception);
                    // The status code is filled into the localized format, for example 404.
                    errorStr = String.format(strFormat, errorCode);
                } else {
                    errorStr = IPTVApplication.getStringUI(R.string.invalid_source);
                }

            } else {
                errorStr = ex.getMessage();
            }
        } else {
            errorStr = ex.getMessage();
        }
        return errorStr;
    }

    synchronized void startReconnectTimer(final Activity activity) {

        // Does nothing for a finishing activity. Otherwise it replaces any running timer, fires
        // the first check after 1 s and then every second.
        if (activity.isFinishing())
            return;
        stopReconnectTimer();
        Log.d(LOG_TAG_RECONNECT, "startReconnectTimer");
        timerReconnect = new Timer();
        timerReconnect.schedule(new ReconnectCheckTask(this, activity), 1000, 1000);
    }

    synchronized void stopReconnectTimer() {

        if (timerReconnect != null) {
            Log.d(LOG_TAG_RECONNECT, "stopReconnectTimer");
            timerReconnect.cancel();
            timerReconnect = null;
        }
    }

    /**
     * Retries with a domain change without touching the attempt counters or showing a failure.
     */
    protected final void scheduleRetryWithoutFailure(long delayMs) {
        scheduleErrorReconnect(true, delayMs);
    }

    protected final void cancelPendingErrorReconnect() {
        if (errorReconnectHandler != null && pendingErrorReconnect != null) {
            errorReconnectHandler.removeCallbacks(pendingErrorReconnect);
        }
        pendingErrorReconnect = null;
    }

    private void scheduleErrorReconnect(boolean needNewDomain, long delayMs) {
        // Cancels the previous retry first, so at most one reconnect is pending at any time.
        cancelPendingErrorReconnect();

        if (errorReconnectHandler == null) {
            errorReconnectHandler = new Handler(Looper.getMainLooper());
        }

        pendingErrorReconnect = new Runnable() {
            @Override
            public void run() {
                // Устаревший (отменённый или заменённый) запуск ничего не делает
                if (pendingErrorReconnect != this) {
                    return;
                }
                pendingErrorReconnect = null;
                // Clears the field before running, so the work is seen as no longer pending, then
                // calls reconnectStoppedVideo on the UI thread with the domain flag captured at
                // scheduling time.
                activity.runOnUiThread(() -> reconnectStoppedVideo(needNewDomain, false));
            }
        };
        errorReconnectHandler.postDelayed(pendingErrorReconnect, delayMs);
    }
}
