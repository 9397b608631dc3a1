package com.gmail.anolivetree.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentUtil {
	/**
	 * get the number of activities which can be launched with given intent.
	 * 
	 * @param ctx
	 *            context
	 * @param intent
	 *            intent
	 * @param cn
	 *            componentName of intented app
	 */
	public static int numLaunchableActivities(Context ctx, Intent intent,
			ComponentName cn) {
		// Stays 0 when cn is null.
		int num = 0;

		// Works on a copy so setComponent leaves the caller's intent unchanged.
		Intent tmpIntent = new Intent(intent);
		if (cn != null) {
			tmpIntent.setComponent(cn);

			PackageManager packageManager = ctx.getPackageManager();

			List<ResolveInfo> activities = packageManager.queryIntentActivities(tmpIntent, 0);
			num = activities.size();
		}
		return num;
	}

}
