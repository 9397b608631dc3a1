/*
 * Round-trips EXIF through the three classes. ExifBuilder makes an APP1 segment, which is put
 * between the JPEG start and end markers. ExifReader parses it from a stream, and ExifReplacer
 * rewrites values in the APP1 the reader returns. Each round trip runs in big- and little-endian
 * order. The helpers are visible outside the class so ShrinkRulesTest can build the same photo
 * metadata.
 */
package com.gmail.anolivetree.lib.exif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/** The EXIF reader, builder and replacer, in both byte orders. */
public class ExifTest {
	/**
	 * 19 characters plus the NUL that ends an EXIF ASCII value, 20 bytes; getDateTime is expected
	 * to return all 20.
	 */
	public static final byte[] DATE = "2024:05:06 07:08:09\0".getBytes();

	/** A GPS IFD for 35 deg 30 min S, 139 deg 45 min W, in the builder's byte order. */
	public static ArrayList<ExifData> gps(ExifBuilder b) {
		// Count 2 covers the letter and its NUL; the value is padded to the four bytes of an IFD
		// entry's value field.
		ArrayList<ExifData> ifd = new ArrayList<>();
		ifd.add(new ExifData(Exif.TYPE_ASCII_STRING, Exif.TAG_GPS_LATITUDE_REF, 2, new byte[] {'S', 0, 0, 0}));
		ifd.add(new ExifData(Exif.TYPE_URATIONAL, Exif.TAG_GPS_LATITUDE, 3, rationals(b, 35, 30, 0)));
		ifd.add(new ExifData(Exif.TYPE_ASCII_STRING, Exif.TAG_GPS_LONGITUDE_REF, 2, new byte[] {'W', 0, 0, 0}));
		ifd.add(new ExifData(Exif.TYPE_URATIONAL, Exif.TAG_GPS_LONGITUDE, 3, rationals(b, 139, 45, 0)));
		return ifd;
	}

	/**
	 * Each value becomes an 8-byte unsigned rational, numerator then denominator 1, in the
	 * builder's byte order. So 35, 30, 0 fills 24 bytes.
	 */
	static byte[] rationals(ExifBuilder b, int... values) {
		byte[] data = new byte[values.length * 8];
		for (int i = 0; i < values.length; i++) {
			b.writeByte4(values[i], data, i * 8);
			b.writeByte4(1, data, i * 8 + 4);
		}
		return data;
	}

	/** What the app writes for a photo: the minimum APP1 with orientation, date and GPS. */
	static byte[] jpegWithExif(boolean bigEndian, int orientation) {
		// IFD 0 in the add calls is the main IFD and 1 the EXIF sub-IFD; the tests later find the
		// pixel dimensions in mIfdExif.
		ExifBuilder b = new ExifBuilder(bigEndian);
		b.addU2(0, Exif.TAG_ORIENTATION, orientation);
		b.addString(0, Exif.TAG_DATETIME, DATE);
		b.addUndefined(1, Exif.TAG_COMPONENTS_CONFIGURATION, new byte[] {1, 2, 3, 0});
		b.addU2(1, Exif.TAG_PIXEL_XDIMENTION, 640);
		b.addU2(1, Exif.TAG_PIXEL_YDIMENTION, 480);
		b.addGpsIfd(gps(b));
		// The result is start marker, APP1, end marker, with no image data between.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(0xff);
		os.write(0xd8);
		byte[] app1 = b.build();
		os.write(app1, 0, app1.length);
		os.write(0xff);
		os.write(0xd9);
		return os.toByteArray();
	}

	/**
	 * Reads the 16-bit value of the first entry with the tag, in the reader's byte order, and
	 * returns -1 when the tag is absent. For 640 big-endian the bytes 0x02 0x80 give (2 << 8) |
	 * 0x80 = 640.
	 */
	public static int u2(ExifReader r, ArrayList<ExifData> ifd, int tag) {
		for (ExifData d : ifd) {
			if (d.mTag == tag) {
				return r.isEndianBig() ? ((d.mData[0] & 0xff) << 8) | (d.mData[1] & 0xff)
						: ((d.mData[1] & 0xff) << 8) | (d.mData[0] & 0xff);
			}
		}
		return -1;
	}

