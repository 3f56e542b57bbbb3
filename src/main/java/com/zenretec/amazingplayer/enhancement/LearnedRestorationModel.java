/*
 * Reads a shader source of at most 64 KiB, splits it into "//!DESC" sections, and turns each
 * section that has a hook function into a layer: four bias values plus 3x3 convolution taps, each
 * a 4x4 matrix, over one or two input planes. Exactly four layers are accepted. The first must
 * have 9 taps and each later one 18. fragmentShader re-emits each stored layer body as a GLES
 * fragment shader, while Runner evaluates the same weights on the CPU and adds the last layer's
 * output to the original pixels.
 */
package com.zenretec.amazingplayer.enhancement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Restoration CNN weights parsed from a GLSL shader asset, usable either as GPU fragment
 * shaders or through a CPU runner.
 */
final class LearnedRestorationModel {
    /**
     * Captures the 16 matrix coefficients, the input plane (0 or 1) and the x and y offsets of one
     * tap, such as a mat4 literal multiplied by go_1(-1.0, 0.0).
     */
    private static final Pattern TERM = Pattern.compile(
        "mat4\\(([^)]+)\\)\\s*\\*\\s*go_([01])\\((-?[\\d.]+),\\s*(-?[\\d.]+)\\)");
    /**
     * Captures the four constants that each layer adds to the sum of its taps.
     */
    private static final Pattern BIAS = Pattern.compile("result \\+= vec4\\(([^)]+)\\)");

    final Layer[] layers;

    LearnedRestorationModel(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[4_096];
        for (int n; (n = stream.read(chunk)) != -1; ) {
            // The limit is checked before each write, so an oversized stream fails without
            // buffering more than 64 KiB.
            if (bytes.size() + n > 65_536) throw new IOException("Unexpected model size");
            bytes.write(chunk, 0, n);
        }
        String source = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        ArrayList<Layer> parsed = new ArrayList<>();

        // Text before the first marker and sections without a hook are skipped; a body runs from
        // the hook's opening brace to the last closing brace in its section.
        for (String section : source.split("//!DESC")) {
            int hook = section.indexOf("vec4 hook() {");
            if (hook < 0) continue;
            String body = section.substring(hook + "vec4 hook() {".length(), section.lastIndexOf('}'));
            Matcher biasMatch = BIAS.matcher(body);
            if (!biasMatch.find()) throw new IOException("Model bias missing");
            Layer layer = new Layer(numbers(biasMatch.group(1), 4), body);
            Matcher term = TERM.matcher(body);
            boolean[][] seen = new boolean[2][9];
            int terms = 0;
            while (term.find()) {
                int input = Integer.parseInt(term.group(2));
                int x = Math.round(Float.parseFloat(term.group(3)));
                int y = Math.round(Float.parseFloat(term.group(4)));
                if (Math.abs(x) > 1 || Math.abs(y) > 1) throw new IOException("Unexpected kernel shape");
                // Offsets must round to -1, 0 or 1. For example, x = -1 and y = 1 give slot 2, and
                // x = 1 and y = -1 give slot 6. Runner uses the same formula with dx and dy, so
                // both paths index kernels alike.
                int slot = (x + 1) * 3 + y + 1;
                if (seen[input][slot]) throw new IOException("Duplicate kernel");
                seen[input][slot] = true;
                layer.kernels[input][slot] = numbers(term.group(1), 16);
                terms++;
            }
            // With duplicates rejected, 18 taps fill every slot on both planes. Any slot a layer
            // leaves unfilled keeps zero weights.
            if (terms != (parsed.isEmpty() ? 9 : 18)) throw new IOException("Unexpected layer shape");
            parsed.add(layer);
        }
        if (parsed.size() != 4) throw new IOException("Expected four learned layers");
        layers = parsed.toArray(new Layer[0]);
    }

