package expo.modules.flacdiumusbaudio

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Describes a USB Audio DAC.
 * Returned by UsbAudioDeviceResolver.resolve().
 */
class UsbDacInfoRecord : Record {
    /**
     * Each field is exposed to JavaScript; these defaults stand when a field is never set.
     */
    @Field
    var vendorId: Int = 0
    @Field
    var productId: Int = 0
    @Field
    var productName: String = "USB Audio Device"
    /** USB Audio Class version */
    @Field
    var uacVersion: Int = 0
    /** Supported sample rates in Hz, e.g. [44100, 96000, 192000] */
    @Field
    var supportedRates: List<Int> = emptyList()
    /** Supported bit depths, e.g. [16, 24, 32] */
    @Field
    var supportedBitDepths: List<Int> = emptyList()
    /** True if the OUT iso endpoint has an IN iso feedback endpoint */
    @Field
    var hasFeedbackEndpoint: Boolean = false
}
