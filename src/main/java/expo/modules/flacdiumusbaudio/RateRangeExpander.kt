package expo.modules.flacdiumusbaudio

// expands a [lo, hi] sample-rate range to the standard dac rates inside it.
// falls back to [lo, hi] when none match.
internal object RateRangeExpander {
  private val STANDARD_RATES = intArrayOf(
    8_000, 11_025, 16_000, 22_050, 32_000, 44_100, 48_000,
    88_200, 96_000, 176_400, 192_000, 352_800, 384_000
  )

  fun expand(lo: Int, hi: Int): List<Int> {
    // non-positive or inverted ranges yield nothing.
    if (lo <= 0 || hi <= 0 || hi < lo) return emptyList()
    if (lo == hi) return listOf(lo)

    val expanded = STANDARD_RATES.filter { it in lo..hi }
    // e.g. 40000..100000 gives 44100, 48000, 88200, 96000; 50000..60000 has no standard rate and
    // gives [50000, 60000].
    return if (expanded.isEmpty()) listOf(lo, hi) else expanded
  }
}
