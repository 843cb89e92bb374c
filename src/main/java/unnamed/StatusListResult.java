package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class StatusListResult extends ParcelableEntity {
    public static final Parcelable.Creator<StatusListResult> CREATOR = new IndexedParcelCreator(1);
    public final int items;
    public final StatusDetail pendingIntent;
    public final List status;

    public StatusListResult(int items, ArrayList status, StatusDetail pendingIntent) {
        this.items = items;
        this.status = status;
        this.pendingIntent = pendingIntent;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // Field ids 1–3 tag each value. The header size 4 matches the bytes written by writeInt.
        // Changing an id or size changes the layout that CREATOR must read.
        int start = ParcelWriter.beginObject(parcel, 20293);
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(this.items);
        ParcelWriter.writeList(parcel, 2, this.status);
        ParcelWriter.writeParcelable(parcel, 3, this.pendingIntent, i);
        ParcelWriter.endObject(parcel, start);
    }
}
