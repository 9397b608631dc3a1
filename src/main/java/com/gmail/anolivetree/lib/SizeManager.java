/*
 * Builds ordered lists of image sizes (width, height, display name) and turns them into strings
 * for a choice dialog. The four factories start from one of two base lists: fixed advanced
 * presets, with four larger ones added when isFullVersion is true, or three easy presets named
 * from a string-array resource. The setting variants put an "ask always" entry first. Advanced
 * settings also add a custom entry last, and both of these entries have -1 dimensions. The runtime
 * variants have no ask entry, so an index is one lower there than in the matching setting list.
 */
package com.gmail.anolivetree.lib;

import android.content.res.Resources;

import com.gmail.anolivetree.imageshrinklite.R;

import java.io.Serializable;
import java.util.ArrayList;

public class SizeManager implements Serializable {
    private static final long serialVersionUID = 1L;

    static public SizeManager createSettingAdvanced(Resources res, boolean isFullVersion) {
        ArrayList<SizeItem> list = newAdvancedItems(isFullVersion);
        // Inserted at index 0 after the presets are built, so every preset moves up one index.
        list.add(0, new SizeItem(-1, -1, res.getString(R.string.size_ask_always)));
        // The -1 dimensions make getItemString show only the name.
        list.add(new SizeItem(-1, -1, res.getString(R.string.size_custom)));
        return new SizeManager(list);
    }

    static public SizeManager createSettingEasy(Resources res) {
        ArrayList<SizeItem> list = newEasyItems(res);
        list.add(0, new SizeItem(-1, -1, res.getString(R.string.size_ask_always)));
        return new SizeManager(list);
    }

    static public SizeManager createRuntimeAdvanced(Resources res, boolean isFullVersion, int customW, int customH) {
        ArrayList<SizeItem> list = newAdvancedItems(isFullVersion);
        // Carries the real custom size as the last entry.
        list.add(new SizeItem(customW, customH, res.getString(R.string.size_custom)));
        return new SizeManager(list);
    }

    static public SizeManager createRuntimeEasy(Resources res) {
        ArrayList<SizeItem> list = newEasyItems(res);
        return new SizeManager(list);
    }

    private final ArrayList<SizeItem> list;

    private SizeManager(ArrayList<SizeItem> list) {
        this.list = list;
    }

    private static ArrayList<SizeItem> newAdvancedItems(boolean isFullVersion) {
        ArrayList<SizeItem> list = new ArrayList<SizeItem>();
        list.add(new SizeItem(160, 120, "QQVGA"));
        list.add(new SizeItem(320, 240, "QVGA"));
        list.add(new SizeItem(640, 480, "VGA"));
        list.add(new SizeItem(800, 600, "SVGA"));
        list.add(new SizeItem(1024, 768, "XGA"));
        if (isFullVersion) {
            list.add(new SizeItem(1280, 1024, "SXGA"));
            list.add(new SizeItem(1400, 1050, "SXGA+"));
            list.add(new SizeItem(1600, 1200, "UXGA"));
            list.add(new SizeItem(2048, 1536, "QXGA"));
        }
        return list;
    }

    private static ArrayList<SizeItem> newEasyItems(Resources res) {
        // The array must hold at least three names, or the indexing below throws
        // ArrayIndexOutOfBoundsException.
        String[] names = res.getStringArray(R.array.easySize);
        ArrayList<SizeItem> list = new ArrayList<SizeItem>();
        list.add(new SizeItem(320, 240, names[0]));
        list.add(new SizeItem(640, 480, names[1]));
        list.add(new SizeItem(1024, 768, names[2]));
        return list;
    }

    public void prependSizeItem(int w, int h, String name) {
        list.add(0, new SizeItem(w, h, name));
    }

    public void appendSizeItem(int w, int h, String name) {
        list.add(new SizeItem(w, h, name));
    }

    public String getItemString(int index) {
        SizeItem item = list.get(index);
        // The size is shown only when both dimensions are set; e.g. (640, 480, "VGA") gives "VGA
        // (640x480)", while (-1, -1, name) gives just the name.
        if (! (item.w == -1 || item.h == -1)) {
            return String.format("%s (%dx%d)", item.name, item.w, item.h);
        }
        return item.name;
    }

    public int getItemWidth(int index) {
        SizeItem item = list.get(index);
        return item.w;
    }

    public int getItemHeight(int index) {
        SizeItem item = list.get(index);
        return item.h;
    }

    public CharSequence[] getCharSequence() {
        CharSequence[] ret = new CharSequence[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ret[i] = getItemString(i);
        }
        return ret;
    }

    public CharSequence[] getCharSequenceWithUntouched(Resources res) {
        // The array is one slot longer than the list. The last entry has no SizeItem behind it, so
        // getItemWidth or getItemHeight at that index throws IndexOutOfBoundsException, and
        // callers must handle that choice themselves.
        CharSequence[] ret = new CharSequence[list.size() + 1];
        for (int i = 0; i < list.size(); i++) {
            ret[i] = getItemString(i);
        }
        ret[list.size()] = res.getString(R.string.size_option_untouched);
        return ret;
    }
}
