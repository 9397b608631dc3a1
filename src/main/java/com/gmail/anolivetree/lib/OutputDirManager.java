/*
 * Keeps the chosen output folder and a list of candidate folders, each ending in the app-name
 * subfolder, in the "PREF" preferences. At construction it reads the saved choice and the numbered
 * storagedir entries, adds the current non-custom choice and the folders from StorageLister, and
 * sorts the list with the default folder first. It writes back only when isDirty shows a change.
 * getInstance shares one instance, built with the first context passed.
 */
package com.gmail.anolivetree.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class OutputDirManager {
	private static OutputDirManager instance = null;
	
	/**
	 * designates whether the custom dir was set by the user
	 * or the custom dir happened to be one of the dirs in the list
	 */
	boolean isOutputDirCustom;
	String outputDir;
	ArrayList<String> list;
	/**
	 * Set by any change that must be persisted and cleared by saveSettingIfDirty.
	 */
	boolean isDirty = false;
	String defaultDir;	// Default output dir
	Context ctx;

	public static OutputDirManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new OutputDirManager(ctx);
		}
		
		return instance;
	}
	
	public OutputDirManager(Context ctx) {
		defaultDir = appendDirName(Environment.getExternalStorageDirectory().getPath());
		this.ctx = ctx;
		loadSetting();
	}
	
	private void loadSetting() {
		SharedPreferences pref = ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE);
		outputDir = pref.getString("chosenOutputDir", null);
		if (outputDir == null) {	// There was no entry
			outputDir = defaultDir;
			isOutputDirCustom = false;
		}
		else {						// There was an entry
			isOutputDirCustom = pref.getBoolean("isOutputDirCustom", false);
		}
		
		list = new ArrayList<String>();
		// Reads storagedir0, storagedir1 and so on until the first missing key, dropping
		// duplicates.
		for (int i = 0; ; i++) {
			String dir = pref.getString("storagedir"+i, null);
			if (dir == null)
				break;

			if (list.contains(dir))
				continue;
			
			list.add(dir);
		}
		
		// A custom folder is kept out of the candidate list.
		if (!isOutputDirCustom && !list.contains(outputDir)) {
			list.add(outputDir);
			isDirty = true;
		}
		
		updateList();
		
		sortList(list);
	
		saveSettingIfDirty();
	}
	
	private void saveSettingIfDirty() {
		if (!isDirty)
			return;
	    
		SharedPreferences settings = ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
		editor.putString("chosenOutputDir", outputDir);
		editor.putBoolean("isOutputDirCustom", isOutputDirCustom);
		int i;
		for (i = 0; i < list.size(); i++) {
			editor.putString("storagedir"+i, list.get(i));
		}
		// A null value removes the key, ending the sequence read by loadSetting. If the list
		// shrinks from 5 to 3 entries, storagedir3 is removed and reading stops there.
		editor.putString("storagedir"+i, null);
		editor.commit();

	    isDirty = false;
	}

	//
	// Public Method
	//
	
	/**
	 * Set output dir picked from the list.
	 * (not user set)
	 */
	public void setOutputDirFromList(String chosenOutputDir) {
		isDirty = true;
		isOutputDirCustom = false;
		this.outputDir = chosenOutputDir;
		saveSettingIfDirty();
	}
	
	public String getOutputDir() {
		return outputDir;
	}

	public String getDefaultOutputDir() {
		return defaultDir;
	}
	
	public ArrayList<String> getStorageDirList() {
		// Returns a copy, so callers cannot reorder or change the stored list.
		return new ArrayList<String>(list);
	}

	private void updateList() {
		ArrayList<String> tmp = StorageLister.getDirs();
		if (tmp != null) {
			for (String dir : tmp) {
				dir = appendDirName(dir);
				if (list.contains(dir)) {
					continue;
				}
				else {
					list.add(dir);
					isDirty = true;
				}
			}
			sortList(list);
			saveSettingIfDirty();
		}	
	}
	
	/**
	 * Sort list case-insensitively and bring the default dir to top.
	 */
	private void sortList(ArrayList<String> list) {
		Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
		// Removing and then inserting at 0 keeps exactly one default entry, even when it was
		// absent. Given ["b","A","d"] with default "d", sorting gives ["A","b","d"] and then
		// ["d","A","b"].
		list.remove(defaultDir);
		list.add(0, defaultDir);
	}
	
	private String appendDirName(String dirName) {
		File file = new File(dirName, Constants.APPLICATION_NAME);
		return file.getPath();
	}

}
