package com.velmevik.main;

import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Файловый журнал диагностики в подкаталоге {@code logs} папки файлов приложения.
 * Каждая строка также кладётся в очередь {@link DiagReporter}.
 *
 * Файл РОТИРУЕТСЯ: когда пора, текущий переносится в errors-prev.log
 * и начинается новый errors.log.
 */
public final class ErrorLog {

	private static final String FILE = "errors.log";
	private static final String PREV_FILE = "errors-prev.log";
	private static final String DIR = "logs";
	// Пороги --- ErrorLogPolicy.
	private static final long MAX_BYTES = ErrorLogPolicy.rotationBytes();

	private static final Object mutex = new Object();
	private static File file;
	/**
	 * Set on the first target() call whether or not the lookup succeeds. A failed lookup stays
	 * null for the rest of the process.
	 */
	private static boolean ready;

	private ErrorLog() {
	}

	/** Файловый журнал включён всегда. */
	public static boolean isOn() {
		return true;
	}

	/** Дописать строку (с меткой времени). */
	public static void write(String time, String text) {
		// Empty text is dropped before the outbox as well as the file.
		if (Utils.isEmpty(text)) {
			return;
		}
		// В очередь диагностики кладём до проверки isOn().
		DiagReporter.enqueue(time, text);

		// Because enqueue ran first, the outbox still gets the line even if the file journal is
		// off.
		if (!isOn()) {
			return;
		}
		synchronized (mutex) {
			File f = target();
			if (f == null) {
				return;
			}
			try {
				// Rotation happens before the append, so the new line goes into the fresh file.
				if (ErrorLogRotation.shouldRotate(f.length())) {
					rotate(f);
				}
				FileWriter w = new FileWriter(f, true);
				try {
					// Unlike the outbox, newlines are kept, so a crash stack spans several lines here.
					w.append(time).append(" | ").append(text).append('\n');
				} finally {
					w.close();
				}
			} catch (Exception ignored) { // диагностика не должна валить приложение
			}
		}
	}

	/**
	 * Запись об аварии с полным стеком --- вызывается из обработчика необработанных
	 * исключений в {@link L#setExceptionHandler()}.
	 */
	public static void writeCrash(Thread thread, Throwable ex) {
		final StringWriter stack = new StringWriter();
		ex.printStackTrace(new PrintWriter(stack));
		// The stack text ends up multi-line in errors.log and as a single ↵-joined line in the
		// outbox.
		write(Utils.getDateTimeNowStrForLogs(), "CRASH | поток «" + thread.getName() + "» | " + stack);
	}

	/** Заголовок запуска: версия приложения, Android и устройство. */
	public static void writeSessionHeader() {
		write(Utils.getDateTimeNowStrForLogs(),
				"--- ЗАПУСК | версия 2.0.14.2014"
						+ " | Android " + Build.VERSION.RELEASE + " (sdk " + Build.VERSION.SDK_INT + ")"
						+ " | " + Build.MANUFACTURER + " " + Build.MODEL + " ---");
	}

	/** Путь к файлу; {@code null}, если недоступен. */
	public static String path() {
		synchronized (mutex) {
			File f = target();
			return f == null ? null : f.getPath();
		}
	}

	private static File target() {
		// This fast path returns the cached state; callers hold the mutex.
		if (ready) {
			return file;
		}
		ready = true;
		String filesPath = Utils.getAppFilesPath();
		if (Utils.isEmpty(filesPath)) {
			return null;
		}
		File dir = new File(filesPath, DIR);
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		file = new File(dir, FILE);
		return file;
	}

	/** Current-&gt;prev через ErrorLogRotation. */
	private static void rotate(File current) {
		File prev = new File(current.getParentFile(), PREV_FILE);
		ErrorLogRotation.archive(current, prev);
	}
}