    /**
     * Requires exactly the expected count of finite floats. NaN, infinity and parse errors all
     * surface as IOException, so the constructor fails in one way.
     */
    private static float[] numbers(String source, int expected) throws IOException {
        String[] parts = source.split(",");
        if (parts.length != expected) throw new IOException("Unexpected weight count");
        float[] values = new float[expected];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = Float.parseFloat(parts[i].trim());
                if (!Float.isFinite(values[i])) throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            throw new IOException("Invalid model coefficient", e);
        }
        return values;
    }

    /**
     * Layer 0 samples the input as is. Later layers define go_0 and go_1 as the positive part and
     * the negated negative part of each sample, matching Runner's plane choice. The caller must
     * bind uInput, uOriginal and uTexel, and only layer 3 clamps its result to 0..1.
     */
    String fragmentShader(int layer) {
        String header = layer == 0
            ? "#define go_0(x_off, y_off) (texture2D(uInput, vUv + vec2(x_off, y_off) * uTexel))\n"
            : "#define go_0(x_off, y_off) max(texture2D(uInput, vUv + vec2(x_off, y_off) * uTexel), 0.0)\n"
            + "#define go_1(x_off, y_off) max(-texture2D(uInput, vUv + vec2(x_off, y_off) * uTexel), 0.0)\n";
        String body = layers[layer].body
            .replace("MAIN_tex(MAIN_pos)", "texture2D(uOriginal, vUv)");
        return "precision highp float;\nvarying vec2 vUv;\nuniform sampler2D uInput;"
            + "\nuniform sampler2D uOriginal;\nuniform vec2 uTexel;\n" + header
            + "vec4 network() {" + body + "}\nvoid main(){gl_FragColor="
            + (layer == 3 ? "clamp(network(),0.0,1.0)" : "network()") + ";}\n";
    }

    Runner runner(int width, int height) {
        return new Runner(width, height);
    }

    static final class Layer {
        final float[] bias;
        final float[][][] kernels = new float[2][9][16];
        final String body;

        Layer(float[] bias, String body) {
            this.bias = bias;
            this.body = body;
        }
    }

    /** Reusable two-plane RGBA32F CPU runner with a wall-clock deadline checked every fourth row. */
    final class Runner {
        final int width;
        final int height;
        private final float[] original;
        private final float[] first;
        private final float[] second;

        Runner(int width, int height) {
            // The pixel cap keeps width * height * 4 well within int range; 320 x 240 gives
            // 307,200 floats per plane.
            if (width <= 0 || height <= 0 || (long) width * height > EnhancementPolicy.CPU_MAX_PIXELS) {
                throw new IllegalArgumentException("Software neural restoration is limited to 76,800 pixels");
            }
            this.width = width;
            this.height = height;
            original = new float[width * height * 4];
            first = new float[original.length];
            second = new float[original.length];
        }

        /**
         * Input must hold width * height * 4 RGBA bytes, read by absolute index so its position
         * does not move. Output needs room for the same count and is left flipped for reading.
         */
        void run(ByteBuffer input, ByteBuffer output, long deadlineNanos) {
            for (int i = 0; i < original.length; i++) original[i] = (input.get(i) & 0xff) / 255f;
            float[] current = original;
            for (int layerIndex = 0; layerIndex < layers.length; layerIndex++) {
                Layer layer = layers[layerIndex];
                // Layers alternate between first and second, so each layer reads the previous
                // output while writing the other plane, and original stays intact for the final
                // residual add.
                float[] out = (layerIndex & 1) == 0 ? first : second;
                for (int y = 0; y < height; y++) {
                    // Because only every fourth row is checked, work can run up to three rows past
                    // the deadline. A throw leaves output untouched.
                    if ((y & 3) == 0 && System.nanoTime() > deadlineNanos) {
                        throw new BudgetExceeded();
                    }
                    for (int x = 0; x < width; x++) {
                        float r = layer.bias[0], g = layer.bias[1], b = layer.bias[2], a = layer.bias[3];
                        for (int dx = -1; dx <= 1; dx++) {
                            // Out-of-range neighbours repeat the nearest edge pixel, like
                            // clamp-to-edge texture sampling.
                            int clampedX = Math.max(0, Math.min(width - 1, x + dx));
                            for (int dy = -1; dy <= 1; dy++) {
                                int clampedY = Math.max(0, Math.min(height - 1, y + dy));
                                int source = (clampedX + clampedY * width) * 4;
                                int slot = (dx + 1) * 3 + dy + 1;
                                // Layer 0 reads only RGB, so input alpha never reaches the
                                // network.
                                for (int c = 0; c < (layerIndex == 0 ? 3 : 4); c++) {
                                    float value = current[source + c];
                                    // A negative value feeds plane 1 as its magnitude. This equals
                                    // the shader's max(x,0) and max(-x,0) pair, since the other
                                    // plane then adds zero.
                                    int plane = layerIndex > 0 && value < 0f ? 1 : 0;
                                    if (plane == 1) value = -value;
                                    float[] weights = layer.kernels[plane][slot];
                                    int w = c * 4;
                                    r += weights[w] * value;
                                    g += weights[w + 1] * value;
                                    b += weights[w + 2] * value;
                                    a += weights[w + 3] * value;
                                }
                            }
                        }
                        int target = (x + y * width) * 4;
                        out[target] = r;
                        out[target + 1] = g;
                        out[target + 2] = b;
                        out[target + 3] = a;
                    }
                }
                current = out;
            }
            ((Buffer) output).clear();
            // Each RGB channel is the clamped sum of original and network output, so 0.5 + 0.6
            // gives 1.0 and stores 255. Alpha is copied from the input.
            for (int i = 0; i < original.length; i += 4) {
                for (int c = 0; c < 3; c++) {
                    float restored = Math.max(0f, Math.min(1f, original[i + c] + current[i + c]));
                    output.put((byte) Math.round(restored * 255f));
                }
                output.put((byte) Math.round(original[i + 3] * 255f));
            }
            ((Buffer) output).flip();
        }
    }

    /**
     * Unchecked, so run can abort from deep inside the loops without a throws clause.
     */
    static final class BudgetExceeded extends RuntimeException {
        BudgetExceeded() {
            super("Neural inference exceeded the playback time budget");
        }
    }
}
