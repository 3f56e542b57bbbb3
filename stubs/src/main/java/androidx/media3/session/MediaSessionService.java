// Stand-in for Media3's MediaSessionService (androidx.media3 is not served here). A controller
// binds with SERVICE_INTERFACE and gets a local binder, through which it reaches the session
// in-process; no notification or foreground handling is rebuilt.
package androidx.media3.session;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class MediaSessionService extends Service {
    public static final String SERVICE_INTERFACE = "androidx.media3.session.MediaSessionService";

    /** The session for this controller, or null to refuse it. */
    public abstract MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo);

    /**
     * Only SERVICE_INTERFACE gets a binder here; Media3 also answers binds with the legacy media
     * browser service action.
     */
    @Override public IBinder onBind(Intent intent) {
        return intent != null && SERVICE_INTERFACE.equals(intent.getAction()) ? new LocalBinder() : null;
    }

    /** The in-process link to this service. */
    public final class LocalBinder extends Binder {
        public MediaSessionService getService() { return MediaSessionService.this; }
    }
}
