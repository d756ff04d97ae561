/*
 * Lets a HashSet pass through a Parcel by writing it as a list and building a new HashSet from the
 * list on read. Element order is not kept, and elements must be of types that Parcel.writeList
 * accepts.
 */
package com.fenrolio.android.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashSet;

public class HashSetWrapper<T> implements Parcelable {

    private HashSet<T> hashSet;

    public HashSetWrapper(HashSet<T> hashSet) {
        this.hashSet = hashSet;
    }

    protected HashSetWrapper(Parcel in) {
        // Elements are read with this class's class loader, so custom Parcelable element classes
        // must be loadable by it.
        ArrayList<T> list = in.readArrayList(getClass().getClassLoader());
        this.hashSet = new HashSet<>(list);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(new ArrayList<>(hashSet));
    }

    public static final Creator<HashSetWrapper> CREATOR = new Creator<HashSetWrapper>() {
        @Override
        public HashSetWrapper createFromParcel(Parcel in) {
            return new HashSetWrapper(in);
        }

        @Override
        public HashSetWrapper[] newArray(int size) {
            return new HashSetWrapper[size];
        }
    };

    public HashSet<T> getHashSet() {
        return this.hashSet;
    }
}
