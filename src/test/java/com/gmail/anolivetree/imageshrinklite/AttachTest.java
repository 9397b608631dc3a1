/*
 * Drives AttachActivity through its exchanges by hand. Each test reads the next activity it
 * started and feeds a result back with receiveResult, standing in for both the picker and
 * ImageShrinkActivity. Only the first test runs the real shrink, through AppHost.drive; the others
 * check how requests and results are passed along.
 */
package com.gmail.anolivetree.imageshrinklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.gmail.anolivetree.AppHost;
import com.gmail.anolivetree.lib.PrefAppLaunch;
import com.gmail.anolivetree.lib.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Job 10: a mail app asks for an image to attach, and gets a shrunk one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachTest {
	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
	}

	static AttachActivity attach(Intent request) {
		// Setting the class explicitly makes the caller's request reach AttachActivity whatever
		// its action.
		request.setClass(RuntimeEnvironment.getApplication(), AttachActivity.class);
		return Robolectric.buildActivity(AttachActivity.class, request).setup().get();
	}

	@Test
	public void pickedImageIsShrunkAndReturnedToTheCaller() throws Exception {
		// Storing size index 2 makes the 800 by 600 photo come back 320 wide.
		new PrefManager(RuntimeEnvironment.getApplication()).setImageSizeIdx(2); // QVGA
		AttachActivity activity = attach(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));

		// The first start is a chooser whose EXTRA_INTENT is the image GET_CONTENT handed on to
		// the picker.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		// The picked image is given as a media uri, as a gallery returns it, not as a file uri.
		Uri picked = AppHost.mediaUri(AppHost.photo("g.jpg", 800, 600, Bitmap.CompressFormat.JPEG));
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		// With the pick in hand, the activity asks ImageShrinkActivity for a shrunk copy using
		// ACTION_SHRINK_AND_RETURN.
		Intent shrinkRequest = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageShrinkBaseActivity.ACTION_SHRINK_AND_RETURN, shrinkRequest.getAction());

		ImageShrinkActivity shrinker = Robolectric.buildActivity(ImageShrinkActivity.class, shrinkRequest).setup().get();
		// Runs services and main-thread messages until the shrinker finishes itself.
		AppHost.drive(shrinker::isFinishing);
		ShadowActivity shrinkerShadow = shadowOf(shrinker);
		assertEquals(Activity.RESULT_OK, shrinkerShadow.getResultCode());
		// The shrinker's own result intent is handed back to AttachActivity as the answer to its
		// request.
		shadowOf(activity).receiveResult(shrinkRequest, Activity.RESULT_OK, shrinkerShadow.getResultIntent());

		assertTrue(activity.isFinishing());
		Intent result = shadowOf(activity).getResultIntent();
		Uri shrunk = result.getData();
		// A single result comes back as a new media uri in data, with no EXTRA_STREAM list.
		assertEquals("media", shrunk.getAuthority());
		assertFalse(picked.equals(shrunk));
		assertFalse(result.hasExtra(Intent.EXTRA_STREAM));
		Bitmap b = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(shrunk));
		assertEquals(320, b.getWidth());
	}

	@Test
	public void htcMultiplePickerGetsTheShrunkUrisAsAList() {
		AttachActivity activity = attach(new Intent("com.htc.HTCAlbum.action.MULTIPLE_ITEMS_PICKER_FROM_COLLECTIONS").setType("image/*"));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		ArrayList<Uri> picked = new ArrayList<>(Arrays.asList(Uri.parse("content://media/external/images/media/7")));
		// The HTC picker answers with an EXTRA_STREAM list instead of data.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(Intent.EXTRA_STREAM, picked));
		Intent shrinkRequest = shadowOf(activity).getNextStartedActivity();
		// The picked list is passed on to the shrinker unchanged.
		assertEquals(picked, ImageShrinkBaseActivity.getUrisFromIntent(shrinkRequest));

		// what ImageShrinkActivity returns when it is done
		ArrayList<Uri> shrunk = new ArrayList<>(Arrays.asList(Uri.parse("content://media/external/images/media/8")));
		Intent done = new Intent().setData(shrunk.get(0)).putParcelableArrayListExtra(Intent.EXTRA_STREAM, shrunk);
		shadowOf(activity).receiveResult(shrinkRequest, Activity.RESULT_OK, done);
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("image/*", result.getType());
		assertEquals(shrunk, result.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void rememberedPickerIsOpenedDirectly() throws Exception {
		ComponentName gallery = AppHost.installApp("com.example.gallery", "Gallery", Intent.ACTION_GET_CONTENT);
		// A remembered image picker skips the chooser and is started directly.
		new PrefManager(RuntimeEnvironment.getApplication()).setAppImageChooser(PrefAppLaunch.newInstance(gallery, 1));
		AttachActivity activity = attach(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
		assertEquals(gallery, shadowOf(activity).getNextStartedActivity().getComponent());
	}

	@Test
	public void cropRequestIsRefused() {
		// A crop request is refused with a toast, the activity finishes, and nothing is started.
		AttachActivity activity = attach(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra("crop", "true"));
		assertEquals(activity.getString(R.string.cropping_not_supported), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
