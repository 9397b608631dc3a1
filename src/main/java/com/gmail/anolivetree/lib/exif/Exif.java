/*
 * Shared constants for writing Exif data into JPEG files: marker codes, field type codes, tag
 * numbers for the main, sub and GPS directories, and orientation values. ExifBuilder extends this
 * class so it can use these names directly.
 */
package com.gmail.anolivetree.lib.exif;

public class Exif {
	/**
	 * Full two-byte marker values, with the leading 0xFF included.
	 */
	public static final int MARKER_SOI = 0xFFD8;
	public static final int MARKER_APP0 = 0xFFE0;
	public static final int MARKER_APP1 = 0xFFE1;
	public static final int MARKER_APP15 = 0xFFEF;
	public static final int MARKER_EOI = 0xFFD9;

	/**
	 * Field type codes, written into the two-byte type slot of each directory entry by
	 * ExifBuilder.makeIfd.
	 */
	public static final int TYPE_U1 = 1;
	public static final int TYPE_ASCII_STRING = 2;
	public static final int TYPE_U2 = 3;
	public static final int TYPE_U4 = 4;
	public static final int TYPE_URATIONAL = 5;
	public static final int TYPE_S1 = 6;
	public static final int TYPE_UNDEFINED = 7;
	public static final int TYPE_S2 = 8;
	public static final int TYPE_S4 = 9;
	public static final int TYPE_SRATIONAL = 10;
	public static final int TYPE_F4 = 11;
	public static final int TYPE_F8 = 12;

	public static final int TAG_ORIENTATION = 0x0112;
	public static final int TAG_XRESOLUTION = 0x011A;
	public static final int TAG_YRESOLUTION = 0x011B;
	public static final int TAG_RESOLUTION_UNIT = 0x0128;
	public static final int TAG_DATETIME = 0x0132;
	public static final int TAG_YCBCR_POSITIONING = 0x0213;
	public static final int TAG_EXIF_IFD_POINTER = 0x8769;
	public static final int TAG_GPS_IFD_POINTER = 0x8825;
	public static final int TAG_EXIF_VERSION = 0x9000;
	public static final int TAG_FLASHPIX_VERSION = 0xA000;
	public static final int TAG_COLOR_SPACE = 0xA001;
	public static final int TAG_COMPONENTS_CONFIGURATION = 0x9101;
	public static final int TAG_PIXEL_XDIMENTION = 0xA002;
	public static final int TAG_PIXEL_YDIMENTION = 0xA003;

	/**
	 * These GPS tag numbers are small because they live in their own directory, reached through
	 * TAG_GPS_IFD_POINTER.
	 */
	public static final int TAG_GPS_LATITUDE_REF = 0x1;
	public static final int TAG_GPS_LATITUDE = 0x2;
	public static final int TAG_GPS_LONGITUDE_REF = 0x3;
	public static final int TAG_GPS_LONGITUDE = 0x4;

	/**
	 * Zero lies outside the range 1 to 8 covered by the named orientations.
	 */
	public static final int ORIENTATION_UNDEFINED = 0;
	public static final int ORIENTATION_NORMAL = 1;
	public static final int ORIENTATION_FLIP_HORIZONTAL = 2;  // left right reversed mirror
	public static final int ORIENTATION_ROTATE_180 = 3;
	public static final int ORIENTATION_FLIP_VERTICAL = 4;  // upside down mirror
	// flipped about top-left <--> bottom-right axis
	public static final int ORIENTATION_TRANSPOSE = 5;
	public static final int ORIENTATION_ROTATE_90 = 6;   // rotate 90 cw to right it
	// flipped about top-right <--> bottom-left axis
	public static final int ORIENTATION_TRANSVERSE = 7;
	public static final int ORIENTATION_ROTATE_270 = 8;  // rotate 270 to right it
}
