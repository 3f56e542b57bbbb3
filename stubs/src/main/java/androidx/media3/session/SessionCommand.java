// Stand-in for Media3's SessionCommand (androidx.media3 is not served here): a custom command,
// known by its action.
package androidx.media3.session;

import android.os.Bundle;

public final class SessionCommand {
    public final String customAction;
    public final Bundle customExtras;

    /**
     * A null action is not rejected here, unlike Media3's constructor.
     */
    public SessionCommand(String action, Bundle extras) {
        customAction = action;
        customExtras = extras;
    }

    @Override public boolean equals(Object other) {
        return other instanceof SessionCommand
                && customAction.equals(((SessionCommand) other).customAction);
    }

    @Override public int hashCode() { return customAction.hashCode(); }
}
