/*
 * One directory entry for ExifBuilder: type code, tag, value count and raw value bytes in the
 * builder's byte order.
 */
package com.gmail.anolivetree.lib.exif;

public class ExifData {
	public int mType;
	public int mTag;
	public int mDataNum;
	public byte[] mData;

	public ExifData(int mType, int mTag, int mDataNum, byte[] mData) {
		super();
		this.mType = mType;
		this.mTag = mTag;
		this.mDataNum = mDataNum;
		this.mData = mData;
	}
}
