/*
 * Wraps an earlier default handler. The thread name and full stack trace are logged first, then
 * the same thread and throwable go to the parent, whose own handling still runs; with a null
 * parent, the exception is only logged.
 */
package zallelia.arrow.plugin.main;

import zallelia.arrow.plugin.io.Log;

/**
 * Logs an uncaught exception, then hands it on to the handler that was the default before.
 */
public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "UncaughtException";

	private final Thread.UncaughtExceptionHandler mParent;

	public MyUncaughtExceptionHandler(Thread.UncaughtExceptionHandler parent) {
		mParent = parent;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, thread.getName() + ": " + android.util.Log.getStackTraceString(ex));
		if (mParent != null) {
			mParent.uncaughtException(thread, ex);
		}
	}
}
