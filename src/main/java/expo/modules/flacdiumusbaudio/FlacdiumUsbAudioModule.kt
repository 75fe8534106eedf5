/*
 * Exposes USB audio routing, bit-perfect playback and equalizer controls to JavaScript as an Expo
 * module, handing each async call to resolver, controller, player or equalizer objects. On
 * creation it starts a device-change watcher, routes the player's interruption callback to a
 * JavaScript event, and may launch one diagnostic run on the modules queue. That happens only
 * under the "native-ndk" strategy with a USB audio device attached. The bit-perfect test takes
 * precedence, and the claim probe is tried only when no test was launched. Two flags limit each
 * autorun to one launch per module instance, and OnDestroy stops the watcher, clears the callback
 * and releases the equalizer.
 */
@file:JvmName("FlacdiumUsbAudioModuleKt")

package expo.modules.flacdiumusbaudio

import android.content.pm.PackageManager
import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.launch

/**
 * Log tag of the module's probe messages and of the autorun helpers.
 */
internal const val PROBE_LOG_TAG = "FlacdiumUsbProbe"

class FlacdiumUsbAudioModule : Module() {
    /**
     * Set only after every precondition in maybeAutoRunClaimProbe passes and never reset, so a
     * failed check leaves room for a later attempt.
     */
    private var autoClaimProbeLaunched: Boolean = false
    private var autoBitPerfectTestLaunched: Boolean = false
    /**
     * The watcher is started from both OnCreate and OnStartObserving, and each detected change is
     * forwarded as an onAudioDevicesChanged event.
     */
    private val deviceChangeWatcher = AudioDeviceChangeWatcher {
        sendAudioDevicesChangedEvent()
    }

    override fun definition() = ModuleDefinition {
        Name("FlacdiumUsbAudio")
        Events(
            "onAudioDevicesChanged",
            "onBitPerfectInterrupted",
        )

        AsyncFunction("getOutputRoute") {
            OutputRouteResolver.resolve(requireContext())
        }

        AsyncFunction("getUsbAudioDevice") {
            UsbAudioDeviceResolver.resolve(requireContext())
        }

        AsyncFunction("getBitPerfectCapability") {
            BitPerfectCapabilityRecord().apply {
                androidVersion = Build.VERSION.SDK_INT
                // True from API 34 upward, so a device on SDK 33 reports false.
                hasApi34Mixer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                usbHostSupported = requireContext().packageManager
                    .hasSystemFeature(PackageManager.FEATURE_USB_HOST)
            }
        }

        AsyncFunction("getBitPerfectStrategy") {
            FrameworkBitPerfectController.strategy()
        }

        AsyncFunction("setFrameworkBitPerfect") { enabled: Boolean, preferAltSetting: Int ->
            FrameworkBitPerfectController.setEnabled(
                requireContext(),
                enabled,
                preferAltSetting,
            )
        }

        // The Coroutine form lets the probe suspend on the modules queue instead of blocking the
        // call.
        AsyncFunction("probeInterfaceClaim")
            .Coroutine { ->
                UsbAudioInterfaceClaimProbe.probe(requireContext())
            }

        // Args: url, sampleRate, bitsPerSample, channels.
        AsyncFunction("startBitPerfect")
            .Coroutine { url: String, sampleRate: Int, bitsPerSample: Int, channels: Int ->
                startStreamFromModule(this@FlacdiumUsbAudioModule, url, sampleRate, bitsPerSample, channels)
            }

        // Args: uri, sampleRate, bitsPerSample, channels.
        AsyncFunction("startBitPerfectLocal")
            .Coroutine { uri: String, sampleRate: Int, bitsPerSample: Int, channels: Int ->
                UsbBitPerfectPlayer.startLocalFile(requireContext(), uri, sampleRate, bitsPerSample, channels)
            }

        // Args: uri, key, sampleRate, bitsPerSample, channels.
        AsyncFunction("startBitPerfectEncrypted")
            .Coroutine { uri: String, key: String, sampleRate: Int, bitsPerSample: Int, channels: Int ->
                startEncryptedLocalStream(this@FlacdiumUsbAudioModule, uri, key, sampleRate, bitsPerSample, channels)
            }

        AsyncFunction("stopBitPerfect") {
            UsbBitPerfectPlayer.stop()
        }

        AsyncFunction("getBitPerfectPlaybackState") {
            // Collapses the player's state string to two values: any state whose text begins with
            // "playing" maps to "playing", and every other state maps to "stopped".
            if (UsbBitPerfectPlayer.getState().startsWith("playing")) "playing" else "stopped"
        }

        AsyncFunction("isEqSupported") {
            FlacdiumAudioMultibandEq.isSupported()
        }

        AsyncFunction("setEqEnabled") { enabled: Boolean ->
            FlacdiumAudioMultibandEq.setEnabled(enabled)
        }

        // The list length is passed on unchecked.
        AsyncFunction("setEqBands") { gains: List<Double> ->
            FlacdiumAudioMultibandEq.setBands(gains)
        }

        AsyncFunction("setEqPreamp") { preampDb: Double ->
            FlacdiumAudioMultibandEq.setPreamp(preampDb)
        }

        OnCreate {
            appContext.reactContext?.let { context ->
                deviceChangeWatcher.start(context)
                // maybeAutoRunBitPerfectTest returns true only when it actually launched a test,
                // so the claim probe never competes with a running test.
                if (!maybeAutoRunBitPerfectTest(context)) {
                    maybeAutoRunClaimProbe(context)
                }
            }
            // Assigned even when no React context exists, so interruptions still reach
            // sendBitPerfectInterruptedEvent.
            UsbBitPerfectPlayer.onInterrupted = {
                sendBitPerfectInterruptedEvent()
            }
        }

        // Restarts the watcher when JavaScript subscribes again after OnStopObserving stopped it.
        OnStartObserving("onAudioDevicesChanged") {
            appContext.reactContext?.let { context ->
                deviceChangeWatcher.start(context)
            }
        }

        OnStopObserving("onAudioDevicesChanged") {
            deviceChangeWatcher.stop()
        }

        OnDestroy {
            deviceChangeWatcher.stop()
            UsbBitPerfectPlayer.onInterrupted = null
            FlacdiumAudioMultibandEq.releaseAll()
        }
    }

