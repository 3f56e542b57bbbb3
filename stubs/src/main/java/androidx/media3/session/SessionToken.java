// Stand-in for Media3's SessionToken (androidx.media3 is not served here): names the session
// service that a controller binds to.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;

public final class SessionToken {
    final ComponentName service;

    public SessionToken(Context context, ComponentName service) {
        this.service = service;
    }
}
