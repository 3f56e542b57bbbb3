/*
 * Tests the neural enhancement path in layers. LearnedRestorationModel parses a four-layer CNN
 * from a GLSL asset, runs it on the CPU against a deadline, and emits a fragment shader per layer.
 * NeuralEnhancementEffect picks a passthrough or a NeuralShaderProgram from the mode and the HDR
 * flag. NeuralShaderProgram checks sizes, times a baseline frame, and falls back with a status
 * message. EnhancementPolicy holds the budget, size and probe rules that those decisions rest on.
 * Status messages reach the seen list through listeners, and last drains the main looper before
 * reading the newest one.
 */
package com.zenretec.amazingplayer.enhancement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.media3.effect.PassthroughShaderProgram;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// Instrumented, the runner reads Robolectric's paused clock: a busy machine cannot make it miss
// a deadline. The program measures real time unless a test says otherwise.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zenretec.amazingplayer.enhancement.LearnedRestorationModel")
public class EnhancementTest {
    /**
     * Nanoseconds per millisecond, since every budget below is in nanoseconds.
     */
    private static final long MS = 1_000_000L;
    private Application app;
    private LearnedRestorationModel model;
    /**
     * Every status message from an effect or a program, in order. It is not cleared within a test.
     */
    private final List<String> seen = new ArrayList<>();

    /**
     * Each test parses the shipped asset afresh, so no runner or state carries over.
     */
    @Before public void load() throws IOException {
        app = RuntimeEnvironment.getApplication();
        model = new LearnedRestorationModel(app.getAssets().open("enhancement/Anime4K_Restore_CNN_S.glsl"));
    }

    @Test public void shippedModelSharpensEdgesAndKeepsFlatImages() {
        assertEquals(4, model.layers.length);
        // A 4×4 RGBA frame is 64 bytes, four per pixel with alpha last.
        LearnedRestorationModel.Runner runner = model.runner(4, 4);
        // Grey columns 64 64 192 192: the pixels beside the edge move apart by half the
        // difference to their neighbours' mean (112 and 144); alpha is kept.
        byte[] edge = new byte[64];
        for (int i = 0; i < 64; i++) edge[i] = (byte) (i % 4 == 3 ? 255 : i % 16 < 8 ? 64 : 192);
        ByteBuffer out = ByteBuffer.allocate(64);
        // A deadline of Long.MAX_VALUE can never pass, so the budget never cuts this run short.
        runner.run(ByteBuffer.wrap(edge), out, Long.MAX_VALUE);
        byte[] row = new byte[16];
        // Only the first row is checked, because all four input rows are identical.
        out.get(row, 0, 16);
        assertArrayEquals(new byte[] {64, 64, 64, -1, 40, 40, 40, -1, (byte) 216, (byte) 216,
            (byte) 216, -1, (byte) 192, (byte) 192, (byte) 192, -1}, row);
        byte[] flat = new byte[64];
        for (int i = 0; i < 64; i++) flat[i] = (byte) (i % 4 == 3 ? 200 : 128);
        runner.run(ByteBuffer.wrap(flat), out, Long.MAX_VALUE);
        // A flat frame, including its alpha of 200, comes back byte for byte.
        assertEquals(ByteBuffer.wrap(flat), out);

        // Only the last layer adds the original texture back and clamps to 0..1. The earlier
        // layers pass their raw network output on.
        String last = model.fragmentShader(3);
        assertTrue(last.contains("return result + texture2D(uOriginal, vUv);"));
        assertTrue(last.contains("gl_FragColor=clamp(network(),0.0,1.0);"));
        assertTrue(model.fragmentShader(2).contains("gl_FragColor=network();"));
    }

    @Test public void parserRefusesMalformedModels() throws IOException {
        // A one-plane first layer followed by three two-plane layers. Each refusal below edits
        // this good text in one way.
        String good = layer(1) + layer(2) + layer(2) + layer(2);
        assertEquals(4, parse(good).layers.length);
        refused("Expected four learned layers", layer(1) + layer(2) + layer(2));
        refused("Expected four learned layers", good + layer(2));
        refused("Unexpected layer shape", layer(1) + layer(1) + layer(2) + layer(2));
        // go_0(1.0, 1.0) is the ninth tap. Making it 2.0 puts a tap outside the 3×3 kernel.
        refused("Unexpected kernel shape", good.replace("go_0(1.0, 1.0)", "go_0(2.0, 1.0)"));
        // go_0(-1.0, 0.0) is the second tap. Rewriting it as the first tap's offset repeats that
        // tap.
        refused("Duplicate kernel", good.replace("go_0(-1.0, 0.0)", "go_0(-1.0, -1.0)"));
        refused("Invalid model coefficient", good.replace("vec4(0.0, 0.0, 0.0, 0.0)", "vec4(0.0, 0.0, 0.0, NaN)"));
        // The bias loses one component, so the weight count no longer matches.
        refused("Unexpected weight count", good.replace("vec4(0.0, 0.0, 0.0, 0.0)", "vec4(0.0, 0.0, 0.0)"));
        // 65,536 bytes are read; one more is refused rather than cut.
        String padded = "//" + "x".repeat(65_536 - 3 - good.length()) + "\n" + good;
        assertEquals(4, parse(padded).layers.length);
        // The leading space makes 65,537 bytes, one over the cap.
        refused("Unexpected model size", " " + padded);
    }

