/*
 * Each test launches a fresh main screen after AppHost.setUp. It then checks the screen's state
 * through its views, its stored preferences and the activities or dialogs it starts.
 */
package com.gmail.anolivetree.imageshrinklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.gmail.anolivetree.AppHost;
import com.gmail.anolivetree.lib.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 and 6: the main screen, its toggles and its menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	ImageShrinkActivity activity;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		activity = AppHost.launch();
	}

	@Test
	public void togglesFlipBetweenEasyAndAdvancedAndTheChoiceIsStored() {
		ViewFlipper flipper = activity.findViewById(R.id.flipper);
		ToggleButton easy = activity.findViewById(R.id.buttonEasy);
		ToggleButton advanced = activity.findViewById(R.id.buttonAdvanced);
		// the first run opens in advanced mode
		assertEquals(1, flipper.getDisplayedChild());
		assertTrue(advanced.isChecked());

		// Clicking easy shows flipper child 0, unchecks advanced and stores the mode at once,
		// before any restart.
		easy.performClick();
		assertEquals(0, flipper.getDisplayedChild());
		assertFalse(advanced.isChecked());
		assertFalse(new PrefManager(activity).getIsAdvancedMode());

		// a new start opens in the stored mode
		activity = Robolectric.buildActivity(ImageShrinkActivity.class, activity.getIntent()).setup().get();
		assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.flipper)).getDisplayedChild());
		((ToggleButton) activity.findViewById(R.id.buttonAdvanced)).performClick();
		assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.flipper)).getDisplayedChild());
		assertTrue(new PrefManager(activity).getIsAdvancedMode());
	}

	@Test
	public void menuOpensHelpStorePageAndAbout() {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Four items are expected. The ids below are fed straight to onOptionsItemSelected instead
		// of being taken from the menu.
		assertEquals(4, menu.size());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.help2));
		Intent help = shadowOf(activity).getNextStartedActivity();
		// The help intent is run to check its page: the first child of the first group in the
		// content view must show the attach-file help text.
		HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		ViewGroup page = (ViewGroup) ((ViewGroup) helpActivity.findViewById(android.R.id.content)).getChildAt(0);
		TextView first = (TextView) ((ViewGroup) page.getChildAt(0)).getChildAt(0);
		assertEquals(activity.getString(R.string.help2_choose_attach_file), first.getText().toString());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.help1));
		help = shadowOf(activity).getNextStartedActivity();
		// help1 is checked only through its intent, which tells HelpActivity which page to inflate
		// through a layout extra.
		assertEquals(R.layout.help1, help.getIntExtra("layout", 0));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.fullVersion));
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The full-version entry opens the store page through a plain VIEW intent.
		assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details"));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.about));
		// About shows an alert dialog at once, with share as the positive button and detail as the
		// negative one.
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals(activity.getString(R.string.aboue_button_share), about.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(activity.getString(R.string.aboue_button_detail), about.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertEquals("1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
	}
}
