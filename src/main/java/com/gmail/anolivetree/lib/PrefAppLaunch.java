/*
 * Pairs a component name with an int launch type. The factories return null unless both the
 * package and class names are non-empty. toString and createFromString round-trip the form
 * "flattened component/type", which is how PrefManager stores it.
 */
package com.gmail.anolivetree.lib;

import android.content.ComponentName;
import android.text.TextUtils;

/**
 * Hold data of the app that will be launched in preference.
 */
public class PrefAppLaunch {
	final ComponentName componentName;
	final int launchIntentType;
	
	public static PrefAppLaunch newInstance(ComponentName cn, int type)
	{
		if (cn != null && !TextUtils.isEmpty(cn.getPackageName()) && !TextUtils.isEmpty(cn.getClassName()))
			return new PrefAppLaunch(cn, type);
		else
			return null;
	}
	
	public static PrefAppLaunch newInstance(String packageName, String className, int type)
	{
		if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className))
			return new PrefAppLaunch(new ComponentName(packageName, className), type);
		else
			return null;
	}
	
	public static PrefAppLaunch createFromString(String str)
	{
		PrefAppLaunch result = null;
		// The do-while(false) lets each failed check break out and leave the result null.
		do {
			if (TextUtils.isEmpty(str))
				break;
			
			// The last slash is used because the flattened component contains its own slash. For
			// "com.example.app/.Main/3", the component is "com.example.app/.Main" and the type is
			// 3.
			int typeIdx = str.lastIndexOf("/");
			if (typeIdx == -1)
				break;
			
			ComponentName cn = ComponentName.unflattenFromString(str.substring(0, typeIdx));
			if (cn == null || TextUtils.isEmpty(cn.getPackageName()) || TextUtils.isEmpty(cn.getClassName()))
				break;
			
			String typeStr = str.substring(typeIdx+1);
			if (TextUtils.isEmpty(typeStr))
				break;
			
			int type;
			try {
				// A non-numeric type makes the whole string yield null.
				type = Integer.parseInt(typeStr);
			}
			catch (Exception e) {
				break;
			}
			
			result = new PrefAppLaunch(cn, type);
			
		} while (false);
		
		return result;
	}
	
	private PrefAppLaunch(ComponentName cn, int type)
	{
		componentName = cn;
		launchIntentType = type;
	}
	
	public ComponentName getComponentName() {
		return componentName;
	}
	
	public String getPackageName() {
		return componentName.getPackageName();
	}
	
	public String getClassName() {
		return componentName.getClassName();
	}
	
	public int getType() {
		return launchIntentType;
	}
	
	@Override
	public String toString() {
		return componentName.flattenToString() + "/" + launchIntentType;
	}
}
