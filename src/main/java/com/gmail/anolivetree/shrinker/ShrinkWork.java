/*
 * Shrinks one image from a content uri as a Callable task and reports success or failure through
 * the listener. call checks the shared cancel flag, decodes a subsampled bitmap and scales it to
 * the option's maximum size, then encodes it as PNG for PNG-like sources with alpha or otherwise
 * as JPEG with an Exif APP1 segment that is either patched from the source or rebuilt. The bytes
 * are written to the output path and the file is registered, and the new uri, or null on failure,
 * goes to onShrinkResult; every path that returns gives null.
 */
package com.gmail.anolivetree.shrinker;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import com.gmail.anolivetree.lib.exif.Exif;
import com.gmail.anolivetree.lib.exif.ExifBuilder;
import com.gmail.anolivetree.lib.exif.ExifData;
import com.gmail.anolivetree.lib.exif.ExifReader;
import com.gmail.anolivetree.lib.exif.ExifReplacer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

class ShrinkWork implements Callable<String> {
	public ShrinkWork(Context ctx, ContentResolver cr, int index, Uri uri, ImageInfo imageInfo, ShrinkOption option, ImageShrinker.ImageShrinkerListener listener, AtomicBoolean isCancelled) {
		this.ctx = ctx;
		this.cr = cr;
		this.index = index;
		this.uri = uri;
		this.imageInfo = imageInfo;
		this.option = option;
		this.listener = listener;
		this.isCancelled = isCancelled;
	}
	
	final Context ctx;
	final ContentResolver cr;
	final int index; 
	final Uri uri; 
	final ImageInfo imageInfo;
	final ShrinkOption option;
	final ImageShrinker.ImageShrinkerListener listener;
	/**
	 * Shared with the code that created the task; it is read only at the start of call, so setting
	 * it doesn't stop a task that is already running.
	 */
	final AtomicBoolean isCancelled;
	
	@Override
	public String call() {
		// A cancelled task returns without calling the listener at all.
		if(!isCancelled.get()) {
			Log.i(ShrinkService.TAG, "call(). uri=" + uri.toString());
			
			Bitmap resizedBitmap;
			
			// sampling and scaling
			SampleInfo sampleInfo = SampleInfo.getSizeCandidate(imageInfo, option.maxw, option.maxh);
			// Null when the uri can't be opened or decoded, which is reported as a failure with
			// isJpeg true and 0 bytes.
			resizedBitmap = getScaledBitmap(imageInfo, uri, sampleInfo);
		
			if(resizedBitmap == null) {
				listener.onShrinkResult(index, uri, null, true, 0);
				return null;
			}
			else {
				// encode to jpeg or png
				OutFileInfo outFileInfo = new OutFileInfo();
				outFileInfo = makeImageData(imageInfo, resizedBitmap, outFileInfo, option.quality, option.keepAllExif, option.keepGps, option.keepDate);

				if(outFileInfo == null) {
					listener.onShrinkResult(index, uri, null, true, 0);
					return null;
				}
				else {
					// The same timestamp feeds the file name and the registered entry.
					long dateTaken = System.currentTimeMillis();
					String fileName = ImageShrinker.makeFileName(imageInfo, option.fileNameType, outFileInfo, dateTaken, option.outputPath);
					File out = ImageShrinker.writeToFile(cr, option.outputPath, fileName, outFileInfo.data);
					if(out == null) {
						listener.onShrinkResult(index, uri, null, true, 0);
						return null;
					}
					else {
						Uri newUri = ImageShrinker.registerImageToDb(ctx, cr, uri, fileName, out, dateTaken, outFileInfo);
						if(newUri == null) {
							// Registration failure throws instead of calling the listener, so
							// onShrinkResult is not called for this image from here.
							throw new RuntimeException("cr.insert error");
						}
						
						listener.onShrinkResult(index, uri, newUri, outFileInfo.isJpeg, outFileInfo.data.length);
						return null;
					}
				}
			}
		}
		else {
			return null;
		}
	}
	
