/*
 * Records 48 kHz mono 16-bit PCM from the phone microphone or a Bluetooth headset, encodes it to
 * Opus with Android's MediaCodec, and passes each encoded 20 ms packet to a Listener. start()
 * claims the running flag under a lock and runs capture() on one background thread. capture()
 * checks permission and encoder support, switches the audio mode and route, and builds the
 * recorder and encoder. It then runs encodeLoop until stop(), shutdown() or the expiry time ends
 * it. The first encoded output triggers onStarted with the Opus header and delays parsed from the
 * encoder's codec-specific data. The finally block restores the previous audio mode and releases
 * everything before running is cleared.
 */
package cloud.dorrobex.walkietalkie;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Captures the selected input as Opus packets for Training Mode.
 */
final class WalkieMonitorCapture {
  private static final String TAG = "WalkieMonitorCapture";

  /**
   * All callbacks run on the capture thread. onStarted fires at most once per session, before its
   * first onPacket. An error raised after recording began produces onFailure followed by
   * onStopped.
   */
  interface Listener {
    void onStarted(String sessionId, String inputDevice, OpusCodecInfo codecInfo);
    void onPacket(String sessionId, long sequence, long timestampUs, long durationUs, byte[] payload);
    void onStopped(String sessionId, String reason);
    void onFailure(String sessionId, String code, String message);
  }

  /**
   * Keeps its own copy of the header, so later changes to the caller's array do not reach it; a
   * null header becomes empty. Both delays are in nanoseconds, and readOpusCodecInfo leaves them
   * at -1 when they are not found.
   */
  static final class OpusCodecInfo {
    final byte[] identificationHeader;
    final long preSkipNs;
    final long seekPreRollNs;

    OpusCodecInfo(byte[] identificationHeader, long preSkipNs, long seekPreRollNs) {
      this.identificationHeader = identificationHeader == null
          ? new byte[0]
          : Arrays.copyOf(identificationHeader, identificationHeader.length);
      this.preSkipNs = preSkipNs;
      this.seekPreRollNs = seekPreRollNs;
    }

    /**
     * 19 bytes is the smallest header that extractLegacyIdentificationHeader accepts, so an empty
     * header or a -1 delay makes the info incomplete.
     */
    boolean isComplete() {
      return identificationHeader.length >= 19
          && startsWith(identificationHeader, "OpusHead")
          && preSkipNs >= 0
          && seekPreRollNs >= 0;
    }
  }

  static final int SAMPLE_RATE = 48_000;
  static final int CHANNELS = 1;
  static final int PACKET_DURATION_MS = 20;
  /**
   * 48000 * 20 / 1000 = 960 samples per packet, which is 960 * 1 channel * 2 bytes = 1920 bytes of
   * PCM.
   */
  private static final int SAMPLES_PER_PACKET = SAMPLE_RATE * PACKET_DURATION_MS / 1_000;
  private static final int BYTES_PER_PACKET = SAMPLES_PER_PACKET * CHANNELS * Short.BYTES;
  static final int OPUS_BIT_RATE = 24_000;
  /**
   * Used as the wait for dequeueInputBuffer, and as the output wait while flushing at end of
   * stream.
   */
  private static final long CODEC_TIMEOUT_US = 10_000;

  private final Context context;
  private final Listener listener;
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final Object lifecycleLock = new Object();
  /**
   * running is true from a successful start() until capture's finally block has released
   * everything. stopRequested is polled by every loop on the capture thread.
   */
  private volatile boolean running;
  private volatile boolean stopRequested;
  private volatile String stopReason = "stopped";
  /**
   * Published so that stop(), called from another thread, can stop the recorder and unblock a
   * pending blocking read.
   */
  private volatile AudioRecord activeRecord;

  WalkieMonitorCapture(Context context, Listener listener) {
    this.context = context.getApplicationContext();
    this.listener = listener;
  }

