/*
 * Shows the layout whose resource id arrives in the "layout" int extra, falling back to help1 when
 * absent.
 */
package com.gmail.anolivetree.imageshrinklite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		int layout = intent.getIntExtra("layout", R.layout.help1);
		setContentView(layout);
	}
}
