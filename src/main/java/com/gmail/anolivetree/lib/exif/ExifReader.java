/*
 * Pulls the APP1 Exif block out of a JPEG stream and decodes its TIFF directories. The constructor
 * reads the stream once. loadExif checks the start-of-image marker and skips the other application
 * segments. It then copies the APP1 payload, from its byte-order mark on, into mApp1, and loadIFD
 * walks the 0th directory and, through pointer tags, the Exif and GPS directories. Each entry
 * becomes an ExifData holding raw value bytes in file byte order, while orientation, date-time and
 * GPS coordinates are also kept in fields for the getters. All decoding shares the cursor mPos and
 * the isEndianBig flag, and any exception stops parsing quietly, keeping whatever was read before
 * it.
 */
package com.gmail.anolivetree.lib.exif;

import com.gmail.anolivetree.lib.IMLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ExifReader extends Exif {


    /**
     * Defaults to 1 and is replaced only by an orientation entry; a 4-byte orientation entry sets
     * it to 0, because intData is filled only for 1- and 2-byte formats.
     */
    int mOrientation = 1;
    byte[] mDateTime = null;
    boolean mIsJpeg = false;
    boolean mIsExif = false;
    /**
     * Set to true before the APP1 length is read, because JPEG segment lengths are big-endian,
     * then replaced by the order named in the TIFF header.
     */
    boolean isEndianBig;

    // index information for gps
    int latRef = 0, lonRef = 0;
    /**
     * latRef and lonRef hold 1 or -1 for N/E or S/W and 0 when unknown; lat and lon stay NaN until
     * a rational triple is decoded.
     */
    double lat = Double.NaN, lon = Double.NaN;

    /**
     * Scratch space for stream reads shared by readMarker, skipMarker, read2, read4 and the 6-byte
     * identifier read; 10 bytes covers the longest of these.
     */
    byte buf[];

    /**
     * Starts at the byte-order mark, so the offsets stored in directory entries index it directly.
     */
    byte[] mApp1;
    /**
     * Read cursor into mApp1, moved forward by get2 and get4 and reset when a sub-directory is
     * visited.
     */
    int mPos;

    public ArrayList<ExifData> mIfdMain = new ArrayList<>();
    public ArrayList<ExifData> mIfdExif = new ArrayList<>();
    public ArrayList<ExifData> mIfdGps = new ArrayList<>();

    public ExifReader(InputStream is) {
        // Any failure, including a truncated stream or an offset outside mApp1, is swallowed; the
        // fields keep what was parsed before it.
        try {
            buf = new byte[10];
            loadExif(is);
        } catch (Exception e) {
        }
    }

    public int getOrientation() {
        return mOrientation;
    }

    public byte[] getDateTime() {
        return mDateTime;
    }

    /**
     * The caller passes an array of at least two slots, written only when both coordinates and
     * both references are known; e.g. lat 35.51 with latRef -1 gives -35.51.
     */
    public boolean getLatLon(double[] latLon) {
        if (Double.isNaN(lat) || latRef == 0 || Double.isNaN(lon) || lonRef == 0) {
            return false;
        }
        latLon[0] = lat * latRef;
        latLon[1] = lon * lonRef;
        return true;
    }

    public boolean isEndianBig() {
        return isEndianBig;
    }

    public boolean isJpeg() {
        return mIsJpeg;
    }

    public boolean isExif() {
        return mIsExif;
    }

    public byte[] getApp1() {
        return mApp1;
    }

    public void loadExif(InputStream is) throws IOException {
        int marker, tag;

        marker = readMarker(is);
        if (marker != MARKER_SOI) {
            mIsJpeg = false;
            return;
        }

        // SOI carries no length field, so skipMarker returns at once here.
        skipMarker(is, marker);
        mIsJpeg = true;

        // skip APP0..APP15 until APP1
        for (marker = readMarker(is); marker >= MARKER_APP0 && marker <= MARKER_APP15; marker = readMarker(is)) {
            if (marker == MARKER_APP1) {
                break;
            } else {
                skipMarker(is, marker);
            }
        }

        if (marker == MARKER_APP1) {
            isEndianBig = true;
            // This is the segment length, which counts its own 2 bytes; the 6 bytes after it are
            // the Exif identifier, read but not checked.
            tag = read2(is);
            int len = readFully(is, buf, 6);
            if (len != 6) {
                throw new IOException();
            }
            // Example: a length of 1000 leaves 1000 - 2 - 6 = 992 bytes of TIFF data.
            mApp1 = new byte[(tag - 2) - 6];
            len = readFully(is, mApp1, (tag - 2) - 6);
            if (len != mApp1.length) {
                throw new IOException();
            }

            if (mApp1[0] == 'I') {
                isEndianBig = false;
            } else if (mApp1[0] == 'M') {
                isEndianBig = true;
            } else {
                throw new IOException();
            }

            // The 0th IFD offset sits at TIFF bytes 4-7, after the byte-order mark and the 2-byte
            // field that follows it; get4 reads it and the cursor jumps there.
            mPos = 4;
            mPos = get4();

            loadIFD(mIfdMain);


        }
    }

    /**
     * Reads nDirEnt 12-byte entries from mPos: tag, format, count, then a 4-byte field holding the
     * value itself if it fits, else its offset in mApp1. Pointers are followed only from the 0th
     * directory, so recursion is one level deep, and mIsExif is set after every directory walk,
     * sub-directories included.
     */
    public void loadIFD(ArrayList<ExifData> ifd) {
        int nDirEnt, count;

        // # of directory entries(APP1)
        nDirEnt = get2();
        for (int l = 0; l < nDirEnt; l++) {
            int onesize = 0;

            int tag = get2();
            int format = get2();
            int ndata = get4();
            int data = get4();
            count = ndata;
            int intData = 0;
            switch (format) {
                case TYPE_U1:
                case TYPE_ASCII_STRING:
                case TYPE_S1:
                case TYPE_UNDEFINED:
                    onesize = 1;
                    // The first value fills the field's first byte, which get4 places in the high
                    // byte for big-endian and the low byte for little-endian.
                    if (isEndianBig) {
                        intData = data >> 24;
                    } else {
                        intData = data & 0xff;
                    }
                    break;

                case TYPE_U2:
                case TYPE_S2:
                    onesize = 2;
                    if (isEndianBig) {
                        // Example: big-endian field bytes 00 06 00 00 give data 0x00060000 and
                        // intData 6.
                        intData = data >> 16;
                    } else {
                        intData = data & 0xffff;
                    }
                    break;

                case TYPE_U4:
                case TYPE_S4:
                case TYPE_F4:
                    onesize = 4;
                    break;

                case TYPE_URATIONAL:
                case TYPE_SRATIONAL:
                case TYPE_F8:
                    onesize = 8;
                    break;

                // The whole 12-byte entry is already consumed, so dropping an unknown format keeps
                // the next entry aligned.
                default:
                    // skip
                    continue;
            }
            // Example: three URATIONALs take 8 * 3 = 24 bytes, so they are read from offset data
            // instead of inline.
            int totalLength = onesize * count;
            ExifData exifData = null;

            if (totalLength > 4) {
                byte[] val;
                try {
                    val = new byte[totalLength];
                    // An offset or length outside mApp1, or too large to allocate, is logged and
                    // only that entry is skipped.
                    System.arraycopy(mApp1, data, val, 0, totalLength);
                } catch (OutOfMemoryError | Exception e) {
                    IMLog.add(String.format("tag=%d,format=%d,ndata=%d,data=%d,onesize=%d,dataBytes=%d",
                            tag, format, ndata, data, onesize, totalLength));
                    continue;
                }
                exifData = new ExifData(format, tag, count, val);

            } else {
                byte[] val = new byte[4];
                // get4 has already moved past the entry, so mPos - 4 is its value field; all 4
                // bytes are copied whatever the real size.
                System.arraycopy(mApp1, mPos - 4, val, 0, 4);
                exifData = new ExifData(format, tag, count, val);
            }

            ifd.add(exifData);

            if (tag == TAG_ORIENTATION) {
                // Checked in every directory, not only the 0th.
                mOrientation = intData;
            } else if (tag == TAG_DATETIME) {
                mDateTime = exifData.mData;
            }

            // mPos is saved and restored around each jump so the outer loop resumes at its next
            // entry.
            if (ifd == mIfdMain) {
                if (tag == TAG_EXIF_IFD_POINTER) {
                    int cur = mPos;
                    mPos = data;
                    loadIFD(mIfdExif);
                    mPos = cur;
                }
                if (tag == TAG_GPS_IFD_POINTER) {
                    int cur = mPos;
                    mPos = data;
                    loadIFD(mIfdGps);
                    mPos = cur;
                }
            }

            // read gps data
            if (ifd == mIfdGps) {
                switch (tag) {
                    case TAG_GPS_LATITUDE_REF: {
                        // Only the first byte of the reference string is looked at.
                        byte v = exifData.mData[0];
                        if (v == 'N' || v == 'n') {
                            latRef = 1;
                        } else if (v == 'S' || v == 's') {
                            latRef = -1;
                        } else {
                            latRef = 0;
                        }
                        break;
                    }
                    case TAG_GPS_LATITUDE:
                        try {
                            // Degrees, minutes and seconds are three 8-byte rationals; e.g. 35/1,
                            // 30/1 and 36/1 give 35 + 0.5 + 0.01 = 35.51. Data shorter than 24
                            // bytes throws here and leaves lat as it was.
                            double deg = peekRational(exifData.mData, 0);
                            double min = peekRational(exifData.mData, 8);
                            double sec = peekRational(exifData.mData, 16);
                            lat = deg + (min / 60.0) + (sec / 3600.0);
                        } catch (Exception e) {
                        }
                        break;
                    case TAG_GPS_LONGITUDE_REF: {
                        byte v = exifData.mData[0];
                        if (v == 'E' || v == 'e') {
                            lonRef = 1;
                        } else if (v == 'W' || v == 'w') {
                            lonRef = -1;
                        } else {
                            lonRef = 0;
                        }
                        break;
                    }
                    case TAG_GPS_LONGITUDE:
                        try {
                            double deg = peekRational(exifData.mData, 0);
                            double min = peekRational(exifData.mData, 8);
                            double sec = peekRational(exifData.mData, 16);
                            lon = deg + (min / 60.0) + (sec / 3600.0);
                        } catch (Exception e) {
                        }
                        break;
                }
            }
        }
        mIsExif = true;
    }

    /**
     * Markers are always read big-endian, whatever isEndianBig says.
     */
    public int readMarker(InputStream is) throws IOException {
        int len = readFully(is, buf, 2);
        if (len != 2) {
            throw new IOException();
        }
        return ((buf[0] & 0xff) << 8) | (buf[1] & 0xff);
    }

    public void skipMarker(InputStream is, int marker) throws IOException {
        if (marker == MARKER_SOI) {
            return;   // has no size field
        }

        int len = readFully(is, buf, 2);
        if (len != 2) {
            throw new IOException();
        }
        // The length counts its own 2 bytes, so e.g. a length of 16 leaves 14 bytes to skip.
        int size = (((buf[0] & 0xff) << 8) | (buf[1] & 0xff)) - 2;
        int skipSize = skipFully(is, size);
        if (skipSize != size) {
            throw new IOException();
        }
    }

    /**
     * A stream may hand over fewer bytes than asked for in one read or skip, so these go on until
     * len bytes are read or skipped, or the stream ends.
     */
    private static int readFully(InputStream is, byte[] b, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = is.read(b, total, len - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    private static int skipFully(InputStream is, int len) throws IOException {
        int total = 0;
        while (total < len) {
            long n = is.skip(len - total);
            if (n <= 0) {
                // skip may move nothing before the end; one read tells the end apart.
                if (is.read() < 0) {
                    break;
                }
                n = 1;
            }
            total += n;
        }
        return total;
    }

    /**
     * Decodes 4 stream bytes in the current byte order; a short read throws.
     */
    public int read4(InputStream is) throws IOException {
        int len = readFully(is, buf, 4);
        if (len != 4) {
            throw new IOException();
        }
        int ret;
        if (isEndianBig) {
            ret = ((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16) |
                    ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
        } else {
            ret = ((buf[3] & 0xff) << 24) | ((buf[2] & 0xff) << 16) |
                    ((buf[1] & 0xff) << 8) | (buf[0] & 0xff);
        }
        return ret;
    }

    public int read2(InputStream is) throws IOException {
        int len = readFully(is, buf, 2);
        if (len != 2) {
            throw new IOException();
        }

        int ret;
        if (isEndianBig) {
            ret = ((buf[0] & 0xff) << 8) | (buf[1] & 0xff);
        } else {
            ret = ((buf[1] & 0xff) << 8) | (buf[0] & 0xff);
        }
        return ret;
    }

    /**
     * Reads 32 bits at mPos in TIFF byte order and moves past them; an index past mApp1 throws and
     * ends parsing.
     */
    public int get4() {
        int ret;
        if (isEndianBig) {
            ret = ((mApp1[mPos + 0] & 0xff) << 24) | ((mApp1[mPos + 1] & 0xff) << 16) |
                    ((mApp1[mPos + 2] & 0xff) << 8) | (mApp1[mPos + 3] & 0xff);
        } else {
            ret = ((mApp1[mPos + 3] & 0xff) << 24) | ((mApp1[mPos + 2] & 0xff) << 16) |
                    ((mApp1[mPos + 1] & 0xff) << 8) | (mApp1[mPos + 0] & 0xff);
        }

        mPos += 4;
        return ret;
    }

    public int get2() {
        int ret;
        if (isEndianBig) {
            ret = ((mApp1[mPos] & 0xff) << 8) | (mApp1[mPos + 1] & 0xff);
        } else {
            ret = ((mApp1[mPos + 1] & 0xff) << 8) | (mApp1[mPos] & 0xff);
        }
        mPos += 2;
        return ret;
    }

    /**
     * Reads a 4-byte numerator and a 4-byte denominator at offset without moving mPos; a zero
     * denominator gives NaN instead of dividing.
     */
    public double peekRational(byte[] data, int offset) {
        long numerator, denominator;
        if (isEndianBig) {
            numerator = ((data[offset + 0] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) |
                    ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
        } else {
            numerator = ((data[offset + 3] & 0xff) << 24) | ((data[offset + 2] & 0xff) << 16) |
                    ((data[offset + 1] & 0xff) << 8) | (data[offset + 0] & 0xff);
        }

        if (isEndianBig) {
            denominator = ((data[offset + 4] & 0xff) << 24) | ((data[offset + 5] & 0xff) << 16) |
                    ((data[offset + 6] & 0xff) << 8) | (data[offset + 7] & 0xff);
        } else {
            denominator = ((data[offset + 7] & 0xff) << 24) | ((data[offset + 6] & 0xff) << 16) |
                    ((data[offset + 5] & 0xff) << 8) | (data[offset + 4] & 0xff);
        }
        if (denominator == 0) {
            return Double.NaN;
        }
        return numerator / (double) denominator;
    }
}
