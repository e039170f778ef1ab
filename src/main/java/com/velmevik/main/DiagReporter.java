package com.velmevik.main;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.velmevik.IPTVApplication;
import com.velmevik.main.identity.AccountIdentity;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Лёгкий канал отправки диагностики на v2-сервер — работает без разрешений,
 * независимо от файлового журнала.
 * Zero-dependency (HttpURLConnection + org.json).
 *
 * Очередь ошибок — файл outbox в одной папке с журналом.
 *
 * Протокол: POST /api/v1/install (hello+ping) и POST /api/v1/errors {lines}.
 * Очередь — отдельный файл под общим мьютексом; отправка идёт в фоновом потоке-демоне.
 */
public final class DiagReporter {

	/**
	 * Every endpoint path used by post() is appended to this base.
	 */
	private static final String BASE_URL = "https://v2.diag.example";
	private static final String PREF = "anyplayer2_diag_send";
	private static final String PREF_SESSION_ACTIVE = "anyplayer2_diag_session_active";
	private static final String OUTBOX = "errors-outbox.log";
	/**
	 * 512 KiB. The size is checked before each append, so the file can go slightly over this
	 * before the next append deletes it.
	 */
	private static final long MAX_OUTBOX_BYTES = 512L * 1024L; // больше --- файл удаляется
	private static final int BATCH = 400; // строк журнала за один запрос
	private static final int HTTP_TIMEOUT_MS = 15000;
	private static final long FIRST_SEND_DELAY_MS = 20L * 1000L; // задержка первой отправки
	private static final long SEND_EVERY_MS = 15L * 60L * 1000L; // период отправки

	private static final int STORED_ON = 1;
	private static final int STORED_OFF = 2;

	private static final Object mutex = new Object();
	private static Thread worker;

	private DiagReporter() {
	}

	/** Отправка включена? По умолчанию ВКЛ. */
	public static boolean isEnabled() {
		// Any stored value other than STORED_OFF counts as on. Only an explicit setEnabled(false)
		// turns sending off.
		return Utils.getIntPref(PREF) != STORED_OFF;
	}

	public static void setEnabled(boolean on) {
		Utils.putIntPref(PREF, on ? STORED_ON : STORED_OFF);
	}

	/** Переключить отправку диагностики (сохраняет выбор). */
	public static void toggle() {
		setEnabled(!isEnabled());
	}

	/**
	 * На API 30+ причину прошлого выхода берём из ApplicationExitInfo.
	 * На старых API — по маркеру сессии: если он не снят чистым выходом
	 * ({@link #markCleanExit()}), пишем unexpected_or_unknown.
	 */
	public static void recordPreviousExit() {
		// The session flag is cleared on this path because the system exit record replaces the
		// marker.
		if (Build.VERSION.SDK_INT >= 30) {
			recordSystemExitReason();
			Utils.putBooleanPref(PREF_SESSION_ACTIVE, false);
			return;
		}
		// The check must come before the flag is set. A flag still set from the last run means
		// markCleanExit() was not reached.
		if (Utils.getBooleanPref(PREF_SESSION_ACTIVE)) {
			enqueueTelemetry("previous_exit=unexpected_or_unknown; api=" + Build.VERSION.SDK_INT);
		}
		Utils.putBooleanPref(PREF_SESSION_ACTIVE, true);
	}

	public static void markCleanExit() {
		if (Build.VERSION.SDK_INT < 30) {
			Utils.putBooleanPref(PREF_SESSION_ACTIVE, false);
		}
	}

	private static void recordSystemExitReason() {
		try {
			final android.app.ActivityManager manager = (android.app.ActivityManager) IPTVApplication
					.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
			if (manager == null) {
				return;
			}
			// null package means this app, pid 0 means any process, and 1 keeps only the most
			// recent exit.
			final java.util.List<android.app.ApplicationExitInfo> exits =
					manager.getHistoricalProcessExitReasons(null, 0, 1);
			if (exits == null || exits.isEmpty()) {
				return;
			}
			final android.app.ApplicationExitInfo exit = exits.get(0);
			enqueueTelemetry("previous_exit=" + exitReasonName(exit.getReason())
					+ "; reason_code=" + exit.getReason()
					+ "; status=" + exit.getStatus()
					+ "; api=" + Build.VERSION.SDK_INT);
		} catch (Exception ignored) {
		}
	}

