package com.zenretec.amazingplayer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

import com.zenretec.amazingplayer.enhancement.EnhancementPolicy;

import java.util.Locale;

/** The hardware summary shown by "About this phone" in the enhancement dialog. */
final class DeviceCapabilities {
    private static final String UNKNOWN = "unknown";
    private static final long MB = 1024L * 1024L;
    private static final long GB = 1024L * MB;
    /** GPU enhancement runs its shaders on OpenGL ES 3, as NeuralShaderProgram requires. */
    private static final int GPU_MIN_GLES_MAJOR = 3;

    private DeviceCapabilities() {}

    /** A few lines describing the device and what the enhancement modes can do on it. */
    static String describe(Context context) {
        ActivityManager activities = context.getSystemService(ActivityManager.class);
        StringBuilder text = new StringBuilder();
        text.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL);
        text.append("\nAndroid: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(')');
        text.append("\nCPU cores: ").append(Runtime.getRuntime().availableProcessors());
        text.append("\nMemory: ").append(memory(activities));
        // reqGlEsVersion packs the major version in the high 16 bits and the minor in the low
        // 16 bits; 0 means the device did not report one.
        ConfigurationInfo configuration =
                activities == null ? null : activities.getDeviceConfigurationInfo();
        int gles = configuration == null ? 0 : configuration.reqGlEsVersion;
        int major = gles >> 16;
        text.append("\nOpenGL ES: ").append(gles == 0 ? UNKNOWN
                : String.format(Locale.US, "%d.%d", major, gles & 0xffff));
        text.append("\nGPU enhancement mode: ").append(gles == 0 ? UNKNOWN
                : major >= GPU_MIN_GLES_MAJOR ? "supported" : "not supported (needs OpenGL ES 3)");
        text.append("\nHDR display: ").append(hdr(context));
        text.append(String.format(Locale.US, "\nCPU enhancement: up to %,d pixels per frame",
                EnhancementPolicy.CPU_MAX_PIXELS));
        text.append(String.format(Locale.US, "\nGPU enhancement: up to %,d pixels per frame",
                EnhancementPolicy.GPU_MAX_PIXELS));
        return text.toString();
    }

    private static String memory(ActivityManager activities) {
        if (activities == null) return UNKNOWN;
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activities.getMemoryInfo(info);
        // Below 1 GB the total is shown in whole megabytes, otherwise in gigabytes.
        String total = info.totalMem <= 0 ? UNKNOWN : info.totalMem < GB
                ? String.format(Locale.US, "%d MB", info.totalMem / MB)
                : String.format(Locale.US, "%.1f GB", (double) info.totalMem / GB);
        return total + (activities.isLowRamDevice() ? " (low-RAM device)" : "");
    }

    private static String hdr(Context context) {
        DisplayManager displays = context.getSystemService(DisplayManager.class);
        Display display = displays == null ? null : displays.getDisplay(Display.DEFAULT_DISPLAY);
        if (display == null) return UNKNOWN;
        return display.isHdr() ? "yes" : "no";
    }
}
