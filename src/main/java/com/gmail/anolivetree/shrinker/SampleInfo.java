/*
 * Picks a power-of-two decode sample size for an image, together with the bound it must fit.
 */
package com.gmail.anolivetree.shrinker;

/*
 * sample number is the global number in image
 */
public class SampleInfo {

	public int sample;
	public ImgRect maxRect;


	private SampleInfo(int maxw, int maxh) {
		maxRect = new ImgRect(maxw, maxh);
	}

	public static SampleInfo getSizeCandidate(ImageInfo iinfo, int maxw, int maxh) {
		int local_maxw = (iinfo.imageType() == ImageInfo.ImageType.IMAGE_JPS) ? maxw * 2 : maxw; /* JPS has double capacity than JPEG */
		SampleInfo sinfo = new SampleInfo(local_maxw, maxh);
		sinfo.sample = 1;
		int w = iinfo.w();
		int h = iinfo.h();

		if (w < h) {
			sinfo.maxRect.swap();
		}

		// Halves while both sides exceed twice the bound. For example, 8000x6000 into 1000x1000
		// goes to 4000x3000, then 2000x1500, and stops at sample 4.
		while (sinfo.maxRect.width() * 2 < w && sinfo.maxRect.height() * 2 < h &&
			w != 1 && h != 1) {
			sinfo.sample *= 2;
			w /= 2;
			h /= 2;
		}
		
		return sinfo;
	}
}