	private static String exitReasonName(int reason) {
		if (Build.VERSION.SDK_INT < 30) {
			return "unavailable";
		}
		return DiagExitReasonPolicy.name(reason);
	}

	private static void enqueueTelemetry(String value) {
		enqueue(Utils.getDateTimeNowStrForLogs(), "TELEMETRY | " + value);
	}

	/** Положить строку ошибки в очередь на отправку (если отправка включена). */
	public static void enqueue(String time, String text) {
		// This is the single gate. When it declines, nothing is written to the outbox.
		if (!DiagExitReasonPolicy.shouldEnqueue(isEnabled(), text)) {
			return;
		}
		synchronized (mutex) {
			File f = outbox();
			if (f == null) {
				return;
			}
			try {
				// Deleting drops every queued line, older ones included, and the append below
				// starts a fresh file.
				if (f.length() > MAX_OUTBOX_BYTES) { // runaway --- не переполнять диск
					f.delete();
				}
				try (FileWriter w = new FileWriter(f, true)) {
					// Newlines become the ↵ mark so one entry is always one line. drainOutbox counts
					// and removes entries by line.
					w.append(time).append(" | ").append(text.replace('\n', '\u21B5')).append('\n');
				}
			} catch (Exception ignored) { // диагностика не должна валить приложение
			}
		}
	}

	/** Файл очереди: logs/errors-outbox.log рядом с основным журналом. */
	private static File outbox() {
		String filesPath = Utils.getAppFilesPath();
		if (Utils.isEmpty(filesPath)) {
			return null;
		}
		File dir = new File(filesPath, "logs");
		// A null result makes enqueue and drainOutbox silently do nothing.
		if (!dir.exists() && !dir.mkdirs()) { // каталога нет и создать не вышло
			return null;
		}
		return new File(dir, OUTBOX);
	}

	/** Запустить фоновый отправщик (idempotent): один поток на процесс. */
	public static void start() {
		synchronized (mutex) {
			// worker is never reset, so at most one thread runs per process, even after it ends.
			if (worker != null) {
				return;
			}
			worker = new Thread(() -> {
				try {
					// Nothing is sent for 20 s after start, then once every 15 min. The enabled
					// check is repeated on each round.
					Thread.sleep(FIRST_SEND_DELAY_MS);
					while (true) {
						if (isEnabled()) {
							sendInstallPing();
							drainOutbox();
						}
						Thread.sleep(SEND_EVERY_MS);
					}
				} catch (InterruptedException ignored) {
					// поток прерван --- выходим
				}
			}, "anyplayer2-diag");
			// As a daemon, the thread does not keep the process alive. An interrupt during sleep
			// ends the loop for good.
			worker.setDaemon(true);
			worker.start();
		}
	}

	/** hello + ping: данные об устройстве на сервер, даже без ошибок. */
	private static void sendInstallPing() {
		try {
			JSONObject body = new JSONObject();
			body.put("device", deviceId());
			body.put("model", android.os.Build.MODEL);
			body.put("brand", android.os.Build.MANUFACTURER);
			body.put("android", android.os.Build.VERSION.RELEASE);
			body.put("sdk", android.os.Build.VERSION.SDK_INT);
			body.put("app", "2.0.14");
			body.put("ver_code", 2014);
			appendHardwareProfile(body);
			String locale = Utils.getLanguage2();
			body.put("locale", locale);
			String ottId = Utils.getStringPref("ott_id");
			String account = AccountIdentity.accountKey(ottId);
			// The account field is sent only when the key is non-empty.
			if (!Utils.isEmpty(account)) {
				body.put("account", account);
			}
			post("/api/v1/install", body);
		} catch (Exception ignored) {
		}
	}

