package com.norvanor;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;

/**
 * Carries a target's Parcelable in an intent that leaves the target: the platform cannot load the
 * target's classes, so the value travels as its class name and its parcelled bytes, and is made
 * again with the target's class loader when getTarget is called.
 */
public class ParcelableProxy implements Parcelable {

    private Parcelable target;
    private final String className;
    private byte[] bytes;

    public ParcelableProxy(Parcelable target) {
        this.target = target;
        this.className = target.getClass().getName();
    }

    private ParcelableProxy(Parcel in) {
        this.className = in.readString();
        this.bytes = in.createByteArray();
    }

    /**
     * The wrapped value, read back from its bytes with the target's CREATOR the first time when it
     * came through a parcel.
     */
    public Parcelable getTarget() {
        if (target == null) {
            Parcel parcel = Parcel.obtain();
            try {
                Class<?> clazz = ProxyEnvironment.getInstance().getDexClassLoader().loadClass(className);
                Field creator = clazz.getField("CREATOR");
                parcel.unmarshall(bytes, 0, bytes.length);
                parcel.setDataPosition(0);
                target = (Parcelable) ((Parcelable.Creator<?>) creator.get(null)).createFromParcel(parcel);
            } catch (Exception ex) {
                throw new RuntimeException("Failed to read a " + className + ": " + ex.getMessage(), ex);
            } finally {
                parcel.recycle();
            }
        }
        return target;
    }

    @Override
    public int describeContents() {
        return target == null ? 0 : target.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(className);
        if (bytes == null) {
            Parcel parcel = Parcel.obtain();
            try {
                target.writeToParcel(parcel, flags);
                bytes = parcel.marshall();
            } finally {
                parcel.recycle();
            }
        }
        dest.writeByteArray(bytes);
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
