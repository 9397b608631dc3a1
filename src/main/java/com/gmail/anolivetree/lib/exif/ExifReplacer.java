/*
 * Edits small tag values in place in a copy of an Exif block and hands it back as a whole APP1
 * segment. parse takes TIFF data starting at its byte-order mark, prepends the 10-byte segment
 * header and records where the 0th IFD begins. replaceTagU2 and replaceTagUndef wrap the new value
 * in an ExifValue for replaceTagInternal, which scans the 0th IFD and, through the Exif and GPS
 * pointer entries, their sub-directories. Only values that fit an entry's 4-byte field are
 * written, so no bytes move and every other offset stays valid.
 */
package com.gmail.anolivetree.lib.exif;

import android.util.Log;

import java.io.IOException;

//
// IFD header format
// EXIF header 2 bytes;"0xFF,0xE1"
// Section size 2 bytes;
// "Exif" or "JFIF" 4 bytes
// Padding 2 bytes
// "MM" or "II" 2 bytes
// T/'0' 2 bytes
// Offset to IFD(0x00000008) 4 bytes
// 0th IFD
//
public class ExifReplacer {
    /**
     * A parse failure is logged and rethrown unchecked, so a constructed object always has mApp1
     * set.
     */
    public ExifReplacer(byte[] app1) {
        try {
            parse(app1);
        } catch (Exception e) {
            Log.i("IM", "parse exception");
            throw new RuntimeException(e);
        }
    }

    public byte[] getApp1() {
        return mApp1;
    }

    // offset of the 0th IFD within mApp1
    int mFirstIfdOffset;

    boolean isEndianBig;
    byte buf[] = new byte[10];

    boolean mIsJpeg = false;
    /**
     * Holds the 10 header bytes and then the caller's TIFF data, so each TIFF-relative offset is
     * 10 lower than its index here.
     */
    byte[] mApp1 = null;

    public void parse(byte[] app1) throws IOException {
        mApp1 = new byte[app1.length + 10];
        System.arraycopy(app1, 0, mApp1, 10, app1.length);
        mApp1[0] = (byte) 0xff;
        mApp1[1] = (byte) 0xe1;
        // Example: 100 bytes of TIFF data give a 110-byte segment whose length field, which skips
        // the marker but counts itself, is 108, written big-endian as 0x00 0x6C.
        mApp1[2] = (byte) ((mApp1.length - 2) >> 8);
        mApp1[3] = (byte) (mApp1.length - 2);
        // 4-9 Exif/jfif/etc
        mApp1[4] = 'E';
        mApp1[5] = 'x';
        mApp1[6] = 'i';
        mApp1[7] = 'f';
        mApp1[8] = 0;
        mApp1[9] = 0;

        if (mApp1[10] == 'I') {
            isEndianBig = false;
        } else if (mApp1[10] == 'M') {
            isEndianBig = true;
        } else {
            throw new IOException();
        }
        // The TIFF offset at bytes 4-7 lands at 14-17 here; e.g. an offset of 8 becomes index 18.
        mFirstIfdOffset = get4(14) + 10;
    }

