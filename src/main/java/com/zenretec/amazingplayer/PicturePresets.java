package com.zenretec.amazingplayer;

import androidx.media3.effect.Effect;
import androidx.media3.effect.GaussianBlur;
import androidx.media3.effect.RgbMatrix;

import java.util.ArrayList;
import java.util.List;

/** The cinematic looks offered in the Looks sheet, and the video effects that produce them. */
final class PicturePresets {
    private static final String NATURAL = "Natural";
    /** The first entry is the original picture; the sheet's buttons drop the word "Cinematic ". */
    static final String[] NAMES = {
            NATURAL,
            "Cinematic Teal & Orange",
            "Cinematic Noir",
            "Cinematic Warm",
            "Cinematic Cool",
            "Cinematic Dream",
    };
    static final String[] DESCRIPTIONS = {
            "The original picture, with no color grade.",
            "Warmer skin tones against teal shadows and skies.",
            "Black and white with brighter highlights.",
            "Golden warmth: more red, less blue.",
            "Crisp blue tint: less red, more blue.",
            "Soft pastel colors with a gentle blur that softens the picture.",
    };
    /** Swatch per look, dark enough for white button text. */
    static final int[] COLORS = {
            0xFF4A5560,
            0xFF1E6B70,
            0xFF2E2E33,
            0xFF9A4E1C,
            0xFF2B4F8A,
            0xFF7A4F8F,
    };
    /**
     * Each look's grade as a row-major 3 x 3 RGB matrix (output = grade × input), parallel to
     * NAMES; null means no grade. Rows mostly sum to about 1, so greys keep their brightness.
     */
    private static final float[][] GRADES = {
            null,
            {
                    1.18f, -0.08f, -0.10f,
                    0.10f, 0.80f, 0.10f,
                    -0.12f, 0.22f, 0.90f,
            },
            // Rec. 709 luma in every row removes colour; the 1.1 gain stretches contrast upward
            // from black.
            {
                    0.2339f, 0.7867f, 0.0794f,
                    0.2339f, 0.7867f, 0.0794f,
                    0.2339f, 0.7867f, 0.0794f,
            },
            {
                    1.08f, 0f, 0f,
                    0f, 1.00f, 0f,
                    0f, 0f, 0.85f,
            },
            {
                    0.88f, 0f, 0f,
                    0f, 1.02f, 0f,
                    0f, 0f, 1.12f,
            },
            // 80% saturation with a faint rose tint.
            {
                    0.8762f, 0.1488f, 0.0150f,
                    0.0417f, 0.9242f, 0.0142f,
                    0.0434f, 0.1459f, 0.8307f,
            },
    };
    /** Index in NAMES of the one look that also blurs. */
    private static final int DREAM = 5;
    /** Blur sigma at full strength, and the floor that keeps it positive. */
    private static final float MAX_SIGMA = 2f;
    private static final float MIN_SIGMA = 0.1f;

    private PicturePresets() {}

    /** The name if it is a known look, otherwise "Natural". */
    static String normalize(String name) {
        return indexOf(name) < 0 ? NATURAL : name;
    }

    /**
     * The effects for a look at a strength of 0–100: the colour grade, plus a blur for Dream.
     * Natural, unknown names and a strength of 0 or less give an empty list. The list is
     * mutable so the caller can append its own effects.
     */
    static List<Effect> effects(String name, int strength) {
        List<Effect> effects = new ArrayList<>(2);
        int index = indexOf(name);
        int amount = Math.min(100, strength);
        if (index < 0 || GRADES[index] == null || amount <= 0) return effects;
        // The matrix is built once here; the lambda hands back the same array for every frame.
        float[] matrix = blend(GRADES[index], amount / 100f);
        effects.add((RgbMatrix) (presentationTimeUs, useHdr) -> matrix);
        if (index == DREAM) {
            // The blur runs after the grade and grows with the strength.
            effects.add(new GaussianBlur(Math.max(MIN_SIGMA, MAX_SIGMA * amount / 100f)));
        }
        return effects;
    }

    private static int indexOf(String name) {
        if (name == null) return -1;
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) return i;
        }
        return -1;
    }

    /**
     * Blends the identity toward a row-major 3 x 3 grade by t and returns it as a column-major
     * 4 x 4 matrix, the layout android.opengl.Matrix uses. Alpha's row and column stay identity.
     */
    private static float[] blend(float[] grade, float t) {
        float[] matrix = new float[16];
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float identity = row == column ? 1f : 0f;
                matrix[column * 4 + row] = identity + (grade[row * 3 + column] - identity) * t;
            }
        }
        matrix[15] = 1f;
        return matrix;
    }
}
