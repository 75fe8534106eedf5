/*
 * Starts bit-perfect playback from a URL at the given rate, bit depth and channel count, logging
 * the result; any throwable is logged, not rethrown.
 */
package expo.modules.flacdiumusbaudio

import android.content.Context
import android.util.Log

internal suspend fun autoRunBitPerfectStreamTest(context: Context, url: String, rate: Int, bps: Int, ch: Int) {
  try {
    val out = UsbBitPerfectPlayer.start(context, url, rate, bps, ch)
    Log.i(PROBE_LOG_TAG, "AUTOTEST stream start ($rate/$bps/$ch) -> $out")
  } catch (e: Throwable) {
    Log.w(PROBE_LOG_TAG, "AUTOTEST stream failed: ${e.message}", e)
  }
}
