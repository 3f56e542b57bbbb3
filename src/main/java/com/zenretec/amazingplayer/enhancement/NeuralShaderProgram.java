/*
 * Wraps a four-pass restoration network as a Media3 GL effect and runs it either as fragment
 * shaders or through a CPU runner, falling back to a plain copy of the input whenever it cannot
 * keep up. configure resets all per-video state and checks the size limit. drawFrame then uses the
 * first frame only to record a timestamp. The second frame runs a short timed probe through
 * initialize, and later frames run the network while timing sampled frames against a budget taken
 * from timestamp spacing. Any failure, heat, slowness or limit sets bypass, which lasts until the
 * next configure and releases the per-frame GL objects and buffers.
 */
package com.zenretec.amazingplayer.enhancement;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Build;
import android.os.PowerManager;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.Size;
import androidx.media3.effect.BaseGlShaderProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;

/**
 * Media3 shader program that runs the learned restoration CNN on the GPU or the CPU, measures the
 * real frame cost, and falls back to the original picture when the work does not fit.
 */
final class NeuralShaderProgram extends BaseGlShaderProgram {
  /**
   * Receives the user-facing text for each state change: probing, active with timings, or bypassed
   * with a reason.
   */
  interface Status {
    void send(String message);
  }

  private static final int GPU_MODE = NeuralEnhancementEffect.MODE_GPU;
  /**
   * A frame is timed if it is among the first SAMPLE_FRAMES or its index is a multiple of
   * SKIP_INTERVAL. DISABLE_STREAK consecutive over-budget timings, or one timing above
   * SINGLE_FRAME_LIMIT_NS, turns restoration off.
   */
  private static final int SAMPLE_FRAMES = 5;
  private static final int SKIP_INTERVAL = 30;
  private static final int DISABLE_STREAK = 3;
  private static final long SINGLE_FRAME_LIMIT_NS = 120_000_000L;
  private static final long THERMAL_CHECK_INTERVAL_NS = 1_000_000_000L;

  private final int mode;
  private final LearnedRestorationModel model;
  private final Status status;
  private final PowerManager power;
  private final float playbackSpeed;
  /**
   * Holds one compiled program per network pass, built on first GPU initialization and kept across
   * configure calls until release.
   */
  private final Pass[] network = new Pass[4];
  private final Pass copy;
  /**
   * Two ping-pong render targets for intermediate signed features, allocated at full video size
   * only after the GPU probe passes.
   */
  private final Target[] featureMaps = new Target[2];

  private boolean bypass;
  private boolean initialized;
  private int width;
  private int height;
  private int frames;
  private int slowFrames;
  private double meanMillis;
  /**
   * Long.MIN_VALUE marks that no frame has arrived since configure, so the next frame is treated
   * as the first.
   */
  private long previousTimestampUs = Long.MIN_VALUE;
  /**
   * Defaults to 16 ms until two frames with increasing timestamps give a real spacing.
   */
  private long budgetNanos = 16_000_000L;
  private long lastThermalCheckNs;

  private LearnedRestorationModel.Runner cpu;
  /**
   * CPU path only: readback receives the input pixels as RGBA bytes, the runner writes into
   * restored, and cpuOutput is the texture restored is uploaded into.
   */
  private ByteBuffer readback;
  private ByteBuffer restored;
  private Target cpuOutput;
  private int readFbo;

  NeuralShaderProgram(
      Context context, int mode, LearnedRestorationModel model, Status status, float playbackSpeed) {
    super(false, 1);
    this.mode = mode;
    this.model = model;
    this.status = status;
    this.playbackSpeed = playbackSpeed;
    // May be null; tooWarm checks for that before asking for thermal status.
    power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    copy = new Pass(COPY);
  }

