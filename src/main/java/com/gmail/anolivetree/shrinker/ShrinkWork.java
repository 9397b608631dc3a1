package com.gmail.anolivetree.shrinker;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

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
	final AtomicBoolean isCancelled;
	
	@Override
	public String call() {
		if(!isCancelled.get()) {
			Log.i(ShrinkService.TAG, "call(). uri=" + uri.toString());
			
			Bitmap resizedBitmap;
			
			// sampling and scaling
			SampleInfo sampleInfo = SampleInfo.getSizeCandidate(imageInfo, option.maxw, option.maxh);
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
					long dateTaken = System.currentTimeMillis();
					String fileName = ImageShrinker.makeFileName(imageInfo, option.fileNameType, outFileInfo, dateTaken, option.outputPath);
					File out = ImageShrinker.writeToFile(cr, option.outputPath, fileName, outFileInfo.data);
					if(out == null) {
						listener.onShrinkResult(index, uri, null, true, 0);
						return null;
					}
					else {
						String title = fileName;
						Uri newUri = ImageShrinker.registerImageToDb(ctx, cr, uri, title, out, dateTaken, outFileInfo);
						if(newUri == null) {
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
	
	public Bitmap getScaledBitmap(ImageInfo info, Uri uri, SampleInfo sampleInfo) {
		Bitmap resizedBitmap = null;
		
		BitmapFactory.Options options = createNativeBitmapOption();
		options.inSampleSize = sampleInfo.sample;
		options.inJustDecodeBounds = false;
		
		while(true) {
			InputStream photoStream;
			try {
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
			int outOrientation = 1; // output image's orientation. (normal)
			Matrix matrix = null;
			boolean endianBig = true;
			ArrayList<ExifData> gpsExifList = null;
			byte[] dateTime = null;
			byte[] app1 = null;
			
			ExifReader exif = info.exif();
			if(exif != null && exif.isExif()) {
				switch(exif.getOrientation()) {
				case 1: // 0th row == visual top, 0th column == visual left
					break;
				case 2: // 0th row == visual top, 0th column == visual right(flipped horizontal)
				case 4: // 0th row == visual bottom, 0th column == visual left(flipped vertical)
				case 5: // 0th row == visual left, 0th column == visual top (transverse)
				case 7: // 0th row == visual right, 0th column == visual bottom (transverse)
					outOrientation = exif.getOrientation();
					break;
				case 3: // 0th row == visual bottom, 0th column == visual right  
					matrix = new Matrix();
			        matrix.postRotate(180.0f);
					outOrientation = 1;
					break;
				case 6: // 0th row == visual right, 0th column == visual top  
					matrix = new Matrix();
			        matrix.postRotate(90.0f);
					outOrientation = 1;
					break;
				case 8: // 0th row == visual left, 0th column == visual bottom
			        matrix = new Matrix();
			        matrix.postRotate(270.0f);
			        outOrientation = 1;
					break;
				default:
					outOrientation = exif.getOrientation();
					break;
				}
				
				if(matrix != null) {
					Bitmap oldbmp = bmp;
			        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			        oldbmp.recycle();
				}
				
				endianBig = exif.isEndianBig();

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
				
				if(keepAllExif) {
					try {
						Log.i(ShrinkService.TAG, "start replacing");
						ExifReplacer replacer = new ExifReplacer(exif.getApp1());
						int err = replacer.replaceTagU2(274, outOrientation);
						Log.i(ShrinkService.TAG, "replacer orientation " + err);
						err = replacer.replaceTagU2(40962, bmp.getWidth());
						Log.i(ShrinkService.TAG, "replacer x " + err);
						err = replacer.replaceTagU2(40963, bmp.getHeight());
						Log.i(ShrinkService.TAG, "replacer y " + err);
						err = replacer.replaceTagUndef(37121, new byte[]{});
						Log.i(ShrinkService.TAG, "replacer config " + err);
						app1 = replacer.getApp1();
					}
					catch(Exception e) {
					}
				}
				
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

	public static byte[] makeApp1(int orientation, int w, int h, byte[] datetime, boolean isEndianBig, ArrayList<ExifData> gpsExifList) {
		// no exif, no thumb, just build minimum.

		ExifBuilder exif = new ExifBuilder(isEndianBig);

		exif.addURational(0, 282, 72, 1); // x resolution
		exif.addURational(0, 283, 72, 1); // y resolution
		exif.addU2(0, 296, 2);	// resolution unit: inch
		exif.addU2(0, 531, 1); // ycbcr positioning: centered
		exif.addU2(0, 274, orientation); // orientation
		if(datetime != null)
			exif.addString(0, 306, datetime); // date time
		exif.addUndefined(1, 36864, new byte[]{}); // exif version
		exif.addUndefined(1, 37121, new byte[]{}); // components configuration
		exif.addUndefined(1, 40960, new byte[]{}); // flashpix version
		exif.addU2(1, 40961, 1); // color space: srgb
		exif.addU2(1, 40962, w); // pixel x dimension
		exif.addU2(1, 40963, h); // pixel y dimension
		exif.addGpsIfd(gpsExifList);
		
		return exif.build();
	}

	public static byte[] insertApp1(byte[] jfif, byte[] app1) {
		int pos = 0;
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		while(true) {
			int marker = ((int)(jfif[pos] & 0xff) << 8) | (jfif[pos + 1] & 0xff);

			if(marker == 0xffd8/*SOI*/) {
				jpeg.write(jfif, pos, 2);
				pos += 2;
				if(app1 != null) {
					jpeg.write(app1, 0, app1.length);
				}
				continue;
			}
			else if(marker == 0xffd9/*EOI*/) {
				jpeg.write(jfif, pos, 2);
				break;
			}

			pos += 2;
			int len = ((int)(jfif[pos] & 0xff) << 8) | (jfif[pos + 1] & 0xff);

			if(marker != 0xffe0/*app0*/ && marker != 0xffe1/*app1*/) {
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
