/*
 * Records uncaught exceptions: init installs the single, eagerly created instance as the process
 * default handler. On a crash it appends one record to a fixed log file, then passes the same
 * thread and exception to the handler that was in place before. init must run before any crash can
 * be logged, and its context supplies the app version in each record.
 */
package com.quadanor.sdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @Description:程序崩溃时记录日志（/sdcard/GMLog/GMLogCrash.log，GMApp.CheckCrashLog读取），再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String LogFile = "/sdcard/GMLog/GMLogCrash.log";
	/**
	 * Created at class load, so getInstance never returns null and every init call configures the
	 * same object.
	 */
	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		// The check keeps a repeated init from saving this object as its own previous handler,
		// which would make uncaughtException call itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			File file = new File(LogFile);
			// mkdirs creates the log folder when it is missing; the writer opens the file in
			// append mode, so earlier crash records are kept.
			file.getParentFile().mkdirs();
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace));
			FileWriter writer = new FileWriter(file, true);
			// Each record holds Time, then Device as release|model|brand, then AppVersion, then
			// the full stack trace.
			writer.write(String.format("Time=%s\nDevice=%s|%s|%s\nAppVersion=%s\n%s\n",
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
					Build.VERSION.RELEASE, Build.MODEL, Build.BRAND, Comm.getAppVersionName(mContext), trace));
			writer.close();
		} catch (IOException e) {
			Log.e("CrashHandler", "GMLog_" + e.getMessage());
		}
		// Handing over after logging lets the earlier handler do its usual crash handling. Only
		// IOException is caught above, so a runtime error while writing skips this hand-over.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
