// Stand-in for Media3's ColorInfo (androidx.media3 is not served here).
package androidx.media3.common;

public final class ColorInfo {
    public final int colorTransfer;

    public ColorInfo(int colorTransfer) {
        this.colorTransfer = colorTransfer;
    }
}
