/*
 * Applies a system-wide graphic EQ with a preamp to the global output mix. Gains, preamp and the
 * enabled flag are shared state; setEnabled, setBands and setPreamp update them under the object
 * lock and, while enabled, rebuild the effect from scratch through applyLocked. On API 28+ a
 * DynamicsProcessing pre-EQ with one band per gain is tried first, and if its bring-up throws, or
 * on older releases, the curve is handed to FlacdiumLegacyGraphicEq. releaseLocked tears down both
 * paths before each rebuild.
 */
package expo.modules.flacdiumusbaudio

import android.media.audiofx.DynamicsProcessing
import android.os.Build
import android.util.Log
import kotlin.math.pow

object FlacdiumAudioMultibandEq {
  private const val TAG = "FlacdiumMultibandEq"
  private const val GLOBAL_OUTPUT_MIX_SESSION = 0
  private const val EQ_PRIORITY = 0
  private const val CHANNEL_COUNT = 2
  private const val MIN_FREQ_HZ = 20.0
  private const val MAX_FREQ_HZ = 20_000.0
  private const val DEFAULT_BAND_COUNT = 16

  @Volatile
  private var dynamicsProcessor: DynamicsProcessing? = null

  @Volatile
  private var isEnabled = false

  @Volatile
  private var gains: DoubleArray = DoubleArray(DEFAULT_BAND_COUNT) { 0.0 }

  @Volatile
  private var preampDb: Double = 0.0

  /**
   * DynamicsProcessing is API 28+. On API 28+ this probes DynamicsProcessing
   * on the global output mix; below that it reports whether the legacy
   * Equalizer is available.
   */
  fun isSupported(): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return try {
        // A one-band config is enough to test whether the platform allows DynamicsProcessing on
        // session 0, and the probe is released at once.
        val probe = DynamicsProcessing(EQ_PRIORITY, GLOBAL_OUTPUT_MIX_SESSION, buildConfig(1))
        probe.release()
        true
      } catch (ctorError: Throwable) {
        false
      }
    }
    // Below API 28: go straight to the legacy path.
    return FlacdiumLegacyGraphicEq.isSupported()
  }

  @Synchronized
  fun setEnabled(enabled: Boolean): Boolean {
    // The flag is stored before applying, so if applyLocked fails it stays true and later setBands
    // or setPreamp calls try the apply again.
    isEnabled = enabled
    if (enabled) {
      return applyLocked()
    }
    releaseLocked()
    return true
  }

  @Synchronized
  fun setBands(gainsDb: List<Double>): Boolean {
    // An empty list is rejected and the previous gains stay in place.
    if (gainsDb.isEmpty()) {
      return false
    }
    gains = gainsDb.toDoubleArray()
    // While disabled, the new values are only stored, and the next setEnabled(true) picks them up.
    return if (isEnabled) applyLocked() else true
  }

  @Synchronized
  fun setPreamp(db: Double): Boolean {
    preampDb = db
    return if (isEnabled) applyLocked() else true
  }

  @Synchronized
  fun releaseAll() {
    releaseLocked()
  }

  private fun applyLocked(): Boolean {
    // Each apply rebuilds from nothing, so a changed band count never has to fit an existing
    // processor.
    releaseLocked()
    val bandCount = gains.size
    if (bandCount <= 0) return false
    val frequenciesHz = generateFrequencies(bandCount)

    // DynamicsProcessing path (API 28+). Any failure during bring-up falls
    // back to the legacy Equalizer below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      try {
        val processor = DynamicsProcessing(
          EQ_PRIORITY, GLOBAL_OUTPUT_MIX_SESSION, buildConfig(bandCount),
        )
        val preEq = DynamicsProcessing.Eq(
          /* inUse = */ true,
          /* enabled = */ true,
          /* bandCount = */ bandCount,
        )
        processor.setPreEqAllChannelsTo(preEq)
        for (index in 0 until bandCount) {
          val band = DynamicsProcessing.EqBand(
            /* enabled = */ true,
            /* cutoffFrequency = */ frequenciesHz[index].toFloat(),
            /* gain = */ gains[index].toFloat(),
          )
          processor.setPreEqBandAllChannelsTo(index, band)
        }
        // The preamp is applied as input gain in dB ahead of the EQ stage on both channels.
        processor.setInputGainAllChannelsTo(preampDb.toFloat())
        processor.setEnabled(true)
        dynamicsProcessor = processor
        return true
      } catch (initError: Throwable) {
        Log.w(TAG, "DynamicsProcessing EQ failed, falling back to legacy Equalizer", initError)
        dynamicsProcessor = null
      }
    }

    // Legacy fallback for API < 28 or when DynamicsProcessing failed.
    return FlacdiumLegacyGraphicEq.apply(
      frequenciesHz = frequenciesHz.toList(),
      gainsDb = gains.toList(),
      preampDb = preampDb,
    )
  }

  @androidx.annotation.RequiresApi(Build.VERSION_CODES.P)
  private fun buildConfig(bandCount: Int): DynamicsProcessing.Config =
    DynamicsProcessing.Config.Builder(
      /* variant = */ DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
      /* channelCount = */ CHANNEL_COUNT,
      /* preEqInUse = */ true,
      /* preEqBandCount = */ bandCount,
      /* mbcInUse = */ false,
      /* mbcBandCount = */ 0,
      /* postEqInUse = */ false,
      /* postEqBandCount = */ 0,
      /* limiterInUse = */ false,
    ).build()

  private fun generateFrequencies(bandCount: Int): DoubleArray {
    if (bandCount <= 1) return doubleArrayOf(MIN_FREQ_HZ)
    val result = DoubleArray(bandCount)
    // Bands are spaced evenly on a log axis. For 16 bands the ratio is 1000 and t is index/15, so
    // index 0 gives 20 Hz, index 5 gives 20 × 1000^(1/3) = 200 Hz, index 10 gives 2000 Hz and
    // index 15 gives 20 kHz.
    val ratio = MAX_FREQ_HZ / MIN_FREQ_HZ
    for (index in 0 until bandCount) {
      val t = index.toDouble() / (bandCount - 1).toDouble()
      result[index] = MIN_FREQ_HZ * ratio.pow(t)
    }
    return result
  }

  private fun releaseLocked() {
    try {
      dynamicsProcessor?.let {
        it.setEnabled(false)
        it.release()
      }
    } catch (error: Throwable) {
      Log.w(TAG, "Failed to release DynamicsProcessing", error)
    } finally {
      dynamicsProcessor = null
    }
    // Runs even when no DynamicsProcessing was held, because the previous apply may have taken the
    // legacy path.
    FlacdiumLegacyGraphicEq.release()
  }
}