  @Override
  public Size configure(int inputWidth, int inputHeight) {
    // Releases anything sized for the previous input before the counters and flags are reset for
    // the new size.
    freeFrameResources();
    width = inputWidth;
    height = inputHeight;
    frames = 0;
    slowFrames = 0;
    initialized = false;
    bypass = false;
    previousTimestampUs = Long.MIN_VALUE;
    budgetNanos = 16_000_000L;
    meanMillis = 0;

    boolean gpu = mode == GPU_MODE;
    if (!EnhancementPolicy.permittedSize(width, height, gpu)) {
      disable(gpu
          ? "GPU safety limit is 2,073,600 source pixels; original picture retained"
          : "CPU safety limit is 76,800 source pixels; use GPU for larger video");
    } else {
      status.send((gpu ? "GPU" : "CPU") + " · checking this video's actual frame workload");
    }
    // Output size always equals input size, so copy and network passes draw with the same
    // viewport.
    return new Size(width, height);
  }

  @Override
  public void drawFrame(int inputTexture, long presentationTimeUs) throws VideoFrameProcessingException {
    // Media3 binds the output framebuffer before calling drawFrame. Every path, including bypass
    // and error paths, renders into it and rebinds it in the finally block.
    int destinationFrame = boundFramebuffer();
    int[] previousUnit = new int[1];
    int[] previousArrayBuffer = new int[1];
    // The active unit and array buffer are saved because Pass.draw changes both; they are restored
    // in the finally block.
    GLES20.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE, previousUnit, 0);
    GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, previousArrayBuffer, 0);

    boolean firstFrame = previousTimestampUs == Long.MIN_VALUE;
    if (!firstFrame) {
      long delta = presentationTimeUs - previousTimestampUs;
      // A zero or negative spacing, for example from a repeated or backward timestamp, keeps the
      // previous budget.
      if (delta > 0) {
        budgetNanos = EnhancementPolicy.frameBudgetNanos(delta, playbackSpeed);
      }
    }
    previousTimestampUs = presentationTimeUs;
    // Thermal status is checked on every frame, bypassed or not, but tooWarm only queries the
    // system once per second.
    if (!bypass && tooWarm()) {
      disable("device thermal status is elevated; original picture retained");
    }
    try {
      // The first frame only establishes the timestamp baseline.
      if (firstFrame && !bypass) {
        copyTo(inputTexture, destinationFrame);
        return;
      }
      if (!bypass && !initialized) {
        // Initialization runs on the second frame, once a budget exists, and may itself set
        // bypass. The checks below then copy the original on that same frame.
        initialize(inputTexture, destinationFrame);
      }
      if (bypass) {
        copyTo(inputTexture, destinationFrame);
        freeFrameResources();
        return;
      }

      long start = System.nanoTime();
      boolean gpu = mode == GPU_MODE;
      // Example: frames 0–4 are timed, 5–29 are not, then 30, 60, 90 and so on. glFinish only on
      // those frames makes the elapsed time include GPU work without stalling every frame.
      boolean measuredFrame = frames < SAMPLE_FRAMES || frames % SKIP_INTERVAL == 0;
      if (gpu) {
        runGpu(inputTexture, destinationFrame, width, height);
        if (measuredFrame) {
          GLES20.glFinish();
        }
      } else {
        // The CPU runner gets an absolute deadline one budget after start. Overrunning it surfaces
        // as BudgetExceeded, handled below.
        runCpu(inputTexture, destinationFrame, start + budgetNanos);
      }

      // GPU frames are only timed (and synchronised) while sampling.
      if (!gpu || measuredFrame) {
        long elapsed = System.nanoTime() - start;
        // Exponential average with weight 0.2 on the newest sample: 10 ms, then 20 ms, gives 10
        // then 10 × 0.8 + 20 × 0.2 = 12 ms.
        meanMillis = meanMillis == 0 ? elapsed / 1e6 : meanMillis * 0.8 + elapsed / 1e6 * 0.2;
        // Any on-budget timing resets the streak, so only consecutive slow samples count toward
        // DISABLE_STREAK.
        slowFrames = elapsed > budgetNanos ? slowFrames + 1 : 0;
        if (elapsed > SINGLE_FRAME_LIMIT_NS || slowFrames >= DISABLE_STREAK) {
          disable(String.format(
              Locale.ROOT,
              "measured %.1f ms exceeds the %.1f ms playback budget",
              elapsed / 1e6,
              budgetNanos / 1e6));
          copyTo(inputTexture, destinationFrame);
          freeFrameResources();
          return;
        }
        // 60 is a multiple of SKIP_INTERVAL, so each reported frame is also a timed one with a
        // fresh mean.
        if (frames == 0 || frames % 60 == 0) {
          status.send(String.format(
              Locale.ROOT,
              "%s CNN active · %.1f ms measured · %d×%d · animation/line art",
              gpu ? "GPU" : "CPU",
              meanMillis,
              width,
              height));
        }
      }
      // Skipped on the first frame and on every bypass return, so frames counts only frames that
      // went through the network.
      frames++;
    } catch (LearnedRestorationModel.BudgetExceeded tooSlow) {
      disable("CPU inference exceeded this video's frame budget");
      copyTo(inputTexture, destinationFrame);
      freeFrameResources();
    } catch (RuntimeException | OutOfMemoryError unsafe) {
      // Any failure disables restoration for this video and shows the original frame instead.
      clearErrors();
      disable("neural processing unavailable on this graphics path; original picture retained");
      copyTo(inputTexture, destinationFrame);
      freeFrameResources();
    } finally {
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, destinationFrame);
      GLES20.glViewport(0, 0, width, height);
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, previousArrayBuffer[0]);
      GLES20.glActiveTexture(previousUnit[0]);
    }
  }

  private void initialize(int sourceTexture, int destinationFrame) {
    // Set before any work, so a probe that fails or throws is not retried on later frames; bypass
    // carries the outcome instead.
    initialized = true;
    if (mode == GPU_MODE) {
      initializeGpu(sourceTexture, destinationFrame);
    } else {
      initializeCpu();
    }
  }

  private void initializeCpu() {
    // The probe runs on a 24×16 RGBA buffer filled with a fixed byte pattern. The first run warms
    // up and the second is timed. EnhancementPolicy.probeFits then weighs that time against the
    // full frame's pixel count and the budget.
    LearnedRestorationModel.Runner probe = model.runner(24, 16);
    ByteBuffer input = ByteBuffer.allocateDirect(24 * 16 * 4);
    ByteBuffer output = ByteBuffer.allocateDirect(24 * 16 * 4);
    for (int i = 0; i < input.capacity(); i++) {
      input.put(i, (byte) ((i * 37 + 19) & 255));
    }
    probe.run(input, output, System.nanoTime() + 40_000_000L);
    long start = System.nanoTime();
    probe.run(input, output, start + 40_000_000L);
    if (!EnhancementPolicy.probeFits(
        System.nanoTime() - start, 24 * 16, width * height, budgetNanos)) {
      disable("CPU neural probe is too slow for this resolution; original picture retained");
      return;
    }

    cpu = model.runner(width, height);
    // Four bytes per pixel match the RGBA unsigned-byte format used by glReadPixels and
    // glTexSubImage2D in runCpu.
    readback = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
    restored = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
    cpuOutput = new Target(width, height, false);
    int[] name = new int[1];
    // An empty framebuffer that runCpu reattaches to each frame's input texture so the input can
    // be read back.
    GLES20.glGenFramebuffers(1, name, 0);
    readFbo = name[0];
    checkGl();
  }

  private void initializeGpu(int sourceTexture, int destinationFrame) {
    String version = GLES20.glGetString(GLES20.GL_VERSION);
    // The version string must report OpenGL ES 3 or higher, because the signed feature maps use
    // GLES30 half-float textures.
    if (version == null || !version.matches(".*OpenGL ES (?:[3-9])\\..*")) {
      disable("GPU neural inference needs an active OpenGL ES 3 context");
      return;
    }
    int[] range = new int[2];
    int[] precision = new int[1];
    GLES20.glGetShaderPrecisionFormat(
        GLES20.GL_FRAGMENT_SHADER, GLES20.GL_HIGH_FLOAT, range, 0, precision, 0);
    // Precision is the value reported for highp fragment floats; below 16, high float support is
    // treated as insufficient.
    if (precision[0] < 16) {
      disable("GPU fragment precision is insufficient for signed neural features");
      return;
    }
    int[] maximum = new int[1];
    GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maximum, 0);
    if (width > maximum[0] || height > maximum[0]) {
      disable("video exceeds the GPU texture limit");
      return;
    }

    for (int pass = 0; pass < network.length; pass++) {
      if (network[pass] == null) {
        network[pass] = new Pass(model.fragmentShader(pass));
      }
    }

    // Time the network at a small working size, then allocate the full-size feature maps.
    int probeWidth = Math.min(width, 320);
    int probeHeight = Math.min(height, 180);
    featureMaps[0] = new Target(probeWidth, probeHeight, true);
    featureMaps[1] = new Target(probeWidth, probeHeight, true);
    Target scratch = new Target(probeWidth, probeHeight, false);
    long start;
    long end;
    try {
      // An untimed warm-up run, followed by a timed one bracketed by glFinish so only finished GPU
      // work is measured.
      runGpu(sourceTexture, scratch.fbo, probeWidth, probeHeight);
      GLES20.glFinish();
      start = System.nanoTime();
      runGpu(sourceTexture, scratch.fbo, probeWidth, probeHeight);
      GLES20.glFinish();
      end = System.nanoTime();
    } finally {
      // The probe targets are always freed, even if runGpu throws. The output framebuffer is
      // rebound because runGpu left a probe target bound.
      scratch.release();
      releaseFeatureMaps();
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, destinationFrame);
    }
    if (!EnhancementPolicy.probeFits(
        end - start, probeWidth * probeHeight, width * height, budgetNanos)) {
      disable("GPU neural probe is too slow for this resolution; original picture retained");
      return;
    }
    featureMaps[0] = new Target(width, height, true);
    featureMaps[1] = new Target(width, height, true);
  }

  /**
   * Pass 0 reads the source and writes map 0, pass 1 writes map 1, pass 2 writes map 0 again, and
   * pass 3 writes finalFbo. Each pass reads the previous pass's map, and every pass also gets the
   * source texture as its original input.
   */
  private void runGpu(int sourceTexture, int finalFbo, int targetWidth, int targetHeight) {
    int previousTexture = sourceTexture;
    for (int pass = 0; pass < 4; pass++) {
      int output = pass == 3 ? finalFbo : featureMaps[pass & 1].fbo;
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, output);
      GLES20.glViewport(0, 0, targetWidth, targetHeight);
      network[pass].draw(previousTexture, sourceTexture, targetWidth, targetHeight);
      if (pass < 3) {
        previousTexture = featureMaps[pass & 1].texture;
      }
    }
    checkGl();
  }

  private void runCpu(int sourceTexture, int finalFbo, long deadline) {
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, readFbo);
    // Attaching the input texture as a colour attachment lets glReadPixels read it as a
    // framebuffer. An incomplete attachment throws, which drawFrame turns into bypass.
    GLES20.glFramebufferTexture2D(
        GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, sourceTexture, 0);
    if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        != GLES20.GL_FRAMEBUFFER_COMPLETE) {
      throw new IllegalStateException("Input readback unavailable");
    }
    // Resets the position to zero so the read fills the buffer from the start.
    readback.clear();
    GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, readback);
    checkGl();

    cpu.run(readback, restored, deadline);

    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cpuOutput.texture);
    // Uploads into the existing cpuOutput storage; cpuOutput is then drawn through the copy pass
    // into the real output framebuffer.
    GLES20.glTexSubImage2D(
        GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, restored);
    copyTo(cpuOutput.texture, finalFbo);
    checkGl();
  }

  private boolean tooWarm() {
    long now = System.nanoTime();
    // Between checks it reports not warm, so heat is noticed up to about one second late.
    if (now - lastThermalCheckNs < THERMAL_CHECK_INTERVAL_NS) {
      return false;
    }
    lastThermalCheckNs = now;
    // getCurrentThermalStatus exists from API 29; older devices are never treated as too warm.
    return Build.VERSION.SDK_INT >= 29
        && power != null
        && power.getCurrentThermalStatus() >= PowerManager.THERMAL_STATUS_MODERATE;
  }

  private void disable(String reason) {
    bypass = true;
    status.send("Bypassed · " + reason);
  }

  private void copyTo(int sourceTexture, int destinationFrame) {
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, destinationFrame);
    GLES20.glViewport(0, 0, width, height);
    // The copy shader has no uOriginal uniform, so passing the same texture twice has no effect
    // beyond uInput.
    copy.draw(sourceTexture, sourceTexture, width, height);
  }

  private static int boundFramebuffer() {
    int[] value = new int[1];
    GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, value, 0);
    return value[0];
  }

  private static void checkGl() {
    int error = GLES20.glGetError();
    if (error != GLES20.GL_NO_ERROR) {
      throw new IllegalStateException("GL error " + error);
    }
  }

  private static void clearErrors() {
    // Capped at 16 reads so a context that keeps reporting errors cannot loop forever.
    for (int i = 0; i < 16 && GLES20.glGetError() != GLES20.GL_NO_ERROR; i++) {
      // Drain pending OpenGL errors.
    }
  }

  private void releaseFeatureMaps() {
    for (int i = 0; i < featureMaps.length; i++) {
      if (featureMaps[i] != null) {
        featureMaps[i].release();
        featureMaps[i] = null;
      }
    }
  }

  /**
   * Releases only what is sized to the current video. The network and copy programs survive so a
   * later configure can reuse them.
   */
  private void freeFrameResources() {
    releaseFeatureMaps();
    if (cpuOutput != null) {
      cpuOutput.release();
      cpuOutput = null;
    }
    if (readFbo != 0) {
      GLES20.glDeleteFramebuffers(1, new int[] {readFbo}, 0);
      readFbo = 0;
    }
    cpu = null;
    readback = null;
    restored = null;
  }

  @Override
  public void release() throws VideoFrameProcessingException {
    freeFrameResources();
    copy.release();
    for (Pass pass : network) {
      if (pass != null) {
        pass.release();
      }
    }
    super.release();
  }

  /**
   * Draws a full-screen quad from clip-space corners and maps −1..1 positions to 0..1 texture
   * coordinates for every pass.
   */
  private static final String VERTEX = "attribute vec2 aPosition;"
      + "varying vec2 vUv;"
      + "void main(){gl_Position=vec4(aPosition,0.0,1.0);vUv=aPosition*0.5+0.5;}";
  private static final String COPY = "precision mediump float;"
      + "varying vec2 vUv;uniform sampler2D uInput;"
      + "void main(){gl_FragColor=texture2D(uInput,vUv);}";

  /**
   * An offscreen colour texture with its framebuffer, using nearest filtering and clamped edges so
   * neighbouring texels are read exactly. Signed targets use RGBA16F half floats so features can
   * hold negative and fractional values; others use 8-bit RGBA.
   */
  private static final class Target {
    int fbo;
    int texture;

    Target(int width, int height, boolean signed) {
      try {
        int[] name = new int[1];
        GLES20.glGenTextures(1, name, 0);
        texture = name[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        if (signed) {
          GLES30.glTexImage2D(
              GLES20.GL_TEXTURE_2D,
              0,
              GLES30.GL_RGBA16F,
              width,
              height,
              0,
              GLES20.GL_RGBA,
              GLES30.GL_HALF_FLOAT,
              null);
        } else {
          GLES20.glTexImage2D(
              GLES20.GL_TEXTURE_2D,
              0,
              GLES20.GL_RGBA,
              width,
              height,
              0,
              GLES20.GL_RGBA,
              GLES20.GL_UNSIGNED_BYTE,
              null);
        }
        GLES20.glGenFramebuffers(1, name, 0);
        fbo = name[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D,
            texture,
            0);
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
            != GLES20.GL_FRAMEBUFFER_COMPLETE) {
          throw new IllegalStateException("Signed feature maps unavailable");
        }
        checkGl();
      } catch (RuntimeException e) {
        // Deletes whatever was already created before rethrowing, so a half-built target does not
        // leak GL objects.
        release();
        throw e;
      }
    }

    void release() {
      if (fbo != 0) {
        GLES20.glDeleteFramebuffers(1, new int[] {fbo}, 0);
        fbo = 0;
      }
      if (texture != 0) {
        GLES20.glDeleteTextures(1, new int[] {texture}, 0);
        texture = 0;
      }
    }
  }

  private static final class Pass {
    private final int program;
    private final int position;
    private final int input;
    private final int original;
    private final int texel;
    private final FloatBuffer vertices;

    Pass(String fragment) {
      // The vertex shader is compiled outside the try but is still deleted in the finally block
      // whether linking succeeds or fails.
      int vertexShader = compile(GLES20.GL_VERTEX_SHADER, VERTEX);
      int fragmentShader = 0;
      int created = 0;
      try {
        fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragment);
        created = GLES20.glCreateProgram();
        GLES20.glAttachShader(created, vertexShader);
        GLES20.glAttachShader(created, fragmentShader);
        GLES20.glLinkProgram(created);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(created, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
          throw new IllegalStateException(
              "Neural shader link failed: " + GLES20.glGetProgramInfoLog(created));
        }
        program = created;
      } catch (RuntimeException failure) {
        if (created != 0) {
          GLES20.glDeleteProgram(created);
        }
        throw failure;
      } finally {
        // Releasing complete shader objects is safe: a program keeps its linked code alive.
        GLES20.glDeleteShader(vertexShader);
        if (fragmentShader != 0) {
          GLES20.glDeleteShader(fragmentShader);
        }
      }
      // Uniform locations are −1 when a shader does not declare that uniform; draw skips uOriginal
      // and uTexel in that case.
      position = GLES20.glGetAttribLocation(program, "aPosition");
      input = GLES20.glGetUniformLocation(program, "uInput");
      original = GLES20.glGetUniformLocation(program, "uOriginal");
      texel = GLES20.glGetUniformLocation(program, "uTexel");
      vertices = ByteBuffer.allocateDirect(4 * 2 * Float.BYTES)
          .order(ByteOrder.nativeOrder())
          .asFloatBuffer();
      vertices.put(new float[] {-1, -1, 1, -1, -1, 1, 1, 1}).position(0);
    }

    private static int compile(int type, String source) {
      int shader = GLES20.glCreateShader(type);
      GLES20.glShaderSource(shader, source);
      GLES20.glCompileShader(shader);
      int[] compiled = new int[1];
      GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
      if (compiled[0] == 0) {
        String log = GLES20.glGetShaderInfoLog(shader);
        GLES20.glDeleteShader(shader);
        throw new IllegalStateException("Neural shader compile failed: " + log);
      }
      return shader;
    }

    void draw(int texture, int originalTexture, int passWidth, int passHeight) {
      GLES20.glUseProgram(program);
      GLES20.glDisable(GLES20.GL_BLEND);
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
      GLES20.glUniform1i(input, 0);
      if (original >= 0) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, originalTexture);
        GLES20.glUniform1i(original, 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      }
      if (texel >= 0) {
        // Gives shaders the size of one texel at the current pass size, so neighbour sampling
        // stays correct at both probe and full size.
        GLES20.glUniform2f(texel, 1f / passWidth, 1f / passHeight);
      }
      // With no array buffer bound, the client-side FloatBuffer below is used as vertex data
      // instead of being read as an offset.
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
      vertices.position(0);
      GLES20.glEnableVertexAttribArray(position);
      GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices);
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
      GLES20.glDisableVertexAttribArray(position);
    }

    void release() {
      GLES20.glDeleteProgram(program);
    }
  }
}
