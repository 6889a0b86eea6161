// Stand-in for play-services-vision's parcel type zzam (the library is not served): a value that
// holds the one string unnamed.StringParcelCreator reads from its parcel.
package com.google.android.gms.internal.vision;

public final class zzam {
    public final String value;

    public zzam(String value) {
        this.value = value;
    }
}
