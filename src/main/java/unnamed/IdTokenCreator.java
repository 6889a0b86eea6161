/*
 * Rebuilds an IdToken from a SafeParcel-encoded Parcel. validateObjectHeader yields the end
 * position of the object, and each loop pass reads one field header and dispatches on the field
 * id: 1 is the account type and 2 is the token string. ensureAtEnd then checks that reading
 * stopped exactly at that end.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.credentials.IdToken;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class IdTokenCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        String accountType = null;
        String idToken = null;
        // Fields absent from the parcel stay null when passed to the IdToken constructor.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // the field id is kept in the low 16 bits of the header
            switch (header & 0xffff) {
                case 1:
                    accountType = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    idToken = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // Unknown ids are skipped by their encoded size, so parcels carrying extra
                    // fields still parse.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new IdToken(accountType, idToken);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new IdToken[size];
    }
}
