/*
 * Loads the flacdium_usb_probe library and exposes its native interface-claim probe over JNI.
 */
package expo.modules.flacdiumusbaudio

object UsbInterfaceProbe {
    external fun nativeProbeClaim(fd: Int, interfaceNumber: Int): String

    init {
        System.loadLibrary("flacdium_usb_probe")
    }

}
