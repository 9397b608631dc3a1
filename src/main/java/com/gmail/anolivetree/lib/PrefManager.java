/*
 * Reads every setting from "MyPrefsFile" into fields once, at construction, filling in defaults.
 * Getters return only these cached fields, so later writes made elsewhere to the file are not
 * seen. Each setter updates its field and commits at once through a save helper. Construction also
 * migrates older data: a version mismatch turns advanced mode on, and a missing "Q2" falls back to
 * the legacy "Q" key.
 */
package com.gmail.anolivetree.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
	public final static String PREFS_NAME = "MyPrefsFile";
	/**
	 * A stored version that differs, or none at all (read as −1), causes this value to be stored
	 * and advanced mode to be forced on.
	 */
	static final int VERSION = 2;

	/** show advanced options **/
	private boolean mIsAdvancedMode;
	private boolean mShouldAskSize;
	private int mImageSizeIdx;
	private int mDayIdx;
	private int mQualityIdx;
	private boolean mKeepAllExif;
	private boolean mKeepGps;
	private boolean mKeepDate;
	private int mFileNameType;
	private boolean mShouldAskOptions;
	private int mCustomWidth, mCustomHeight;
	private PrefAppLaunch mAppImageChooser;
	private PrefAppLaunch mAppSendSingle;
	private PrefAppLaunch mAppSendMulti;
	
	private int mEasyImageSizeIdx;

	private Context mContext;

	public PrefManager(Context context) {
		mContext = context;
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		/** version, advancedMode **/
		int ver = settings.getInt("version", -1);
		if (ver != VERSION)
		{
			// The version and the advanced flag are written in two separate commits.
			saveInt("version", VERSION);
			setIsAdvancedMode(true);
		}
		else {
			mIsAdvancedMode = settings.getBoolean("advanced", false);
		}

		/** imageSize **/
		int imagesize = settings.getInt("size", 0);
		// A size of 0 means none was chosen. This flag is set only here, so setImageSizeIdx does
		// not clear it until the next construction.
		if (imagesize == 0)
			mShouldAskSize = true;
		else
			mShouldAskSize = false;
		mImageSizeIdx = imagesize;

		/** day idx **/
		mDayIdx = settings.getInt("dayIdx", 0);

		/** quality idx **/
		mQualityIdx = settings.getInt("Q2", -1);
		// When "Q2" is absent, the legacy value is used: Q = 0 stays 0, while Q = 1, Q = 3 or a
		// missing Q all become 2. The result is not written to "Q2" until setQualityIdx is called.
		if (mQualityIdx == -1) {
			mQualityIdx = settings.getInt("Q", 2);
			if (mQualityIdx >= 1)
				mQualityIdx = 2;
		}

		/** exif **/
		mKeepAllExif = settings.getBoolean("keepAllExif", false);
		mKeepGps = settings.getBoolean("keepGps", false);
		mKeepDate = settings.getBoolean("keepDate", false);

		/** fileNameType **/
		mFileNameType = settings.getInt("fileName", 1);
		
		/** shouldAskOptions **/
		mShouldAskOptions = settings.getBoolean("shouldShowOptionsDialog", false);
		
		/** custom image size **/
		mCustomWidth = settings.getInt("customW", 800);
		// With no custom size saved, the defaults are 800 × 480.
		mCustomHeight = settings.getInt("customH", 480);
		
		// A missing or malformed stored string leaves the field null.
		mAppImageChooser = PrefAppLaunch.createFromString(settings.getString("appImageChooser", null));
		mAppSendSingle = PrefAppLaunch.createFromString(settings.getString("appSendSingle", null));
		mAppSendMulti = PrefAppLaunch.createFromString(settings.getString("appSendMulti", null));
		
		mEasyImageSizeIdx = settings.getInt("easySize", 0);
	}

	/**
	 * Show advanced options.
	 */
	public boolean getIsAdvancedMode() {
		return mIsAdvancedMode;
	}

	public void setIsAdvancedMode(boolean isAdvancedMode) {
		mIsAdvancedMode = isAdvancedMode;
		saveBoolean("advanced", mIsAdvancedMode);
	}

	/**
	 * Show dialog to select image size.
	 */
	public boolean getShouldAskSize() {
		return mShouldAskSize;
	}

	public void setImageSizeIdx(int imageSizeIdx) {
		mImageSizeIdx = imageSizeIdx;
		saveInt("size", mImageSizeIdx);
	}

	public int getImageSizeIdx() {
		return mImageSizeIdx;
	}

	/**
	 * Selected date idx in timeframe-dialog.
	 * @param dayIdx
	 */
	public void setDayIdx(int dayIdx) {
		mDayIdx = dayIdx;
		saveInt("dayIdx", mDayIdx);
	}

	public int getDayIdx() {
		return mDayIdx;
	}

	public void setQualityIdx(int qualityIdx) {
		mQualityIdx = qualityIdx;
		saveInt("Q2", mQualityIdx);
	}

	public int getQualityIdx() {
		return mQualityIdx;
	}

	public void setKeepAllExif(boolean keepAllExif) {
		mKeepAllExif = keepAllExif;
		saveBoolean("keepAllExif", mKeepAllExif);
	}

	public boolean getKeepAllExif() {
		return mKeepAllExif;
	}

	public void setKeepGps(boolean keepGps) {
		mKeepGps = keepGps;
		saveBoolean("keepGps", mKeepGps);
	}

	public boolean getKeepGps() {
		return mKeepGps;
	}

	public void setKeepDate(boolean keepDate) {
		mKeepDate = keepDate;
		saveBoolean("keepDate", mKeepDate);
	}

	public boolean getKeepDate() {
		return mKeepDate;
	}

	public void setFileNameType(int fileNameType) {
		mFileNameType = fileNameType;
		saveInt("fileName", mFileNameType);
	}

	public int getFileNameType() {
		return mFileNameType;
	}
	
	/**
	 * Show options dialog.
	 */
	public void setShouldAskOptions(boolean shouldAskOptions) {
		mShouldAskOptions = shouldAskOptions;
		saveBoolean("shouldShowOptionsDialog", mShouldAskOptions);
	}

	public boolean getShouldAskOptions() {
		return mShouldAskOptions;
	}
	
	/**
	 * Set custom size.
	 */
	public void setCustomSize(int w, int h) {
		mCustomWidth = w;
		mCustomHeight = h;
		// Both dimensions are written in one commit, so they are never saved apart.
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
		editor.putInt("customW", mCustomWidth);
		editor.putInt("customH", mCustomHeight);
		editor.commit();
	}

	public int getCustomWidth() {
		return mCustomWidth;
	}

	public int getCustomHeight() {
		return mCustomHeight;
	}
	
	public void setAppImageChooser(PrefAppLaunch app) {
		mAppImageChooser = app;
		// Saving null removes the key, so the next construction reads null and createFromString
		// returns null.
		saveString("appImageChooser", (app != null ? app.toString() : null) );
	}
	
	public PrefAppLaunch getAppImagechooser() {
		return mAppImageChooser;
	}
	
	public void setAppSendSingle(PrefAppLaunch app) {
		mAppSendSingle = app;
		saveString("appSendSingle", (app != null ? app.toString() : null) );
	}
	
	public PrefAppLaunch getAppSendSingle() {
		return mAppSendSingle;
	}
	
	public void setAppSendMulti(PrefAppLaunch app) {
		mAppSendMulti = app;
		saveString("appSendMulti", (app != null ? app.toString() : null) );
	}
	
	public PrefAppLaunch getAppSendMulti() {
		return mAppSendMulti;
	}
	
	public void setEasyImageSizeIdx(int easyImageSizeIdx) {
		mEasyImageSizeIdx = easyImageSizeIdx;
		saveInt("easySize", mEasyImageSizeIdx);
	}

	public int getEasyImageSizeIdx() {
		return mEasyImageSizeIdx;
	}
	
	/**
	 * commit writes synchronously on the calling thread, and its boolean result is ignored. The
	 * same holds for saveInt and saveString.
	 */
	private void saveBoolean(String key, boolean value) {
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	private void saveInt(String key, int value) {
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	private void saveString(String key, String value) {
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}
}
