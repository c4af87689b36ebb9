/*
 * Robolectric tests drive the audio bridge the way Dart would, through DartSide. Each test builds
 * MainActivity and listens on the event channel, then calls bridge methods and checks the chunks,
 * errors and speaker writes that come back. The audio mode starts as ringtone, so the tests can
 * see communication mode set during capture and the earlier mode restored afterwards.
 */
package com.dorvalor.customers

import android.Manifest
import android.media.AudioManager
import android.media.AudioRecord
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class AssistantLiveAudioBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is set before the activity is built, so finding ringtone mode later proves the bridge
     * put back the mode it found.
     */
    private val audio = app.getSystemService(AudioManager::class.java)!!.apply { mode = AudioManager.MODE_RINGTONE }
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = DartSide(activity.get()).apply { listen() }
    /**
     * The buffer is 3,840 bytes, exactly three 1,280-byte chunks, and each value runs for 15
     * bytes, so a dropped or reordered chunk changes the bytes.
     */
    private val pcm = ByteArray(3_840) { (it / 15).toByte() }

    private fun capture() {
        // Without this grant, startCapture answers capture_start_failed instead of true.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(true, dart.call("startCapture"))
    }

    /** The microphone is heard no more, and the earlier mode is back. */
    private fun assertCaptureStopped() {
        assertEquals(AudioManager.MODE_RINGTONE, audio.mode)
        val heard = dart.chunks.size
        Thread.sleep(50)
        dart.speak(pcm)
        // If fresh speech yields no new chunk within 200 ms, nothing is still reading the
        // microphone.
        assertTrue(!dart.await(200) { dart.chunks.size > heard })
    }

    /** No capture outlives its test. */
    @After
    fun stopCapture() {
        // A second stopCapture also answers true, so this can run even when the test has already
        // stopped capture.
        dart.call("stopCapture")
    }

    private fun play(bytes: Any?) = dart.call("playChunk", mapOf("bytes" to bytes))

    @Test
    fun destroyingTheActivityStopsCapture() {
        capture()
        // Destroying the activity runs onDestroy, which calls cleanUpFlutterEngine and so disposes
        // the bridge's audio.
        activity.destroy()
        assertCaptureStopped()
    }

    @Test
    fun startCaptureWithoutPermissionFails() {
        assertEquals("capture_start_failed", dart.call("startCapture"))
        assertCaptureStopped()
    }

    @Test
    fun startCaptureStreamsTheMicrophoneInChunks() {
        capture()
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertEquals(true, dart.call("startCapture"))
        dart.speak(pcm)
        assertTrue(dart.await { dart.chunks.size == 3 })
        assertTrue(dart.chunks.all { it.size == 1_280 })
        assertArrayEquals(pcm, dart.chunks.reduce(ByteArray::plus))
    }

    @Test
    fun stopCaptureStopsCapture() {
        capture()
        assertEquals(true, dart.call("stopCapture"))
        assertCaptureStopped()
        assertEquals(true, dart.call("stopCapture"))
    }

    @Test
    fun cancellingTheStreamStopsCapture() {
        capture()
        // The sink is attached again afterwards, so any chunk that reaches it would show that
        // capture outlived the cancel.
        dart.input.onCancel(null)
        dart.listen()
        assertCaptureStopped()
    }

    @Test
    fun playChunkPlaysNonEmptyChunksInOrder() {
        // A missing bytes argument and an empty array both answer false and are never played.
        assertEquals(false, dart.call("playChunk"))
        assertEquals(false, play(ByteArray(0)))
        assertEquals(true, play(pcm))
        assertEquals(true, play(byteArrayOf(7)))
        assertTrue(dart.await { dart.played.size == 2 })
        assertArrayEquals(pcm, dart.played[0].second)
        assertArrayEquals(byteArrayOf(7), dart.played[1].second)
    }

    @Test
    fun clearPlaybackDropsQueuedChunksAndKeepsTheTrackAndStopAudioReleasesIt() {
        val cleared = CountDownLatch(1)
        // This listener runs after DartSide's listener, so the first write is recorded and then
        // holds its thread until the latch opens. That keeps the other two chunks queued while
        // clearPlayback drops them.
        ShadowAudioTrack.addAudioDataListener { _, _, _ -> cleared.await() }
        repeat(3) { play(pcm) }
        assertTrue(dart.await { dart.played.size == 1 })
        assertEquals(true, dart.call("clearPlayback"))
        cleared.countDown()
        play(byteArrayOf(7))
        assertTrue(dart.await { dart.played.last().second.size == 1 })
        assertEquals(listOf(pcm.size, 1), dart.played.map { it.second.size })

        capture()
        assertEquals(true, dart.call("stopAudio"))
        assertCaptureStopped()
        play(pcm)
        assertTrue(dart.await { dart.played.size == 3 })
        // stopAudio released the first track, so playing again writes through a new one.
        assertNotSame(dart.played[0].first, dart.played[2].first)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", dart.call("record"))
    }

    @Test
    fun failedMicrophoneReadReachesTheListener() {
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                /**
                 * Every read fails, and the bridge must report this as the error code
                 * capture_read_failed on the event channel.
                 */
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean) =
                    AudioRecord.ERROR_INVALID_OPERATION
            }
        }
        capture()
        assertTrue(dart.await { dart.errors == listOf("capture_read_failed") })
    }
}
