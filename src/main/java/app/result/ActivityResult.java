/*
 * Carries an activity's result code and optional Intent through a Parcel. writeToParcel writes the
 * code first, then the intent. The Parcel constructor reads the fields back in that same order.
 */
package app.result;

import parcel.ParcelableCreatorFactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ActivityResult implements Parcelable {
    public static final Parcelable.Creator<ActivityResult> CREATOR = new ParcelableCreatorFactory(6);
    public final Intent data;
    public final int resultCode;

    public ActivityResult(int resultCode, Intent intent) {
        this.resultCode = resultCode;
        this.data = intent;
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ActivityResult{resultCode=");
        int i = this.resultCode;
        // RESULT_OK (-1) and RESULT_CANCELED (0) print by name, and any other code prints as its
        // number, so a code of 5 gives "ActivityResult{resultCode=5, data=...}".
        sb.append(i != Activity.RESULT_OK ? i != Activity.RESULT_CANCELED ? String.valueOf(i) : "RESULT_CANCELED" : "RESULT_OK");
        sb.append(", data=");
        sb.append(this.data);
        sb.append('}');
        return sb.toString();
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.resultCode);
        Intent intent = this.data;
        // A presence flag comes before the intent: 0 means null, and 1 means the intent's own
        // fields follow. A reader must consume this flag before deciding whether to read an
        // Intent.
        parcel.writeInt(intent == null ? 0 : 1);
        if (intent != null) {
            intent.writeToParcel(parcel, i);
        }
    }

    public ActivityResult(Parcel parcel) {
        this.resultCode = parcel.readInt();
        // Mirrors writeToParcel: the int code, then the flag, then the Intent only when the flag
        // is nonzero.
        this.data = parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel);
    }
}
