/*
 * Installs a process-wide handler for uncaught exceptions. It appends the stored device info and
 * the stack trace to the crash log, then passes the exception on to whatever handler was installed
 * before it. Call getInstance().init(...) once at startup, before any crash that should be logged.
 */
package com.quadalor;

import android.content.Context;

import com.quadalor.util.KcUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获异常处理：把设备信息和堆栈写入日志，再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Created lazily under the class lock, so every caller shares one handler.
	 */
	private static CrashHandler instance;
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private String mDeviceInfo;

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context, String deviceInfo) {
		mDeviceInfo = deviceInfo;
		// Without this check, a second init would save this handler as its own previous handler,
		// and uncaughtException would then call itself forever.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter stackTrace = new StringWriter();
		// Renders the whole trace, including causes, into text so it can go into a single log
		// entry.
		ex.printStackTrace(new PrintWriter(stackTrace));
		KcUtil.savedToSDCard(mDeviceInfo + "\n" + stackTrace, "crash");
		// The previous handler usually ends the process; when there was none, logging is the only
		// thing that happens.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
