/*
 * Runs one round trip by hand. PCM from the mic file goes through capture and the chunks are saved
 * to heard. Then the play file goes out as playChunk calls, and the speaker's writes are saved to
 * speaker, with each answer printed.
 */
package com.dorvalor.customers

import android.Manifest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The host's part, run by hand as the README says. */
@RunWith(RobolectricTestRunner::class)
class LiveAudioExample {
    @Test
    fun run() {
        // Each path property must be set, because a missing one leaves a null path and the run
        // fails.
        val mic = File(System.getProperty("mic")).readBytes()
        val reply = File(System.getProperty("play")).readBytes()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = DartSide(activity.get())

        dart.listen()
        println("startCapture -> ${dart.call("startCapture")}")
        dart.speak(mic)
        // The wait ends after five seconds even if bytes are still missing, and the files are
        // written either way.
        dart.await { dart.chunks.sumOf { it.size } >= mic.size }
        File(System.getProperty("heard")).outputStream().use { out -> dart.chunks.forEach(out::write) }
        println("microphone: ${mic.size} bytes in, ${dart.chunks.sumOf { it.size }} bytes in ${dart.chunks.size} chunks out")
        println("stopCapture -> ${dart.call("stopCapture")}")

        // The reply is split into 4,096-byte slices with a shorter last one, so 10,000 bytes
        // become 4,096, 4,096 and 1,808.
        val sent = reply.asList().chunked(4_096) { it.toByteArray() }
        sent.forEach { println("playChunk ${it.size} bytes -> ${dart.call("playChunk", mapOf("bytes" to it))}") }
        dart.await { dart.played.sumOf { it.second.size } >= reply.size }
        val played = dart.played.map { it.second }
        File(System.getProperty("speaker")).outputStream().use { out -> played.forEach(out::write) }
        println("speaker: ${sent.size} chunks of ${reply.size} bytes sent, ${played.sumOf { it.size }} bytes in ${played.size} writes played")
        println("stopAudio -> ${dart.call("stopAudio")}")
        activity.destroy()
    }
}
