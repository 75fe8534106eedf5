/*
 * Filters 16-bit or float PCM through a preamp and a cascade of second-order bands inside a Media3
 * audio pipeline, leaving the format unchanged. setBiquads stores the bands sorted by frequency.
 * Once onConfigure has recorded a sample rate, rebuild turns the bands into an immutable Spec with
 * a new generation number. queueInput reads that Spec once per buffer and reallocates the
 * per-channel delay state whenever the generation or channel count changes. It then runs each
 * sample through every band in order. onFlush zeroes the state and onReset discards it.
 */
package expo.modules.flacdiumaudioengine

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * ExoPlayer の音声経路に組み込む PEQ（biquad カスケード）。
 * - 出力フォーマットは入力と同一（リサンプラ無し）。
 * - RBJ Audio EQ Cookbook でバンドごとに係数を計算。
 * - setBiquads() と queueInput() は別スレッドから呼ばれうるため、
 *   係数は Spec（immutable）として atomic swap で差し替え、状態配列（delay lines）だけオーディオスレッド専有に保つ。
 */
class BiquadAudioProcessor : BaseAudioProcessor() {

    data class Band(
        val freq: Double,
        val gainDb: Double,
        val q: Double,
        val type: Int // 1 = lowshelf, 2 = highshelf, それ以外 = peaking
    )

    // オーディオスレッドで常時読まれる immutable な係数セット
    private class Spec(
        val preamp: Double,
        val coeffs: DoubleArray, // 各バンドあたり [b0, b1, b2, a1, a2]（既に a0 で正規化済み）
        val nBands: Int,
        val gen: Long
    )

    // 設定値
    @Volatile private var rawBands: List<Band> = emptyList()
    @Volatile private var preampLinear: Double = 1.0
    @Volatile private var enabled: Boolean = false

    // 計算済み係数（atomic swap）
    @Volatile private var spec: Spec = Spec(1.0, DoubleArray(0), 0, 0)

    // 遅延線状態（オーディオスレッド専有）
    private var state: DoubleArray = DoubleArray(0)
    /**
     * Holds the generation and channel count the state array was sized for; -1 matches no Spec, so
     * the first filtered buffer always allocates state.
     */
    private var stateGen: Long = -1
    private var stateChannels: Int = 0
    private var genCounter: Long = 0

    // 入力 sampleRate（係数計算に必要）
    private var sampleRate: Int = 0

    fun setBiquads(bands: List<Band>, preampDb: Double, on: Boolean) {
        rawBands = bands.sortedBy { it.freq }
        // Converts dB to linear amplitude, for example 6 dB gives 10^0.3 ≈ 1.995 and −6 dB gives ≈
        // 0.501.
        preampLinear = Math.pow(10.0, preampDb / 20.0)
        enabled = on
        // Coefficients need a sample rate, so before onConfigure the values are only stored;
        // onConfigure's own rebuild picks them up later.
        if (sampleRate > 0) rebuild()
    }

