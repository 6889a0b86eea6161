package unnamed;

import android.media.MediaDrm;

import com.google.android.exoplayer2.drm.ExoMediaDrm;

import java.util.Objects;

public final class DrmEventListener implements MediaDrm.OnEventListener {

    public final ExoMediaDrm mediaDrm;
    public final ExoMediaDrm.OnEventListener eventCallback;

    // Forwards the event to the callback; DefaultDrmSessionManager's callback posts it to the
    // manager's handler.
    @Override
    public final void onEvent(final MediaDrm md, final byte[] sessionId, final int event, final int extra, final byte[] data) {
        // A null mediaDrm throws before anything is forwarded.
        Objects.requireNonNull(mediaDrm);
        // The callback gets the ExoPlayer drm in place of the platform one, with every other
        // argument unchanged.
        eventCallback.onEvent(mediaDrm, sessionId, event, extra, data);
    }

    public DrmEventListener(final ExoMediaDrm mediaDrm, final ExoMediaDrm.OnEventListener eventCallback) {
        this.mediaDrm = mediaDrm;
        this.eventCallback = eventCallback;
    }

}
