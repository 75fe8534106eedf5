/*
 * Starts bit-perfect playback of a local file by its absolute path and logs the returned value;
 * any throwable is logged as a warning, not rethrown.
 */
package expo.modules.flacdiumusbaudio

import android.content.Context
import android.util.Log
import java.io.File

internal suspend fun autoRunBitPerfectFileTest(context: Context, testFile: File) {
  try {
    val out = UsbBitPerfectPlayer.startLocalFileAuto(context, testFile.absolutePath)
    Log.i(PROBE_LOG_TAG, "AUTOTEST bitperfect start -> $out")
  } catch (e: Throwable) {
    Log.w(PROBE_LOG_TAG, "AUTOTEST failed: ${e.message}", e)
  }
}
