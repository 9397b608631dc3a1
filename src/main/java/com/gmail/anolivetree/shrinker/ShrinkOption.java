/*
 * Serializable settings for one shrink batch: size bound, JPEG quality, output path, naming mode
 * and flags for which metadata to keep.
 */
package com.gmail.anolivetree.shrinker;

import java.io.Serializable;

public class ShrinkOption implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int FILENAME_TYPE_UNIQDIGIT = 1;
	public static final int FILENAME_TYPE_KEEP_ORIGINAL = 2;
	public static final int FILENAME_TYPE_KEEP_ORIGINAL_STRICT = 3;

	
	
	public int maxw;
	public int maxh;
	public int quality;
	public int deleteSecs;
	public boolean keepDate;
	public boolean keepGps;
	public boolean keepAllExif;
	public String outputPath;
	/**
	 * Holds one of the FILENAME_TYPE_ constants. makeFileName treats any other value as UNIQDIGIT.
	 */
	public int fileNameType; // uniqdigit, keepOriginal, operation Keep original filename
	

}
