/*
 * Builds the main activity from either the launcher or a share intent. It then renders the decor
 * view, with any showing dialog on top, into one bitmap. It also collects the visible texts of
 * both, plus the latest toast, for printing.
 */
package com.gmail.anolivetree;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Starts the app in Robolectric, its host, as Android would: from the launcher, or, with
 * -Dshare=a.jpg,b.jpg, with the intent that a gallery sends to share those files. It draws what
 * shows to target/screen.png and prints the texts that show. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		AppHost.setUp();
		String share = System.getProperty("share", "");
		Activity activity;
		if (share.isEmpty()) {
			activity = AppHost.launch();
		} else {
			String[] paths = share.split(",");
			Uri[] uris = new Uri[paths.length];
			for (int i = 0; i < paths.length; i++) {
				// Each path is made absolute against the working directory, because a file uri
				// needs a full path.
				uris[i] = Uri.fromFile(new File(paths[i]).getAbsoluteFile());
			}
			activity = AppHost.share(uris);
		}

		View window = activity.getWindow().getDecorView();
		// Each side is at least 1 because Bitmap.createBitmap rejects a zero width or height,
		// which a view that was never laid out reports.
		Bitmap screen = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		canvas.drawColor(Color.WHITE);
		window.draw(canvas);
		ArrayList<String> texts = new ArrayList<>();
		collectTexts(window, texts);

		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View top = dialog.getWindow().getDecorView();
			// The dialog's window is not laid out with the activity, so it is measured with the
			// screen size as an upper limit and placed at the origin before drawing.
			top.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.AT_MOST));
			top.layout(0, 0, top.getMeasuredWidth(), top.getMeasuredHeight());
			// Half-transparent black dims the screen under the dialog.
			canvas.drawColor(0x80000000);
			canvas.save();
			// Centres the dialog. For example, a screen 480 wide and a dialog 400 wide give a
			// horizontal offset of 40.
			canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
			canvas.restore();
			collectTexts(top, texts);
		}
		if (ShadowToast.getLatestToast() != null) {
			texts.add("toast: " + ShadowToast.getTextOfLatestToast());
		}

		File out = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream os = new FileOutputStream(out)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("screen: " + out);
		for (String text : texts) {
			System.out.println("  " + text);
		}
	}

	private static void collectTexts(View view, ArrayList<String> texts) {
		// A view that is GONE or INVISIBLE is skipped together with all its children. Texts are
		// gathered depth first in child order, and empty TextViews add nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
