/*
 * A no-argument action that first resets the camera activity's view model and then calls
 * Utils.restartFlow on that activity with three false flags, returning Unit.
 */
package io.healthy.dip.camera;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

import unnamed.Utils;
import unnamed.ValueProvider;

public final class CameraRestartAction extends Lambda implements ValueProvider {
    public final CameraActivity activity;

    public CameraRestartAction(CameraActivity cameraActivity) {
        super(0);
        this.activity = cameraActivity;
    }

    @Override // unnamed.ValueProvider
    public Object provide() {
        this.activity.getViewModel().reset();
        Utils.restartFlow(this.activity, false, false, false);
        return Unit.INSTANCE;
    }
}
