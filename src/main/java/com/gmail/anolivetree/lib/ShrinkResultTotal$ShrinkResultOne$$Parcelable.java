/*
 * Lets a single ShrinkResult.ShrinkResultOne travel inside an Android Parcel. The stream holds a
 * -1/1 presence marker followed by six fields: size, success, outputUri, info, inputUri, outcome.
 * These fields follow the same order as the per-entry records of the total-result wrapper, so the
 * two layouts have to be changed together. CREATOR rebuilds an instance through the Parcel
 * constructor, which reads the fields back in the order they were written.
 */
package com.gmail.anolivetree.lib;

import android.os.Parcel;
import android.os.Parcelable;

import com.gmail.anolivetree.ShrinkInfo;
import com.gmail.anolivetree.shrinker.ShrinkerOutcome;

import org.parceler.ParcelWrapper;

public class ShrinkResultTotal$ShrinkResultOne$$Parcelable implements Parcelable, ParcelWrapper<ShrinkResult.ShrinkResultOne> {
    private ShrinkResult.ShrinkResultOne result;

    public ShrinkResultTotal$ShrinkResultOne$$Parcelable(ShrinkResult.ShrinkResultOne result) {
        this.result = result;
    }

    @Override
    public ShrinkResult.ShrinkResultOne getParcel() {
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The Parcel constructor treats -1 as null, and any other marker means the six fields
        // follow.
        if (result == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(1);
            writeResultOne(result, out, flags);
        }
    }

    private void writeResultOne(ShrinkResult.ShrinkResultOne resultOne, Parcel out, int flags) {
        out.writeLong(resultOne.size);
        // The boolean is encoded as 1 or 0, because the reader checks for exactly 1.
        out.writeInt(resultOne.success ? 1 : 0);
        out.writeParcelable(resultOne.outputUri, flags);
        out.writeSerializable(resultOne.info);
        out.writeParcelable(resultOne.inputUri, flags);
        out.writeSerializable(resultOne.outcome);
    }

    public static final ResultOneCreator CREATOR = new ResultOneCreator();

    private static final class ResultOneCreator implements Creator<ShrinkResultTotal$ShrinkResultOne$$Parcelable> {
        @Override
        public ShrinkResultTotal$ShrinkResultOne$$Parcelable createFromParcel(Parcel source) {
            return new ShrinkResultTotal$ShrinkResultOne$$Parcelable(source);
        }

        @Override
        public ShrinkResultTotal$ShrinkResultOne$$Parcelable[] newArray(int size) {
            return new ShrinkResultTotal$ShrinkResultOne$$Parcelable[size];
        }
    }

    public ShrinkResultTotal$ShrinkResultOne$$Parcelable(Parcel source) {
        // The marker is always consumed first. readResultOne runs only when it is not -1, so a
        // null result uses up just one int.
        this.result = source.readInt() == -1 ? null : readResultOne(source);
    }

    private ShrinkResult.ShrinkResultOne readResultOne(Parcel source) {
        ShrinkResult.ShrinkResultOne me = new ShrinkResult.ShrinkResultOne();
        me.size = source.readLong();
        me.success = ((source.readInt() == 1) ? true : false);
        // The Uri class is resolved with this class's loader. inputUri below does the same.
        me.outputUri = source.readParcelable(ShrinkResultTotal$ShrinkResultOne$$Parcelable.class.getClassLoader());
        me.info = (ShrinkInfo)source.readSerializable();
        me.inputUri = source.readParcelable(ShrinkResultTotal$ShrinkResultOne$$Parcelable.class.getClassLoader());
        me.outcome = (ShrinkerOutcome) source.readSerializable();
        return me;
    }
}
