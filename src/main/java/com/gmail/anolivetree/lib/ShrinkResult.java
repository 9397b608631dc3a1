package com.gmail.anolivetree.lib;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * This class contains result of shrinking.
 * Includes list of created image URIs, number of succeeded images, etc.
 */
public class ShrinkResult implements Parcelable {
	/** Created image URIs. */
	public ArrayList<Uri> uris;
	/** Number of succeeded images. */
	public int success;
	/** Number of failed images. */
	public int fail;
	/** Number of jpeg images. */
	public int numJpeg;
	/** Number of png images. */
	public int numPng;
	/** Total size in bytes of the created image files. */
	public long totalBytes;
	

	public ShrinkResult(ArrayList<Uri> uris) {
		// Copies the list, so later changes by the caller do not show here. A null list throws.
		this.uris = new ArrayList<>(uris);
		this.success = 0;
		this.fail = 0;
		this.numJpeg = 0;
		this.numPng = 0;
		this.totalBytes = 0L;
	}
	
	/**
	 * Fields are read in exactly the order writeToParcel writes them. Changing one side requires
	 * the same change on the other.
	 */
	private ShrinkResult(Parcel in) {
		uris = new ArrayList<>();
		int num = in.readInt();
		for (int i = 0; i < num; i++) {
			Uri uri = in.readParcelable(Uri.class.getClassLoader());
			uris.add(uri);
		}
        success = in.readInt();
        fail = in.readInt();
        numJpeg = in.readInt();
        numPng = in.readInt();
        totalBytes = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// The count comes first so the reader knows how many URIs follow.
		parcel.writeInt(uris.size());
		for (Uri uri : uris)
			parcel.writeParcelable(uri, i);
        parcel.writeInt(success);
        parcel.writeInt(fail);
        parcel.writeInt(numJpeg);
        parcel.writeInt(numPng);
        parcel.writeLong(totalBytes);
	}
	
	public static final Parcelable.Creator<ShrinkResult> CREATOR = new Parcelable.Creator<ShrinkResult>() {
        @Override
        public ShrinkResult createFromParcel(Parcel in) {
            return new ShrinkResult(in);
        }

        @Override
        public ShrinkResult[] newArray(int size) {
            return new ShrinkResult[size];
        }
    };
}
