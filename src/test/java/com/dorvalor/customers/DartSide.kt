/*
 * Acts for Dart and for the audio hardware under Robolectric. It finds the handlers the bridge put
 * on the messenger, calls them in-process, and records each reply, event and error. Microphone
 * reads consume the bytes queued by speak, and every track write lands in played. Events the
 * bridge posts to the main looper only arrive while await idles that looper.
 */
package com.dorvalor.customers

import android.media.AudioTrack
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.util.concurrent.CopyOnWriteArrayList

/** Plays Dart (channels found by type), the microphone (fed by [speak]) and the speaker ([played]). */
class DartSide(activity: MainActivity) : ShadowAudioRecord.AudioRecordSource {
    private val handlers = activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers.values
    /**
     * single fails unless the bridge registered exactly one method handler and one stream handler.
     */
    private val control = handlers.filterIsInstance<MethodChannel.MethodCallHandler>().single()
    val input = handlers.filterIsInstance<EventChannel.StreamHandler>().single()
    val chunks = mutableListOf<ByteArray>()
    val errors = mutableListOf<String>()
    /**
     * This is a copy-on-write list because track writes are recorded off the test thread while the
     * tests read it.
     */
    val played = CopyOnWriteArrayList<Pair<AudioTrack, ByteArray>>()
    private var microphone = ByteArray(0)
    /**
     * Tracks how far reads have got into microphone, which only grows, so no byte is heard twice.
     */
    private var heard = 0

    init {
        ShadowAudioRecord.setSourceProvider { this }
        ShadowAudioTrack.addAudioDataListener { track, data, _ -> played += track to data }
    }

    fun speak(pcm: ByteArray) = synchronized(this) { microphone += pcm }

    override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
        val read = synchronized(this) {
            // With 3,840 bytes queued and a size of 1,280, three reads return 1,280 each and the
            // next returns 0.
            minOf(size, microphone.size - heard).also {
                microphone.copyInto(data, offset, heard, heard + it)
                heard += it
            }
        }
        // Pausing after an empty read keeps a polling reader from spinning.
        if (read == 0) Thread.sleep(5)
        return read
    }

    fun listen() = input.onListen(null, object : EventChannel.EventSink {
        override fun success(event: Any?) { chunks += event as ByteArray }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { errors += errorCode }
    })

    fun call(method: String, arguments: Any? = null): Any? {
        var answer: Any? = null
        control.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            // Errors and notImplemented are flattened into strings so tests can compare every
            // outcome with assertEquals. The answer stays null if the handler has not replied
            // before returning.
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
            override fun notImplemented() { answer = "notImplemented" }
        })
        return answer
    }

    /** Runs the main looper, where the bridge posts its events, until [done] or the time is up. */
    fun await(millis: Long = 5_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return true
    }
}
