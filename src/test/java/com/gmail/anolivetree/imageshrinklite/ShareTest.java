/*
 * Each test installs Mail and Chat as SEND targets and shares one or two file-uri photos to the
 * main activity. It then follows the dialogs, the service and the started activities to what gets
 * sent. Only the first test walks the full dialog path; the others cover the shortcuts and
 * refusals.
 */
package com.gmail.anolivetree.imageshrinklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.gmail.anolivetree.AppHost;
import com.gmail.anolivetree.lib.PrefAppLaunch;
import com.gmail.anolivetree.lib.PrefManager;
import com.gmail.anolivetree.lib.listviewutil.ListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

/** Jobs 7, 8 and 9: a photo shared to the app from a gallery. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
	ComponentName mail;
	ComponentName chat;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		mail = AppHost.installApp("com.example.mail", "Mail", Intent.ACTION_SEND);
		chat = AppHost.installApp("com.example.chat", "Chat", Intent.ACTION_SEND);
	}

	@Test
	public void sharedPhotoIsShrunkThroughSizeAndOptionsDialogsAndSentToTheChosenApp() throws Exception {
		// Writing Mail under lastApp1 in the pref file marks it as recently used, so the send-to
		// list moves it to the top with a separator under it.
		RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit()
				.putString("lastApp1", mail.getPackageName() + "/" + mail.getClassName()).commit();
		Uri photo = AppHost.photo("holiday.jpg", 800, 600, Bitmap.CompressFormat.JPEG);
		ImageShrinkActivity activity = AppHost.share(photo);

		// advanced mode asks the size; its title box asks for the options dialog too
		AlertDialog sizeDialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter sizes = sizeDialog.getListView().getAdapter();
		// The last size entry is the untouched choice, which sends the original.
		assertEquals(activity.getString(R.string.size_option_untouched), sizes.getItem(sizes.getCount() - 1).toString());
		((CheckBox) sizeDialog.findViewById(R.id.ChangeSaveOption)).setChecked(true);
		// Checking the title box before picking VGA makes the options dialog open next.
		shadowOf(sizeDialog).clickOnItem(2); // VGA 640x480

		Dialog options = ShadowDialog.getLatestDialog();
		((Spinner) options.findViewById(R.id.QualitySpinner)).setSelection(0);
		options.findViewById(R.id.shrunkButton).performClick();

		// The shrink runs in ShrinkService, and its toast giving the size in KB marks the end of
		// the work.
		AppHost.drive(() -> ShadowToast.getLatestToast() != null);
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.matches("Shrunk to \\d+KB"));

		AlertDialog sendTo = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter apps = sendTo.getListView().getAdapter();
		assertEquals(2, apps.getCount());
		assertEquals("Mail", ((ListItem) apps.getItem(0)).label.toString());
		assertEquals("Chat", ((ListItem) apps.getItem(1)).label.toString());
		// Mail, moved to the top, is the last moved row and gets the separator; Chat does not.
		assertEquals(View.VISIBLE, apps.getView(0, null, sendTo.getListView()).findViewById(R.id.separator).getVisibility());
		assertEquals(View.GONE, apps.getView(1, null, sendTo.getListView()).findViewById(R.id.separator).getVisibility());
		shadowOf(sendTo).clickOnItem(1);

		// Choosing Chat overrides the recent app, so the SEND goes to Chat with the shrunk media
		// uri.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(chat, sent.getComponent());
		Uri shrunk = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("media", shrunk.getAuthority());
		try (Cursor c = activity.getContentResolver().query(shrunk, new String[] {"_data"}, null, null, null)) {
			assertTrue(c.moveToFirst());
			File file = new File(c.getString(0));
			assertTrue(file.getPath(), file.getName().endsWith(".jpg"));
			Bitmap b = BitmapFactory.decodeStream(new FileInputStream(file));
			// VGA turns 800 by 600 into exactly 640 by 480.
			assertEquals(640, b.getWidth());
			assertEquals(480, b.getHeight());
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rememberedAppIsStartedAtOnce() throws Exception {
		PrefManager pref = new PrefManager(RuntimeEnvironment.getApplication());
		pref.setImageSizeIdx(1); // QQVGA
		// With both the size and the single-image app stored, no dialog appears and the shrunk
		// image goes straight to Mail.
		pref.setAppSendSingle(PrefAppLaunch.newInstance(mail, 1));
		ImageShrinkActivity activity = AppHost.share(AppHost.photo("a.jpg", 400, 300, Bitmap.CompressFormat.JPEG));

		AppHost.drive(activity::isFinishing);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(mail, sent.getComponent());
		Uri shrunk = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		Bitmap b = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(shrunk));
		// QQVGA gives a width of 160 from a 400 wide photo.
		assertEquals(160, b.getWidth());
	}

	@Test
	public void untouchedSendsTheOriginalUri() throws Exception {
		Uri photo = AppHost.photo("b.jpg", 400, 300, Bitmap.CompressFormat.JPEG);
		ImageShrinkActivity activity = AppHost.share(photo);
		AlertDialog sizeDialog = ShadowAlertDialog.getLatestAlertDialog();
		// Untouched is the last size entry. It skips ShrinkService entirely and sends the photo's
		// own file uri.
		shadowOf(sizeDialog).clickOnItem(sizeDialog.getListView().getAdapter().getCount() - 1);

		AlertDialog sendTo = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(sendTo).clickOnItem(0);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(photo, sent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void severalImagesAreRefusedInTheFreeEdition() throws Exception {
		// Two uris make a SEND_MULTIPLE, which this edition refuses with a toast, finishing
		// without starting a service.
		ImageShrinkActivity activity = AppHost.share(AppHost.photo("c.jpg", 40, 30, Bitmap.CompressFormat.JPEG),
				AppHost.photo("d.jpg", 40, 30, Bitmap.CompressFormat.JPEG));
		assertEquals(activity.getString(R.string.multiple_image_shrinking_is_for_full_ver_only), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
