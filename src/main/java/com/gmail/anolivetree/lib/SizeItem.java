/*
 * Immutable size choice holding a width, a height and its display name. Being Serializable, a
 * whole SizeItem can be written out or passed between components.
 */
package com.gmail.anolivetree.lib;

import java.io.Serializable;

/**
 * One size choice of SizeManager: width, height and the name shown for it. -1 means no fixed size.
 */
public class SizeItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public final int w;
    public final int h;
    public final String name;

    public SizeItem(int w, int h, String name) {
        this.w = w;
        this.h = h;
        this.name = name;
    }
}