    /**
     * Returns 1 once the first match is written, 0 if no entry has the tag, -1 if the value can't
     * be written in place.
     */
    public int replaceTagU2(int targetTag, int newValue) {
        if (mApp1 == null) {
            return -1;
        }

        try {
            ExifValue val = new ExifValue();
            val.type = Exif.TYPE_U2;
            val.intValue = newValue;

            return replaceTagInternal(mFirstIfdOffset, targetTag, val);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int replaceTagUndef(int targetTag, byte[] newValue) {
        if (mApp1 == null) {
            return -1;
        }

        try {
            ExifValue val = new ExifValue();
            val.type = Exif.TYPE_UNDEFINED;
            val.undefValue = newValue;

            return replaceTagInternal(mFirstIfdOffset, targetTag, val);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each entry is 12 bytes: tag, type, count and a 4-byte value-or-offset field, read into
     * curVal. Entries are checked in order, so a pointer before the match sends the search into
     * that sub-IFD first.
     */
    int replaceTagInternal(int offset, int targetTag, ExifValue newValue) {
        // number of directory entries of this IFD
        int nDirEnt = get2(offset);
        int pos = offset + 2;
        for (int l = 0; l < nDirEnt; l++) {
            int tag = get2(pos + 0);
            int curVal = get4(pos + 8);

            if (tag == targetTag) {
                // A value is written only if it fits in the 4-byte field; any out-of-line bytes of
                // the old value are left unreferenced.
                switch (newValue.type) {
                    case Exif.TYPE_U1:
                    case Exif.TYPE_ASCII_STRING:
                    case Exif.TYPE_URATIONAL:
                    case Exif.TYPE_S1:
                    case Exif.TYPE_SRATIONAL:
                    case Exif.TYPE_F4:
                    case Exif.TYPE_F8:
                        return -1;
                    case Exif.TYPE_U2:
                    case Exif.TYPE_S2: {
                        writeInt2(pos + 2, newValue.type);
                        writeInt4(pos + 4, 1);
                        // The 16-bit value takes the field's first 2 bytes and the other 2 are
                        // zeroed.
                        writeInt2(pos + 8, newValue.intValue);
                        writeInt2(pos + 10, 0);
                        return 1;
                    }
                    case Exif.TYPE_U4:
                    case Exif.TYPE_S4: {
                        writeInt2(pos + 2, newValue.type);
                        writeInt4(pos + 4, 1);
                        writeInt4(pos + 8, newValue.intValue);
                        return 1;
                    }
                    case Exif.TYPE_UNDEFINED:
                        if (newValue.undefValue.length <= 4) {
                            writeInt2(pos + 2, newValue.type);
                            writeInt4(pos + 4, newValue.undefValue.length);
                            // Zeroing first leaves bytes past a shorter value at 0.
                            writeInt4(pos + 8, 0);
                            System.arraycopy(newValue.undefValue, 0, mApp1, pos + 8,
                                    newValue.undefValue.length);
                            return 1;
                        }
                        return -1;
                    default:
                        return -1;
                }

            } else if (tag == Exif.TAG_EXIF_IFD_POINTER && isSubIfdOf(offset, curVal)) {
                // Pointer values are TIFF-relative, hence +10. A -1 from the sub-IFD is not passed
                // up; the scan goes on and may end with 0.
                int result = replaceTagInternal(curVal + 10, targetTag, newValue);
                if (result == 1) return result;
            } else if (tag == Exif.TAG_GPS_IFD_POINTER && isSubIfdOf(offset, curVal)) {
                int result = replaceTagInternal(curVal + 10, targetTag, newValue);
                if (result == 1) return result;
            }

            pos += 12;
        }

        return 0;

    }

    // sub IFDs are only linked from the 0th IFD
    private boolean isSubIfdOf(int offset, int subOffset) {
        // Recursive calls pass an offset other than mFirstIfdOffset, so a sub-IFD never descends
        // further and a pointer back to the 0th IFD is not followed.
        return offset == mFirstIfdOffset && subOffset + 10 != mFirstIfdOffset;
    }

    /**
     * Writes the low 16 bits of v in TIFF byte order.
     */
    public void writeInt2(int ofs, int v) {
        if (isEndianBig) {
            mApp1[ofs + 0] = (byte) (v >> 8);
            mApp1[ofs + 1] = (byte) v;
        } else {
            mApp1[ofs + 0] = (byte) v;
            mApp1[ofs + 1] = (byte) (v >> 8);
        }
    }

    public void writeInt4(int ofs, int v) {
        if (isEndianBig) {
            mApp1[ofs + 0] = (byte) (v >> 24);
            mApp1[ofs + 1] = (byte) (v >> 16);
            mApp1[ofs + 2] = (byte) (v >> 8);
            mApp1[ofs + 3] = (byte) v;
        } else {
            mApp1[ofs + 0] = (byte) v;
            mApp1[ofs + 1] = (byte) (v >> 8);
            mApp1[ofs + 2] = (byte) (v >> 16);
            mApp1[ofs + 3] = (byte) (v >> 24);
        }
    }

    /**
     * Reads at an explicit mApp1 index, not a TIFF-relative offset, and keeps no cursor.
     */
    public int get4(int ofs) {
        int ret;
        if (isEndianBig) {
            ret = ((mApp1[ofs + 0] & 0xff) << 24) | ((mApp1[ofs + 1] & 0xff) << 16) |
                    ((mApp1[ofs + 2] & 0xff) << 8) | (mApp1[ofs + 3] & 0xff);
        } else {
            ret = ((mApp1[ofs + 3] & 0xff) << 24) | ((mApp1[ofs + 2] & 0xff) << 16) |
                    ((mApp1[ofs + 1] & 0xff) << 8) | (mApp1[ofs + 0] & 0xff);
        }
        return ret;
    }

    public int get2(int ofs) {
        int ret;
        if (isEndianBig) {
            ret = ((mApp1[ofs + 0] & 0xff) << 8) | (mApp1[ofs + 1] & 0xff);
        } else {
            ret = ((mApp1[ofs + 1] & 0xff) << 8) | (mApp1[ofs + 0] & 0xff);
        }

        return ret;
    }
}