	private static void appendHardwareProfile(JSONObject body) throws Exception {
		final ActivityManager manager = (ActivityManager) IPTVApplication.getAppContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager == null) {
			return;
		}
		final ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		manager.getMemoryInfo(memory);
		body.put("ram_bytes", memory.totalMem);
		body.put("low_ram", manager.isLowRamDevice());
		body.put("memory_class_mb", manager.getMemoryClass());
		body.put("large_memory_class_mb", manager.getLargeMemoryClass());
	}

	/** Самые старые строки outbox'а (до BATCH) --- POST'ятся, при 200 они убираются. */
	private static void drainOutbox() {
		File f;
		List<String> lines;
		synchronized (mutex) {
			f = outbox();
			// Only the read is under the mutex. The POST runs without it, so enqueue is not
			// blocked by the network.
			if (f == null || !f.exists()) {
				return;
			}
			try {
				lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
			} catch (Exception e) {
				return;
			}
		}
		if (lines.isEmpty()) {
			return;
		}
		// Oldest first, at most 400 lines per request. For example, 1000 queued lines take three
		// rounds of 400, 400 and 200.
		List<String> batch = lines.subList(0, Math.min(lines.size(), BATCH));
		boolean ok;
		try {
			JSONObject body = new JSONObject();
			body.put("device", deviceId());
			body.put("app", "2.0.14.2014");
			String account = AccountIdentity.accountKey(Utils.getStringPref("ott_id"));
			if (!Utils.isEmpty(account)) {
				body.put("account", account);
			}
			body.put("lines", new JSONArray(batch));
			ok = post("/api/v1/errors", body);
		} catch (Exception e) {
			return;
		}
		// Any failure or a non-200 response leaves the file untouched, so the same batch is sent
		// again next round.
		if (!ok) {
			return; // сеть не вышла --- записи остаются для следующей попытки
		}
		// Убираем ровно то, что отправили: пока длился POST, в хвост
		// могли успеть приписаться новые ошибки --- они остаются.
		synchronized (mutex) {
			try {
				// If the file no longer starts with the sent batch, it was reset meanwhile and is
				// left as is. Otherwise the first batch.size() lines are dropped and the rest are rewritten.
				List<String> current = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
				if (current.size() < batch.size() || !current.subList(0, batch.size()).equals(batch)) {
					return;
				}
				List<String> keep = (current.size() > batch.size())
						? new ArrayList<>(current.subList(batch.size(), current.size()))
						: new ArrayList<>();
				if (keep.isEmpty()) {
					f.delete();
				} else {
					try (FileWriter out = new FileWriter(f, false)) {
						for (String line : keep) {
							out.append(line).append('\n');
						}
					}
				}
			} catch (Exception ignored) {
			}
		}
	}

	private static boolean post(String path, JSONObject body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
			conn.setConnectTimeout(HTTP_TIMEOUT_MS);
			conn.setReadTimeout(HTTP_TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setDoOutput(true);
			byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			int code = conn.getResponseCode();
			// Only 200 counts as delivered. Any other code, 2xx included, keeps the lines queued.
			if (code == 200) {
				logPost("success code=" + code);
				return true;
			}
			logPost("error code=" + code);
		} catch (Exception e) {
			logPost("error exception=" + e.getClass().getSimpleName());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return false;
	}

	/** Trace of a post result: only the response code or the exception class name. */
	private static void logPost(final String status) {
		// save=false keeps this trace out of the app LogsManager path.
		L.log("DiagReporter", "post " + status, false, "DIAG", 3);
	}

	/** Идентификатор устройства: ANDROID_ID. */
	private static String deviceId() {
		String androidId = Settings.Secure.getString(
				IPTVApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// An empty ANDROID_ID is reported as "unknown" so the device field is never empty.
		return Utils.isEmpty(androidId) ? "unknown" : androidId;
	}
}
