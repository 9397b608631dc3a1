/*
 * Checks the rules behind the settings, lists and records that the shrink jobs rely on. Each test
 * builds one manager, or several, on the Robolectric application context. Several tests then open
 * a second instance on the same context and read back what the first one stored. This shows that
 * the choice lives in shared preferences or the database, not in the object.
 */
package com.gmail.anolivetree.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import com.gmail.anolivetree.AppHost;
import com.gmail.anolivetree.db.ImageDb;
import com.gmail.anolivetree.imageshrinklite.R;
import com.gmail.anolivetree.lib.listviewutil.ListItem;
import com.gmail.anolivetree.lib.listviewutil.ShareIntent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The settings, lists and records that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibRulesTest {
	Context ctx;

	@Before
	public void setUp() throws Exception {
		// Runs before the context is fetched, on every test, so each test starts from whatever
		// AppHost.setUp leaves in place.
		AppHost.setUp();
		ctx = RuntimeEnvironment.getApplication();
	}

	@Test
	public void sizeListsLineUpAndTheFreeEditionStopsAtXga() {
		// The setting list adds "ask always" at index 0, so setting index i matches runtime index
		// i-1 for the five fixed sizes. Where the setting list has "custom" at 6, the runtime list
		// holds the given 900x700 at 5.
		SizeManager setting = SizeManager.createSettingAdvanced(ctx.getResources(), false);
		SizeManager runtime = SizeManager.createRuntimeAdvanced(ctx.getResources(), false, 900, 700);
		CharSequence[] names = setting.getCharSequence();
		assertEquals(7, names.length);
		assertEquals(ctx.getString(R.string.size_ask_always), names[0]);
		assertEquals("XGA (1024x768)", names[5]);
		assertEquals(ctx.getString(R.string.size_custom), names[6]);
		for (int i = 1; i < 6; i++) {
			assertEquals(setting.getItemWidth(i), runtime.getItemWidth(i - 1));
		}
		assertEquals(900, runtime.getItemWidth(5));
		assertEquals(700, runtime.getItemHeight(5));
		// With true the setting list has 11 entries instead of 7; with false XGA is the last fixed
		// size before "custom".
		assertEquals(11, SizeManager.createSettingAdvanced(ctx.getResources(), true).getCharSequence().length);

		SizeManager easy = SizeManager.createRuntimeEasy(ctx.getResources());
		// The easy runtime list holds three sizes, index 2 being 1024 wide, and the "untouched"
		// entry is appended as a fourth. The easy setting list also has four entries.
		CharSequence[] withUntouched = easy.getCharSequenceWithUntouched(ctx.getResources());
		assertEquals(4, withUntouched.length);
		assertEquals(ctx.getString(R.string.size_option_untouched), withUntouched[3]);
		assertEquals(1024, easy.getItemWidth(2));
		assertEquals(4, SizeManager.createSettingEasy(ctx.getResources()).getCharSequence().length);
	}

	@Test
	public void appLaunchStringFormRoundTripsAndRejectsBadForms() {
		// The string form must carry package, class and type. createFromString gives null when the
		// type is missing, not a number or empty, and when there is no component before the slash.
		// newInstance gives null for an empty class name.
		PrefAppLaunch app = PrefAppLaunch.newInstance("com.example", "com.example.Main", 2);
		PrefAppLaunch back = PrefAppLaunch.createFromString(app.toString());
		assertEquals(app.getComponentName(), back.getComponentName());
		assertEquals(2, back.getType());
		assertNull(PrefAppLaunch.createFromString("com.example/.Main"));
		assertNull(PrefAppLaunch.createFromString("com.example/.Main/x"));
		assertNull(PrefAppLaunch.createFromString("com.example/.Main/"));
		assertNull(PrefAppLaunch.createFromString("nocomponent/1"));
		assertNull(PrefAppLaunch.newInstance("com.example", "", 1));
	}

	@Test
	public void firstRunIsAdvancedAndTheLegacyQualityKeyIsMapped() {
		// Stored values are set before any PrefManager exists. A first run then reports advanced
		// mode and "ask size" whatever "advanced" holds. The legacy key "Q" maps 0 to quality
		// index 0.
		SharedPreferences prefs = ctx.getSharedPreferences(PrefManager.PREFS_NAME, 0);
		prefs.edit().putBoolean("advanced", false).putInt("Q", 0).commit();
		PrefManager first = new PrefManager(ctx);
		assertTrue(first.getIsAdvancedMode());
		assertTrue(first.getShouldAskSize());
		assertEquals(0, first.getQualityIdx());

		// After setIsAdvancedMode(false) a new instance keeps false, so the first-run default
		// applies once; "Q" 3 now maps to quality index 2.
		first.setIsAdvancedMode(false);
		prefs.edit().putInt("Q", 3).commit();
		PrefManager second = new PrefManager(ctx);
		assertFalse(second.getIsAdvancedMode());
		assertEquals(2, second.getQualityIdx());

		// Once setQualityIdx has stored 3, a new instance reads 3 and not the mapping of "Q".
		// Setting size index 4 turns getShouldAskSize false.
		second.setQualityIdx(3);
		second.setImageSizeIdx(4);
		PrefManager third = new PrefManager(ctx);
		assertEquals(3, third.getQualityIdx());
		assertFalse(third.getShouldAskSize());
	}

	@Test
	public void outputDirListPutsTheDefaultFirstAndKeepsTheChoice() {
		// A fresh manager puts the default directory, ending in /ImageShrink, first in its list,
		// and uses it as the output directory until another is chosen.
		OutputDirManager dirs = new OutputDirManager(ctx);
		ArrayList<String> list = dirs.getStorageDirList();
		assertEquals(dirs.getDefaultOutputDir(), list.get(0));
		assertTrue(list.get(0).endsWith("/ImageShrink"));
		assertEquals(dirs.getDefaultOutputDir(), dirs.getOutputDir());

		// The choice is stored, so a new manager on the same context returns it. Its list still
		// starts with the default and now contains the chosen path.
		dirs.setOutputDirFromList("/storage/card/ImageShrink");
		OutputDirManager again = new OutputDirManager(ctx);
		assertEquals("/storage/card/ImageShrink", again.getOutputDir());
		assertEquals(dirs.getDefaultOutputDir(), again.getStorageDirList().get(0));
		assertTrue(again.getStorageDirList().contains("/storage/card/ImageShrink"));
	}

	@Test
	public void imageDbFiltersByAgeAndKeepsOneRowPerFile() throws Exception {
		Uri org = Uri.parse("content://media/external/images/media/1");
		Uri shrunk = Uri.parse("content://media/external/images/media/2");
		// Three inserts for the same original, two of them identical and one with a null shrunk
		// URI, leave one row in all.
		ImageDb.insert(ctx, org, shrunk, "/out", "/out/a.jpg");
		ImageDb.insert(ctx, org, shrunk, "/out", "/out/a.jpg");
		ImageDb.insert(ctx, org, null, "/out", "/out/b.jpg");
		// query and delete take a time in milliseconds. 0 returns every row; otherwise only rows
		// older than the time count. So a minute ago matches none and a minute ahead matches the
		// one row, which delete then removes.
		long before = System.currentTimeMillis() - 60000;
		long after = System.currentTimeMillis() + 60000;
		try (Cursor all = ImageDb.query(ctx, 0); Cursor older = ImageDb.query(ctx, before); Cursor newer = ImageDb.query(ctx, after)) {
			assertEquals(1, all.getCount());
			assertEquals(0, older.getCount());
			assertEquals(1, newer.getCount());
		}
		assertEquals(0, ImageDb.delete(ctx, before));
		assertEquals(1, ImageDb.delete(ctx, after));
	}

	/**
	 * Builds a ListItem from a hand-made ResolveInfo for activity pkg.Main in package pkg,
	 * labelled with the package name, which is what ShareIntent compares.
	 */
	static ListItem app(String pkg) {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pkg;
		ri.activityInfo.name = pkg + ".Main";
		ri.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		ri.activityInfo.nonLocalizedLabel = pkg;
		return new ListItem(RuntimeEnvironment.getApplication().getPackageManager(), ri, null, 1);
	}

	@Test
	public void recentlyUsedAppsComeFirstMostRecentOnTop() {
		// Recording b, c, then b again makes b the most recent. b and c move to the top in that
		// order and are flagged; a and d keep their order, unflagged.
		ShareIntent.setLastUsedApp(ctx, app("b"));
		ShareIntent.setLastUsedApp(ctx, app("c"));
		ShareIntent.setLastUsedApp(ctx, app("b"));
		List<ListItem> list = new ArrayList<>();
		for (String pkg : new String[] {"a", "b", "c", "d"}) {
			list.add(app(pkg));
		}
		ShareIntent.moveRecentlyUsedAppToTop(ctx, list);
		assertEquals("b", list.get(0).packageName);
		assertEquals("c", list.get(1).packageName);
		assertEquals("a", list.get(2).packageName);
		assertTrue(list.get(1).isMovedToTop);
		assertFalse(list.get(2).isMovedToTop);
	}
}
