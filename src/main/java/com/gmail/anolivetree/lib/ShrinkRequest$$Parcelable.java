/*
 * Lets a ShrinkRequestData travel inside an Android Parcel as a flat, int-prefixed stream.
 * writeToParcel writes a presence marker and then the uri map as a count followed by key/Uri
 * pairs. The Parcel constructor, which CREATOR calls, reads the same values back in the same
 * order. Writer and reader must stay in step, so a field added to one must be added at the same
 * position in the other.
 */
package com.gmail.anolivetree.lib;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import org.parceler.ParcelWrapper;

public class ShrinkRequest$$Parcelable implements Parcelable, ParcelWrapper<ShrinkRequestData> {
    private ShrinkRequestData request;

    public ShrinkRequest$$Parcelable(ShrinkRequestData request) {
        this.request = request;
    }

    @Override
    public ShrinkRequestData getParcel() {
        return request;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The -1 is what the Parcel constructor checks for, and it then leaves request null; the 1
        // means a request body follows.
        if (request == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(1);
            writeRequest(request, out, flags);
        }
    }

    private void writeRequest(ShrinkRequestData request, Parcel out, int flags) {
        SparseArray<Uri> uris = request.uris;
        if (uris == null) {
            out.writeInt(-1);
        } else {
            // A count of -1 marks a null map, and 0 marks an empty one. For example, {3: a, 7: b}
            // is written as 2, 3, a, 7, b.
            out.writeInt(uris.size());
            for (int i = 0; i < uris.size(); ++i) {
                out.writeInt(uris.keyAt(i));
                out.writeParcelable(uris.valueAt(i), flags);
            }
        }
    }

    /**
     * Android finds this field by reflection when it unparcels the wrapper.
     */
    public static final RequestCreator CREATOR = new RequestCreator();

    private static final class RequestCreator implements Creator<ShrinkRequest$$Parcelable> {
        @Override
        public ShrinkRequest$$Parcelable createFromParcel(Parcel source) {
            return new ShrinkRequest$$Parcelable(source);
        }

        @Override
        public ShrinkRequest$$Parcelable[] newArray(int size) {
            return new ShrinkRequest$$Parcelable[size];
        }
    }

    public ShrinkRequest$$Parcelable(Parcel source) {
        this.request = source.readInt() == -1 ? null : readRequest(source);
    }

    private ShrinkRequestData readRequest(Parcel source) {
        ShrinkRequestData request = new ShrinkRequestData();
        int uris_size = source.readInt();
        // A negative count restores null, and the loop below then runs zero times, so it never
        // touches the null map.
        request.uris = uris_size < 0 ? null : new SparseArray<Uri>(uris_size);
        for (int i = 0; i < uris_size; i++) {
            // keyAt on the writing side yields ascending keys, so append receives keys in the
            // order it expects.
            request.uris.append(source.readInt(), source.<Uri>readParcelable(ShrinkRequest$$Parcelable.class.getClassLoader()));
        }
        return request;
    }
}
