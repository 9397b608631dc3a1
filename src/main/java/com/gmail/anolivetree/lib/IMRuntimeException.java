/*
 * Wraps a throwable so that its message lists device Build fields followed by every IMLog line.
 * The log is read when getMessage is called, not when the exception is built.
 * MyUncaughtExceptionHandler uses it for uncaught crashes.
 */
package com.gmail.anolivetree.lib;

import android.os.Build;

import java.util.ArrayList;

public class IMRuntimeException extends RuntimeException {
	private static final long serialVersionUID = -1384392851564150364L;
	
	public IMRuntimeException(Throwable e) {
		super(e);
	}
	
	@Override
	public String getMessage() {
		String message = "";
		
		message = message + "\nBOARD: " + Build.BOARD;
		message = message + "\nBRAND: " + Build.BRAND;
		message = message + "\nCPU_API: " + Build.CPU_ABI;
		message = message + "\nDEVICE: " + Build.DEVICE;
		message = message + "\nMODEL: " + Build.MODEL;
		message = message + "\nPRODUCT: " + Build.PRODUCT;
		
		ArrayList<String> log = IMLog.getAll();
		for (String s : log)
			message = message + "\n" + s;
		
		return message;
	}
}
