/*
 * Wraps each uncaught throwable in an IMRuntimeException and passes it to the default handler
 * captured at construction.
 */
package com.gmail.anolivetree.lib;

import android.content.Context;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	public Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public MyUncaughtExceptionHandler(Context context) {
		mContext = context;
		// The handler is captured here, so this object must be built before it is installed as the
		// default; otherwise it would capture and call itself.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		Throwable e = new IMRuntimeException(throwable);
		mDefaultHandler.uncaughtException(thread, e);
	}

}
