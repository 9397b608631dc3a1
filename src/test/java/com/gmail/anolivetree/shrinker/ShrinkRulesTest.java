/*
 * Runs the shrink steps with native graphics, so bitmaps are truly decoded and encoded. It covers
 * choosing a decode sample and a target box, fitting sizes, naming output files, going on past an
 * input that fails, and reading an item from a provider without paths. It also covers how one
 * image is encoded: rotation, which EXIF parts survive, and JPEG versus PNG. Photos are written on
 * the fly through AppHost and the helpers below. ShrinkWork.makeImageData is called directly
 * through encode, outside any service.
 */
package com.gmail.anolivetree.shrinker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.gmail.anolivetree.AppHost;
import com.gmail.anolivetree.lib.exif.Exif;
import com.gmail.anolivetree.lib.exif.ExifBuilder;
import com.gmail.anolivetree.lib.exif.ExifReader;
import com.gmail.anolivetree.lib.exif.ExifTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Sampling and fitting, file names, and the encoding of ShrinkWork. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShrinkRulesTest {
	ContentResolver cr;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		cr = RuntimeEnvironment.getApplication().getContentResolver();
	}

	ImageInfo info(Uri uri) {
		return ImageInfo.newImageInfo(cr, uri);
	}

	@Test
	public void samplingHalvesWhileTwiceTheBoxAndTurnsTheBoxForPortrait() throws Exception {
		// The sample doubles while the image at that sample is more than twice the box. For 1000
		// wide and a 200 box: 1000 gives 2, 500 gives 4, and 250 stops it at 4.
		SampleInfo landscape = SampleInfo.getSizeCandidate(info(AppHost.photo("l.jpg", 1000, 750, Bitmap.CompressFormat.JPEG)), 200, 150);
		assertEquals(4, landscape.sample);
		assertEquals(200, landscape.maxRect.width());

		// For a portrait image the box turns to 150x200. 300x400 is exactly twice that box, which
		// is not enough to halve, so the sample stays 1.
		SampleInfo portrait = SampleInfo.getSizeCandidate(info(AppHost.photo("p.jpg", 300, 400, Bitmap.CompressFormat.JPEG)), 200, 150);
		assertEquals(1, portrait.sample);
		assertEquals(150, portrait.maxRect.width());
		assertEquals(200, portrait.maxRect.height());

		// setMaxSize scales down to fit the box and keeps the aspect ratio. 4000x3000 into
		// 1000x1000 is limited by width, giving 1000x750. 100x400 into 200x200 is limited by
		// height, giving 50x200. 10x10 already fits and is not enlarged.
		ImgRect wide = new ImgRect(4000, 3000);
		wide.setMaxSize(new ImgRect(1000, 1000));
		assertEquals(1000, wide.width());
		assertEquals(750, wide.height());
		ImgRect tall = new ImgRect(100, 400);
		tall.setMaxSize(new ImgRect(200, 200));
		assertEquals(50, tall.width());
		assertEquals(200, tall.height());
		ImgRect small = new ImgRect(10, 10);
		small.setMaxSize(new ImgRect(200, 200));
		assertEquals(10, small.width());
	}

	@Test
	public void fileNamesFollowTheTypeAndAvoidAClashUnlessStrict() throws Exception {
		// The names below are built from the photo's name, trip.jpeg.
		Uri photo = AppHost.mediaUri(AppHost.photo("trip.jpeg", 40, 30, Bitmap.CompressFormat.JPEG));
		ImageInfo info = info(photo);
		// jpeg marks a JPEG output; png keeps isJpeg false and so is named as a PNG.
		OutFileInfo jpeg = new OutFileInfo();
		jpeg.isJpeg = true;
		OutFileInfo png = new OutFileInfo();
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "out");
		dir.mkdirs();

		// The unique-digit type names the file by the given time, 1500000000000, then one more
		// digit and .jpg.
		assertTrue(ImageShrinker.makeFileName(info, ShrinkOption.FILENAME_TYPE_UNIQDIGIT, jpeg, 1500000000000L, dir.getPath()).matches("1500000000000\\d\\.jpg"));
		// KEEP_ORIGINAL keeps the base name but takes the extension from the output type, giving
		// trip.jpg or trip.png. STRICT keeps the whole original name.
		assertEquals("trip.jpg", ImageShrinker.makeFileName(info, ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL, jpeg, 0, dir.getPath()));
		assertEquals("trip.png", ImageShrinker.makeFileName(info, ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL, png, 0, dir.getPath()));
		assertEquals("trip.jpeg", ImageShrinker.makeFileName(info, ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL_STRICT, jpeg, 0, dir.getPath()));

		// With trip.jpg taken, KEEP_ORIGINAL picks a trip-….jpg that does not exist yet. STRICT
		// still returns trip.jpeg, though that file exists.
		new File(dir, "trip.jpg").createNewFile();
		new File(dir, "trip.jpeg").createNewFile();
		String other = ImageShrinker.makeFileName(info, ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL, jpeg, 0, dir.getPath());
		assertTrue(other, other.startsWith("trip-") && other.endsWith(".jpg"));
		assertFalse(new File(dir, other).exists());
		assertEquals("trip.jpeg", ImageShrinker.makeFileName(info, ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL_STRICT, jpeg, 0, dir.getPath()));

	}

	@Test
	public void anImageThatCannotBeOpenedFailsAndTheOthersAreStillShrunk() throws Exception {
		ShrinkOption option = new ShrinkOption();
		option.maxw = 160;
		option.maxh = 120;
		option.quality = 80;
		option.outputPath = new File(RuntimeEnvironment.getApplication().getFilesDir(), "out").getPath();
		// The first URI names a file that was never created; the second is a 400x300 photo.
		ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(
				Uri.fromFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.jpg")),
				AppHost.photo("kept.jpg", 400, 300, Bitmap.CompressFormat.JPEG)));
		Uri[] results = new Uri[2];
		// The listener reports each input with its index, possibly from another thread, so the
		// latch waits for both reports before the results are read.
		CountDownLatch done = new CountDownLatch(2);
		ImageShrinker shrinker = ImageShrinker.shrink(cr, RuntimeEnvironment.getApplication(), uris, option,
				(index, uri, outUri, isJpeg, size) -> {
					results[index] = outUri;
					done.countDown();
				});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		shrinker.cleanup();
		// The missing file is reported with a null output, and the job still shrinks the next
		// photo and gives it a media URI.
		assertNull(results[0]);
		assertEquals("media", results[1].getAuthority());
	}

	/** Another app's file provider: it opens its files, and its rows have no _data column. */
	public static class PathlessProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// One row with no columns: a lookup for _data finds a row but no path in it.
			MatrixCursor c = new MatrixCursor(new String[0]);
			c.addRow(new Object[0]);
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Files come from filesDir/camera by the URI's last segment. The test relies on
			// AppHost.photo having written shared.jpg there. mode is ignored, and the file always
			// opens read-only.
			File f = new File(getContext().getFilesDir(), "camera/" + uri.getLastPathSegment());
			return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void aPhotoFromAProviderWithoutPathsIsNamedByItsUri() throws Exception {
		AppHost.photo("shared.jpg", 40, 30, Bitmap.CompressFormat.JPEG);
		// Registered under com.example.files, so the resolver routes the test URI to this
		// provider.
		Robolectric.setupContentProvider(PathlessProvider.class, "com.example.files");
		Uri uri = Uri.parse("content://com.example.files/shared.jpg");
		ImageInfo info = info(uri);
		// With no path, the name is the full URI string, while the type and width still come from
		// reading the stream.
		assertEquals(uri.toString(), info.name());
		assertEquals(ImageInfo.ImageType.IMAGE_JPEG, info.imageType());
		assertEquals(40, info.w());
	}

	/** A 200x100 photo, red on its left half, with EXIF that says "turn 90 degrees", a date and GPS. */
	Uri rotatedPhoto(boolean bigEndian) throws Exception {
		// The left 100 columns are red and the rest blue, so after a clockwise quarter turn red
		// has to fill the top half.
		Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		for (int y = 0; y < 100; y++) {
			for (int x = 0; x < 100; x++) {
				b.setPixel(x, y, Color.RED);
			}
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 95, os);
		// The pixels are compressed first and the APP1 built separately, then spliced in by
		// ShrinkWork.insertApp1. The 200x100 dimensions are recorded so the encoder's rewrite of
		// them can be checked.
		ExifBuilder exif = new ExifBuilder(bigEndian);
		exif.addU2(0, Exif.TAG_ORIENTATION, Exif.ORIENTATION_ROTATE_90);
		exif.addString(0, Exif.TAG_DATETIME, ExifTest.DATE);
		exif.addU2(1, Exif.TAG_PIXEL_XDIMENTION, 200);
		exif.addU2(1, Exif.TAG_PIXEL_YDIMENTION, 100);
		exif.addGpsIfd(ExifTest.gps(exif));
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rotated.jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(ShrinkWork.insertApp1(os.toByteArray(), exif.build()));
		}
		return Uri.fromFile(f);
	}

	OutFileInfo encode(Uri uri, boolean keepAllExif, boolean keepGps, boolean keepDate) throws Exception {
		ImageInfo info = info(uri);
		// Only the resolver, index 0, the URI and its info are given; the bitmap is decoded at
		// full size. The three booleans choose whether to keep all EXIF, the GPS or the date.
		ShrinkWork work = new ShrinkWork(null, cr, 0, uri, info, null, null, null);
		Bitmap bmp = BitmapFactory.decodeStream(cr.openInputStream(uri));
		return work.makeImageData(info, bmp, new OutFileInfo(), 90, keepAllExif, keepGps, keepDate);
	}

	@Test
	public void orientationIsAppliedToThePixelsAndGpsOrDateKeptAsChosen() throws Exception {
		for (boolean big : new boolean[] {true, false}) {
			// Only GPS kept: the 200x100 pixels come out 100x200 and orientation is reset to
			// normal. The four GPS entries stay, the date goes, and the source byte order is kept.
			// latLon also returns the position, -35.5 for 35°30′S.
			OutFileInfo out = encode(rotatedPhoto(big), false, true, false);
			assertTrue(out.isJpeg);
			Bitmap shrunk = BitmapFactory.decodeByteArray(out.data, 0, out.data.length);
			assertEquals(100, shrunk.getWidth());
			assertEquals(200, shrunk.getHeight());
			// turned clockwise: the red left half is now on top
			assertTrue(Color.red(shrunk.getPixel(50, 20)) > 200 && Color.blue(shrunk.getPixel(50, 20)) < 60);
			// Pixel (50, 180) lies in the bottom half, which came from the blue right half.
			assertTrue(Color.blue(shrunk.getPixel(50, 180)) > 200 && Color.red(shrunk.getPixel(50, 180)) < 60);
			ExifReader exif = new ExifReader(new ByteArrayInputStream(out.data));
			assertEquals(big, exif.isEndianBig());
			assertEquals(Exif.ORIENTATION_NORMAL, exif.getOrientation());
			assertEquals(4, exif.mIfdGps.size());
			assertNull(exif.getDateTime());
			assertEquals(-35.5, out.latLon[0], 1e-9);

			// Only the date kept: no GPS entries, and latLon stays null.
			out = encode(rotatedPhoto(big), false, false, true);
			exif = new ExifReader(new ByteArrayInputStream(out.data));
			assertEquals(0, exif.mIfdGps.size());
			assertArrayEquals(ExifTest.DATE, exif.getDateTime());
			assertNull(out.latLon);
		}
	}

	@Test
	public void allExifIsKeptWithTheNewDimensions() throws Exception {
		// keepAllExif keeps date and GPS though both flags are false. It rewrites the pixel
		// dimensions to the turned 100x200 and sets orientation to normal.
		OutFileInfo out = encode(rotatedPhoto(false), true, false, false);
		ExifReader exif = new ExifReader(new ByteArrayInputStream(out.data));
		assertEquals(Exif.ORIENTATION_NORMAL, exif.getOrientation());
		assertArrayEquals(ExifTest.DATE, exif.getDateTime());
		assertEquals(4, exif.mIfdGps.size());
		assertEquals(100, ExifTest.u2(exif, exif.mIfdExif, Exif.TAG_PIXEL_XDIMENTION));
		assertEquals(200, ExifTest.u2(exif, exif.mIfdExif, Exif.TAG_PIXEL_YDIMENTION));
	}

	Uri png(String name, Bitmap.Config config) throws Exception {
		// ARGB_8888 carries an alpha channel and RGB_565 has none. Both are filled opaque green.
		Bitmap b = Bitmap.createBitmap(40, 30, config);
		b.eraseColor(Color.GREEN);
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (FileOutputStream os = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		return Uri.fromFile(f);
	}

	@Test
	public void pngWithAlphaStaysPngAndAnOpaqueOneBecomesJpeg() throws Exception {
		// Every pixel is opaque, so what keeps the first as PNG is its alpha channel, not
		// transparency in any pixel. The PNG without alpha becomes a JPEG.
		OutFileInfo out = encode(png("alpha.png", Bitmap.Config.ARGB_8888), false, false, false);
		assertFalse(out.isJpeg);
		assertEquals("image/png", mimeOf(out.data));

		out = encode(png("opaque.png", Bitmap.Config.RGB_565), false, false, false);
		assertTrue(out.isJpeg);
		assertEquals("image/jpeg", mimeOf(out.data));
	}

	/**
	 * Decoding bounds only still fills outMimeType from the encoded header, which tells the
	 * written format.
	 */
	static String mimeOf(byte[] data) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, o);
		return o.outMimeType;
	}
}
