/*
 * Reads the sample rates a UAC2 clock source supports by sending a class-specific GET RANGE
 * request for its sampling-frequency control. The reply is a 2-byte little-endian subrange count
 * followed by 12-byte blocks of min, max and resolution. Each [min, max] pair is expanded by
 * RateRangeExpander, duplicates are dropped while first-seen order is kept, and any failure yields
 * an empty list.
 */
package expo.modules.flacdiumusbaudio

import android.hardware.usb.UsbDeviceConnection

internal object UsbAudioClockRangeReader {
  /**
   * 0xA1 is bmRequestType for device-to-host, class request, interface recipient.
   */
  private const val REQUEST_TYPE_CLASS_IN_INTERFACE = 0xA1
  private const val UAC2_REQUEST_RANGE = 0x02
  private const val CS_SAM_FREQ_CONTROL = 0x01
  private const val TIMEOUT_MS = 300
  private const val MAX_SUBRANGES = 16

  // sends UAC2 GET_RANGE for the CS_SAM_FREQ_CONTROL of the clock source on the audio control interface.
  // returns the standard dac rates of every [lo, hi] subrange the device reports.
  fun readSupportedRates(
    connection: UsbDeviceConnection,
    clockSourceId: Int,
    audioControlInterfaceNumber: Int
  ): List<Int> = try {
    // 2 + 16 × 12 = 194 bytes, so at most 16 subranges fit; any beyond that are not received.
    val buf = ByteArray(2 + MAX_SUBRANGES * 12)
    val wValue = CS_SAM_FREQ_CONTROL shl 8
    // Example: clock source 5 on interface 0 gives wIndex 0x0500, with the entity ID in the high
    // byte as UAC2 addresses units.
    val wIndex = (clockSourceId shl 8) or (audioControlInterfaceNumber and 0xFF)
    val n = connection.controlTransfer(REQUEST_TYPE_CLASS_IN_INTERFACE, UAC2_REQUEST_RANGE, wValue, wIndex, buf, buf.size, TIMEOUT_MS)
    // A negative result (transfer failure) or a reply too short to hold the count gives no rates.
    if (n < 2) {
      emptyList()
    } else {
      val wNumSubRanges = (buf[0].toInt() and 0xFF) or ((buf[1].toInt() and 0xFF) shl 8)
      val rates = linkedSetOf<Int>()
      var i = 2
      repeat(wNumSubRanges) {
        // Only complete 12-byte blocks inside the received length are read. Example: n = 26 covers
        // blocks at offsets 2 and 14, while a claimed third block would be skipped.
        if (i + 12 <= n) {
          val lo = readInt32LE(buf, i)
          val hi = readInt32LE(buf, i + 4)
          // buf[i+8..i+11] is dRES; skipped
          rates.addAll(RateRangeExpander.expand(lo, hi))
        }
        i += 12
      }
      rates.toList()
    }
  } catch (_: Throwable) {
    emptyList()
  }

  /**
   * Little-endian assembly. Example: bytes 44 AC 00 00 give 0x0000AC44 = 44100.
   */
  private fun readInt32LE(buf: ByteArray, off: Int): Int =
    (buf[off].toInt() and 0xFF) or
      ((buf[off + 1].toInt() and 0xFF) shl 8) or
      ((buf[off + 2].toInt() and 0xFF) shl 16) or
      ((buf[off + 3].toInt() and 0xFF) shl 24)
}
