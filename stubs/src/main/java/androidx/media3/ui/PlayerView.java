// Stand-in for Media3's PlayerView (androidx.media3 is not served here). No frames are decoded,
// so it shows its black background; it keeps the player, the resize mode and a subtitle view.
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

public final class PlayerView extends FrameLayout {
    public static final int SHOW_BUFFERING_WHEN_PLAYING = 1;

    private final SubtitleView subtitles;
    private Player player;
    private int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;

    public PlayerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        subtitles = new SubtitleView(context);
        addView(subtitles, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(Player player) { this.player = player; }
    public Player getPlayer() { return player; }
    /**
     * The mode is only stored and no content is resized, unlike Media3, which applies it to the
     * view's aspect-ratio frame.
     */
    public void setResizeMode(int resizeMode) { this.resizeMode = resizeMode; }
    public int getResizeMode() { return resizeMode; }
    public SubtitleView getSubtitleView() { return subtitles; }

    /** The stand-in draws no controller of its own. */
    public void setUseController(boolean useController) {}

    /** The stand-in shows no buffering indicator. */
    public void setShowBuffering(int showBuffering) {}

    /** The stand-in shows no frames, so there is no last frame to keep. */
    public void setKeepContentOnPlayerReset(boolean keepContent) {}
}
