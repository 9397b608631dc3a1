/*
 * Carries a replacement value's Exif type with its integer or raw bytes.
 */
package com.gmail.anolivetree.lib.exif;

class ExifValue {
    int type;
    int intValue;
    byte[] undefValue;
}
