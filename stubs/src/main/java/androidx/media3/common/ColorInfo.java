// Stand-in for Media3's ColorInfo (androidx.media3 is not served here).
package androidx.media3.common;

public final class ColorInfo {
    public final int colorTransfer;

    public ColorInfo(int colorTransfer) {
        this.colorTransfer = colorTransfer;
    }

    /**
     * Only the transfer is compared here. Media3 also compares colour space, range and HDR data.
     */
    @Override public boolean equals(Object other) {
        return other instanceof ColorInfo && ((ColorInfo) other).colorTransfer == colorTransfer;
    }

    @Override public int hashCode() { return colorTransfer; }
}