	@Test
	public void builtExifReadsBackInBothByteOrders() {
		for (boolean big : new boolean[] {true, false}) {
			ExifReader r = new ExifReader(new ByteArrayInputStream(jpegWithExif(big, Exif.ORIENTATION_ROTATE_270)));
			assertTrue(r.isJpeg());
			assertTrue(r.isExif());
			assertEquals(big, r.isEndianBig());
			assertEquals(Exif.ORIENTATION_ROTATE_270, r.getOrientation());
			assertArrayEquals(DATE, r.getDateTime());
			assertEquals(640, u2(r, r.mIfdExif, Exif.TAG_PIXEL_XDIMENTION));
			assertEquals(4, r.mIfdGps.size());
			// South and west make both values negative: 35 + 30/60 gives -35.5 and 139 + 45/60
			// gives -139.75.
			double[] latLon = new double[2];
			assertTrue(r.getLatLon(latLon));
			assertEquals(-35.5, latLon[0], 1e-9);
			assertEquals(-139.75, latLon[1], 1e-9);
		}
	}

	@Test
	public void exifIsReadFromAStreamThatHandsOverAFewBytesAtATime() {
		byte[] jpeg = jpegWithExif(false, Exif.ORIENTATION_ROTATE_90);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(jpeg, 0, 2);
		// a JFIF APP0 segment of 20 bytes before APP1, which the reader skips
		os.write(new byte[] {(byte) 0xff, (byte) 0xe0, 0, 20}, 0, 4);
		// 18 zero bytes complete the APP0, whose length field of 20 counts its own two bytes.
		os.write(new byte[18], 0, 18);
		os.write(jpeg, 2, jpeg.length - 2);
		// read hands over at most 3 bytes and skip passes at most 3. The reader therefore has to
		// loop until it has the full length of each segment and of each skipped segment.
		InputStream slow = new FilterInputStream(new ByteArrayInputStream(os.toByteArray())) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 3));
			}

			@Override
			public long skip(long n) throws IOException {
				return super.skip(Math.min(n, 3));
			}
		};
		ExifReader r = new ExifReader(slow);
		assertTrue(r.isExif());
		assertEquals(Exif.ORIENTATION_ROTATE_90, r.getOrientation());
		assertArrayEquals(DATE, r.getDateTime());
	}

	@Test
	public void readerTellsAPlainJpegAndANonJpegApart() {
		// The start marker is followed by a segment that is not APP1, so the data is a JPEG
		// without EXIF. Orientation reads as 1 and no position is found.
		ExifReader plain = new ExifReader(new ByteArrayInputStream(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xdb, 0, 2}));
		assertTrue(plain.isJpeg());
		assertFalse(plain.isExif());
		assertEquals(1, plain.getOrientation());
		assertFalse(plain.getLatLon(new double[2]));
		// Data starting with the first four bytes of the PNG signature is not taken for JPEG.
		ExifReader png = new ExifReader(new ByteArrayInputStream(new byte[] {(byte) 0x89, 'P', 'N', 'G'}));
		assertFalse(png.isJpeg());
	}

	@Test
	public void replacerChangesMainAndSubIfdTagsInBothByteOrders() {
		for (boolean big : new boolean[] {true, false}) {
			ExifReader r = new ExifReader(new ByteArrayInputStream(jpegWithExif(big, Exif.ORIENTATION_ROTATE_90)));
			// The replacer reports 1 when it found and changed the tag, whether the tag is in the
			// main or the EXIF IFD. It reports 0 for a tag the APP1 lacks, and -1 when ORIENTATION
			// is given 5 undefined bytes.
			ExifReplacer replacer = new ExifReplacer(r.getApp1());
			assertEquals(1, replacer.replaceTagU2(Exif.TAG_ORIENTATION, Exif.ORIENTATION_NORMAL));
			assertEquals(1, replacer.replaceTagU2(Exif.TAG_PIXEL_XDIMENTION, 123));
			assertEquals(1, replacer.replaceTagUndef(Exif.TAG_COMPONENTS_CONFIGURATION, new byte[] {}));
			assertEquals(0, replacer.replaceTagU2(0x9999, 1));
			assertEquals(-1, replacer.replaceTagUndef(Exif.TAG_ORIENTATION, new byte[5]));

			// The rewritten APP1 is read again behind a start marker only. The untouched Y
			// dimension and date show that a replacement leaves the other entries as they were.
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			os.write(0xff);
			os.write(0xd8);
			os.write(replacer.getApp1(), 0, replacer.getApp1().length);
			ExifReader again = new ExifReader(new ByteArrayInputStream(os.toByteArray()));
			assertEquals(Exif.ORIENTATION_NORMAL, again.getOrientation());
			assertEquals(123, u2(again, again.mIfdExif, Exif.TAG_PIXEL_XDIMENTION));
			assertEquals(480, u2(again, again.mIfdExif, Exif.TAG_PIXEL_YDIMENTION));
			assertArrayEquals(DATE, again.getDateTime());
		}
	}
}
