/*
 * Assembles a whole JPEG APP1 Exif segment in memory. Callers first add typed entries to the main
 * or sub directory and may attach a GPS entry list. They then call build, which adds pointer
 * entries to the main list and lays the directories out one after another behind the TIFF header.
 * It then writes the marker, length and headers in front of them. All multi-byte values use the
 * byte order chosen at construction.
 */
package com.gmail.anolivetree.lib.exif;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ExifBuilder extends Exif {
	/**
	 * Any ifd value other than IFD_MAIN sends an entry to the sub directory.
	 */
	public final int IFD_MAIN = 0;
	public final int IFD_SUB = 1;

	ArrayList<ExifData> mIfdMain;
	ArrayList<ExifData> mIfdSub;
	ArrayList<ExifData> mIfdGps;
	boolean mIsEndianBig;

	public ExifBuilder(boolean isBig) {
		super();
		mIfdMain = new ArrayList<ExifData>();
		mIfdSub = new ArrayList<ExifData>();
		mIsEndianBig = isBig;
		mIfdGps = null;
	}

	public void addGpsIfd(ArrayList<ExifData> ifdGps) {
		mIfdGps = ifdGps;
	}

	public void addU1(int ifd, int tag, int val) {
		byte[] data = new byte[4];
		// Values of up to four bytes sit inline in the entry's value slot, left-aligned and
		// zero-padded, so only the low byte of val is kept.
		data[0] = (byte)val;
		data[1] = 0;
		data[2] = 0;
		data[3] = 0;
		ExifData d = new ExifData(TYPE_U1, tag, 1, data);
		if (ifd == IFD_MAIN) {
			mIfdMain.add(d);
		} else {
			mIfdSub.add(d);
		}
	}

	public void addU2(int ifd, int tag, int val) {
		byte[] data = new byte[4];
		writeByte2(val, data);
		data[2] = 0;
		data[3] = 0;
		ExifData d = new ExifData(TYPE_U2, tag, 1, data);
		if (ifd == IFD_MAIN) {
			mIfdMain.add(d);
		} else {
			mIfdSub.add(d);
		}
	}
	public void addU4(int ifd, int tag, int val) {
		byte[] data = new byte[4];
		writeByte4(val, data);
		ExifData d = new ExifData(TYPE_U4, tag, 1, data);
		if (ifd == IFD_MAIN) {
			mIfdMain.add(d);
		} else {
			mIfdSub.add(d);
		}
	}
	public void addURational(int ifd, int tag, int v1, int v2) {
		// Eight bytes exceed the inline slot, so makeIfd stores this value after the entry table
		// and writes its offset instead.
		byte[] data = new byte[8];
		writeByte4(v1, data, 0);
		writeByte4(v2, data, 4);
		ExifData d = new ExifData(TYPE_URATIONAL, tag, 1, data);
		if (ifd == IFD_MAIN) {
			mIfdMain.add(d);
		} else {
			mIfdSub.add(d);
		}
	}
	public void addString(int ifd, int tag, byte[] v) {
		// It must be null terminated.
		ExifData d = new ExifData(TYPE_ASCII_STRING, tag, v.length, v);
		if (ifd == IFD_MAIN) {
			mIfdMain.add(d);
		} else {
			mIfdSub.add(d);
		}
	}
	public void addUndefined(int ifd, int tag, byte[] v) {
		ExifData d = new ExifData(TYPE_UNDEFINED, tag, v.length, v);
		if (ifd == IFD_MAIN) {
			mIfdMain.add(d);
		} else {
			mIfdSub.add(d);
		}
	}
	
	public byte[] build() {
		final byte[] EXIF_HEADER = { 0x45, 0x78, 0x69, 0x66, 0x00, 0x00 };
		final byte[] TIFF_HEADER_BIG = { 0x4D, 0x4D, 0x00, 0x2A, 0x00, 0x00, 0x00, 0x08 };
		final byte[] TIFF_HEADER_LITTLE = { 0x49, 0x49, 0x2A, 0x00, 0x08, 0x00, 0x00, 0x00 };

		byte[] ret = null;

		try {
			// Offsets count from the start of the TIFF header, and the first directory follows the
			// 8-byte header.
			int ofs = TIFF_HEADER_BIG.length;
			ExifData dSub = null;
			ExifData dGps = null;

			if (mIfdSub.size() > 0) {
				dSub = new ExifData(TYPE_U4, TAG_EXIF_IFD_POINTER, 1, null);
				// The pointer value is not known yet. The same array object sits in mIfdMain, so
				// filling it in later updates the entry.
				dSub.mData = new byte[4];
				mIfdMain.add(dSub);
			}
			if (null != mIfdGps && mIfdGps.size() > 0) {
				dGps = new ExifData(TYPE_U4, TAG_GPS_IFD_POINTER, 1, null);
				dGps.mData = new byte[4];
				mIfdMain.add(dGps);
			}

			byte[] ifdSub = null;
			byte[] ifdGps = null;
			// This first pass only measures the main directory. Its length does not depend on the
			// pointer values, so the sub and GPS directories can be placed right after it.
			byte[] ifdMain = makeIfd(ofs, mIfdMain);  ofs += ifdMain.length;
			if (null != dSub) {
				writeByte4(ofs, dSub.mData);
				ifdSub = makeIfd(ofs, mIfdSub);  ofs += ifdSub.length;
			}
			if (null != dGps) {
				writeByte4(ofs, dGps.mData);
				ifdGps = makeIfd(ofs, mIfdGps);  ofs += ifdGps.length;
			}
			
			// Rebuilt now that the pointer arrays hold the real offsets.
			ifdMain = makeIfd(TIFF_HEADER_BIG.length, mIfdMain);

			ByteArrayOutputStream s = new ByteArrayOutputStream();
			s.write(0xFF);
			s.write(MARKER_APP1);
			// The length field counts its own two bytes and all that follows it, but not the
			// marker, hence the comparison with size + 2.
			int size = 2 + EXIF_HEADER.length + ofs;
			s.write(size >> 8);
			s.write(size);
			s.write(EXIF_HEADER);
			if (mIsEndianBig) {
				s.write(TIFF_HEADER_BIG);
			} else {
				s.write(TIFF_HEADER_LITTLE);
			}
			s.write(ifdMain);
			if (null != dSub) {
				s.write(ifdSub);
			}
			if (null != dGps) {
				s.write(ifdGps);
			}

			if (s.size() != size + 2) {
				s = null;
			}
			s.flush();
			ret = s.toByteArray();

		} catch (IOException e) {
			ret = null;
		}

		return ret;
	}

	public byte[] makeIfd(int offset, ArrayList<ExifData> ifd) {
		ByteArrayOutputStream s = new ByteArrayOutputStream();

		writeByte2(ifd.size(), s);
		// Each entry takes 12 bytes: tag 2, type 2, count 4, and value or offset 4. E.g. at offset
		// 8 with 3 entries, out-of-line data starts at 8 + 2 + 36 + 4 = 50, and an 8-byte rational
		// placed there moves the next such item to 58.
		int offsetData = offset + 2/* numof */+ ifd.size() * 12 + 4 /* next */;
		for (ExifData item: ifd) {
			writeByte2(item.mTag, s);
			writeByte2(item.mType, s);
			writeByte4(item.mDataNum, s);
			if (item.mData.length <= 4) {
				s.write(item.mData, 0, item.mData.length);
				for (int i = item.mData.length; i < 4; i++) {
					s.write(0);
				}
			} else {
				writeByte4(offsetData, s);
				offsetData += item.mData.length;
			}
		}
		// A zero next-directory offset, so no directory is chained after this one.
		s.write(0);
		s.write(0);
		s.write(0);
		s.write(0);

		for (ExifData item: ifd) {
			if (item.mData.length > 4) {
				s.write(item.mData, 0, item.mData.length);
			}
		}
		
		return s.toByteArray();
	}
	
	public void writeByte2(int value, ByteArrayOutputStream s) {
		if (mIsEndianBig) {
			// ByteArrayOutputStream.write keeps only the low 8 bits, so the shifted values need no
			// masking.
			s.write(value >> 8);
			s.write(value);
		} else {
			s.write(value);
			s.write(value >> 8);
		}
	}

	public void writeByte2(int value, byte[] array) {
		if (mIsEndianBig) {
			array[0] = (byte) (value >> 8);
			array[1] = (byte) value;
		} else {
			array[0] = (byte) value;
			array[1] = (byte) (value >> 8);
		}
	}

	public void writeByte4(int ut, ByteArrayOutputStream s) {
		if (mIsEndianBig) {
			s.write(ut >> 24);
			s.write(ut >> 16);
			s.write(ut >> 8);
			s.write(ut);
		} else {
			s.write(ut);
			s.write(ut >> 8);
			s.write(ut >> 16);
			s.write(ut >> 24);
		}
	}

	public void writeByte4(int ut, byte[] array) {
		writeByte4(ut, array, 0);
	}

	public void writeByte4(int ut, byte[] array, int i) {
		if (mIsEndianBig) {
			array[0+i] = (byte) (ut >> 24);
			array[1+i] = (byte) (ut >> 16);
			array[2+i] = (byte) (ut >> 8);
			array[3+i] = (byte) ut;
		} else {
			array[0+i] = (byte) ut;
			array[1+i] = (byte) (ut >> 8);
			array[2+i] = (byte) (ut >> 16);
			array[3+i] = (byte) (ut >> 24);
		}
	}
}
