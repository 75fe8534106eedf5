/*
 * Holds the claim probe's result. Its defaults match the no-device case, and interfaceNumber -1
 * means no interface was chosen.
 */
package expo.modules.flacdiumusbaudio

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class UsbInterfaceProbeResultRecord : Record {
    @Field
    var status: String = "no-device"
    @Field
    var interfaceNumber: Int = -1
    @Field
    var uacVersion: Int = 0
    @Field
    var supportedRates: List<Int> = emptyList()
    @Field
    var nativeResult: String? = null
}
