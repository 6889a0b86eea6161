/*
 * Contract for objects that can save their state into a Parcelable and later restore it from one.
 */
package unnamed;

import android.os.Parcelable;

public interface ParcelableState {
    Parcelable saveState();
    void restoreState(Parcelable parcelable);
}
