/*
 * Saved view state that carries a string-keyed collection of Bundles through a Parcel. The
 * constructor and writeToParcel must agree on the layout: a leading part (read by the superclass
 * constructor, written as e), then the entry count, then the keys, then the Bundles in the same
 * order.
 */
package state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import p.h_2;

import s0.a_2;

public final class ExtendableSavedState extends a_2 {
    public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
        @Override
        public ExtendableSavedState createFromParcel(Parcel parcel, ClassLoader loader) {
            return new ExtendableSavedState(parcel, loader);
        }

        @Override
        public ExtendableSavedState createFromParcel(Parcel parcel) {
            return new ExtendableSavedState(parcel, null);
        }

        @Override
        public ExtendableSavedState[] newArray(int size) {
            return new ExtendableSavedState[size];
        }

    };

    public final h_2<String, Bundle> states;

    public ExtendableSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        int size = source.readInt();

        String[] keys = new String[size];
        // Both arrays are preallocated to the count read, which must equal the written length, as
        // readStringArray and readTypedArray require. A count of 0 yields an empty collection.
        source.readStringArray(keys);
        Bundle[] values = new Bundle[size];
        source.readTypedArray(values, Bundle.CREATOR);

        states = new h_2<>(size);
        for (int i = 0; i < size; i++)
            states.put(keys[i], values[i]);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ExtendableSavedState{")
                .append(Integer.toHexString(System.identityHashCode(this)))
                .append(" states=")
                .append(states)
                .append("}");
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(e, flags);
        // Keys and values are copied index by index into parallel arrays, so entry i's key and
        // Bundle sit at the same position when read back.
        final int size = states.g;
        out.writeInt(size);
        final String[] keys = new String[size];
        final Bundle[] values = new Bundle[size];
        for (int i = 0; i < size; i++) {
            keys[i] = states.i(i);
            values[i] = states.k(i);
        }
        out.writeStringArray(keys);
        out.writeTypedArray(values, 0);
    }
}
