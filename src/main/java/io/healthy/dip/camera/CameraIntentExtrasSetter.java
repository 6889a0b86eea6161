package io.healthy.dip.camera;

import android.content.Intent;

import unnamed.ActionCallback;
import unnamed.Intrinsics;
import unnamed.LambdaBase;
import unnamed.Unit;

/**
 * Sets the "fromDebugScreen" extra on the Intent being launched, using the flag captured when this
 * callback was built.
 */
public final class CameraIntentExtrasSetter extends LambdaBase implements ActionCallback {
    public final boolean $debugScreen;

    public CameraIntentExtrasSetter(boolean z) {
        super(1);
        this.$debugScreen = z;
    }

    @Override // unnamed.ActionCallback
    public Object invoke(Object obj) {
        // The argument must be an Intent; any other type throws ClassCastException.
        Intent launchActivity = (Intent) obj;
        Intrinsics.l(launchActivity, "$this$launchActivity");
        launchActivity.putExtra("fromDebugScreen", this.$debugScreen);
        return Unit.a;
    }
}
