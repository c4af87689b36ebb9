/*
 * Hosts the Flutter engine and attaches an AssistantLiveAudioBridge to the engine's binary
 * messenger. The bridge lives from configureFlutterEngine to cleanUpFlutterEngine, where its audio
 * is disposed before the engine is cleaned up.
 */
package com.dorvalor.customers

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    private var audioBridge: AssistantLiveAudioBridge? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        audioBridge = AssistantLiveAudioBridge(this, flutterEngine.dartExecutor.binaryMessenger)
    }

    /**
     * Lets go of the microphone and the speaker when the engine goes away.
     */
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        audioBridge?.disposeAudio()
        audioBridge = null
        super.cleanUpFlutterEngine(flutterEngine)
    }
}