  /**
   * Returns false while a previous session, including its cleanup, is still running. An
   * expiresAtMillis of zero or less means the session never expires.
   */
  boolean start(String sessionId, String preferredInput, long expiresAtMillis) {
    synchronized (lifecycleLock) {
      if (running) {
        return false;
      }
      running = true;
      stopRequested = false;
      stopReason = "stopped";
    }
    executor.execute(() -> capture(
        sessionId,
        normalizeInput(preferredInput),
        expiresAtMillis));
    return true;
  }

  /**
   * May be called from any thread. stopRequested is set before the recorder is stopped, so a
   * blocked read that returns early is taken as a stop rather than a failure. A stop issued while
   * idle is forgotten, because start() resets both fields.
   */
  void stop(String reason) {
    stopRequested = true;
    stopReason = valueOrDefault(reason, "stopped");
    final AudioRecord record = activeRecord;
    if (record != null) {
      try {
        record.stop();
      } catch (IllegalStateException ignored) {
        // The recorder is not recording or has already been released.
      }
    }
  }

  boolean isRunning() {
    return running;
  }

  /**
   * shutdownNow interrupts the capture thread, and the executor accepts no new tasks afterwards.
   */
  void shutdown() {
    stop("service_stopped");
    executor.shutdownNow();
  }

