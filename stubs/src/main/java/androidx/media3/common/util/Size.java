// Stand-in for Media3's util.Size (androidx.media3 is not served here).
package androidx.media3.common.util;

public final class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        // Unchecked; Media3 rejects negatives except -1.
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
