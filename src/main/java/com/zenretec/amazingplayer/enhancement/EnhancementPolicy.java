package com.zenretec.amazingplayer.enhancement;

/** Device/time policy for the optional real-time enhancement pipeline. */
public final class EnhancementPolicy {
    /** 320 x 240. */
    public static final int CPU_MAX_PIXELS = 320 * 240;
    /** 1920 x 1080. */
    public static final int GPU_MAX_PIXELS = 1920 * 1080;

    private EnhancementPolicy() {}

    /** Conservative per-frame processing deadline for normal video frame cadence. */
    public static long frameBudgetNanos(long outputPixels) {
        // Sizes outside 8,000–100,000 pixels get a flat 16 ms. Inside that range it is 650 ns per
        // pixel, clamped to 4–40 ms. For example, 10,000 px gives 6.5 ms and 76,800 px is capped
        // at 40 ms.
        if (outputPixels < 8_000L || outputPixels > 100_000L) return 16_000_000L;
        return Math.min(40_000_000L, Math.max(4_000_000L, outputPixels * 650L));
    }

    /** Budget adapted to the playback speed, preserving a conservative floor. */
    public static long frameBudgetNanos(long outputPixels, float playbackSpeed) {
        // Non-finite or non-positive speeds count as 1x. At 2x a 16 ms budget becomes 8 ms, never
        // below 0.5 ms.
        float speed = Float.isFinite(playbackSpeed) && playbackSpeed > 0f ? playbackSpeed : 1f;
        long adjusted = Math.round((double) frameBudgetNanos(outputPixels) / speed);
        return Math.min(40_000_000L, Math.max(500_000L, adjusted));
    }

    /** Whether a frame of this size may be processed in GPU or CPU mode. */
    public static boolean permittedSize(int width, int height, boolean gpuMode) {
        // Multiplying as long keeps large dimensions from overflowing int.
        long pixels = (long) width * height;
        return width > 0 && height > 0 && pixels <= (gpuMode ? GPU_MAX_PIXELS : CPU_MAX_PIXELS);
    }

    /** Extrapolates a measured probe time with a 35% allowance and compares it to the target. */
    public static boolean probeFits(long probeNanos, int probeWidth, int probeHeight,
            long targetFrameNanos) {
        if (probeNanos < 0 || probeWidth <= 0 || probeHeight <= 0 || targetFrameNanos <= 0) {
            return false;
        }
        // Example: a 10 ms probe at 100 x 200 extrapolates to 20 ms, and 27 ms after the
        // allowance, which must not exceed the target.
        double extrapolated = (double) probeNanos * probeHeight / probeWidth;
        return extrapolated * 1.35d <= targetFrameNanos;
    }
}
