package unnamed;

import android.media.MediaDrm;

import com.google.android.exoplayer2.drm.ExoMediaDrm;

import java.util.Objects;

public final class DrmEventListener implements MediaDrm.OnEventListener {

    public final ExoMediaDrm drmSession;
    public final ExoMediaDrm.OnEventListener eventCallback;

    // Forwards the event to the callback; DefaultDrmSessionManager's callback posts it to the
    // manager's handler.
    @Override
    public final void onEvent(final MediaDrm md, final byte[] sessionId, final int event, final int extra, final byte[] data) {
        ExoMediaDrm drm = this.drmSession;
        ExoMediaDrm.OnEventListener callback = eventCallback;
        // A null session throws before anything is forwarded.
        Objects.requireNonNull(drm);
        // The callback gets the ExoPlayer drm in place of the platform one, with every other
        // argument unchanged.
        callback.onEvent(drm, sessionId, event, extra, data);
    }

    public DrmEventListener(final ExoMediaDrm drmSession, final ExoMediaDrm.OnEventListener eventCallback) {
        this.drmSession = drmSession;
        this.eventCallback = eventCallback;
    }

}
