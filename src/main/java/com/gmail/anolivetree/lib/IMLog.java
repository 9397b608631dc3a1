/*
 * Holds a process-wide in-memory list of log lines. add appends a message, or an intent's string
 * form, its URI and its extra keys. getAll hands out the live list, which IMRuntimeException
 * appends to crash messages, and clear empties it.
 */
package com.gmail.anolivetree.lib;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Set;

public class IMLog {
	static ArrayList<String> sLog = new ArrayList<String>();
	
	public static void add(String msg)
	{
		sLog.add(msg);
	}
	
	public static void add(Intent data) {
		if (data == null) {
			sLog.add("Intent: (null)");
		}
		else {
			sLog.add("Intent(str): " + data.toString());
			sLog.add("Intent(uri): " + data.toURI());
			if (data.getExtras() != null) {
				Set<String> keySet = data.getExtras().keySet();
				for (String s : keySet) {
					sLog.add("  key:" + s);
				}
			}
		}
	}

	public static ArrayList<String> getAll()
	{
		return sLog;
	}
	
	public static void clear()
	{
		sLog.clear();
	}
}
