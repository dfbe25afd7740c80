/*
 * Application logger that writes each message to logcat under one tag and keeps the latest entries
 * in memory. An error adds device and Android version lines, then hands the whole buffer to the
 * error_log file in the SD card logs directory. The public static log methods are synchronized on
 * the class and delegate to a lazily created single instance.
 */
package de.teldatix.android.kaiserpfalz.util;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public final class Logger {

	private enum Level {
		I, W, E, D
	}

	public final static String EGCF_LOGGER_TAG = "eyeguideCF";
	public final static String CRLF = "\r\n";

	private final static int MAX_UPLOAD_ENTRY = 100;
	private final static SimpleDateFormat entryDF = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");

	private static Logger inst = null;

	private final SDCardLogger sdCardLogger = new SDCardLogger();
	/**
	 * Rolling buffer shared by all callers; it changes only inside the private log, which is
	 * reached through the class-synchronized static methods.
	 */
	private final LinkedList<String> uploadEntries = new LinkedList<String>();

	private Logger() {
	}

	public static Logger i() {
		if (inst == null) {
			inst = new Logger();
		}
		return inst;
	}

	private String getLevelText(Level level) {
		String levelText = "";
		switch (level) {
		case I:
			levelText = "INFO";
			break;
		case W:
			levelText = "WARNING";
			break;
		case E:
			levelText = "ERROR";
			break;
		case D:
			levelText = "DEBUG";
			break;
		}
		return levelText;
	}

	private String getLogTs() {
		return entryDF.format(new Date());
	}

	/**
	 * Once 100 entries are held, the oldest is dropped before adding, so the size never exceeds
	 * 100; each entry gets a timestamp prefix.
	 */
	private void addUploadEntry(String logMessage) {
		if (uploadEntries.size() >= MAX_UPLOAD_ENTRY) {
			uploadEntries.removeFirst();
		}
		uploadEntries.addLast(getLogTs() + " " + logMessage);

	}

	private void log(Level level, String message) {

		switch (level) {
		case W:
			Log.w(EGCF_LOGGER_TAG, getLevelText(level) + ":" + message);
			break;
		case I:
			Log.i(EGCF_LOGGER_TAG, getLevelText(level) + ":" + message);
			break;
		case E:
			Log.e(EGCF_LOGGER_TAG, getLevelText(level) + ":" + message);
			break;
		case D:
			Log.d(EGCF_LOGGER_TAG, getLevelText(level) + ":" + message);
			break;
		}
		// Save message for error log file
		addUploadEntry(message);
		// Each error adds three entries (message, device, Android version) and passes the full
		// buffer to the file writer, so the file also shows the messages that came before the
		// error.
		if (level == Level.E) {
			try {
				addUploadEntry("Device: " + Build.MANUFACTURER + " "
						+ Build.MODEL);
				addUploadEntry("Android version: "
						+ android.os.Build.VERSION.RELEASE);
			} catch (Exception e) {
			}

			sdCardLogger.log(uploadEntries);
		}
	}

	private static String getStackTrace(StackTraceElement[] ste, int depth) {
		StringBuilder stackTrace = new StringBuilder();
		int i = 0;
		for (StackTraceElement el : ste) {
			// A depth of 0 or less prints every frame. Depth 3 prints three frames, because i
			// reaches 3 on the fourth.
			if ((depth > 0) && (i++ >= depth)) {
				break;
			}
			stackTrace.append("       at ");
			stackTrace.append(el.toString());
			stackTrace.append(CRLF);
		}
		return stackTrace.toString();
	}

	private static String getStackTrace(Throwable e) {
		return getStackTrace(e.getStackTrace(), -1);
	}

	// Use sdCardLogger for error log saving

	public static final class SDCardLogger {

		private String getLogFileName() {
			return "error_log";
		}

		public synchronized void log(List<String> uploadEntries) {

			StringBuilder sb = new StringBuilder();
			for (String logEntry : uploadEntries) {
				sb.append(logEntry).append(CRLF);
			}

			try {
				File errorLogFile = new File(SDCard.INSTANCE.getLogsDir(), getLogFileName());
				SDCard.INSTANCE.writeFile(errorLogFile, sb.toString().getBytes(), false);
			} catch (Exception ex) {
				Log.e(EGCF_LOGGER_TAG,
						"Couldn't write log file :" + CRLF + ex.toString());
			}
		}
	}

	// Log methods
	public synchronized static void log(String message) {
		Logger.i().log(Level.I, message);
	}

	/**
	 * Logs at error level, so every call with a Throwable also triggers a file write.
	 */
	public synchronized static void log(String message, Throwable e) {
		Logger.i()
				.log(Level.E,
						message + CRLF + e.toString() + CRLF + getStackTrace(e));
	}

	public synchronized static void log(Throwable e) {
		Logger.log("", e);
	}

	/**
	 * Uses the simple class name at info level, while the Throwable variant below uses the fully
	 * qualified name.
	 */
	public synchronized static void log(Class sourceClass, String message) {
		String info = "Source -> " + sourceClass.getSimpleName() + CRLF
				+ message;
		Logger.log(info);
	}

	public synchronized static void log(Class sourceClass, Throwable e) {
		String info = "Source -> " + sourceClass.getName();
		Logger.log(info, e);
	}

}