  static boolean isOpusEncoderAvailable() {
    // The MediaCodec Opus encoder type requires Android Q, so older versions always report false.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return false;
    }
    try {
      final MediaFormat format = createOpusFormat();
      final MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
      return list.findEncoderForFormat(format) != null;
    } catch (RuntimeException error) {
      Log.w(TAG, "Unable to inspect Opus encoder", error);
      return false;
    }
  }

  /**
   * The returned order is auto, then bluetooth when a headset input is present, then phone, for
   * example ["auto", "bluetooth", "phone"].
   */
  static List<String> availableInputs(Context context) {
    final List<String> inputs = new ArrayList<>();
    inputs.add("auto");
    inputs.add("phone");
    if (hasBluetoothInput(context)) {
      inputs.add(1, "bluetooth");
    }
    return inputs;
  }

  /**
   * Each resource starts out null, so the finally block releases only what was actually created.
   * started becomes true only once the recorder is confirmed to be recording, and it decides
   * whether onStopped is sent.
   */
  private void capture(String sessionId, String preferredInput, long expiresAtMillis) {
    AudioManager audioManager = null;
    AudioRecord record = null;
    MediaCodec encoder = null;
    boolean started = false;
    int previousAudioMode = AudioManager.MODE_NORMAL;
    // Audio priority helps the blocking reads keep pace with the recorder.
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
    try {
      if (ContextCompat.checkSelfPermission(
          context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        throw new CaptureException("microphone_permission_missing",
            "Microphone permission is not granted");
      }
      if (!isOpusEncoderAvailable()) {
        throw new CaptureException("opus_encoder_unavailable",
            "This phone does not provide the Android Opus encoder required for Training Mode");
      }

      audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      if (audioManager == null) {
        throw new CaptureException("audio_manager_unavailable",
            "Android audio routing is unavailable");
      }
      // The previous mode is saved so that releaseCommunicationRoute can restore it.
      previousAudioMode = audioManager.getMode();
      audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

      // Throws CaptureException when bluetooth was explicitly requested but no headset input
      // exists; "auto" falls back to the phone.
      final String actualInput = resolveInput(context, preferredInput);
      prepareCommunicationRoute(audioManager, actualInput);

      final int minimumBuffer = AudioRecord.getMinBufferSize(
          SAMPLE_RATE,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT);
      if (minimumBuffer <= 0) {
        throw new CaptureException("audio_record_unavailable",
            "Unable to allocate the microphone buffer");
      }
      final AudioFormat audioFormat = new AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(SAMPLE_RATE)
          .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
          .build();
      // The buffer is the larger of twice the platform minimum and four packets (7680 bytes),
      // which leaves room for reads to lag behind.
      record = new AudioRecord.Builder()
          .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
          .setAudioFormat(audioFormat)
          .setBufferSizeInBytes(Math.max(minimumBuffer * 2, BYTES_PER_PACKET * 4))
          .build();
      if (record.getState() != AudioRecord.STATE_INITIALIZED) {
        throw new CaptureException("audio_record_unavailable",
            "The selected microphone could not be initialized");
      }
      // A null device, or a preference that Android declines, leaves the choice to the system
      // route that prepareCommunicationRoute set up.
      final AudioDeviceInfo selectedDevice = findInputDevice(audioManager, actualInput);
      if (selectedDevice != null && !record.setPreferredDevice(selectedDevice)) {
        Log.w(TAG, "Android declined preferred input " + actualInput + "; continuing with system route");
      }

      encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
      encoder.configure(createOpusFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      encoder.start();
      // Published before startRecording, so a stop() that arrives from now on can reach the
      // recorder. Its IllegalStateException is swallowed, and stopRequested still ends the loop.
      activeRecord = record;
      record.startRecording();
      if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
        throw new CaptureException("microphone_start_failed",
            "The microphone did not begin recording");
      }
      started = true;
      Log.i(TAG, "Training capture started session=" + sessionId + " input=" + actualInput);

      // Returns normally on stop or expiry, and throws CaptureException when a read or encoder
      // buffer fails.
      encodeLoop(sessionId, actualInput, expiresAtMillis, record, encoder);
    } catch (SecurityException error) {
      Log.e(TAG, "Training capture permission failure", error);
      listener.onFailure(sessionId,
          "microphone_permission_denied",
          "Android denied microphone or Bluetooth access");
    } catch (CaptureException error) {
      Log.e(TAG, "Training capture failed code=" + error.code + " message=" + error.getMessage());
      listener.onFailure(sessionId, error.code, error.getMessage());
    } catch (IOException | IllegalArgumentException | IllegalStateException error) {
      Log.e(TAG, "Training capture failed", error);
      listener.onFailure(sessionId, "capture_failed",
          valueOrDefault(error.getMessage(), "Unable to capture training audio"));
    } finally {
      // Cleared first, so a concurrent stop() no longer touches a recorder that is about to be
      // released.
      activeRecord = null;
      if (record != null) {
        try {
          // The recorder may already have been stopped by stop() on another thread, so it is
          // stopped only if it is still recording.
          if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            record.stop();
          }
        } catch (IllegalStateException ignored) {
        }
        record.release();
      }
      if (encoder != null) {
        try {
          encoder.stop();
        } catch (IllegalStateException ignored) {
        }
        encoder.release();
      }
      if (audioManager != null) {
        releaseCommunicationRoute(audioManager, previousAudioMode);
      }
      // Cleared only after the recorder, encoder and audio route are released, so start() keeps
      // returning false until the previous session has fully let go. The reason is read under the
      // same lock, before a new start() can reset it.
      final String reason;
      synchronized (lifecycleLock) {
        reason = stopReason;
        running = false;
      }
      // Sessions that failed before recording began are reported only through onFailure.
      if (started) {
        listener.onStopped(sessionId, reason);
      }
      Log.i(TAG, "Training capture stopped session=" + sessionId + " reason=" + reason);
    }
  }

  /**
   * Each pass reads one 20 ms PCM packet, queues it, and drains any finished output.
   * packetSequence counts emitted packets across all drain calls. The timestamp advances 20000 µs
   * per queued input, so the third input is stamped 40000.
   */
  private void encodeLoop(String sessionId,
                          String inputDevice,
                          long expiresAtMillis,
                          AudioRecord record,
                          MediaCodec encoder) {
    final byte[] pcmPacket = new byte[BYTES_PER_PACKET];
    final MediaCodec.BufferInfo encoderInfo = new MediaCodec.BufferInfo();
    final CaptureState captureState = new CaptureState();
    long packetSequence = 0L;
    long packetTimestampUs = 0L;

    while (!stopRequested) {
      // Expiry is measured on the wall clock and checked once per packet, so a session can overrun
      // its deadline by up to one read.
      if (expiresAtMillis > 0 && System.currentTimeMillis() >= expiresAtMillis) {
        stopReason = "expired";
        stopRequested = true;
        break;
      }

      final int bytesRead = readPacket(record, pcmPacket);
      // A zero or negative count after a stop is a normal end. Without a stop it means the
      // recorder failed.
      if (bytesRead <= 0) {
        if (stopRequested) {
          break;
        }
        throw new CaptureException("microphone_read_failed",
            "The microphone stopped providing audio");
      }

      int inputIndex;
      // Output is drained while waiting for a free input buffer, so the codec is not left holding
      // finished packets it cannot hand back. The wait is abandoned once a stop is requested.
      do {
        packetSequence += drainEncoder(
            sessionId,
            inputDevice,
            encoder,
            encoderInfo,
            captureState,
            packetSequence,
            false);
        inputIndex = encoder.dequeueInputBuffer(CODEC_TIMEOUT_US);
      } while (inputIndex < 0 && !stopRequested);
      // A negative index is possible here only when a stop was requested while waiting.
      if (inputIndex < 0) {
        break;
      }

      final ByteBuffer input = encoder.getInputBuffer(inputIndex);
      if (input == null) {
        throw new CaptureException("opus_encoder_failed",
            "The Opus encoder input buffer is unavailable");
      }
      input.clear();
      input.put(pcmPacket, 0, bytesRead);
      encoder.queueInputBuffer(inputIndex, 0, bytesRead, packetTimestampUs, 0);
      packetSequence += drainEncoder(
          sessionId,
          inputDevice,
          encoder,
          encoderInfo,
          captureState,
          packetSequence,
          false);
      // The timestamp advances a full 20 ms even when a stop cut the read short.
      packetTimestampUs += PACKET_DURATION_MS * 1_000L;
    }

    // One attempt is made to queue an empty end-of-stream buffer, and a forced drain then collects
    // the remaining packets. If no input buffer frees up within 10 ms, the encoder's pending
    // output is not collected.
    final int inputIndex = encoder.dequeueInputBuffer(CODEC_TIMEOUT_US);
    if (inputIndex >= 0) {
      encoder.queueInputBuffer(
          inputIndex,
          0,
          0,
          packetTimestampUs,
          MediaCodec.BUFFER_FLAG_END_OF_STREAM);
      drainEncoder(
          sessionId,
          inputDevice,
          encoder,
          encoderInfo,
          captureState,
          packetSequence,
          true);
    }
  }

  /**
   * Issues blocking reads until the array is full, for example 960 + 960 bytes. It returns fewer
   * bytes if a stop arrives partway. A zero or negative count from read is returned as-is, and any
   * bytes already gathered are discarded.
   */
  private int readPacket(AudioRecord record, byte[] packet) {
    int offset = 0;
    while (offset < packet.length && !stopRequested) {
      final int count = record.read(packet, offset, packet.length - offset, AudioRecord.READ_BLOCKING);
      if (count <= 0) {
        return count;
      }
      offset += count;
    }
    return offset;
  }

  /**
   * In normal mode it polls without waiting and returns at the first empty poll. In end-of-stream
   * mode it keeps going after a stop, waits 10 ms per poll, and gives up after five empty polls in
   * total. It returns how many packets were emitted, so the caller can advance the sequence.
   */
  private long drainEncoder(String sessionId,
                            String inputDevice,
                            MediaCodec encoder,
                            MediaCodec.BufferInfo info,
                            CaptureState captureState,
                            long firstPacketSequence,
                            boolean endOfStream) {
    long emitted = 0L;
    int retries = 0;
    while (!stopRequested || endOfStream) {
      final int outputIndex = encoder.dequeueOutputBuffer(
          info,
          endOfStream ? CODEC_TIMEOUT_US : 0L);
      if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
        if (!endOfStream) {
          break;
        }
        if (++retries >= 5) {
          break;
        }
        continue;
      }
      // The new output format carries the csd buffers that readOpusCodecInfo parses.
      if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        final MediaFormat format = encoder.getOutputFormat();
        Log.i(TAG, "Opus output format=" + format);
        notifyStarted(sessionId, inputDevice, format, captureState);
        continue;
      }
      // Any other negative status is skipped, and polling continues.
      if (outputIndex < 0) {
        continue;
      }

      final ByteBuffer output = encoder.getOutputBuffer(outputIndex);
      // Codec-config and empty buffers are not audio packets. They are skipped here but still
      // released below.
      final boolean codecConfig = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
      if (!codecConfig && info.size > 0 && output != null) {
        // This covers encoders that deliver audio before reporting a format change, using that
        // buffer's own output format.
        if (!captureState.startedNotified) {
          notifyStarted(sessionId, inputDevice, encoder.getOutputFormat(outputIndex), captureState);
        }
        // Position and limit are set so that exactly the encoder's valid bytes are copied.
        output.position(info.offset);
        output.limit(info.offset + info.size);
        final byte[] payload = new byte[info.size];
        output.get(payload);
        listener.onPacket(
            sessionId,
            firstPacketSequence + emitted,
            info.presentationTimeUs,
            PACKET_DURATION_MS * 1_000L,
            payload);
        emitted += 1L;
      }
      // Every dequeued buffer must go back to the codec, or it runs out of output buffers.
      encoder.releaseOutputBuffer(outputIndex, false);
      if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
        break;
      }
    }
    return emitted;
  }

  private void notifyStarted(String sessionId,
                             String inputDevice,
                             MediaFormat format,
                             CaptureState captureState) {
    // The flag is set before the callback, so a second notification is suppressed even if the
    // listener re-enters.
    if (captureState.startedNotified) {
      return;
    }
    final OpusCodecInfo codecInfo = readOpusCodecInfo(format);
    captureState.startedNotified = true;
    listener.onStarted(sessionId, inputDevice, codecInfo);
  }

  /**
   * Reads the Opus identification header and the native-endian pre-skip and seek pre-roll
   * values from MediaCodec's CSD buffers, in either the legacy or the marker-based layout.
   */
  static OpusCodecInfo readOpusCodecInfo(MediaFormat format) {
    // In the legacy layout, csd-0 is the raw header and the delays come from csd-1 and csd-2. In
    // the marker layout, csd-0 is a series of records, each an 8-byte ASCII marker, an 8-byte
    // length, then the value. For example, an AOPUSDLY record of length 8 spans 24 bytes, and the
    // next marker starts right after it.
    final byte[] csd0 = copyCsd(format, "csd-0");
    byte[] identificationHeader = new byte[0];
    long preSkipNs = -1L;
    long seekPreRollNs = -1L;
    if (startsWith(csd0, "OpusHead")) {
      identificationHeader = extractLegacyIdentificationHeader(csd0);
    } else if (startsWith(csd0, "AOPUSHDR")) {
      for (int offset = 0; offset + 16 <= csd0.length; ) {
        final String marker = new String(
            csd0,
            offset,
            8,
            StandardCharsets.US_ASCII);
        final long length = readNativeLong(csd0, offset + 8);
        // A negative length or one that overruns the buffer stops parsing, while values found in
        // earlier records are kept.
        if (length < 0
            || length > Integer.MAX_VALUE
            || offset + 16L + length > csd0.length) {
          break;
        }
        final int valueOffset = offset + 16;
        final int valueSize = (int) length;
        // Records with unrecognised markers, or delay records that are not exactly 8 bytes, are
        // skipped using their length.
        if ("AOPUSHDR".equals(marker)) {
          identificationHeader = extractLegacyIdentificationHeader(
              Arrays.copyOfRange(csd0, valueOffset, valueOffset + valueSize));
        } else if ("AOPUSDLY".equals(marker) && valueSize == 8) {
          preSkipNs = readNativeLong(csd0, valueOffset);
        } else if ("AOPUSPRL".equals(marker) && valueSize == 8) {
          seekPreRollNs = readNativeLong(csd0, valueOffset);
        }
        offset = valueOffset + valueSize;
      }
    }

    final byte[] audioDelay = copyCsd(format, "csd-1");
    final byte[] preRoll = copyCsd(format, "csd-2");
    // When csd-1 or csd-2 holds at least 8 bytes, its value overrides any delay taken from the
    // csd-0 markers.
    if (audioDelay.length >= 8) {
      preSkipNs = readNativeLong(audioDelay, 0);
    }
    if (preRoll.length >= 8) {
      seekPreRollNs = readNativeLong(preRoll, 0);
    }
    return new OpusCodecInfo(identificationHeader, preSkipNs, seekPreRollNs);
  }

  /**
   * Copies from the buffer's current position to its limit. Reading through a duplicate leaves the
   * format's own buffer position untouched. A missing key or buffer gives an empty array.
   */
  private static byte[] copyCsd(MediaFormat format, String key) {
    if (format == null || !format.containsKey(key)) {
      return new byte[0];
    }
    final ByteBuffer source = format.getByteBuffer(key);
    if (source == null) {
      return new byte[0];
    }
    final ByteBuffer duplicate = source.duplicate();
    final byte[] copy = new byte[duplicate.remaining()];
    duplicate.get(copy);
    return copy;
  }

  private static byte[] extractLegacyIdentificationHeader(byte[] data) {
    if (!startsWith(data, "OpusHead") || data.length < 19) {
      return new byte[0];
    }
    // Byte 9 is read as the channel count and byte 18 as the mapping family. Family 0 gives 19
    // bytes; any other family gives 21 plus the channel count, so 2 channels give 23. Bytes beyond
    // that size are dropped.
    final int channelCount = data[9] & 0xff;
    final int mappingFamily = data[18] & 0xff;
    final int candidateSize = mappingFamily == 0 ? 19 : 21 + channelCount;
    if (channelCount < 1 || candidateSize > data.length) {
      return new byte[0];
    }
    return Arrays.copyOf(data, candidateSize);
  }

  /**
   * Returns -1 when fewer than 8 bytes remain, which callers cannot tell apart from a stored -1.
   * Native order is used to read the values in the device's own byte order.
   */
  private static long readNativeLong(byte[] data, int offset) {
    if (offset < 0 || offset + 8 > data.length) {
      return -1L;
    }
    return ByteBuffer
        .wrap(data, offset, 8)
        .order(ByteOrder.nativeOrder())
        .getLong();
  }

  /**
   * Compares only the leading bytes as ASCII. A null array or one shorter than the marker never
   * matches.
   */
  private static boolean startsWith(byte[] data, String marker) {
    final byte[] expected = marker.getBytes(StandardCharsets.US_ASCII);
    if (data == null || data.length < expected.length) {
      return false;
    }
    for (int index = 0; index < expected.length; index++) {
      if (data[index] != expected[index]) {
        return false;
      }
    }
    return true;
  }

  private static MediaFormat createOpusFormat() {
    final MediaFormat format = MediaFormat.createAudioFormat(
        MediaFormat.MIMETYPE_AUDIO_OPUS,
        SAMPLE_RATE,
        CHANNELS);
    format.setInteger(MediaFormat.KEY_BIT_RATE, OPUS_BIT_RATE);
    // Allows two packets (3840 bytes) per input buffer, so each 1920-byte read always fits.
    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, BYTES_PER_PACKET * 2);
    return format;
  }

  /**
   * Receives a normalized value, so anything other than bluetooth or phone is auto. Auto picks
   * bluetooth whenever a headset input is present.
   */
  private static String resolveInput(Context context, String preferredInput) {
    if ("bluetooth".equals(preferredInput)) {
      if (!hasBluetoothInput(context)) {
        throw new CaptureException("bluetooth_unavailable",
            "The Bluetooth headset microphone is not connected");
      }
      return "bluetooth";
    }
    if ("phone".equals(preferredInput)) {
      return "phone";
    }
    return hasBluetoothInput(context)
        ? "bluetooth"
        : "phone";
  }

  private static boolean hasBluetoothInput(Context context) {
    final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    if (audioManager == null) {
      return false;
    }
    try {
      for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
        if (isBluetoothInput(device)) {
          return true;
        }
      }
    } catch (SecurityException error) {
      Log.w(TAG, "Bluetooth input inspection denied", error);
    }
    return false;
  }

  /**
   * For bluetooth it returns the first Bluetooth input. Otherwise, or when none is listed, it
   * returns the last built-in mic seen. It returns null if there is none or enumeration is denied.
   */
  private static AudioDeviceInfo findInputDevice(AudioManager audioManager, String input) {
    AudioDeviceInfo builtInMic = null;
    try {
      for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
        if ("bluetooth".equals(input) && isBluetoothInput(device)) {
          return device;
        }
        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
          builtInMic = device;
        }
      }
    } catch (SecurityException error) {
      Log.w(TAG, "Input enumeration denied", error);
    }
    return builtInMic;
  }

  private static void prepareCommunicationRoute(AudioManager audioManager, String input) {
    // On Android S and later, phone selects the first speaker or earpiece among the available
    // communication devices. Any other input, which is always bluetooth after resolveInput,
    // requires a Bluetooth device and throws if there is none or Android refuses it. Older
    // versions toggle SCO instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if ("phone".equals(input)) {
        audioManager.clearCommunicationDevice();
        for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
          if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
              || device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
            audioManager.setCommunicationDevice(device);
            break;
          }
        }
        return;
      }
      for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
        if (isBluetoothCommunicationDevice(device)) {
          if (!audioManager.setCommunicationDevice(device)) {
            throw new CaptureException("bluetooth_route_failed",
                "Android could not select the Bluetooth headset");
          }
          return;
        }
      }
      throw new CaptureException("bluetooth_unavailable",
          "The Bluetooth headset is not available for calls");
    }
    if ("bluetooth".equals(input)) {
      audioManager.startBluetoothSco();
      audioManager.setBluetoothScoOn(true);
    } else {
      audioManager.setBluetoothScoOn(false);
      audioManager.stopBluetoothSco();
    }
  }

  /**
   * A SecurityException is only logged, so the finally block in capture still finishes its
   * cleanup.
   */
  private static void releaseCommunicationRoute(AudioManager audioManager, int previousAudioMode) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        audioManager.clearCommunicationDevice();
      } else {
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
      }
      audioManager.setMode(previousAudioMode);
    } catch (SecurityException error) {
      Log.w(TAG, "Unable to release Bluetooth communication route", error);
    }
  }

  /**
   * An SCO device always counts; a BLE headset counts only on Android S and later.
   */
  private static boolean isBluetoothInput(AudioDeviceInfo device) {
    final int type = device.getType();
    return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        && type == AudioDeviceInfo.TYPE_BLE_HEADSET);
  }

  private static boolean isBluetoothCommunicationDevice(AudioDeviceInfo device) {
    final int type = device.getType();
    return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        && type == AudioDeviceInfo.TYPE_BLE_HEADSET);
  }

  /**
   * Matching ignores case, so "Bluetooth" becomes bluetooth. Null, blank or unknown values become
   * auto.
   */
  private static String normalizeInput(String input) {
    final String value = valueOrDefault(input, "auto").toLowerCase(Locale.ROOT);
    return "bluetooth".equals(value)
        || "phone".equals(value)
        ? value
        : "auto";
  }

  /**
   * The blank check trims the value, but a non-blank value is returned untrimmed.
   */
  private static String valueOrDefault(String value, String fallback) {
    return value == null || value.trim().isEmpty() ? fallback : value;
  }

  /**
   * A mutable holder created per encodeLoop call, so separate drainEncoder calls share the
   * started-notified flag for one session.
   */
  private static final class CaptureState {
    boolean startedNotified;
  }

  /**
   * Unchecked, so static helpers can throw it without declaring it. capture() passes its code to
   * onFailure.
   */
  private static final class CaptureException extends RuntimeException {
    final String code;

    CaptureException(String code, String message) {
      super(message);
      this.code = code;
    }
  }
}