    /**
     * Synchronized so that setBiquads and onConfigure do not interleave genCounter updates.
     * Publishing a whole new Spec through the volatile field lets the audio thread see either the
     * old set or the new one, never a mix.
     */
    @Synchronized
    private fun rebuild() {
        val srcBands = rawBands
        val sr = sampleRate
        val newCoeffs = DoubleArray(srcBands.size * 5)
        for (i in srcBands.indices) {
            computeCoeffs(srcBands[i], sr, newCoeffs, i * 5)
        }
        genCounter += 1
        spec = Spec(preampLinear, newCoeffs, srcBands.size, genCounter)
    }

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT &&
            inputAudioFormat.encoding != C.ENCODING_PCM_FLOAT
        ) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        sampleRate = inputAudioFormat.sampleRate
        rebuild()
        return inputAudioFormat // 同一フォーマットを返す（リサンプラ無し）
    }

    override fun isActive(): Boolean = sampleRate > 0

    override fun queueInput(inputBuffer: ByteBuffer) {
        // Spec is read once, so a concurrent rebuild cannot change the coefficients partway
        // through a buffer.
        val s = spec
        val remaining = inputBuffer.remaining()
        // An empty input (the pipeline's EMPTY_BUFFER) has nothing to copy; putting it into an
        // unallocated output buffer would put EMPTY_BUFFER into itself.
        if (remaining == 0) return
        if (!enabled || s.nBands == 0) {
            // バイパス：そのまま出力へコピー
            val out = replaceOutputBuffer(remaining)
            out.put(inputBuffer)
            out.flip()
            return
        }

        val channels = inputAudioFormat.channelCount
        val isFloat = inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT
        val bytesPerSample = if (isFloat) 4 else 2
        val out = replaceOutputBuffer(remaining)
        // Samples are read at absolute offsets in native order, so the input position only moves
        // when it is set to its limit at the end.
        val src = inputBuffer.order(ByteOrder.nativeOrder())
        out.order(ByteOrder.nativeOrder())

        ensureState(s, channels)
        val nBands = s.nBands
        val coeffs = s.coeffs
        val preamp = s.preamp
        // For example, 4096 bytes of 16-bit stereo give 4096 / (2·2) = 1024 frames, with samples
        // interleaved by channel within each frame.
        val frames = remaining / (bytesPerSample * channels)

        var pos = inputBuffer.position()
        for (frame in 0 until frames) {
            for (ch in 0 until channels) {
                // read sample → Double [-1,1]
                val v0 = if (isFloat) src.getFloat(pos).toDouble() else src.getShort(pos) / 32768.0
                var v = v0 * preamp
                // The state layout is [channel][band][z1, z2]; with 3 bands, channel 1 band 2
                // starts at 1·3·2 + 2·2 = 10.
                val chOff = ch * nBands * 2
                var i = 0
                while (i < nBands) {
                    val c = i * 5
                    val st = chOff + i * 2
                    val b0 = coeffs[c]
                    val b1 = coeffs[c + 1]
                    val b2 = coeffs[c + 2]
                    val a1 = coeffs[c + 3]
                    val a2 = coeffs[c + 4]
                    val z1 = state[st]
                    val z2 = state[st + 1]
                    // Uses transposed direct form II: the output uses z1, then both delay values
                    // are updated from this input and output, and each band's output feeds the
                    // next band.
                    val y = b0 * v + z1
                    state[st] = b1 * v - a1 * y + z2
                    state[st + 1] = b2 * v - a2 * y
                    v = y
                    i++
                }
                // write out
                if (isFloat) {
                    out.putFloat(v.toFloat())
                } else {
                    // 16-bit samples are scaled by 1/32768 on read and by 32767 on write, then
                    // clamped, so 0.5 becomes 16383 and 1.2 becomes 32767.
                    val s16 = (v * 32767.0).coerceIn(-32768.0, 32767.0).toInt().toShort()
                    out.putShort(s16)
                }
                pos += bytesPerSample
            }
        }
        inputBuffer.position(inputBuffer.limit())
        out.flip()
    }

    override fun onFlush() {
        // Clears filter memory so that audio from before the flush does not carry into what
        // follows.
        state.fill(0.0)
    }

    override fun onReset() {
        state = DoubleArray(0)
        stateGen = -1
        stateChannels = 0
        sampleRate = 0
    }

    private fun ensureState(s: Spec, channels: Int) {
        // A new Spec or channel count replaces the state with zeros, so each coefficient change
        // also discards earlier filter memory.
        if (s.gen != stateGen || channels != stateChannels) {
            state = DoubleArray(s.nBands * channels * 2)
            stateGen = s.gen
            stateChannels = channels
        }
    }

    /** RBJ Audio EQ Cookbook から biquad 係数（a0 で正規化済み）を計算 */
    private fun computeCoeffs(band: Band, fs: Int, out: DoubleArray, off: Int) {
        // a is the square root of the linear gain (dB/40), so 6 dB gives 10^0.15 ≈ 1.413. w0 is
        // the normalized angular frequency, so 1000 Hz at 48000 Hz gives about 0.1309 rad.
        val a = Math.pow(10.0, band.gainDb / 40.0)
        val w0 = 2.0 * Math.PI * band.freq / fs
        val cosW = Math.cos(w0)
        val sinW = Math.sin(w0)
        // type 0 のみ band.q を使い、それ以外は Q = 1/√2 固定
        val alpha = sinW / (2.0 * (if (band.type == 0) band.q else (1.0 / Math.sqrt(2.0))))

        var b0: Double; var b1: Double; var b2: Double; var a0: Double; var a1: Double; var a2: Double

        when (band.type) {
            !in 1..2 -> { // peaking
                b0 = 1.0 + alpha * a
                b1 = -2.0 * cosW
                b2 = 1.0 - alpha * a
                a0 = 1.0 + alpha / a
                a1 = -2.0 * cosW
                a2 = 1.0 - alpha / a
            }
            1 -> { // lowshelf
                val sq = 2.0 * Math.sqrt(a) * alpha
                val ap1 = a + 1.0
                val am1 = a - 1.0
                b0 = a * (ap1 - am1 * cosW + sq)
                b1 = 2.0 * a * (am1 - ap1 * cosW)
                b2 = a * (ap1 - am1 * cosW - sq)
                a0 = ap1 + am1 * cosW + sq
                a1 = -2.0 * (am1 + ap1 * cosW)
                a2 = ap1 + am1 * cosW - sq
            }
            else -> { // 2 = highshelf
                val sq = 2.0 * Math.sqrt(a) * alpha
                val ap1 = a + 1.0
                val am1 = a - 1.0
                b0 = a * (ap1 + am1 * cosW + sq)
                b1 = -2.0 * a * (am1 + ap1 * cosW)
                b2 = a * (ap1 + am1 * cosW - sq)
                a0 = ap1 - am1 * cosW + sq
                a1 = 2.0 * (am1 - ap1 * cosW)
                a2 = ap1 - am1 * cosW - sq
            }
        }

        // Dividing by a0 makes a0 equal 1, which queueInput relies on by storing only five
        // coefficients per band.
        val inv = 1.0 / a0
        out[off] = b0 * inv
        out[off + 1] = b1 * inv
        out[off + 2] = b2 * inv
        out[off + 3] = a1 * inv
        out[off + 4] = a2 * inv
    }
}
