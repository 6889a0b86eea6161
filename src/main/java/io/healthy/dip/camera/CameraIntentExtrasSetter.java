/*
 * A one-argument Kotlin lambda that takes an Intent as its receiver, stores the debugScreen flag
 * under the "fromDebugScreen" extra and returns Unit.
 */
package io.healthy.dip.camera;

import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class CameraIntentExtrasSetter extends Lambda implements Function1 {
    public final boolean debugScreen;

    public CameraIntentExtrasSetter(boolean debugScreen) {
        super(1);
        this.debugScreen = debugScreen;
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        Intent intent = (Intent) obj;
        // A null intent fails here with an exception before any extra is written.
        Intrinsics.checkNotNullParameter(intent, "$this$launchActivity");
        intent.putExtra("fromDebugScreen", this.debugScreen);
        return Unit.INSTANCE;
    }
}