    @Test public void runnerStopsAtItsDeadlineAndRefusesLargeFrames() {
        ByteBuffer out = ByteBuffer.wrap(new byte[256]);
        // Byte 0 and position 3 act as markers to show that a refused run writes nothing.
        out.put(0, (byte) 7).position(3);
        assertThrows(LearnedRestorationModel.BudgetExceeded.class,
            () -> model.runner(8, 8).run(ByteBuffer.allocate(256), out, Long.MIN_VALUE));
        assertEquals(7, out.get(0));
        assertEquals(3, out.position());
        // 320×240 is 76,800 pixels, the CPU cap. One more column is refused.
        model.runner(320, 240);
        assertThrows(IllegalArgumentException.class, () -> model.runner(321, 240));
        // 65,536 × 65,536 is 2^32, which wraps to 0 in int arithmetic. It must still be refused,
        // as must a zero width.
        assertThrows(IllegalArgumentException.class, () -> model.runner(65_536, 65_536));
        assertThrows(IllegalArgumentException.class, () -> model.runner(0, 16));
    }

    @Test public void effectReportsItsModeAndBypassesHdr() throws Exception {
        NeuralEnhancementEffect off = effect(NeuralEnhancementEffect.MODE_OFF);
        // Off always yields a passthrough and reports that the original picture is kept.
        assertTrue(off.toGlShaderProgram(app, false) instanceof PassthroughShaderProgram);
        assertEquals("Off · original picture", last());
        assertTrue(off.isNoOp(320, 240));
        // An unknown mode such as 7 behaves as off.
        NeuralEnhancementEffect unknown = effect(7);
        assertTrue(unknown.isNoOp(320, 240));

        NeuralEnhancementEffect cpu = effect(NeuralEnhancementEffect.MODE_CPU);
        assertFalse(cpu.isNoOp(320, 240));
        // The second argument is Media3's useHdr. With HDR input, even the CPU mode is bypassed,
        // because the model is trained for SDR.
        assertTrue(cpu.toGlShaderProgram(app, true) instanceof PassthroughShaderProgram);
        assertEquals("Bypassed · HDR is preserved; this model is trained for SDR", last());
        assertTrue(cpu.toGlShaderProgram(app, false) instanceof NeuralShaderProgram);
        NeuralEnhancementEffect gpu = effect(NeuralEnhancementEffect.MODE_GPU);
        assertFalse(gpu.isNoOp(320, 240));
        assertTrue(gpu.toGlShaderProgram(app, false) instanceof NeuralShaderProgram);
    }

    @Test public void programChecksSizesAndFallsBack() throws Exception {
        NeuralShaderProgram gpu = program(NeuralEnhancementEffect.MODE_GPU, 1f);
        // 1920×1080 is 2,073,600 pixels, the GPU cap, so 1921 columns are bypassed and 1920 are
        // accepted.
        gpu.configure(1921, 1080);
        assertTrue(last().startsWith("Bypassed · GPU safety limit is 2,073,600"));
        gpu.configure(1920, 1080);
        assertEquals("GPU · checking this video's actual frame workload", last());
        // Two frames: the first is the baseline, the second applies the decision. Robolectric has
        // no OpenGL ES 3 context, so GPU mode falls back.
        gpu.drawFrame(1, 0);
        gpu.drawFrame(1, 33_333);
        assertEquals("Bypassed · GPU neural inference needs an active OpenGL ES 3 context", last());

        NeuralShaderProgram cpu = program(NeuralEnhancementEffect.MODE_CPU, 100f);
        cpu.configure(321, 240);
        assertEquals("Bypassed · CPU safety limit is 76,800 source pixels; use GPU for larger video", last());
        // At 100x the budget is the 0.5 ms floor: no real probe scaled to 320x240 fits it.
        cpu.configure(320, 240);
        cpu.drawFrame(1, 0);
        cpu.drawFrame(1, 1);
        assertEquals("Bypassed · CPU neural probe is too slow for this resolution; original picture retained",
            last());
    }

    // The program's clock is paused too: every measurement is 0 ms.
    @Config(instrumentedPackages = "com.zenretec.amazingplayer.enhancement.")
    @Test public void cpuProgramRestoresAfterTheBaselineFrame() throws Exception {
        NeuralShaderProgram cpu = program(NeuralEnhancementEffect.MODE_CPU, 1f);
        cpu.configure(320, 240);
        assertEquals("CPU · checking this video's actual frame workload", last());
        cpu.drawFrame(1, 0);
        // The first frame adds no status. seen still holds only the configure message.
        assertEquals(1, seen.size());
        cpu.drawFrame(1, 33_333);
        assertEquals("CPU CNN active · 0.0 ms measured · 320×240 · animation/line art", last());
    }

