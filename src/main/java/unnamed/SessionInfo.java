package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable session record. Each field is written under a fixed id from 1 to 9.
 */
public final class SessionInfo extends ParcelableEntity {
    public static final Parcelable.Creator<SessionInfo> CREATOR = new TypedParcelCreator(14);
    public final int flags;
    public final long firstTimestamp;
    public final int majorVersion;
    public final int minorVersion;
    public final int patchVersion;
    public final long lastTimestamp;
    public final String title;
    public final int priority;
    public final String summary;

    /**
     * Parameters follow the parcel ids 1–9. majorVersion comes eighth, after the two strings, not
     * next to the other version numbers.
     */
    public SessionInfo(int priority, int patchVersion, int minorVersion, long firstTimestamp, long lastTimestamp, String title, String summary, int majorVersion, int flags) {
        this.priority = priority;
        this.patchVersion = patchVersion;
        this.minorVersion = minorVersion;
        this.title = title;
        this.summary = summary;
        this.firstTimestamp = firstTimestamp;
        this.lastTimestamp = lastTimestamp;
        this.majorVersion = majorVersion;
        this.flags = flags;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The header size is 4 for each int and 8 for each long; strings are written through
        // writeString. Reordering ids or sizes changes the layout CREATOR must read.
        int start = ParcelWriter.beginObject(parcel, 20293);
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(this.priority);
        ParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.patchVersion);
        ParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(this.minorVersion);
        ParcelWriter.writeHeader(parcel, 4, 8);
        parcel.writeLong(this.firstTimestamp);
        ParcelWriter.writeHeader(parcel, 5, 8);
        parcel.writeLong(this.lastTimestamp);
        ParcelWriter.writeString(parcel, 6, this.title);
        ParcelWriter.writeString(parcel, 7, this.summary);
        ParcelWriter.writeHeader(parcel, 8, 4);
        parcel.writeInt(this.majorVersion);
        ParcelWriter.writeHeader(parcel, 9, 4);
        parcel.writeInt(this.flags);
        ParcelWriter.endObject(parcel, start);
    }
}
