/*
 * Runs the attach flow with ImageShrinkActivity as the shrinker, set before the base onCreate
 * runs.
 */
package com.gmail.anolivetree.imageshrinklite;

import android.os.Bundle;

public class AttachActivity extends AttachBaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		shrinkClass = ImageShrinkActivity.class;
		super.onCreate(savedInstanceState);
	}
}