    @Test public void policyBudgetsSizesAndProbes() {
        // The asserted values fit 650 ns per unit of the argument from 8,000 to 100,000, capped at
        // 40 ms (100,000 would give 65 ms). Outside that range the budget is 16 ms.
        assertEquals(16 * MS, EnhancementPolicy.frameBudgetNanos(7_999));
        assertEquals(5_200_000L, EnhancementPolicy.frameBudgetNanos(8_000));
        assertEquals(6_500_000L, EnhancementPolicy.frameBudgetNanos(10_000));
        assertEquals(40 * MS, EnhancementPolicy.frameBudgetNanos(100_000));
        assertEquals(16 * MS, EnhancementPolicy.frameBudgetNanos(100_001));
        // The speed divides the budget: 6.5 ms / 2 = 3.25 ms. At 0.1 it rises to 65 ms and is
        // capped at 40 ms.
        assertEquals(3_250_000L, EnhancementPolicy.frameBudgetNanos(10_000, 2f));
        assertEquals(40 * MS, EnhancementPolicy.frameBudgetNanos(10_000, 0.1f));
        // 16 ms / 100 = 0.16 ms, which is raised to the 0.5 ms floor.
        assertEquals(500_000L, EnhancementPolicy.frameBudgetNanos(1, 100f));
        // A zero, negative, NaN or infinite speed leaves the 16 ms default unscaled.
        for (float odd : new float[] {0f, -2f, Float.NaN, Float.POSITIVE_INFINITY}) {
            assertEquals(16 * MS, EnhancementPolicy.frameBudgetNanos(1, odd));
        }

        // Zero or negative sizes are refused. The flag true uses the 1920×1080 GPU limit, and
        // false uses the 320×240 CPU limit.
        assertFalse(EnhancementPolicy.permittedSize(0, 240, false));
        assertFalse(EnhancementPolicy.permittedSize(-320, -240, true));
        assertTrue(EnhancementPolicy.permittedSize(320, 240, false));
        assertFalse(EnhancementPolicy.permittedSize(321, 240, false));
        assertTrue(EnhancementPolicy.permittedSize(1920, 1080, true));
        assertFalse(EnhancementPolicy.permittedSize(1921, 1080, true));
        assertFalse(EnhancementPolicy.permittedSize(65_536, 65_536, true));

        // A negative time, zero or negative pixel counts, or a zero budget never fit.
        assertFalse(EnhancementPolicy.probeFits(-1, 100, 200, 40 * MS));
        assertFalse(EnhancementPolicy.probeFits(1, 0, 200, 40 * MS));
        assertFalse(EnhancementPolicy.probeFits(1, 100, -200, 40 * MS));
        assertFalse(EnhancementPolicy.probeFits(1, 100, 200, 0));
        // 10 ms at 100 px extrapolates to 20 ms for 200 px, 27 ms with the allowance.
        assertTrue(EnhancementPolicy.probeFits(10 * MS, 100, 200, 27 * MS));
        // 27 ms fits and one nanosecond less does not, so the bound is inclusive.
        assertFalse(EnhancementPolicy.probeFits(10 * MS, 100, 200, 27 * MS - 1));
    }

    private NeuralEnhancementEffect effect(int mode) {
        // Every status from the effect is appended to seen.
        return new NeuralEnhancementEffect(app, mode).setListener(seen::add);
    }

    private NeuralShaderProgram program(int mode, float speed) {
        // speed feeds the frame budget the way frameBudgetNanos's second argument does. At 100,
        // the budget is the 0.5 ms floor.
        return new NeuralShaderProgram(app, mode, model, seen::add, speed);
    }

    private String last() {
        // Statuses are delivered on the main looper, so it is drained first. An empty seen throws
        // here.
        shadowOf(Looper.getMainLooper()).idle();
        return seen.get(seen.size() - 1);
    }

    /** One learned layer in the asset's form: 9 zero taps per input plane and a zero bias. */
    private static String layer(int planes) {
        StringBuilder s = new StringBuilder("//!DESC layer\nvec4 hook() {\n    vec4 result = vec4(0.0);\n");
        // Tap i reads plane i / 9 at row offset i % 9 / 3 − 1 and column offset i % 3 − 1. For
        // example, i = 5 gives go_0(0.0, 1.0), and i = 0 gives go_0(-1.0, -1.0).
        for (int i = 0; i < planes * 9; i++) {
            s.append("    result += mat4(0.0").append(", 0.0".repeat(15)).append(") * go_").append(i / 9)
                .append('(').append(i % 9 / 3 - 1).append(".0, ").append(i % 3 - 1).append(".0);\n");
        }
        return s.append("    result += vec4(0.0, 0.0, 0.0, 0.0);\n    return result;\n}\n").toString();
    }

    private static LearnedRestorationModel parse(String text) throws IOException {
        return new LearnedRestorationModel(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static void refused(String reason, String text) {
        // The message must match the reason exactly, and any other exception type fails the test.
        assertEquals(reason, assertThrows(IOException.class, () -> parse(text)).getMessage());
    }
}
