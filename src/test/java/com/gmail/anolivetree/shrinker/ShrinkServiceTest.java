/*
 * Builds ImageShrinkActivity from a share intent for one 400x300 photo. A stored size index and an
 * installed sending app are set up beforehand. The tests watch ShrinkService's private static sMap
 * of running jobs, reached by reflection. Holding the map's lock keeps a job from finishing while
 * the activity is recreated or destroyed.
 */
package com.gmail.anolivetree.shrinker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import com.gmail.anolivetree.AppHost;
import com.gmail.anolivetree.imageshrinklite.ImageShrinkActivity;
import com.gmail.anolivetree.lib.PrefManager;
import com.gmail.anolivetree.lib.listviewutil.ActivityAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

/** The service keeps a job across a recreated activity, and cleans it up when the activity goes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShrinkServiceTest {
	Map<?, ?> jobs;
	ActivityController<ImageShrinkActivity> controller;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		Field f = ShrinkService.class.getDeclaredField("sMap");
		f.setAccessible(true);
		jobs = (Map<?, ?>) f.get(null);
		// The map is static, so it is cleared here; otherwise jobs left by an earlier test would
		// remain.
		jobs.clear();
		new PrefManager(RuntimeEnvironment.getApplication()).setImageSizeIdx(1);
		AppHost.installApp("com.example.mail", "Mail", Intent.ACTION_SEND);
		Intent share = AppHost.shareIntent(AppHost.photo("r.jpg", 400, 300, Bitmap.CompressFormat.JPEG));
		controller = Robolectric.buildActivity(ImageShrinkActivity.class, share).setup();
	}

	@Test
	public void recreatedActivityObservesTheRunningJobAndGetsItsResult() throws Exception {
		ImageShrinkActivity first = controller.get();
		// The workers report under the service's lock: holding it keeps the job running.
		synchronized (jobs) {
			AppHost.drive(() -> true);
			assertEquals(1, jobs.size());
			// The recreated activity has to pick up the job still held. After the lock is
			// released, the result reaches it as a toast and a dialog listing sending apps.
			controller.recreate();
			AppHost.drive(() -> true);
		}
		ImageShrinkActivity second = controller.get();
		assertNotSame(first, second);
		AppHost.drive(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter() instanceof ActivityAdapter);
		assertFalse(first.isFinishing());
		// The job leaves the map once its result is delivered.
		AppHost.drive(jobs::isEmpty);
	}

	@Test
	public void finishingDuringTheJobCleansItUp() throws Exception {
		ImageShrinkActivity activity = controller.get();
		synchronized (jobs) {
			AppHost.drive(() -> true);
			assertEquals(1, jobs.size());
			// Destroying the finishing activity removes the held job from the map at once. After
			// release and a 200 ms pause, no toast appears.
			activity.finish();
			controller.pause().stop().destroy();
			AppHost.drive(() -> true);
			assertTrue(jobs.isEmpty());
		}
		Thread.sleep(200);
		AppHost.drive(() -> true);
		assertNull(ShadowToast.getLatestToast());
	}
}
