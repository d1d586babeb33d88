/*
 * One Parcelable.Creator class serves two types: type 6 builds an ActivityResult from the parcel,
 * and any other value builds an IntentSenderRequest.
 */
package parcel;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import app.result.ActivityResult;
import app.result.IntentSenderRequest;

/**
 * The CREATOR of 6 ActivityResult and 7 IntentSenderRequest: reads each in the order its
 * writeToParcel writes.
 */
public final class ParcelableCreatorFactory implements Parcelable.Creator {
    public final int type;

    public ParcelableCreatorFactory(int type) {
        this.type = type;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        if (type == 6) {
            return new ActivityResult(parcel);
        }
        // Java evaluates arguments left to right, so the first readInt fills the third argument
        // and the second readInt the fourth. This matches the order in which they were written.
        IntentSender sender = parcel.readParcelable(IntentSender.class.getClassLoader());
        Intent fillIn = parcel.readParcelable(Intent.class.getClassLoader());
        return new IntentSenderRequest(sender, fillIn, parcel.readInt(), parcel.readInt());
    }

    @Override
    public Object[] newArray(int size) {
        return type == 6 ? new ActivityResult[size] : new IntentSenderRequest[size];
    }
}
