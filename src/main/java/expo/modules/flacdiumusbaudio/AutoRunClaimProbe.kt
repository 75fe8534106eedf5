/*
 * Runs the USB audio interface claim probe and logs its interface number, UAC version and
 * supported rates, while failures are only logged.
 */
package expo.modules.flacdiumusbaudio

import android.content.Context
import android.util.Log

internal suspend fun autoRunClaimProbe(context: Context) {
  try {
    val r = UsbAudioInterfaceClaimProbe.probe(context)
    // If nativeResult is null, the probe status is logged in its place.
    Log.i(
      PROBE_LOG_TAG,
      "AUTORUN result=${r.nativeResult ?: "n/a(status=${r.status})"} iface=${r.interfaceNumber} uac=${r.uacVersion} rates=${r.supportedRates}",
    )
  } catch (e: Throwable) {
    Log.w(PROBE_LOG_TAG, "autorun failed: ${e.message}", e)
  }
}
