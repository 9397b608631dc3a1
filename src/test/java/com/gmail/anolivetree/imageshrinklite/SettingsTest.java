/*
 * Each test changes a setting on the main screen, then reads it back from PrefManager. Where it
 * matters, it also checks the effect on a later share: the size of the shrunk bitmap, the
 * prefilled options dialog or the file name. shrunkBitmap waits for the send-to list and picks its
 * first app.
 */
package com.gmail.anolivetree.imageshrinklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.gmail.anolivetree.AppHost;
import com.gmail.anolivetree.lib.PrefManager;
import com.gmail.anolivetree.lib.listviewutil.ListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs 2 to 5: the easy and advanced settings, the custom size and the delete of shrunk images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	ImageShrinkActivity main;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		main = AppHost.launch();
	}

	/**
	 * Idling the main looper runs the selection callback, so the choice is stored before the test
	 * reads it.
	 */
	static void select(Spinner spinner, int position) {
		spinner.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Bitmap shrunkBitmap(ImageShrinkActivity shared) throws Exception {
		// Waits until the latest alert dialog lists apps through an ActivityAdapter, which tells
		// the send-to list apart from size or confirm dialogs.
		AppHost.drive(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter() instanceof com.gmail.anolivetree.lib.listviewutil.ActivityAdapter);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Clicking row 0 starts the app with the shrunk media uri as EXTRA_STREAM, which is
		// decoded to check the result.
		Uri shrunk = shadowOf(shared).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
		return BitmapFactory.decodeStream(shared.getContentResolver().openInputStream(shrunk));
	}

	@Test
	public void easySizeIsStoredAndUsedByTheNextShare() throws Exception {
		AppHost.installApp("com.example.mail", "Mail", Intent.ACTION_SEND);
		((ToggleButton) main.findViewById(R.id.buttonEasy)).performClick();
		// Easy size index 2 turns the 1200 by 900 photo below into 640 by 480.
		select(main.findViewById(R.id.easySizeSpinner), 2);
		assertEquals(2, new PrefManager(main).getEasyImageSizeIdx());

		// Only the confirm message is checked. The dialog is never accepted, so nothing is deleted
		// here.
		main.findViewById(R.id.easyDeleteAllButton).performClick();
		assertEquals(main.getString(R.string.delete_confirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		ImageShrinkActivity shared = AppHost.share(AppHost.photo("e.jpg", 1200, 900, Bitmap.CompressFormat.JPEG));
		Bitmap b = shrunkBitmap(shared);
		assertEquals(640, b.getWidth());
		assertEquals(480, b.getHeight());
	}

	@Test
	public void advancedSettingsAreStoredAndUsedByTheNextShare() throws Exception {
		ComponentName mail = AppHost.installApp("com.example.mail", "Mail", Intent.ACTION_SEND);
		AppHost.installApp("com.example.chat", "Chat", Intent.ACTION_SEND);
		// Rebuilt after the installs so the app spinner lists Mail and Chat.
		main = Robolectric.buildActivity(ImageShrinkActivity.class, main.getIntent()).setup().get();

		select(main.findViewById(R.id.SizeSpinner), 2); // QVGA 320x240
		select(main.findViewById(R.id.QualitySpinner), 3);
		// Spinner position 1 is stored as file name type 2, as checked below.
		select(main.findViewById(R.id.FilenameSpinner), 1); // original name
		CheckBox gps = main.findViewById(R.id.KeepGpsCheckBox);
		gps.performClick();
		// Once keep-all-exif is checked, the GPS and date boxes are disabled, yet the earlier GPS
		// click stays stored as true.
		main.findViewById(R.id.KeepAllExifCheckBox).performClick();
		assertFalse(gps.isEnabled());
		assertFalse(main.findViewById(R.id.KeepDateCheckBox).isEnabled());
		main.findViewById(R.id.showOptionsDialogCheckBox).performClick();
		assertFalse(main.findViewById(R.id.DaysSpinner).isEnabled()); // free edition

		Spinner sendTo = main.findViewById(R.id.AppSendSingleImageTo);
		// Three rows: the ask-always row with no app, then Chat, then Mail at position 2, which is
		// the one selected.
		assertEquals(3, sendTo.getAdapter().getCount());
		assertEquals(main.getString(R.string.size_ask_always), ((ListItem) sendTo.getAdapter().getItem(0)).label);
		assertEquals("Chat", ((ListItem) sendTo.getAdapter().getItem(1)).label.toString());
		select(sendTo, 2);

		PrefManager pref = new PrefManager(main);
		assertEquals(2, pref.getImageSizeIdx());
		assertEquals(3, pref.getQualityIdx());
		assertEquals(2, pref.getFileNameType());
		assertTrue(pref.getKeepAllExif());
		assertTrue(pref.getKeepGps());
		assertTrue(pref.getShouldAskOptions());
		assertEquals(mail, pref.getAppSendSingle().getComponentName());

		ImageShrinkActivity shared = AppHost.share(AppHost.photo("trip.jpg", 800, 600, Bitmap.CompressFormat.JPEG));
		// Because show-options was turned on, the share first opens the options dialog, prefilled
		// with the stored quality, name and exif choices.
		Dialog options = ShadowDialog.getLatestDialog();
		assertEquals(3, ((Spinner) options.findViewById(R.id.QualitySpinner)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) options.findViewById(R.id.FilenameSpinner)).getSelectedItemPosition());
		assertTrue(((CheckBox) options.findViewById(R.id.KeepAllExifCheckBox)).isChecked());
		options.findViewById(R.id.shrunkButton).performClick();

		// With Mail stored as the single-image target, the image is sent without a send-to list
		// and the activity finishes.
		AppHost.drive(shared::isFinishing);
		Intent sent = shadowOf(shared).getNextStartedActivity();
		assertEquals(mail, sent.getComponent());
		Uri shrunk = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		try (Cursor c = shared.getContentResolver().query(shrunk, new String[] {"_data"}, null, null, null)) {
			c.moveToFirst();
			// Original-name mode keeps trip.jpg as the name of the shrunk file, read from the
			// _data path of its media row.
			assertEquals("trip.jpg", new File(c.getString(0)).getName());
		}
		Bitmap b = BitmapFactory.decodeStream(shared.getContentResolver().openInputStream(shrunk));
		assertEquals(320, b.getWidth());
	}

	@Test
	public void customSizeIsStoredAndShownAndABadFieldKeepsTheDialogOpen() {
		Button button = main.findViewById(R.id.customSizeButton);
		// The button shows the stored custom size as width x height, which is 800x480 before any
		// change.
		assertEquals("800x480", button.getText().toString());
		button.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText w = dialog.findViewById(R.id.editTextWidth);
		EditText h = dialog.findViewById(R.id.editTextHeight);
		w.setText("1000");
		// An empty height is refused: OK leaves the dialog open and starts a shake animation on
		// the field's grandparent view.
		h.setText("");
		dialog.findViewById(R.id.okButton).performClick();
		assertTrue(dialog.isShowing());
		assertNotNull(((View) w.getParent().getParent()).getAnimation()); // it shakes

		h.setText("700");
		dialog.findViewById(R.id.okButton).performClick();
		// Once both fields hold numbers, OK closes the dialog, stores both values and relabels the
		// button.
		assertFalse(dialog.isShowing());
		assertEquals("1000x700", button.getText().toString());
		PrefManager pref = new PrefManager(main);
		assertEquals(1000, pref.getCustomWidth());
		assertEquals(700, pref.getCustomHeight());
	}

	@Test
	public void deleteRemovesEveryShrunkFileAndItsMediaRow() throws Exception {
		AppHost.installApp("com.example.mail", "Mail", Intent.ACTION_SEND);
		// Size index 1 makes a real shrunk copy, so there is one file and one media row to delete.
		new PrefManager(main).setImageSizeIdx(1);
		ImageShrinkActivity shared = AppHost.share(AppHost.photo("f.jpg", 400, 300, Bitmap.CompressFormat.JPEG));
		shrunkBitmap(shared);
		// The shrunk copy is the only media row, because the shared photo was a file uri that was
		// never put in the store.
		try (Cursor c = main.getContentResolver().query(Uri.parse("content://media/external/images/media"), new String[] {"_data"}, null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			File file = new File(c.getString(0));
			assertTrue(file.exists());

			main.findViewById(R.id.Button01).performClick();
			// The share's toast is cleared so the wait below ends only on the delete's toast.
			ShadowToast.reset();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppHost.drive(() -> ShadowToast.getLatestToast() != null);
			// files_deleted is a format string filled with the count, here 1.
			assertEquals(String.format(main.getString(R.string.files_deleted), 1), ShadowToast.getTextOfLatestToast());
			assertFalse(file.exists());
		}
		try (Cursor c = main.getContentResolver().query(Uri.parse("content://media/external/images/media"), null, null, null, null)) {
			assertEquals(0, c.getCount());
		}
	}
}
