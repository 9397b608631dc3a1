/*
 * Stands in for the Android side of each test. setUp resets the stub media provider and the app's
 * process-wide singletons. The builders make share intents, image files, media rows and fake
 * installed apps. drive plays the system's part by delivering service starts and main-thread
 * messages. setUp must run first in every test, because drive reuses one ShrinkService kept in a
 * static field.
 */
package com.gmail.anolivetree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.gmail.anolivetree.db.DbHelper;
import com.gmail.anolivetree.imageshrinklite.ImageShrinkActivity;
import com.gmail.anolivetree.lib.OutputDirManager;
import com.gmail.anolivetree.shrinker.ShrinkService;
import com.gmail.anolivetree.stubs.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Android's part of the jobs under Robolectric: the media store, the apps that take a share or a
 * pick, and running ShrinkService for the intents that the app starts.
 */
public class AppHost {
	/**
	 * Created on the first service start seen in drive and reused for every later start, so the
	 * service keeps its state for the whole test; setUp clears it.
	 */
	private static ShrinkService service;

	public static void setUp() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		service = null;
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
		// The app keeps these for the life of its process; each test is a new process here.
		for (Class<?> c : new Class<?>[] {DbHelper.class, OutputDirManager.class}) {
			// Each class needs a static field named instance. Setting it to null makes the next
			// use build a fresh one. An open DbHelper is closed first so its database is released
			// before it is dropped.
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			if (f.get(null) instanceof DbHelper) {
				((DbHelper) f.get(null)).close();
			}
			f.set(null, null);
		}
	}

	/** Starts the main screen as the launcher does. */
	public static ImageShrinkActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		launcher.setClass(RuntimeEnvironment.getApplication(), ImageShrinkActivity.class);
		return Robolectric.buildActivity(ImageShrinkActivity.class, launcher).setup().get();
	}

	/** The intent that a gallery sends to share images: SEND for one, SEND_MULTIPLE for several. */
	public static Intent shareIntent(Uri... uris) {
		// One uri gives SEND with a single EXTRA_STREAM uri. Two or more give SEND_MULTIPLE with
		// an ArrayList, and an empty call also lands in SEND_MULTIPLE, with an empty list.
		Intent intent = new Intent(uris.length == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
		intent.setClass(RuntimeEnvironment.getApplication(), ImageShrinkActivity.class);
		intent.setType("image/jpeg");
		if (uris.length == 1) {
			intent.putExtra(Intent.EXTRA_STREAM, uris[0]);
		} else {
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
		}
		return intent;
	}

	/** Starts the main screen as a gallery does to share these images. */
	public static ImageShrinkActivity share(Uri... uris) {
		return Robolectric.buildActivity(ImageShrinkActivity.class, shareIntent(uris)).setup().get();
	}

	/** A photo of w x h pixels in four colours, written as a file; returns its file uri. */
	public static Uri photo(String name, int w, int h, Bitmap.CompressFormat format) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		// Integer halves mark the top-left quarter red over the blue fill. For example, 800 by 600
		// gives a red block of 400 by 300, and odd sides round down.
		for (int y = 0; y < h / 2; y++) {
			for (int x = 0; x < w / 2; x++) {
				b.setPixel(x, y, Color.RED);
			}
		}
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "camera");
		dir.mkdirs();
		File f = new File(dir, name);
		try (FileOutputStream os = new FileOutputStream(f)) {
			b.compress(format, 90, os);
		}
		return Uri.fromFile(f);
	}

	/** Records a file in the media store, as the gallery's uris are; returns its media uri. */
	public static Uri mediaUri(Uri fileUri) {
		ContentValues v = new ContentValues();
		// _data holds the file's path, the column the tests later query to reach the file behind a
		// media uri.
		v.put("_data", fileUri.getPath());
		v.put("mime_type", "image/jpeg");
		return RuntimeEnvironment.getApplication().getContentResolver()
				.insert(Uri.parse("content://media/external/images/media"), v);
	}

	/** Installs an app whose activity takes the action for images. */
	public static ComponentName installApp(String pkg, String label, String action) throws Exception {
		// The activity's class name is the package name plus .Main, so each package holds one such
		// activity.
		ComponentName cn = new ComponentName(pkg, pkg + ".Main");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ActivityInfo ai = pm.addActivityIfNotPresent(cn);
		ai.nonLocalizedLabel = label;
		ai.exported = true;
		// The label and the exported flag are set on the returned info and then written back, so
		// later queries see them.
		pm.addOrUpdateActivity(ai);
		IntentFilter filter = new IntentFilter(action);
		// Filters without the DEFAULT category do not match implicit starts, so without it the app
		// would not be offered.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		pm.addIntentFilterForActivity(cn, filter);
		return cn;
	}

	/**
	 * Runs ShrinkService for each intent that the app starts, as Android would, and lets the
	 * workers' messages reach the main thread, until done says so (at most 30 seconds).
	 */
	public static void drive(BooleanSupplier done) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			Intent started;
			// Every queued service start is drained in order before the looper runs, so work that
			// a start posts is handled in the same pass.
			while ((started = shadowApp.getNextStartedService()) != null) {
				if (service == null) {
					service = Robolectric.buildService(ShrinkService.class, started).create().get();
				}
				service.onStartCommand(started, 0, 1);
			}
			// Runs every message already posted to the main looper, such as workers' results; this
			// is what lets done become true.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// A short pause lets background threads make progress between passes; the 30 second
			// deadline is checked after each pass.
			Thread.sleep(10);
		}
	}
}
