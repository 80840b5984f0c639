/*
 * Carries one crash report's upload settings across a Parcel: the file path, two identifiers, a
 * record time, the daily upload limit, the upload interval and the compress and encrypt flags.
 * writeToParcel and the Parcel constructor read and write the fields in the same order and with
 * the same types, because values are read back by position; changing one side without the other
 * shifts every later field.
 */
package base.crash.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.crash.upload.ParcelableCreator;

/**
 * The crash record that travels to CrashReportIntentService in the crashIntent extra.
 */
public class ParcelableRecord implements Parcelable {

    /**
     * Readers rebuild a record through this creator, as the parcel round-trip test does.
     */
    public static final Parcelable.Creator<ParcelableRecord> CREATOR = new ParcelableCreator();

    public final String crashFilePath;
    public final String uid;
    public final String pddId;
    public final long recordTime;
    public final int dailyUploadLimit;
    public final long uploadInterval;
    public final boolean compress;
    public final boolean encrypt;

    public ParcelableRecord(String crashFilePath, String uid, String pddId, long recordTime,
            int dailyUploadLimit, long uploadInterval, boolean compress, boolean encrypt) {
        this.crashFilePath = crashFilePath;
        this.uid = uid;
        this.pddId = pddId;
        this.recordTime = recordTime;
        this.dailyUploadLimit = dailyUploadLimit;
        this.uploadInterval = uploadInterval;
        this.compress = compress;
        this.encrypt = encrypt;
    }

    public ParcelableRecord(Parcel source) {
        // Java evaluates arguments left to right, so the reads follow the write order; any nonzero
        // int reads back as true.
        this(source.readString(), source.readString(), source.readString(), source.readLong(),
                source.readInt(), source.readLong(), source.readInt() != 0, source.readInt() != 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(crashFilePath);
        dest.writeString(uid);
        dest.writeString(pddId);
        dest.writeLong(recordTime);
        dest.writeInt(dailyUploadLimit);
        dest.writeLong(uploadInterval);
        // Booleans travel as the ints 1 or 0, matching the != 0 reads in the Parcel constructor.
        dest.writeInt(compress ? 1 : 0);
        dest.writeInt(encrypt ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCrashFilePath() {
        return crashFilePath;
    }

    public String getUid() {
        return uid;
    }

    public String getPddId() {
        return pddId;
    }

    public long getRecordTime() {
        return recordTime;
    }

    public int getDailyUploadLimit() {
        return dailyUploadLimit;
    }

    public long getUploadInterval() {
        return uploadInterval;
    }

    public boolean shouldCompress() {
        return compress;
    }

    public boolean shouldEncrypt() {
        return encrypt;
    }
}
