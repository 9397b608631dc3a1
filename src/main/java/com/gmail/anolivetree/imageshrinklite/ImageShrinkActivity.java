/*
 * Adds nothing; all behavior comes from ImageShrinkBaseActivity.
 */
package com.gmail.anolivetree.imageshrinklite;

public class ImageShrinkActivity extends ImageShrinkBaseActivity {
}
