package expo.modules.flacdiumusbaudio

/**
 * JNI bridge to the native bit-perfect USB isochronous player.
 * Loaded from the same flacdium_usb_probe library as UsbInterfaceProbe.
 */
object UsbIsoPlayer {
    /**
     * Either object may load the library first; a repeat load of the same library does nothing.
     */
    init {
        System.loadLibrary("flacdium_usb_probe")
    }

    external fun nativeStart(
        fd: Int,
        flacPath: String,
        acInterface: Int,
        asInterface: Int,
        altSetting: Int,
        clockId: Int,
        isoEndpoint: Int,
        isoMaxPacket: Int,
        isoInterval: Int,
        feedbackEndpoint: Int,
        sampleRate: Int,
        bitsPerSample: Int,
        subslotSize: Int,
        channels: Int,
        streamFd: Int,
    ): String

    external fun nativeStop()

    external fun nativeGetState(): String
}
