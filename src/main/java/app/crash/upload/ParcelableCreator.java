/*
 * Lets Android rebuild ParcelableRecord objects from a Parcel through the record's Parcel
 * constructor, and allocate record arrays of the requested size.
 */
package app.crash.upload;

import android.os.Parcel;
import android.os.Parcelable;

import base.crash.model.ParcelableRecord;

public final class ParcelableCreator implements Parcelable.Creator<ParcelableRecord> {
    @Override
    public ParcelableRecord createFromParcel(Parcel source) {
        return new ParcelableRecord(source);
    }

    @Override
    public ParcelableRecord[] newArray(int size) {
        return new ParcelableRecord[size];
    }
}