	/**
	 * Decodes with the precomputed inSampleSize, then scales down to sampleInfo.maxRect; on
	 * OutOfMemoryError the sample doubles, e.g. 2, then 4, then 8, so each retry decodes about a
	 * quarter of the previous pixels. Returns null if the stream can't be opened or the decoder
	 * returns null.
	 */
	public Bitmap getScaledBitmap(ImageInfo info, Uri uri, SampleInfo sampleInfo) {
		Bitmap resizedBitmap = null;
		
		BitmapFactory.Options options = createNativeBitmapOption();
		options.inSampleSize = sampleInfo.sample;
		options.inJustDecodeBounds = false;
		
		while(true) {
			InputStream photoStream;
			try {
				// Reopened on every pass because a stream consumed by a failed decode can't be
				// read again.
				photoStream = cr.openInputStream(uri);
			} catch (FileNotFoundException e0) {
				resizedBitmap = null;
				break;
			}

			try {
				resizedBitmap = BitmapFactory.decodeStream(photoStream, null, options);
				if(resizedBitmap == null) {
					break;
				}

				resizedBitmap = scaleBitmap(resizedBitmap, sampleInfo);
				break;
			}
			catch(OutOfMemoryError e1) {
				Log.i(ShrinkService.TAG, "OUT OF MEMORY");
				if(resizedBitmap != null) {
					// Frees the pixel memory before retrying at the smaller sample.
					resizedBitmap.recycle();
				}
				resizedBitmap = null;
				
				try {
					photoStream.close();
				} catch (IOException e) {
				}
				 
				options.inSampleSize *= 2;
				continue;
			}
			finally {
				try {
					photoStream.close();
				} catch (IOException e) {
				}
			}
		}
		return resizedBitmap;
	}
	
	/**
	 * Only acts when isBigger reports the bitmap exceeds maxRect: setMaxSize adjusts bmpSize
	 * against it, a filtered copy replaces the original, and the original is recycled; otherwise
	 * the same bitmap comes back.
	 */
	public Bitmap scaleBitmap(Bitmap resizedBitmap, SampleInfo sampleInfo) {
		ImgRect bmpSize = new ImgRect(resizedBitmap.getWidth(), resizedBitmap.getHeight());
		if(bmpSize.isBigger(sampleInfo.maxRect)) {
			bmpSize.setMaxSize(sampleInfo.maxRect);
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(resizedBitmap, bmpSize.width(), bmpSize.height(), true); 
			resizedBitmap.recycle();
			resizedBitmap = scaledBitmap;
		}
		return resizedBitmap;
	}

