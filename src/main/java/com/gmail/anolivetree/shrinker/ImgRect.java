/*
 * A mutable width-height pair that can be scaled down in place to fit a bound while keeping its
 * aspect ratio.
 */
package com.gmail.anolivetree.shrinker;

public class ImgRect {
	public int w;
	public int h;
	
	public int width() {
		return w;
	}
	public int height() {
		return h;
	}

	public ImgRect(int w, int h) {
		this.w = w;
		this.h = h;
	}
	
	public boolean isBigger(ImgRect maxRect) {
		return w > maxRect.w || h > maxRect.h;
	}
	
	public void setMaxSize(ImgRect maxRect) {
		if (isBigger(maxRect)) {
			int new_w, new_h;
			// The side that overshoots more is pinned to the bound, e.g. 4000x3000 into 1000x1000
			// gives 1000x750. Integer division can reach 0, hence the clamps to 1.
			if ((double)w/h > (double)maxRect.w/maxRect.h) {
				// maxRect is more heigher than w-h.
				// the width should be shrink to be max
				new_w = maxRect.w;
				new_h = h * new_w / w;
			} else {
				new_h = maxRect.h;
				new_w = w * new_h / h;
			}
			w = new_w; h = new_h;
			if (w < 1) {w = 1;}
			if (h < 1) {h = 1;}
		}
	}
	
	public void swap() {
		int tmp = w;
		w = h;
		h = tmp;		
	}
}
