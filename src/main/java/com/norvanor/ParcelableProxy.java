package com.norvanor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a target's Parcelable in an intent that leaves the target: the platform cannot load the
 * target's classes, so the value is read back from a parcel with the target's class loader. It is
 * written into the parcel itself, so binders it holds travel as the platform carries them.
 */
public class ParcelableProxy implements Parcelable {

    private final Parcelable target;

    public ParcelableProxy(Parcelable target) {
        this.target = target;
    }

    private ParcelableProxy(Parcel in) {
        this.target = in.readParcelable(ProxyEnvironment.getInstance().getDexClassLoader());
    }

    public Parcelable getTarget() {
        return target;
    }

    @Override
    public int describeContents() {
        return target.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(target, flags);
    }

    public static final Parcelable.Creator<ParcelableProxy> CREATOR = new Parcelable.Creator<ParcelableProxy>() {
        @Override
        public ParcelableProxy createFromParcel(Parcel in) {
            return new ParcelableProxy(in);
        }

        @Override
        public ParcelableProxy[] newArray(int size) {
            return new ParcelableProxy[size];
        }
    };
}
