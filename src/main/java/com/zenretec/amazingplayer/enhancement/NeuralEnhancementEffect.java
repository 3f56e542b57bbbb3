/*
 * Media3 effect that picks a shader program each time the pipeline asks for one. It passes frames
 * through unchanged when the mode is off, when colour transfers are enabled, or when loading the
 * model asset or building the program fails. Otherwise it parses the asset and builds a
 * NeuralShaderProgram with the mode, the parsed model, report as its status callback and the
 * current playback speed. Every status goes through report, which keeps the latest message and
 * delivers it on the main thread.
 */
package com.zenretec.amazingplayer.enhancement;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.effect.GlEffect;
import androidx.media3.effect.GlShaderProgram;
import androidx.media3.effect.PassthroughShaderProgram;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opt-in learned restoration video effect. Only SDR frames enter the model; HDR input is
 * passed through unchanged because the model is trained for SDR.
 */
public final class NeuralEnhancementEffect implements GlEffect {
    public interface Listener {
        void onStatus(String status);
    }

    public static final int MODE_OFF = 0;
    public static final int MODE_CPU = 1;
    public static final int MODE_GPU = 2;

    private final Context context;
    private final int mode;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile Listener listener;
    private volatile float playbackSpeed = 1f;
    private volatile String status = "Neural restoration has not been tested on this video yet";

    public NeuralEnhancementEffect(Context context, int mode) {
        this.context = context.getApplicationContext();
        // Any unknown mode value becomes MODE_OFF, which makes isNoOp true.
        this.mode = mode == MODE_CPU || mode == MODE_GPU ? mode : MODE_OFF;
    }

    public NeuralEnhancementEffect setListener(Listener listener) {
        this.listener = listener;
        // Replays the current status at once; it arrives later, from the main-thread queue.
        if (listener != null) report(status);
        return this;
    }

    public String getStatus() {
        return status;
    }

    /** Playback speed handed to the shader program when it is created. */
    public NeuralEnhancementEffect setPlaybackSpeed(float playbackSpeed) {
        // Values that are not finite or not positive become 1. The speed is read only when
        // toGlShaderProgram runs, so changing it later does not affect a program already built.
        this.playbackSpeed = Float.isFinite(playbackSpeed) && playbackSpeed > 0f
            ? playbackSpeed : 1f;
        return this;
    }

    /**
     * The status is stored at once, but the listener is read only when the posted task runs, so a
     * listener cleared in between gets nothing.
     */
    void report(String message) {
        status = message;
        main.post(() -> {
            Listener target = listener;
            if (target != null) target.onStatus(message);
        });
    }

    @Override
    public boolean isNoOp(int width, int height) {
        return mode == MODE_OFF;
    }

    @Override
    public GlShaderProgram toGlShaderProgram(Context ignored, boolean enableColorTransfers)
            throws VideoFrameProcessingException {
        if (mode == MODE_OFF) {
            report("Off · original picture");
            return new PassthroughShaderProgram();
        }
        if (enableColorTransfers) {
            report("Bypassed · HDR is preserved; this model is trained for SDR");
            return new PassthroughShaderProgram();
        }
        // The asset closes after parsing. Catching RuntimeException also covers failures thrown
        // while building NeuralShaderProgram.
        try (InputStream model = context.getAssets().open(
                "enhancement/Anime4K_Restore_CNN_S.glsl")) {
            LearnedRestorationModel parsed = new LearnedRestorationModel(model);
            return new NeuralShaderProgram(context, mode, parsed, this::report, playbackSpeed);
        } catch (IOException | RuntimeException e) {
            report("Bypassed · neural model or graphics initialization unavailable");
            return new PassthroughShaderProgram();
        }
    }
}
