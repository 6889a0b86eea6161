package unnamed;

import android.media.MediaDrm;
import android.os.Handler;

import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;

import java.util.Objects;

public final class DrmEventListener implements MediaDrm.OnEventListener {

    public final com.google.android.exoplayer2.drm.g drmSession;
    public final com.google.android.exoplayer2.drm.f.b eventCallback;

    // Forwards the event to the session manager's handler.
    @Override
    public final void onEvent(final MediaDrm md, final byte[] sessionId, final int event, final int extra, final byte[] data) {
        com.google.android.exoplayer2.drm.g drm = this.drmSession;
        com.google.android.exoplayer2.drm.f.b callback = eventCallback;
        // drmSession is only null-checked and never read. A null session still throws before
        // anything is posted.
        Objects.requireNonNull(drm);
        // Assumes the callback is a DefaultDrmSessionManager.b. Any other implementation throws
        // ClassCastException here.
        Handler handler = ((DefaultDrmSessionManager.b) callback).this$0.x;
        Objects.requireNonNull(handler);
        // The event code becomes the message's what and the session id its obj. The extra and data
        // arguments are dropped.
        handler.obtainMessage(event, sessionId).sendToTarget();
    }

    public DrmEventListener(final com.google.android.exoplayer2.drm.g drmSession, final com.google.android.exoplayer2.drm.f.b eventCallback) {
        this.drmSession = drmSession;
        this.eventCallback = eventCallback;
    }

}
