// Stand-in for Media3's SubtitleView (androidx.media3 is not served here): it keeps the cue text
// size, a fraction of its height; no cues are decoded, so none are drawn.
package androidx.media3.ui;

import android.content.Context;
import android.view.View;

public final class SubtitleView extends View {
    private float fractionalTextSize = 0.0533f;

    public SubtitleView(Context context) {
        super(context);
    }

    public void setFractionalTextSize(float fractionOfHeight) {
        fractionalTextSize = fractionOfHeight;
    }
}