	/**
	 * Sets inNativeAlloc by reflection when Options has that public field; any exception, such as
	 * the field not existing, is ignored and plain options are returned.
	 */
	private BitmapFactory.Options createNativeBitmapOption() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			java.lang.reflect.Field f = options.getClass().getField("inNativeAlloc");
			f.setBoolean(options, true);
		}
		catch(Exception e) {
		}
		
		return options;
	}
	
	
	
	/**
	 * PNG is chosen only for PNG-like sources whose decoded bitmap has alpha; all other images
	 * become JPEG.
	 */
	public OutFileInfo makeImageData(ImageInfo info, Bitmap bmp, OutFileInfo outInfo, int quality, boolean keepAllExif, boolean keepGps, boolean keepDate) {
		switch(info.imageType()) {
		case IMAGE_PNG_LIKE:
			if(bmp.hasAlpha()) {
				outInfo.isJpeg = false;
			}
			else {
				outInfo.isJpeg = true;
			}
			break;
		default:
			outInfo.isJpeg = true;
			break;
		}
		
		if(!outInfo.isJpeg) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
			outInfo.data = os.toByteArray();
		}
		else {
			// Defaults used when the source has no Exif: normal orientation, big-endian byte
			// order, and no GPS, date or copied APP1.
			int outOrientation = Exif.ORIENTATION_NORMAL; // output image's orientation
			Matrix matrix = null;
			boolean endianBig = true;
			ArrayList<ExifData> gpsExifList = null;
			byte[] dateTime = null;
			byte[] app1 = null;
			
			ExifReader exif = info.exif();
			if(exif != null && exif.isExif()) {
				// Rotations are applied to the pixels and the output is tagged normal; flips,
				// transposes and unknown values are kept as the tag because the pixels stay as
				// decoded.
				switch(exif.getOrientation()) {
				case Exif.ORIENTATION_NORMAL: // 0th row == visual top, 0th column == visual left
					break;
				case Exif.ORIENTATION_FLIP_HORIZONTAL: // 0th row == visual top, 0th column == visual right(flipped horizontal)
				case Exif.ORIENTATION_FLIP_VERTICAL: // 0th row == visual bottom, 0th column == visual left(flipped vertical)
				case Exif.ORIENTATION_TRANSPOSE: // 0th row == visual left, 0th column == visual top (transpose)
				case Exif.ORIENTATION_TRANSVERSE: // 0th row == visual right, 0th column == visual bottom (transverse)
					outOrientation = exif.getOrientation();
					break;
				case Exif.ORIENTATION_ROTATE_180: // 0th row == visual bottom, 0th column == visual right  
					matrix = new Matrix();
			        matrix.postRotate(180.0f);
					outOrientation = Exif.ORIENTATION_NORMAL;
					break;
				case Exif.ORIENTATION_ROTATE_90: // 0th row == visual right, 0th column == visual top  
					matrix = new Matrix();
			        matrix.postRotate(90.0f);
					outOrientation = Exif.ORIENTATION_NORMAL;
					break;
				case Exif.ORIENTATION_ROTATE_270: // 0th row == visual left, 0th column == visual bottom
			        matrix = new Matrix();
			        matrix.postRotate(270.0f);
			        outOrientation = Exif.ORIENTATION_NORMAL;
					break;
				default:
					outOrientation = exif.getOrientation();
					break;
				}
				
				if(matrix != null) {
					Bitmap oldbmp = bmp;
			        // For 90 and 270 degrees the width and height swap, e.g. 800x600 becomes
			        // 600x800, which is why the Exif dimensions below are read from the new
			        // bitmap.
			        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			        oldbmp.recycle();
				}
				
				endianBig = exif.isEndianBig();

				// GPS entries are carried over only when keepGps is set and the GPS IFD holds more
				// than one entry.
				if(exif.mIfdGps.size() > 1 && keepGps) {
					gpsExifList = exif.mIfdGps;
				}
				else {
					gpsExifList = null;
				}
				
				if(keepDate) {
					dateTime = exif.getDateTime();
				}
				else {
					dateTime = null;
				}
				
				// Patches the source APP1 with the output orientation, pixel size and components
				// configuration; any exception leaves app1 null, so a minimal segment is built
				// instead.
				if(keepAllExif) {
					try {
						Log.i(ShrinkService.TAG, "start replacing");
						ExifReplacer replacer = new ExifReplacer(exif.getApp1());
						int err = replacer.replaceTagU2(Exif.TAG_ORIENTATION, outOrientation);
						Log.i(ShrinkService.TAG, "replacer orientation " + err);
						err = replacer.replaceTagU2(Exif.TAG_PIXEL_XDIMENTION, bmp.getWidth());
						Log.i(ShrinkService.TAG, "replacer x " + err);
						err = replacer.replaceTagU2(Exif.TAG_PIXEL_YDIMENTION, bmp.getHeight());
						Log.i(ShrinkService.TAG, "replacer y " + err);
						err = replacer.replaceTagUndef(Exif.TAG_COMPONENTS_CONFIGURATION, new byte[]{});
						Log.i(ShrinkService.TAG, "replacer config " + err);
						app1 = replacer.getApp1();
					}
					catch(Exception e) {
					}
				}
				
				// The coordinates are stored in outInfo whenever getLatLon succeeds, independently
				// of which GPS tags end up in the file.
				if(keepAllExif || keepGps) {
					double[] latLon = new double[2];
					if(exif.getLatLon(latLon)) {
						outInfo.latLon = latLon;
					}
				}
			}
			
			outInfo.mOrientation = outOrientation;
			
			if(app1 == null) {
				app1 = makeApp1(outOrientation, bmp.getWidth(), bmp.getHeight(), dateTime, endianBig, gpsExifList);
			}
			
			ByteArrayOutputStream jfifos = new ByteArrayOutputStream();
			// Android's encoder writes its own header segments, which insertApp1 then replaces
			// with app1.
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, jfifos);
			try {
				jfifos.close();
			} catch (IOException e) {
				throw new RuntimeException("Cannot close jfifos");
			}
			byte[] jfif = jfifos.toByteArray();
			
			outInfo.data = insertApp1(jfif, app1);
		}
		return outInfo;
	}

	/**
	 * Builds a minimal Exif APP1 in the source's byte order: 72 dpi resolution, YCbCr positioning,
	 * orientation, an optional date, color space, pixel size and the GPS IFD when a list is given.
	 */
	public static byte[] makeApp1(int orientation, int w, int h, byte[] datetime, boolean isEndianBig, ArrayList<ExifData> gpsExifList) {
		// no exif, no thumb, just build minimum.

		ExifBuilder exif = new ExifBuilder(isEndianBig);

		exif.addURational(exif.IFD_MAIN, Exif.TAG_XRESOLUTION, 72, 1);
		exif.addURational(exif.IFD_MAIN, Exif.TAG_YRESOLUTION, 72, 1);
		exif.addU2(exif.IFD_MAIN, Exif.TAG_RESOLUTION_UNIT, 2);	// inch
		exif.addU2(exif.IFD_MAIN, Exif.TAG_YCBCR_POSITIONING, 1); // centered
		exif.addU2(exif.IFD_MAIN, Exif.TAG_ORIENTATION, orientation);
		if(datetime != null)
			exif.addString(exif.IFD_MAIN, Exif.TAG_DATETIME, datetime);
		exif.addUndefined(exif.IFD_SUB, Exif.TAG_EXIF_VERSION, new byte[]{});
		exif.addUndefined(exif.IFD_SUB, Exif.TAG_COMPONENTS_CONFIGURATION, new byte[]{});
		exif.addUndefined(exif.IFD_SUB, Exif.TAG_FLASHPIX_VERSION, new byte[]{});
		exif.addU2(exif.IFD_SUB, Exif.TAG_COLOR_SPACE, 1); // sRGB
		exif.addU2(exif.IFD_SUB, Exif.TAG_PIXEL_XDIMENTION, w);
		exif.addU2(exif.IFD_SUB, Exif.TAG_PIXEL_YDIMENTION, h);
		exif.addGpsIfd(gpsExifList);
		
		return exif.build();
	}

	/**
	 * Walks the JPEG marker by marker: SOI is copied and followed by app1, APP0 and APP1 segments
	 * are skipped by their big-endian length, which counts its own two bytes but not the marker,
	 * and at the first other marker the rest is copied unchanged. For FFD8 FFE0 0010 then FFDB,
	 * pos goes to 2, then 4, reads length 16 and jumps to 20, where FFDB copies from 20 to the
	 * end, so the encoder's APP0 is dropped.
	 */
	public static byte[] insertApp1(byte[] jfif, byte[] app1) {
		int pos = 0;
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		while(true) {
			int marker = ((jfif[pos] & 0xff) << 8) | (jfif[pos + 1] & 0xff);

			if(marker == Exif.MARKER_SOI) {
				jpeg.write(jfif, pos, 2);
				pos += 2;
				if(app1 != null) {
					jpeg.write(app1, 0, app1.length);
				}
				continue;
			}
			else if(marker == Exif.MARKER_EOI) {
				// An EOI reached before any other segment is copied alone and ends the output.
				jpeg.write(jfif, pos, 2);
				break;
			}

			pos += 2;
			int len = ((jfif[pos] & 0xff) << 8) | (jfif[pos + 1] & 0xff);

			if(marker != Exif.MARKER_APP0 && marker != Exif.MARKER_APP1) {
				jpeg.write(jfif, pos - 2, jfif.length - (pos - 2));
				break;
			}
			
			pos += len;
		}
		
		try {
			jpeg.close();
		} catch (Exception e) {
		}
		return jpeg.toByteArray();
	}
	 
}
