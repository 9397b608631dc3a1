/*
 * Lets a ShrinkResult travel inside an Android Parcel. The stream holds a presence marker, then
 * the results map, count, the extraResults map, message, status, time and errorCode, in that
 * order. Each map is written as a count, or -1 for null, and each entry as its key, a null marker
 * and, if the value is present, one per-item record. writeResultOne and readResultOne handle those
 * per-item records with the same six-field layout as the single-item wrapper. Every write in
 * writeResult is matched by a read at the same position in readResult, so both must change
 * together.
 */
package com.gmail.anolivetree.lib;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.gmail.anolivetree.ShrinkInfo;
import com.gmail.anolivetree.shrinker.ShrinkerOutcome;

import org.parceler.ParcelWrapper;

public class ShrinkResultTotal$$Parcelable implements Parcelable, ParcelWrapper<ShrinkResult> {
    private ShrinkResult result;

    public ShrinkResultTotal$$Parcelable(ShrinkResult result) {
        this.result = result;
    }

    @Override
    public ShrinkResult getParcel() {
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // -1 makes the Parcel constructor restore a null result, and 1 means the full body
        // follows.
        if (result == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(1);
            writeResult(result, out, flags);
        }
    }

    private void writeResult(ShrinkResult result, Parcel out, int flags) {
        SparseArray<ShrinkResult.ShrinkResultOne> one_results = result.results;
        // -1 stands for a null map, so it can be told apart from an empty map with size 0.
        if (one_results == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(one_results.size());
            for (int i = 0; i < one_results.size(); ++i) {
                out.writeInt(one_results.keyAt(i));
                // Each entry carries its own marker, so a key that maps to a null value comes back
                // as that key with null.
                if (one_results.valueAt(i) == null) {
                    out.writeInt(-1);
                } else {
                    out.writeInt(1);
                    writeResultOne(one_results.valueAt(i), out, flags);
                }
            }
        }
        // count sits between the two maps in the stream, and readResult reads it at the same
        // point.
        out.writeInt(result.count);
        one_results = result.extraResults;
        if (one_results == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(one_results.size());
            for (int i = 0; i < one_results.size(); ++i) {
                out.writeInt(one_results.keyAt(i));
                if (one_results.valueAt(i) == null) {
                    out.writeInt(-1);
                } else {
                    out.writeInt(1);
                    writeResultOne(one_results.valueAt(i), out, flags);
                }
            }
        }
        // Parcel.writeString accepts null, and readString returns null for it.
        out.writeString(result.message);
        out.writeInt(result.status);
        out.writeLong(result.time);
        out.writeInt(result.errorCode);
    }

    private void writeResultOne(ShrinkResult.ShrinkResultOne resultOne, Parcel out, int flags) {
        // The order here must match readResultOne exactly: size, success, outputUri, info,
        // inputUri, outcome.
        out.writeLong(resultOne.size);
        // The boolean is stored as 1 or 0. On reading, only 1 is taken as true.
        out.writeInt(resultOne.success ? 1 : 0);
        out.writeParcelable(resultOne.outputUri, flags);
        out.writeSerializable(resultOne.info);
        out.writeParcelable(resultOne.inputUri, flags);
        out.writeSerializable(resultOne.outcome);
    }

    public static final ResultCreator CREATOR = new ResultCreator();

    private static final class ResultCreator implements Creator<ShrinkResultTotal$$Parcelable> {
        @Override
        public ShrinkResultTotal$$Parcelable createFromParcel(Parcel source) {
            return new ShrinkResultTotal$$Parcelable(source);
        }

        @Override
        public ShrinkResultTotal$$Parcelable[] newArray(int size) {
            return new ShrinkResultTotal$$Parcelable[size];
        }
    }

    public ShrinkResultTotal$$Parcelable(Parcel source) {
        this.result = source.readInt() == -1 ? null : readResult(source);
    }

    private ShrinkResult readResult(Parcel source) {
        ShrinkResult r = new ShrinkResult();
        int results_size = source.readInt();
        r.results = results_size < 0 ? null : new SparseArray<ShrinkResult.ShrinkResultOne>(results_size);
        for (int i = 0; i < results_size; i++) {
            // Java evaluates arguments left to right, so the key is read before the entry marker,
            // which matches the writer. readResultOne runs only when the marker is not -1.
            r.results.append(source.readInt(), source.readInt() == -1 ? null : readResultOne(source));
        }
        r.count = source.readInt();
        int extraResults_size = source.readInt();
        r.extraResults = extraResults_size < 0 ? null : new SparseArray<ShrinkResult.ShrinkResultOne>(extraResults_size);
        for (int i = 0; i < extraResults_size; i++) {
            r.extraResults.append(source.readInt(), source.readInt() == -1 ? null : readResultOne(source));
        }
        r.message = source.readString();
        r.status = source.readInt();
        r.time = source.readLong();
        r.errorCode = source.readInt();
        return r;
    }

    private ShrinkResult.ShrinkResultOne readResultOne(Parcel source) {
        ShrinkResult.ShrinkResultOne me = new ShrinkResult.ShrinkResultOne();
        me.size = source.readLong();
        me.success = ((source.readInt() == 1) ? true : false);
        // This class's loader is used to resolve the Uri class when the value is unparcelled.
        me.outputUri = source.readParcelable(ShrinkResultTotal$$Parcelable.class.getClassLoader());
        // If the stream falls out of step with the writer, these casts fail with
        // ClassCastException.
        me.info = (ShrinkInfo)source.readSerializable();
        me.inputUri = source.readParcelable(ShrinkResultTotal$$Parcelable.class.getClassLoader());
        me.outcome = (ShrinkerOutcome) source.readSerializable();
        return me;
    }
}
