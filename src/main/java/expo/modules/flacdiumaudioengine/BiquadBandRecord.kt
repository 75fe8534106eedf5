/*
 * Unset fields keep their defaults of 1000 Hz, 0 dB, Q 1, "peaking" and enabled; type is a string
 * here, not an integer like Band.type.
 */
package expo.modules.flacdiumaudioengine

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** JS から受け取る 1 バンド分の PEQ 設定 */
class BiquadBandRecord : Record {
    @Field
    var freq: Double = 1000.0

    @Field
    var gain: Double = 0.0

    @Field
    var q: Double = 1.0

    @Field
    var type: String = "peaking"

    @Field
    var enabled: Boolean = true
}
