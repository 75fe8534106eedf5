/*
 * Runs the platform Equalizer fallback for FlacdiumAudioMultibandEq. apply and release share the
 * object lock and a single held Equalizer. apply releases any previous instance, creates a new one
 * and writes every band, and it stores the instance only after all of that succeeds. If any step
 * throws, apply returns false with no Equalizer held.
 */
package expo.modules.flacdiumusbaudio

import android.media.audiofx.Equalizer
import android.util.Log

/**
 * Graphic equalizer fallback built on the platform
 * `android.media.audiofx.Equalizer`, attached to session 0 (the global
 * output mix). The requested curve is sampled at the Equalizer's own band
 * centers via log-domain linear interpolation.
 */
object FlacdiumLegacyGraphicEq {
  private const val TAG = "FlacdiumLegacyGraphicEq"
  private const val GLOBAL_OUTPUT_MIX_SESSION = 0
  private const val EQ_PRIORITY = 0

  @Volatile
  private var equalizer: Equalizer? = null

  fun isSupported(): Boolean =
    try {
      val probe = Equalizer(EQ_PRIORITY, GLOBAL_OUTPUT_MIX_SESSION)
      probe.release()
      true
    } catch (error: Throwable) {
      false
    }

  @Synchronized
  fun apply(
    frequenciesHz: List<Double>,
    gainsDb: List<Double>,
    preampDb: Double,
  ): Boolean {
    // Empty input tears down any active Equalizer before reporting failure.
    if (frequenciesHz.isEmpty() || gainsDb.isEmpty()) return release().let { false }
    release()

    return try {
      val eq = Equalizer(EQ_PRIORITY, GLOBAL_OUTPUT_MIX_SESSION)
      val numBands = eq.numberOfBands.toInt()
      val range = eq.bandLevelRange
      val minLevel =
        if (range.isNotEmpty()) {
          // bandLevelRange is in millibels, and ±1500 mB (±15 dB) is used when the device reports
          // no range.
          range[0].toInt()
        } else {
          -1500
        } // mB
      val maxLevel =
        if (range.size >= 2) {
          range[1].toInt()
        } else {
          1500
        }

      // Sample the [frequenciesHz, gainsDb] curve at the Equalizer's
      // per-band centers via log-domain linear interpolation.
      for (bandIndex in 0 until numBands) {
        // getCenterFreq reports milliHertz, so dividing by 1000 gives Hz that can be compared with
        // frequenciesHz.
        val centerHz = eq.getCenterFreq(bandIndex.toShort()) / 1000.0
        val sampled = sampleCurveAt(centerHz, frequenciesHz, gainsDb)
        val withPreamp = sampled + preampDb
        // Converts dB to millibels: a sampled 3 dB with a -2 dB preamp gives 1 dB, which is 100
        // mB, and that value is then held inside the device range. The preamp is added to every
        // band because Equalizer has no separate input gain.
        val clamped = (withPreamp * 100.0).toInt().coerceIn(minLevel, maxLevel)
        eq.setBandLevel(bandIndex.toShort(), clamped.toShort())
      }
      eq.enabled = true
      equalizer = eq
      true
    } catch (error: Throwable) {
      Log.w(TAG, "Legacy graphic EQ apply failed", error)
      release()
      false
    }
  }

  private fun sampleCurveAt(
    hz: Double,
    frequenciesHz: List<Double>,
    gainsDb: List<Double>,
  ): Double {
    if (frequenciesHz.isEmpty()) return 0.0
    // Centers outside the curve take the nearest endpoint gain instead of extrapolating.
    if (hz <= frequenciesHz.first()) return gainsDb.first()
    if (hz >= frequenciesHz.last()) return gainsDb.last()
    for (index in 0 until frequenciesHz.size - 1) {
      val left = frequenciesHz[index]
      val right = frequenciesHz[index + 1]
      if (left <= hz && hz <= right) {
        // Guards against duplicate or descending frequencies, which would divide by zero or invert
        // t.
        if (right <= left) return gainsDb[index]
        // Interpolate on a logarithmic frequency axis.
        val t = (Math.log(hz) - Math.log(left)) / (Math.log(right) - Math.log(left))
        return gainsDb[index] + (gainsDb[index + 1] - gainsDb[index]) * t
      }
    }
    return 0.0
  }

  @Synchronized
  fun release() {
    try {
      equalizer?.let {
        it.enabled = false
        it.release()
      }
    } catch (error: Throwable) {
      Log.w(TAG, "Failed to release legacy Equalizer", error)
    } finally {
      equalizer = null
    }
  }
}