    /**
     * The event carries an empty map, so a listener learns only that devices changed and must
     * query the route or device itself.
     */
    private fun sendAudioDevicesChangedEvent() {
        try {
            sendEvent("onAudioDevicesChanged", emptyMap<String, Any>())
        } catch (_: Throwable) {
            // Bridge not ready or not observing yet, ignore.
        }
    }

    /**
     * Internal rather than private, so code elsewhere in the package can raise the same event.
     */
    internal fun sendBitPerfectInterruptedEvent() {
        try {
            sendEvent("onBitPerfectInterrupted", emptyMap<String, Any>())
        } catch (_: Throwable) {
            // Bridge not ready; ignore.
        }
    }

    /**
     * Checks run in order: launch flag, strategy, USB manager, then an attached USB audio device,
     * and any exception while listing devices simply abandons the probe.
     */
    private fun maybeAutoRunClaimProbe(context: android.content.Context) {
        if (autoClaimProbeLaunched) {
            return
        }
        // Only runs on the native-ndk strategy.
        if (FrameworkBitPerfectController.strategy() != "native-ndk") {
            return
        }
        val usbManager =
            context.getSystemService(android.content.Context.USB_SERVICE) as? android.hardware.usb.UsbManager
                ?: return
        try {
            val hasUsb = usbManager.deviceList.values.any { device ->
                UsbAudioDeviceResolver.isUsbAudioDevice(device)
            }
            if (!hasUsb) {
                return
            }
        } catch (_: Throwable) {
            return
        }
        // Marked before launching so that a repeated call cannot queue a second probe.
        autoClaimProbeLaunched = true
        appContext.modulesQueue.launch {
            autoRunClaimProbe(context)
        }
    }

    /**
     * Returns true only when a stream or file test was queued; every failed check returns false so
     * the caller can fall back to the claim probe.
     */
    private fun maybeAutoRunBitPerfectTest(context: android.content.Context): Boolean {
        if (autoBitPerfectTestLaunched) {
            return false
        }
        // Only runs on the native-ndk strategy.
        if (FrameworkBitPerfectController.strategy() != "native-ndk") {
            return false
        }
        val usbManager =
            context.getSystemService(android.content.Context.USB_SERVICE) as? android.hardware.usb.UsbManager
                ?: return false
        try {
            val hasUsb = usbManager.deviceList.values.any { device ->
                UsbAudioDeviceResolver.isUsbAudioDevice(device)
            }
            if (!hasUsb) {
                return false
            }
        } catch (_: Throwable) {
            return false
        }

        // Stream test driven by a trigger file in the app's external files dir:
        //   flacdium_streamtest.txt -> "<url>|<sampleRateHz>|<bitPerSample>|<channels>"
        val streamSpecFile =
            java.io.File(context.getExternalFilesDir(null), "flacdium_streamtest.txt")
        if (streamSpecFile.exists()) {
            // A read failure yields an empty spec, which splits into one part and is then logged
            // as malformed.
            val spec = try {
                streamSpecFile.readText().trim()
            } catch (_: Throwable) {
                ""
            }
            val parts = spec.split("|")
            // Only the first four parts are used, and numeric fields fall back on bad input. For
            // example, "u|96000|abc|2" gives rate 96000, bps 16 and 2 channels.
            if (parts.size >= 4) {
                val url = parts[0]
                val rate = parts[1].toIntOrNull() ?: 44100
                val bps = parts[2].toIntOrNull() ?: 16
                val ch = parts[3].toIntOrNull() ?: 2
                autoBitPerfectTestLaunched = true
                appContext.modulesQueue.launch {
                    autoRunBitPerfectStreamTest(context, url, rate, bps, ch)
                }
                // A valid stream spec wins, so the FLAC file below is not checked.
                return true
            } else {
                android.util.Log.w(PROBE_LOG_TAG, "streamtest spec malformed (need url|rate|bps|channels): $spec")
            }
        }

        // Reached when the spec file is absent or malformed, so a malformed spec still allows the
        // file test.
        val testFile = java.io.File(context.getExternalFilesDir(null), "flacdium_bptest.flac")
        if (!testFile.exists()) {
            return false
        }
        autoBitPerfectTestLaunched = true
        appContext.modulesQueue.launch {
            autoRunBitPerfectFileTest(context, testFile)
        }
        return true
    }

    /**
     * The exception is thrown inside the AsyncFunction bodies that call this, so a missing context
     * turns into a rejected call on the JavaScript side.
     */
    internal fun requireContext(): android.content.Context {
        return appContext.reactContext
            ?: throw IllegalStateException("FlacdiumUsbAudio: React context unavailable")
    }
}
