/*
 * Connects Flutter to the device microphone and speaker. A method channel takes commands to start
 * and stop capture, queue speech chunks for playback, drop queued playback and release everything.
 * An event channel streams captured 16-bit mono PCM back to Dart: a reader thread posts each chunk
 * to the main thread, and the sink set by onListen delivers it. Playback runs on one worker thread
 * that lazily builds a streaming AudioTrack and writes chunks in order, while a generation counter
 * lets clearPlayback discard chunks still queued. Starting capture switches the audio mode to
 * in-communication, and stopping it restores the saved mode.
 */
package com.dorvalor.customers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class AssistantLiveAudioBridge(
    private val context: Context,
    messenger: BinaryMessenger,
) : EventChannel.StreamHandler {
    /**
     * Input is 16 kHz and output 24 kHz, both 16-bit mono, so a 1,280-byte input chunk is 640
     * samples, or 40 ms of audio.
     */
    companion object {
        private const val CONTROL_CHANNEL = "com.instakart.customers/assistant_pcm_audio"
        private const val INPUT_CHANNEL = "com.instakart.customers/assistant_pcm_input"
        private const val INPUT_RATE = 16_000
        private const val OUTPUT_RATE = 24_000
        private const val INPUT_CHUNK_BYTES = 1_280
        private const val INPUT_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val OUTPUT_CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO
        private const val PCM_FORMAT = AudioFormat.ENCODING_PCM_16BIT
    }

    /**
     * The reader and playback threads post every event-sink call here instead of calling the sink
     * directly.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Runs every AudioTrack write and the release in disposeAudio one after another, in the order
     * they were queued.
     */
    private val playbackExecutor = Executors.newSingleThreadExecutor()
    /**
     * Set before the reader starts and cleared by stopCapture; the reader loop checks it on every
     * pass.
     */
    private val recording = AtomicBoolean(false)
    /**
     * Raised by clearPlayback; each queued chunk compares it with the value it saw when it was
     * queued.
     */
    private val playbackGeneration = AtomicInteger()

    private var audioRecord: AudioRecord? = null
    private var audioTrack: AudioTrack? = null
    private var recordingThread: Thread? = null
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Mode saved by startCapture and put back by restoreAudioMode; null means there is nothing to
     * restore.
     */
    private var previousAudioMode: Int? = null
    private var echoCanceler: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null

    init {
        EventChannel(messenger, INPUT_CHANNEL).setStreamHandler(this)
        // A startCapture exception reaches Dart as capture_start_failed with its message;
        // playChunk with missing or empty bytes answers false without queueing, and the other
        // commands answer true.
        MethodChannel(messenger, CONTROL_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "startCapture" -> {
                    runCatching { startCapture() }
                        .onSuccess { result.success(true) }
                        .onFailure { error ->
                            result.error("capture_start_failed", error.message, null)
                        }
                }
                "stopCapture" -> {
                    stopCapture()
                    result.success(true)
                }
                "playChunk" -> {
                    val bytes = call.argument<ByteArray>("bytes")
                    if (bytes == null || bytes.isEmpty()) {
                        result.success(false)
                    } else {
                        playChunk(bytes)
                        result.success(true)
                    }
                }
                "clearPlayback" -> {
                    clearPlayback()
                    result.success(true)
                }
                "stopAudio" -> {
                    disposeAudio()
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Only one sink is kept; a new onListen replaces it, and chunks read while it is null are
     * dropped.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    /**
     * Cancelling the stream also stops capture, since no listener is left to take the chunks.
     */
    override fun onCancel(arguments: Any?) {
        eventSink = null
        stopCapture()
    }

    /**
     * Returns at once if already recording; each check that can throw runs before the audio mode
     * or any field changes, so a failed start leaves the bridge idle.
     */
    private fun startCapture() {
        if (recording.get()) return
        val permission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            throw IllegalStateException("Microphone permission is required.")
        }

        // getMinBufferSize returns a negative error code when the rate or format is unsupported,
        // hence the <= 0 check.
        val minimumBuffer = AudioRecord.getMinBufferSize(INPUT_RATE, INPUT_CHANNEL_CONFIG, PCM_FORMAT)
        if (minimumBuffer <= 0) {
            throw IllegalStateException("This device does not support 16 kHz PCM recording.")
        }

        // The buffer holds at least four chunks: if the minimum were 1,024 bytes, 5,120 bytes
        // would be used.
        val recordBuffer = maxOf(minimumBuffer, INPUT_CHUNK_BYTES * 4)
        val nextRecord = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            INPUT_RATE,
            INPUT_CHANNEL_CONFIG,
            PCM_FORMAT,
            recordBuffer,
        )
        if (nextRecord.state != AudioRecord.STATE_INITIALIZED) {
            nextRecord.release()
            throw IllegalStateException("Microphone could not be initialized.")
        }

        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The mode is saved before the switch so that stopCapture or disposeAudio can put it back.
        previousAudioMode = audioManager.mode
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

        audioRecord = nextRecord
        // Effects attach to the recorder's session; if create returns null the field becomes null
        // and the release in stopCapture skips it.
        if (AcousticEchoCanceler.isAvailable()) {
            echoCanceler = AcousticEchoCanceler.create(nextRecord.audioSessionId)?.apply {
                setEnabled(true)
            }
        }
        if (NoiseSuppressor.isAvailable()) {
            noiseSuppressor = NoiseSuppressor.create(nextRecord.audioSessionId)?.apply {
                setEnabled(true)
            }
        }
        // The flag is set before recording starts so the reader loop, started right after, does
        // not exit on its first check.
        recording.set(true)
        nextRecord.startRecording()

        // Reads microphone chunks and forwards them to the event sink on the main thread.
        recordingThread = Thread(
            {
                val buffer = ByteArray(INPUT_CHUNK_BYTES)
                while (recording.get()) {
                    val read = nextRecord.read(buffer, 0, buffer.size)
                    if (read > 0) {
                        // Each chunk is copied because the next read reuses the buffer; a short
                        // read of 600 bytes yields a 600-byte chunk.
                        val chunk = if (read == buffer.size) buffer.copyOf() else buffer.copyOf(read)
                        mainHandler.post { eventSink?.success(chunk) }
                    } else if (read < 0) {
                        mainHandler.post {
                            eventSink?.error("capture_read_failed", "Microphone read failed: $read", null)
                            // The failed recorder is let go so that a later start records again.
                            if (audioRecord === nextRecord) stopCapture()
                        }
                        // The loop ends at once, but recording stays true until the posted
                        // stopCapture runs.
                        break
                    }
                }
            },
            "gemini-live-microphone",
        ).also { it.start() }
    }

    private fun stopCapture() {
        // Only the call that flips recording from true to false does the teardown; later calls
        // return at once.
        val wasRecording = recording.getAndSet(false)
        if (!wasRecording) return

        try {
            // Any exception from stop is ignored so that the rest of the teardown still runs.
            audioRecord?.stop()
        } catch (_: Throwable) {
        }
        // stop ends a read in flight; the reader is joined so release never runs under it.
        recordingThread?.join()
        audioRecord?.release()
        audioRecord = null
        echoCanceler?.release()
        echoCanceler = null
        noiseSuppressor?.release()
        noiseSuppressor = null
        recordingThread = null
        restoreAudioMode()
    }

    /**
     * Builds the track on first use from the playback worker and reuses it until disposeAudio
     * clears it; the buffer is at least OUTPUT_RATE * 2 = 48,000 bytes, one second of 24 kHz
     * 16-bit mono.
     */
    private fun ensureAudioTrack(): AudioTrack {
        audioTrack?.let { return it }

        val minimumBuffer = AudioTrack.getMinBufferSize(OUTPUT_RATE, OUTPUT_CHANNEL_CONFIG, PCM_FORMAT)
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(PCM_FORMAT)
                    .setSampleRate(OUTPUT_RATE)
                    .setChannelMask(OUTPUT_CHANNEL_CONFIG)
                    .build(),
            )
            .setBufferSizeInBytes(maxOf(minimumBuffer, OUTPUT_RATE * 2))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        // This throw becomes a playback_failed event in playChunk, and since audioTrack stays null
        // the next chunk tries to build again.
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            throw IllegalStateException("Speaker output could not be initialized.")
        }
        track.setVolume(1.0f)
        // Playback starts once here, so each later write goes straight to output.
        track.play()
        audioTrack = track
        return track
    }

    private fun playChunk(bytes: ByteArray) {
        // The single-thread executor keeps chunks in arrival order, and WRITE_BLOCKING stalls only
        // this worker, never the main thread. A chunk queued before a clearPlayback is skipped.
        val generation = playbackGeneration.get()
        playbackExecutor.execute {
            if (generation != playbackGeneration.get()) return@execute
            try {
                val track = ensureAudioTrack()
                // With WRITE_BLOCKING the call returns only after all bytes are handed to the
                // track.
                track.write(bytes, 0, bytes.size, AudioTrack.WRITE_BLOCKING)
            } catch (error: Throwable) {
                mainHandler.post {
                    eventSink?.error("playback_failed", error.message, null)
                }
            }
        }
    }

    /**
     * Chunks still queued are skipped, and pause, flush and play drop the track's audio but keep the
     * track for later chunks. Each step is guarded on its own so one failure does not skip the rest.
     */
    private fun clearPlayback() {
        playbackGeneration.incrementAndGet()
        val track = audioTrack ?: return
        try {
            track.pause()
        } catch (_: Throwable) {
        }
        try {
            track.flush()
        } catch (_: Throwable) {
        }
        try {
            track.play()
        } catch (_: Throwable) {
        }
    }

    /**
     * Capture stops at once, while the track is stopped and released on the playback worker after
     * any chunks queued ahead of it; clearing audioTrack lets a later playChunk build a new one.
     */
    fun disposeAudio() {
        stopCapture()
        playbackExecutor.execute {
            audioTrack?.apply {
                try {
                    stop()
                } catch (_: Throwable) {
                }
                release()
            }
            audioTrack = null
        }
        restoreAudioMode()
    }

    /**
     * Does nothing when no mode is saved, so the second call in disposeAudio after stopCapture
     * changes nothing.
     */
    private fun restoreAudioMode() {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        previousAudioMode?.let { audioManager.mode = it }
        previousAudioMode = null
    }
}
